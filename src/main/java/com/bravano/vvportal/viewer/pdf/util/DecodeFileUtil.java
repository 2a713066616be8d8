package com.bravano.vvportal.viewer.pdf.util;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Book files are stored encrypted: AES/CBC/PKCS5Padding with the MD5 of the key text as the key,
 * the 16-byte IV first in the file.
 */
public class DecodeFileUtil {

    // decryption key codes (placeholder)
    public static final String APP_KEY = DemoTool.socialEIrelia(new int[]{0});

    /** The extract folder's path ending in a separator, for file names to be appended to. */
    public static String getFileHash(File folder) {
        return folder.getAbsolutePath() + File.separator;
    }

    /** Writes a readable copy of the book's file and returns its path; null when it can't. */
    public static String decodeFile(int bookId, String path, String key) {
        File source = new File(path);
        // Kept under a per-book folder, so equal file names of two books don't overwrite each
        // other. Decoding the same book file again overwrites the earlier copy.
        File target = new File(VVPApplication.app.getCacheDir(), "decoded/" + bookId + "/" + source.getName());
        target.getParentFile().mkdirs();
        return decode(source, target, key) ? target.getAbsolutePath() : null;
    }

    /** Writes a readable copy of the book file, decoded with the app's key, and returns it. */
    public static File decodeFile(String path) throws IOException {
        // Every call gets a new file name. The caller owns the returned file and has to remove it.
        File target = File.createTempFile("decoded", null, VVPApplication.app.getCacheDir());
        if (!decode(new File(path), target, APP_KEY)) {
            throw new IOException("can't decode " + path);
        }
        return target;
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Decrypts the source into the target; false when it can't. */
    public static boolean decode(File source, File target, String key) {
        try (InputStream in = new FileInputStream(source)) {
            byte[] iv = new byte[16];
            // The first 16 bytes are the IV. A shorter file can't hold one and is refused before
            // any cipher work.
            if (in.read(iv) != iv.length) {
                return false;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // MD5 always gives 16 bytes, which is an AES-128 key whatever the key text's length.
            byte[] secret = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
            // A wrong key or damaged data fails as an exception inside this block and is caught
            // below.
            try (InputStream plain = new CipherInputStream(in, cipher); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = plain.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return true;
        } catch (IOException | GeneralSecurityException e) {
            // Drops whatever was written so far, so a half-decoded file is never left behind as a
            // result.
            target.delete();
            return false;
        }
    }
}
