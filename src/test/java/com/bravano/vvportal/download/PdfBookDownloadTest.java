/*
 * Drives the download manager end to end for book 21 against the local server that BackendRule
 * provides. setUp seeds the book, its pdf_info row and four download items, writes the local auth
 * file, and serves a key zip, a maps zip holding two encrypted page maps, and a 50000-byte PDF
 * body. Each test starts a task and reads the action the `done` listener yields: finish, error or
 * network stop. It then checks files on disk and the "status progress" row of download_task.
 * page.map splits the body into five 10000-byte ranges, so assertPages can compare each pages_N
 * file with its slice of `pdf`.
 */
package com.bravano.vvportal.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import com.bravano.vvportal.BackendRule;
import com.bravano.vvportal.BookFiles;
import com.bravano.vvportal.Broadcasts;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfBookDownloadTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Byte length of one page in the served body, so five pages make 50000 bytes.
     */
    private static final int PAGE = 10000;
    private final byte[] pdf = BackendRule.bytes(5 * PAGE);
    /**
     * The three actions a download task can end with; each test reads the first one received
     * through next().
     */
    private final Broadcasts done = new Broadcasts("download_task_finish", "download_error", "download_stop_network");

    /**
     * Builds a five-page map JSON with inclusive byte ranges: with pageLength 100, the pages run
     * 0-99, 100-199 and so on up to 400-499, and filesize is 500.
     */
    private static String map(int pageLength) {
        StringBuilder pages = new StringBuilder();
        for (int page = 1; page <= 5; page++) {
            // A comma goes before every entry but the first, which keeps the pages array valid
            // JSON.
            pages.append(page > 1 ? "," : "").append("{\"page\":").append(page).append(",\"start\":").append((page - 1) * pageLength)
                    .append(",\"end\":").append(page * pageLength - 1).append('}');
        }
        return "{\"filesize\":" + 5 * pageLength + ",\"pagenumber\":5,\"pages\":[" + pages + "]}";
    }

    @Before
    public void setUp() throws Exception {
        // Wi-Fi is the default here; the mobile test switches the network before it starts its
        // task.
        BackendRule.network(ConnectivityManager.TYPE_WIFI);
        // Item types -1, 11, 15 and 12 are the key, the auth file, the maps directory and the PDF
        // body, with ids 1 to 4 that later tests delete or remove by id.
        MediaAndPictureDownloadTest.sql("INSERT INTO book (id, version, type) VALUES (21, 1, 0)",
                "INSERT INTO pdf_info (book_id, zip_dir, map_dir, content_dir, render_dir, auth_file_name, main_map_name,"
                        + " page_map_name, catalog_name, old_download_mode, new_download_mode, page_count)"
                        + " VALUES (21, 'keys', 'maps', 'pages', 'render', 'book.auth', 'main.map', 'page.map', 'catalog.pdf', 5, 5, 5)",
                "INSERT INTO download_item (id, book_id, type, file_name) VALUES (1, 21, -1, 'book.keya'),"
                        + " (2, 21, 11, 'book.auth'), (3, 21, 15, 'maps'), (4, 21, 12, 'book.pdf')");

        // The auth file already exists locally; refusedBookKeyFailsTheTask deletes it to make the
        // key request fail.
        Files.write(BookFileUtil.getBookFile(21, "book.auth").toPath(), BackendRule.bytes(500));
        // The key zip holds one entry whose bytes are "key"; pdfBookDownloadsAllItsItems expects
        // exactly those bytes in keys/book.keya.
        backend.serveZip("keys/book.keya", new String[]{"book.autha"}, new byte[][]{"key".getBytes()});
        // main.map is built with page length 100 and page.map with PAGE, which matches the served
        // body; both are encrypted with key "0".
        backend.serveZip("maps", new String[]{"main.map", "page.map"},
                new byte[][]{BookFiles.encrypt(map(100).getBytes(), "0"), BookFiles.encrypt(map(PAGE).getBytes(), "0")});
        backend.serve("book.pdf", pdf);
    }

    /**
     * Builds a minimal task whose identifier is "b" followed by the book id, for example "b21".
     */
    static DownloadTask task(int bookId, int appType) {
        DownloadTask task = new DownloadTask();
        task.bookId = bookId;
        task.appType = appType;
        task.identifier = "b" + bookId;
        return task;
    }

    /** "status progress" of the book's task in the database. */
    static String status(int bookId) {
        // closeConnection sits in finally so the connection is released even when the query
        // throws, for example when no task row exists.
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            // Joins the two columns with a space, so a finished task reads "3 100".
            return DatabaseUtils.stringForQuery(dbh2.db, "SELECT status || ' ' || progress FROM download_task WHERE book_id = " + bookId, null);
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    private static File file(String path) {
        return BookFileUtil.getBookFile(21, path);
    }

    /**
     * Page N must equal bytes (N-1)*PAGE up to N*PAGE of the body; for example page 2 is bytes
     * 10000 to 19999. Only pages 1 to 3 get a render tag file unless the task is forced.
     */
    private void assertPages() throws Exception {
        for (int page = 1; page <= 5; page++) {
            assertArrayEquals("page " + page, Arrays.copyOfRange(pdf, (page - 1) * PAGE, page * PAGE),
                    Files.readAllBytes(file("pages_" + page).toPath()));
            assertEquals("rendered " + page, page <= 3, BookFileUtil.getPageTagFile(21, page).exists());
        }
    }

    @Test
    public void pdfBookDownloadsAllItsItems() throws Exception {
        // Created before startDownload, so the broadcasts sent during the download are captured.
        Broadcasts ready = new Broadcasts("download_book_ready", "download_progress");
        DownloadManager.getInstance().startDownload(task(21, 0));

        assertEquals("download_task_finish", done.next().getAction());
        assertEquals("key", new String(Files.readAllBytes(file("keys/book.keya").toPath())));
        assertTrue(file("maps/page.map").exists());
        assertPages();
        assertTrue(BookFileUtil.getPagePicFile(21, 1, "book.pdf").length() > 0);
        // Status 3 with progress 100 is what a completed task leaves in download_task.
        assertEquals("3 100", status(21));
        assertEquals("download_book_ready", ready.next().getAction());
    }

    @Test
    public void stoppedDownloadResumesFromItsPartialFiles() throws Exception {
        // A complete page 1 and a 3000-byte partial page 2 in its .temp file exist before the
        // start. The result must still match the body byte for byte.
        Files.write(file("pages_1").toPath(), Arrays.copyOfRange(pdf, 0, PAGE));
        Files.write(file("pages_2.temp").toPath(), Arrays.copyOfRange(pdf, PAGE, PAGE + 3000));

        DownloadManager.getInstance().startDownload(task(21, 0));

        assertEquals("download_task_finish", done.next().getAction());
        assertPages();
        // The partial file is gone once page 2 is complete.
        assertFalse(file("pages_2.temp").exists());
    }

    @Test
    public void bookNotAllowedOnMobileStopsBeforeFetching() throws Exception {
        // On mobile, the task ends with network stop and status "2 0" before the key file is
        // written.
        BackendRule.network(ConnectivityManager.TYPE_MOBILE);
        DownloadManager.getInstance().startDownload(task(21, 0));

        assertEquals("download_stop_network", done.next().getAction());
        assertEquals("2 0", status(21));
        assertFalse(file("keys/book.keya").exists());
    }

    @Test
    public void missingStructuralItemFailsTheTask() throws Exception {
        // Deleting the served maps zip makes its item unavailable, and the whole task ends in
        // status 5.
        new File(backend.getRoot(), "server/maps").delete();
        DownloadManager.getInstance().startDownload(task(21, 0));

        assertEquals("download_error", done.next().getAction());
        assertEquals("5 0", status(21));
    }

    @Test
    public void refusedBookKeyFailsTheTask() throws Exception {
        // Without the local auth file, the key item fails, and so does the task.
        file("book.auth").delete();
        DownloadManager.getInstance().startDownload(task(21, 0));

        assertEquals("download_error", done.next().getAction());
        assertEquals("5 0", status(21));
    }

    @Test
    public void failedVideoIsMarkedFailedAndTheBookStillFinishes() throws Exception {
        // A type 8 item for page 2 with no file on the server: the item ends with status 5, but
        // the task still sends finish.
        MediaAndPictureDownloadTest.sql("INSERT INTO download_item (id, book_id, page, type, file_name) VALUES (7, 21, 2, 8, 'v.mp4')");
        DownloadManager.getInstance().startDownload(task(21, 0));

        assertEquals("download_task_finish", done.next().getAction());
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            assertEquals(5, DatabaseUtils.longForQuery(dbh2.db, "SELECT status FROM download_item WHERE id = 7", null));
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    @Test
    public void stopHoldsWhileTheMapsAreInstalled() throws Exception {
        // With the key item removed, maps is the first file saved, so requestStop runs while the
        // maps are being installed.
        MediaAndPictureDownloadTest.sql("DELETE FROM download_item WHERE id = 1");
        MediaAndPictureDownloadTest.whileFirstFileIsSaved(task(21, 0), BookFileUtil.getZipFile(21, "maps"),
                () -> DownloadManager.getInstance().requestStop());
        // Polls every 2 ms until the manager drops its current task, and only then reads the
        // status.
        while (DownloadManager.getInstance().getTask() != null) {
            Thread.sleep(2);
        }

        // Only the status is checked: 2, whatever the progress.
        assertTrue(status(21).startsWith("2 "));
    }

    @Test
    public void forcedDownloadRendersEveryPageWithProgressWithin100() throws Exception {
        Broadcasts progress = new Broadcasts("download_progress");
        DownloadTask task = task(21, 0);
        // forceDownload renders all five pages, where a normal task tags only the first three.
        task.forceDownload = true;
        DownloadManager.getInstance().startDownload(task);

        assertEquals("download_task_finish", done.next().getAction());
        for (int page = 1; page <= 5; page++) {
            assertTrue(BookFileUtil.getPageTagFile(21, page).exists());
        }
        // Every progress broadcast must report at most 100; a missing extra reads as 0.
        for (Intent intent : progress.received) {
            assertTrue(intent.getIntExtra("KEY_PROGRESS", 0) <= 100);
        }
    }

    @Test
    public void bookWithoutItsKeyDoesNotFinishWhenItsAuthItemIsDropped() throws Exception {
        // Book version 2, no auth file, and a catalog file already in keys; item 2 (the auth item)
        // is removed while the key zip is being saved.
        MediaAndPictureDownloadTest.sql("UPDATE book SET version = 2 WHERE id = 21");
        file("book.auth").delete();
        Files.write(file("keys/catalog.pdf").toPath(), BackendRule.bytes(500));
        MediaAndPictureDownloadTest.whileFirstFileIsSaved(task(21, 0), BookFileUtil.getZipFile(21, "keys/book.keya"),
                () -> DownloadManager.getInstance().removeItemsByItemId(21, 2));

        assertEquals("download_error", done.next().getAction());
        // The error is sent before page 1 is rendered.
        assertFalse(BookFileUtil.getPageTagFile(21, 1).exists());
    }
}
