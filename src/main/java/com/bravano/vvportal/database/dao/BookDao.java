/*
 * Reads and writes books' download data in the secondary database through one stateless instance;
 * every method takes an open DbSecondaryConnection and leaves opening and closing it to the
 * caller. Item lookups all go through items(), which limits rows to one book and to items not
 * done, appends the caller's extra condition and orders by id; size() sums item sizes for
 * progress. Bind values are passed as objects that args() turns into strings in placeholder order.
 * The CREATE strings make up DbSecondaryManager's schema.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadItem;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadTask;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfBookInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Books' download data in the secondary database: each book's PDF info, its download task and its
 * download items (an item of mode 0 belongs to every download mode; done items are left out).
 */
public class BookDao {

    /**
     * mode_changed starts at 0 and is set to 1 only by updateDownloadModes.
     */
    public static final String CREATE_PDF_INFO = "CREATE TABLE pdf_info (book_id INTEGER PRIMARY KEY, zip_dir TEXT,"
            + " map_dir TEXT, content_dir TEXT, render_dir TEXT, auth_file_name TEXT, main_map_name TEXT, page_map_name TEXT,"
            + " catalog_name TEXT, old_download_mode INTEGER, new_download_mode INTEGER, page_count INTEGER,"
            + " auth_timestamp INTEGER, mode_changed INTEGER NOT NULL DEFAULT 0)";
    public static final String CREATE_TASK = "CREATE TABLE download_task (book_id INTEGER PRIMARY KEY, book_type INTEGER,"
            + " app_type INTEGER, category INTEGER, status INTEGER, progress INTEGER, force_download INTEGER,"
            + " identifier TEXT, company_identifier TEXT, owner_id INTEGER)";
    /**
     * Columns left out on insert default to 0, so such an item has mode 0 (every mode), is not
     * prior and is not done.
     */
    public static final String CREATE_ITEM = "CREATE TABLE download_item (id INTEGER PRIMARY KEY, book_id INTEGER, page INTEGER,"
            + " type INTEGER, file_name TEXT, size INTEGER NOT NULL DEFAULT 0, mode INTEGER NOT NULL DEFAULT 0,"
            + " prior INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0, done INTEGER NOT NULL DEFAULT 0)";

    /**
     * These type lists are spliced into the SQL text as IN clauses rather than bound; the media
     * list feeds lesson queries and media sizes, the sized list the book sizes.
     */
    private static final String MEDIA_TYPES = "(21, 22)";
    private static final String SIZED_TYPES = "(4, 6, 7, 8)";

    private static final BookDao instance = new BookDao();

    public static BookDao getInstance() {
        return instance;
    }

