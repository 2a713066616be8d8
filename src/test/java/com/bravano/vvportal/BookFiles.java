package com.bravano.vvportal;

import com.bravano.vvportal.util.BookFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Writes book files as the app stores them: encrypted with the book file format's cipher. */
public class BookFiles {

    public static byte[] encrypt(byte[] content, String key) throws Exception {
        byte[] iv = new byte[16];
        // A fixed IV keeps the encrypted bytes the same on every run.
        iv[3] = 7;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] secret = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(content);
        // Same layout as DecodeFileUtil.decode reads: the 16-byte IV first, then the ciphertext
        // with its padding.
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    /** Puts the text, encrypted with the key, at the path in the book's folder. */
    public static File put(int bookId, String path, String text, String key) throws Exception {
        File file = BookFileUtil.getBookFile(bookId, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encrypt(text.getBytes(StandardCharsets.UTF_8), key));
        }
        return file;
    }
}
