package com.bravano.vvportal.util;

import android.text.TextUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;

public class FileCopier {

    /** Extracts the zip into the folder, with the password when one is given. */
    public static void copyFile(File zip, File folder, String password) throws ZipException {
        ZipFile zipFile = new ZipFile(zip);
        // The password is set only on an encrypted zip; a null or empty password leaves it unset.
        if (!TextUtils.isEmpty(password) && zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        zipFile.extractAll(folder.getAbsolutePath());
    }
}
