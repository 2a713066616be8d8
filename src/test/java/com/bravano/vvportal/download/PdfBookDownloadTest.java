package com.bravano.vvportal.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.BackendRule;
import com.bravano.vvportal.BookFiles;
import com.bravano.vvportal.Broadcasts;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PdfBookDownloadTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private static final int PAGE = 10000;
    private final byte[] pdf = BackendRule.bytes(5 * PAGE);
    private final Broadcasts done = new Broadcasts("download_task_finish", "download_error", "download_stop_network");

    private static String map(int pageLength) {
        StringBuilder pages = new StringBuilder();
        for (int page = 1; page <= 5; page++) {
            pages.append(page > 1 ? "," : "").append("{\"page\":").append(page).append(",\"start\":").append((page - 1) * pageLength)
                    .append(",\"end\":").append(page * pageLength - 1).append('}');
        }
        return "{\"filesize\":" + 5 * pageLength + ",\"pagenumber\":5,\"pages\":[" + pages + "]}";
    }

    /** Zips the named contents into the server's file. */
    private void serveZip(String name, String[] entries, byte[][] contents) throws Exception {
        File folder = backend.newFolder();
        File zipFile = new File(backend.getRoot(), "server/" + name);
        zipFile.getParentFile().mkdirs();
        ZipFile zip = new ZipFile(zipFile);
        for (int i = 0; i < entries.length; i++) {
            File entry = new File(folder, entries[i]);
            Files.write(entry.toPath(), contents[i]);
            zip.addFile(entry, new ZipParameters());
        }
    }

    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) VVPApplication.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Before
    public void setUp() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        dbh2.db.execSQL("INSERT INTO book (id, version, type) VALUES (21, 1, 0)");
        dbh2.db.execSQL("INSERT INTO pdf_info (book_id, zip_dir, map_dir, content_dir, render_dir, auth_file_name, main_map_name,"
                + " page_map_name, catalog_name, old_download_mode, new_download_mode, page_count)"
                + " VALUES (21, 'keys', 'maps', 'pages', 'render', 'book.auth', 'main.map', 'page.map', 'catalog.pdf', 5, 5, 5)");
        dbh2.db.execSQL("INSERT INTO download_item (id, book_id, type, file_name) VALUES (1, 21, -1, 'book.keya'),"
                + " (2, 21, 11, 'book.auth'), (3, 21, 15, 'maps'), (4, 21, 12, 'book.pdf')");
        DbSecondaryManager.getInstance().closeConnection();

        Files.write(BookFileUtil.getBookFile(21, "book.auth").toPath(), BackendRule.bytes(500));
        serveZip("keys/book.keya", new String[]{"book.autha"}, new byte[][]{"key".getBytes()});
        serveZip("maps", new String[]{"main.map", "page.map"},
                new byte[][]{BookFiles.encrypt(map(100).getBytes(), "0"), BookFiles.encrypt(map(PAGE).getBytes(), "0")});
        backend.serve("book.pdf", pdf);
    }

    private static DownloadTask task() {
        DownloadTask task = new DownloadTask();
        task.bookId = 21;
        task.identifier = "b21";
        return task;
    }

    private static String status() {
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            return DatabaseUtils.stringForQuery(dbh2.db, "SELECT status || ' ' || progress FROM download_task WHERE book_id = 21", null);
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    private static File file(String path) {
        return BookFileUtil.getBookFile(21, path);
    }

    private void assertPages() throws Exception {
        for (int page = 1; page <= 5; page++) {
            assertArrayEquals("page " + page, Arrays.copyOfRange(pdf, (page - 1) * PAGE, page * PAGE),
                    Files.readAllBytes(file("pages_" + page).toPath()));
            assertEquals("rendered " + page, page <= 3, BookFileUtil.getPageTagFile(21, page).exists());
        }
    }

    @Test
    public void pdfBookDownloadsAllItsItems() throws Exception {
        Broadcasts ready = new Broadcasts("download_book_ready", "download_progress");
        DownloadManager.getInstance().startDownload(task());

        assertEquals("download_task_finish", done.next().getAction());
        assertEquals("key", new String(Files.readAllBytes(file("keys/book.keya").toPath())));
        assertTrue(file("maps/page.map").exists());
        assertPages();
        assertTrue(BookFileUtil.getPagePicFile(21, 1, "book.pdf").length() > 0);
        assertEquals("3 100", status());
        assertEquals("download_book_ready", ready.next().getAction());
    }

    @Test
    public void stoppedDownloadResumesFromItsPartialFiles() throws Exception {
        Files.write(file("pages_1").toPath(), Arrays.copyOfRange(pdf, 0, PAGE));
        Files.write(file("pages_2.temp").toPath(), Arrays.copyOfRange(pdf, PAGE, PAGE + 3000));

        DownloadManager.getInstance().startDownload(task());

        assertEquals("download_task_finish", done.next().getAction());
        assertPages();
        assertFalse(file("pages_2.temp").exists());
    }

    @Test
    public void bookNotAllowedOnMobileStopsBeforeFetching() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        DownloadManager.getInstance().startDownload(task());

        assertEquals("download_stop_network", done.next().getAction());
        assertEquals("2 0", status());
        assertFalse(file("keys/book.keya").exists());
    }

    @Test
    public void missingStructuralItemFailsTheTask() throws Exception {
        new File(backend.getRoot(), "server/maps").delete();
        DownloadManager.getInstance().startDownload(task());

        assertEquals("download_error", done.next().getAction());
        assertEquals("5 0", status());
    }

    @Test
    public void refusedBookKeyFailsTheTask() throws Exception {
        file("book.auth").delete();
        DownloadManager.getInstance().startDownload(task());

        assertEquals("download_error", done.next().getAction());
        assertEquals("5 0", status());
    }
}
