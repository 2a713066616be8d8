package com.bravano.vvportal.util;

import com.bravano.vvportal.VVPApplication;

import java.io.File;

/** Where a book's files live: one folder per book under the app's files folder. */
public class BookFileUtil {

    private static File getBookFolder(int bookId) {
        File folder = new File(VVPApplication.app.getFilesDir(), "books/" + bookId);
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }

    public static File getSaveFile(int bookId, String fileName) {
        File folder = getBookFolder(bookId);
        return folder == null ? null : new File(folder, fileName);
    }

    public static File getFolder(int bookId, String name) {
        File folder = new File(getBookFolder(bookId), name);
        folder.mkdirs();
        return folder;
    }

    /** Turns a name into a file name, replacing the characters a file name can't hold. */
    public static String toFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static File getBookFile(int bookId, String path) {
        return new File(getBookFolder(bookId), path);
    }
}
