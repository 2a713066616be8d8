package com.bravano.vvportal.viewer.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.dao.BookDao;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfBookInfo;
import com.bravano.vvportal.viewer.pdf.util.DecodeFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the app's PDF page renderer: drawing a PDF page is a renderer's work, which is not
 * rebuilt here. renderPage checks the book's key (its auth file), the page's data and its slice of
 * the catalog file, writes a plain placeholder picture for the page and creates the tag file;
 * decodeAuth decrypts the auth file into its target and writes the flag file. Without the key
 * nothing renders and nothing is decoded.
 */
public class PdfPageRenderer {

    /**
     * Returns false rather than throwing for any missing piece. Only a failed catalog read or
     * picture write throws IOException.
     */
    public boolean renderPage(DatabaseConnection db, DbSecondaryConnection dbh2, int bookId, int pageNum, File catalog,
                              int start, int end, File pageFile, File picFile, File tagFile, String bookDirPath,
                              boolean useNewPath) throws IOException {
        PdfBookInfo info = BookDao.getInstance().getPdfBookInfo(dbh2, bookId);
        // The book's key file, a non-empty page file and an inclusive catalog range inside the
        // file are all required. Since end is inclusive, it must be below the catalog's length.
        if (info == null || !BookFileUtil.getBookFile(bookId, info.authFileName).isFile()
                || !pageFile.isFile() || pageFile.length() == 0 || start < 0 || end < start || end >= catalog.length()) {
            return false;
        }
        // The range is inclusive: start 10 and end 19 read 10 bytes.
        byte[] slice = new byte[end - start + 1];
        try (RandomAccessFile in = new RandomAccessFile(catalog, "r")) {
            in.seek(start);
            // readFully throws EOFException instead of leaving the slice partly filled.
            in.readFully(slice);
        }
        // The folder is created first, since FileOutputStream does not create missing parents.
        picFile.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.LTGRAY);
        try (OutputStream out = new FileOutputStream(picFile)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // True whether the tag file is new or was already there, so rendering the same page again
        // still counts as done.
        return tagFile.createNewFile() || tagFile.exists();
    }

    public boolean decodeAuth(DbSecondaryConnection dbh2, File authFile, File flagFile, File target) throws IOException {
        if (!authFile.isFile()) {
            throw new FileNotFoundException("no key " + authFile);
        }
        target.getParentFile().mkdirs();
        // No flag file is written when decoding fails, so the flag only ever marks a completed
        // decode.
        if (!DecodeFileUtil.decode(authFile, target, DecodeFileUtil.APP_KEY)) {
            return false;
        }
        flagFile.getParentFile().mkdirs();
        // As with the tag file, a flag left from an earlier decode still counts as success.
        return flagFile.createNewFile() || flagFile.exists();
    }
}
