package com.bravano.vvportal.util;

import com.bravano.vvportal.VVPApplication;

import java.io.File;

/** Where a book's files live: one folder per book under the app's files folder. */
public class BookFileUtil {

    private static File getBookFolder(int bookId) {
        File folder = new File(VVPApplication.app.getFilesDir(), "books/" + bookId);
        // Null when the folder neither exists nor can be made.
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }

    public static File getSaveFile(int bookId, String fileName) {
        File folder = getBookFolder(bookId);
        return folder == null ? null : getBookFile(bookId, fileName);
    }

    public static File getFolder(int bookId, String name) {
        File folder = new File(getBookFolder(bookId), name);
        folder.mkdirs();
        return folder;
    }

    /** Turns a name into a file name, replacing the characters a file name can't hold. */
    public static String toFileName(String name) {
        // Each of \ / : * ? " < > | becomes an underscore, e.g. "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** A file in the book's folder; the folders on its path are made. */
    public static File getBookFile(int bookId, String path) {
        File file = new File(getBookFolder(bookId), path);
        // Folders inside the path, such as media/, are made here, so callers can write the file
        // right away.
        file.getParentFile().mkdirs();
        return file;
    }

    /** The downloaded zip of a book file, before it is extracted. */
    public static File getZipFile(int bookId, String path) {
        // e.g. path "lesson1" gives lesson1.zip in the book's folder.
        return getBookFile(bookId, path + ".zip");
    }

    public static File getMediaFile(int bookId, String path) {
        return getBookFile(bookId, "media/" + path);
    }

    /** The rendered picture of a PDF page. */
    public static File getPagePicFile(int bookId, int page, String prefix) {
        // e.g. book 5, page 3 and prefix "a:b" give books/5/pics/a_b_3.png under the files folder.
        return getBookFile(bookId, "pics/" + toFileName(prefix) + "_" + page + ".png");
    }

    /** Marks a PDF page as rendered. */
    public static File getPageTagFile(int bookId, int page) {
        // The tag's name carries no prefix: page 3 gives pics/3.tag.
        return getBookFile(bookId, "pics/" + page + ".tag");
    }

    /** Marks a picture book's content as decoded. */
    public static File getDecodeFlagFile(int bookId, String contentDir) {
        return getBookFile(bookId, contentDir + ".decoded");
    }

    public static String buildFileName(String identifier, String mode, String suffix) {
        // Only identifier and mode are cleaned; the suffix is added as given, e.g. ("a/b", "hd",
        // ".mp4") gives a_b_hd.mp4.
        return toFileName(identifier + "_" + mode) + suffix;
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file, so files skip the loop. Children go first because
        // a folder has to be empty before it can be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteFile(children[i]);
        }
        file.delete();
    }
}