    /**
     * Each value becomes its String.valueOf text; e.g. (7, 2) gives {"7", "2"}.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /** The book's items not yet done that match the condition, in the order they were stored. */
    private ArrayList<DownloadItem> items(DbSecondaryConnection dbh2, String where, Object... values) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        try (Cursor cursor = dbh2.db.rawQuery("SELECT id, book_id, page, type, file_name, size FROM download_item"
                + " WHERE book_id = ? AND done = 0" + where + " ORDER BY id", args(values))) {
            while (cursor.moveToNext()) {
                DownloadItem item = new DownloadItem();
                item.id = cursor.getInt(0);
                item.bookId = cursor.getInt(1);
                item.page = cursor.getInt(2);
                item.type = cursor.getInt(3);
                item.fileName = cursor.getString(4);
                item.size = cursor.getLong(5);
                items.add(item);
            }
        }
        return items;
    }

    private long size(DbSecondaryConnection dbh2, String where, int bookId) {
        // IFNULL turns the SUM of no rows into 0, so a book with no matching items reports size 0
        // instead of null.
        return DatabaseUtils.longForQuery(dbh2.db, "SELECT IFNULL(SUM(size), 0) FROM download_item WHERE book_id = ?" + where,
                args(bookId));
    }

    public boolean isMobileDownloadAllowed(DbSecondaryConnection dbh2, int bookId) {
        // Reads the book table that BookInfoDao fills in the same database; mobile_allowed
        // defaults to 0, so an unflagged book and a missing book both give false.
        return DatabaseUtils.longForQuery(dbh2.db, "SELECT COUNT(*) FROM book WHERE id = ? AND mobile_allowed = 1", args(bookId)) > 0;
    }

    public PdfBookInfo getPdfBookInfo(DbSecondaryConnection dbh2, int bookId) {
        try (Cursor cursor = dbh2.db.rawQuery("SELECT zip_dir, map_dir, content_dir, render_dir, auth_file_name, main_map_name,"
                + " page_map_name, catalog_name, old_download_mode, new_download_mode, page_count FROM pdf_info WHERE book_id = ?",
                args(bookId))) {
            // Null when the book has no pdf_info row.
            if (!cursor.moveToFirst()) {
                return null;
            }
            PdfBookInfo info = new PdfBookInfo();
            info.bookId = bookId;
            info.zipDir = cursor.getString(0);
            info.mapDir = cursor.getString(1);
            info.contentDir = cursor.getString(2);
            info.renderDir = cursor.getString(3);
            info.authFileName = cursor.getString(4);
            info.mainMapName = cursor.getString(5);
            info.pageMapName = cursor.getString(6);
            info.catalogName = cursor.getString(7);
            info.oldDownloadMode = cursor.getInt(8);
            info.newDownloadMode = cursor.getInt(9);
            info.pageCount = cursor.getInt(10);
            return info;
        }
    }

    public ArrayList<DownloadItem> getBookDownloadItems(DbSecondaryConnection dbh2, int bookId, int downloadMode, int category, boolean useNewPath) {
        // Mode 0 items go with every mode; e.g. downloadMode 2 returns the undone items of mode 0
        // and mode 2.
        return items(dbh2, " AND mode IN (0, ?)", bookId, downloadMode);
    }

    public ArrayList<DownloadItem> getPicBookDownloadItems(DbSecondaryConnection dbh2, int bookId, boolean useNewPath) {
        // Every undone item of the book, whatever its mode.
        return items(dbh2, "", bookId);
    }

    /** {old download mode, new download mode}. */
    public int[] getDownloadModes(DbSecondaryConnection dbh2, int bookId) {
        try (Cursor cursor = dbh2.db.rawQuery("SELECT old_download_mode, new_download_mode FROM pdf_info WHERE book_id = ?", args(bookId))) {
            // {0, 0} when the book has no pdf_info row.
            return cursor.moveToFirst() ? new int[]{cursor.getInt(0), cursor.getInt(1)} : new int[]{0, 0};
        }
    }

    public ArrayList<DownloadItem> getMediaDownloadItems(DbSecondaryConnection dbh2, int bookId, int category, int downloadMode) {
        return items(dbh2, " AND mode IN (0, ?)", bookId, downloadMode);
    }

    public void markItemDone(DbSecondaryConnection dbh2, DownloadItem item) {
        // Once done, the item drops out of every items() query and starts counting in the
        // downloaded sizes.
        dbh2.db.execSQL("UPDATE download_item SET done = 1, status = ? WHERE id = ?", new Object[]{DownloadManager.STATUS_FINISHED, item.id});
    }

    public long getMediaTotalSize(DbSecondaryConnection dbh2, int bookId) {
        return size(dbh2, " AND type IN " + MEDIA_TYPES, bookId);
    }

    public long getMediaDownloadedSize(DbSecondaryConnection dbh2, int bookId) {
        // Same filter as getMediaTotalSize plus done = 1, so the two give a ratio; e.g. 30 MB done
        // of 120 MB is 25 percent.
        return size(dbh2, " AND done = 1 AND type IN " + MEDIA_TYPES, bookId);
    }

    public long getBookTotalSize(DbSecondaryConnection dbh2, int bookId) {
        return size(dbh2, " AND type IN " + SIZED_TYPES, bookId);
    }

    public long getBookDownloadedSize(DbSecondaryConnection dbh2, int bookId) {
        return size(dbh2, " AND done = 1 AND type IN " + SIZED_TYPES, bookId);
    }

    public void updateAuthTimestamp(DbSecondaryConnection dbh2, int bookId, long timestamp) {
        dbh2.db.execSQL("UPDATE pdf_info SET auth_timestamp = ? WHERE book_id = ?", new Object[]{timestamp, bookId});
    }

    public boolean isModeChanged(DbSecondaryConnection dbh2, int bookId) {
        return DatabaseUtils.longForQuery(dbh2.db, "SELECT COUNT(*) FROM pdf_info WHERE book_id = ? AND mode_changed = 1", args(bookId)) > 0;
    }

    /** Sets the book's download modes and marks them changed. */
    public void updateDownloadModes(DbSecondaryConnection dbh2, int bookId, int mode, int mode2) {
        // After this, isModeChanged returns true for the book.
        dbh2.db.execSQL("UPDATE pdf_info SET old_download_mode = ?, new_download_mode = ?, mode_changed = 1 WHERE book_id = ?",
                new Object[]{mode, mode2, bookId});
    }

    public ArrayList<DownloadItem> getItemsByIds(DbSecondaryConnection dbh2, int bookId, ArrayList<Integer> ids) {
        return itemsByIds(dbh2, 0, bookId, ids);
    }

    public ArrayList<DownloadItem> getPriorItemsByIds(DbSecondaryConnection dbh2, int bookId, ArrayList<Integer> ids) {
        return itemsByIds(dbh2, 1, bookId, ids);
    }

    /**
     * Bind order matches the placeholders: book id, prior, then one ? per id; e.g. ids [4, 9]
     * append " AND prior = ? AND id IN (?,?)" with values {bookId, prior, 4, 9}.
     * DownloadManager.rebuildQueue calls this only with non-empty lists.
     */
    private ArrayList<DownloadItem> itemsByIds(DbSecondaryConnection dbh2, int prior, int bookId, ArrayList<Integer> ids) {
        ArrayList<Object> values = new ArrayList<>();
        values.add(bookId);
        values.add(prior);
        values.addAll(ids);
        return items(dbh2, " AND prior = ? AND id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")",
                values.toArray());
    }

    /** The items of a page (or resource) of the book. */
    public ArrayList<DownloadItem> getItems(DbSecondaryConnection dbh2, int bookId, int targetId) {
        // The target id is matched against the page column, so a resource's items are looked up by
        // its id there.
        return items(dbh2, " AND page = ?", bookId, targetId);
    }

    public ArrayList<DownloadItem> getMediaItems(DbSecondaryConnection dbh2, int bookId, int page) {
        return items(dbh2, " AND page = ? AND type IN " + MEDIA_TYPES, bookId, page);
    }

    public void saveTask(DbSecondaryConnection dbh2, DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("book_id", task.bookId);
        values.put("book_type", task.bookType);
        values.put("app_type", task.appType);
        values.put("category", task.category);
        values.put("status", task.status);
        values.put("progress", task.progress);
        values.put("force_download", task.forceDownload ? 1 : 0);
        values.put("identifier", task.identifier);
        values.put("company_identifier", task.companyIdentifier);
        values.put("owner_id", task.ownerId);
        // book_id is the primary key, so saving a task for a book that already has one replaces
        // the whole row.
        dbh2.db.insertWithOnConflict("download_task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateTask(DbSecondaryConnection dbh2, int bookId, int status, int progress) {
        // MAX keeps stored progress from going back; e.g. stored 60 with 0 stays 60, with 75
        // becomes 75, so passing 0 changes only the status.
        dbh2.db.execSQL("UPDATE download_task SET status = ?, progress = MAX(progress, ?) WHERE book_id = ?",
                new Object[]{status, progress, bookId});
    }

    public void updateItemStatus(DbSecondaryConnection dbh2, int status, int bookId, int itemId) {
        dbh2.db.execSQL("UPDATE download_item SET status = ? WHERE book_id = ? AND id = ?", new Object[]{status, bookId, itemId});
    }

    /** Sets the status of the book's media items of a page (a lesson). */
    public void updateMediaStatus(DbSecondaryConnection dbh2, int status, int bookId, int page) {
        // Covers all media items of that page, done or not.
        dbh2.db.execSQL("UPDATE download_item SET status = ? WHERE book_id = ? AND page = ? AND type IN " + MEDIA_TYPES,
                new Object[]{status, bookId, page});
    }
}
