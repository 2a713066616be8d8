/*
 * Drives DownloadManager end to end against the loopback backend and the app's secondary database.
 * Each test inserts book, pdf_info and download_item rows by SQL, serves the matching files and
 * starts a task. It then reads the broadcasts up to download_task_finish or an error. Picture-book
 * tests check progress, decoded parts and the decode flag file. Media-book tests check per-lesson
 * events, the playlist, reprioritising, removal, stop and restart, and a lost network.
 * whileFirstFileIsSaved holds the downloader after its first file so the queue can be changed
 * mid-run.
 */
package com.bravano.vvportal.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.BackendRule;
import com.bravano.vvportal.BookFiles;
import com.bravano.vvportal.Broadcasts;
import com.bravano.vvportal.MainActivity;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.multimedia.playlist.PlaylistFragment;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadTask;
import com.bravano.vvportal.viewer.course.Course;
import com.bravano.vvportal.viewer.course.Lesson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaAndPictureDownloadTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * JUnit builds a new instance for each test, so each test registers a fresh receiver for the
     * download actions it reads.
     */
    private final Broadcasts events = new Broadcasts("download_task_finish", "download_error", "download_pic_progress",
            "lesson_download_start", "lesson_download_wait", "lesson_download_stop", "lesson_download_error");

    @Before
    public void setUp() {
        // Every test starts on Wi-Fi; the network test later clears the active network to force a
        // stop.
        BackendRule.network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Opens a secondary connection, runs the statements in order with one execSQL each, then
     * closes it.
     */
    static void sql(String... statements) {
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        for (String statement : statements) {
            dbh2.db.execSQL(statement);
        }
        DbSecondaryManager.getInstance().closeConnection();
    }

    /** A media book of five lessons, each one file of its page; the server lacks the missing lesson's. */
    private void mediaBook(int bookId, int missing) throws Exception {
        // Each lesson row gets id bookId*10+lesson, a page equal to the lesson number and file
        // lN.mp3 of 20000 bytes; for example, book 41 lesson 3 is id 413, page 3, l3.mp3.
        sql("INSERT INTO book (id, version, type) VALUES (" + bookId + ", 1, 2)",
                "INSERT INTO pdf_info (book_id, old_download_mode, new_download_mode) VALUES (" + bookId + ", 1, 1)");
        for (int lesson = 1; lesson <= 5; lesson++) {
            sql("INSERT INTO download_item (id, book_id, page, type, file_name, size) VALUES (" + (bookId * 10 + lesson) + ", "
                    + bookId + ", " + lesson + ", 21, 'l" + lesson + ".mp3', 20000)");
            // Lessons start at 1, so passing 0 as missing serves all five.
            if (lesson != missing) {
                backend.serve("l" + lesson + ".mp3", BackendRule.bytes(20000));
            }
        }
    }

    /** Waits for the download to finish, then gives the lessons whose downloads started (or waited), in order. */
    private List<String> startedLessons() throws Exception {
        List<String> started = new ArrayList<>();
        // Reads events until download_task_finish, which is consumed and not listed.
        for (Intent event = events.next(); !event.getAction().equals("download_task_finish"); event = events.next()) {
            if (event.getAction().startsWith("lesson_download_")) {
                // Drops the lesson_download_ prefix and the word start. A start of lesson 3
                // records "3", a wait on lesson 1 records "wait1" and an error on lesson 2 records
                // "error2".
                started.add(event.getAction().replace("lesson_download_", "").replace("start", "") + event.getIntExtra("KEY_PARAM_LESSON_NO", 0));
            }
        }
        return started;
    }

    @Test
    public void pictureBookDownloadsAndDecodesItsParts() throws Exception {
        sql("INSERT INTO book (id, version, type) VALUES (31, 1, 1)",
                "INSERT INTO pdf_info (book_id, content_dir, auth_file_name, old_download_mode, new_download_mode, page_count)"
                        + " VALUES (31, 'content', 'pic.auth', 5, 5, 5)",
                "INSERT INTO download_item (id, book_id, type, file_name) VALUES (1, 31, 16, 'pic.auth'), (2, 31, 24, 'pages'),"
                        + " (3, 31, 17, 'asset.png')");
        // The auth file is placed locally before the download, encrypted with the same key text as
        // the zipped page. Its plain text is expected later as the book's content file.
        Files.write(BookFileUtil.getBookFile(31, "pic.auth").toPath(), BookFiles.encrypt("content".getBytes(), "0"));
        // The zip's .autha entry is expected to end up decoded under the pages folder as .epubssa.
        backend.serveZip("pages", new String[]{"b31_5.autha"}, new byte[][]{BookFiles.encrypt("touch".getBytes(), "0")});
        backend.serve("asset.png", BackendRule.bytes(30000));

        DownloadManager.getInstance().startDownload(PdfBookDownloadTest.task(31, 1));

        int picProgress = 0;
        Intent event = events.next();
        // Progress before the finish never goes above 99, the last of it is exactly 99, and only
        // the finish event carries 100.
        for (; !event.getAction().equals("download_task_finish"); event = events.next()) {
            assertTrue(event.getIntExtra("KEY_PROGRESS", 0) <= 99);
            picProgress = event.getIntExtra("KEY_PROGRESS", 0);
        }
        assertEquals(99, picProgress);
        assertEquals(100, event.getIntExtra("KEY_PROGRESS", 0));
        assertEquals("touch", new String(Files.readAllBytes(BookFileUtil.getBookFile(31, "pages/b31_5.epubssa").toPath())));
        assertEquals("content", new String(Files.readAllBytes(BookFileUtil.getBookFile(31, "content").toPath())));
        assertTrue(BookFileUtil.getDecodeFlagFile(31, "content").exists());
        assertEquals("3 100", PdfBookDownloadTest.status(31));
    }

    @Test
    public void pictureBookWithoutItsKeyDoesNotFinish() throws Exception {
        sql("INSERT INTO book (id, version, type) VALUES (32, 1, 1)",
                "INSERT INTO pdf_info (book_id, content_dir, auth_file_name) VALUES (32, 'content', 'pic.auth')",
                "INSERT INTO download_item (id, book_id, type, file_name) VALUES (1, 32, 24, 'pages'), (2, 32, 17, 'asset.png'),"
                        + " (3, 32, 16, 'pic.auth')");
        backend.serveZip("pages", new String[]{"b32_0.autha"}, new byte[][]{BookFiles.encrypt("touch".getBytes(), "0")});
        backend.serve("asset.png", BackendRule.bytes(300));

        // While the downloader holds after saving the zip, item id 3 (the auth file) is removed,
        // so the book's key never arrives.
        whileFirstFileIsSaved(PdfBookDownloadTest.task(32, 1), BookFileUtil.getZipFile(32, "pages"),
                () -> DownloadManager.getInstance().removeItemsByItemId(32, 3));

        Intent event = events.next();
        // Picture progress events may come first, but the first other event must be
        // download_error, and no decode flag file is written.
        while (event.getAction().equals("download_pic_progress")) {
            event = events.next();
        }
        assertEquals("download_error", event.getAction());
        assertFalse(BookFileUtil.getDecodeFlagFile(32, "content").exists());
    }

    @Test
    public void mediaBookShowsEachLessonInThePlaylist() throws Exception {
        // The server lacks lesson 2's file, so that download should fail while the others go
        // through.
        mediaBook(41, 2);
        ArrayList<Lesson> lessons = new ArrayList<>();
        for (int lesson = 1; lesson <= 5; lesson++) {
            lessons.add(new Lesson(lesson, "Lesson " + lesson));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The playlist is attached before the download starts, so its rows can follow the lesson
        // events.
        activity.getFragmentManager().beginTransaction().add(R.id.rl_login_dialog_root,
                PlaylistFragment.newInstance(new Course(41, "Course", lessons), new BookData(1, 2), -1, true)).commitNow();

        DownloadManager.getInstance().startDownload(PdfBookDownloadTest.task(41, 2));

        // Lesson 2 reports an error and the run still carries on with lessons 3 to 5.
        assertEquals("[1, error2, 3, 4, 5]", startedLessons().toString());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_multimedia_playlist);
        for (int lesson = 1; lesson <= 5; lesson++) {
            // Scrolling and idling binds the row; without this, findViewHolderForAdapterPosition
            // can return null for rows off screen.
            list.scrollToPosition(lesson - 1);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(lesson - 1).itemView;
            TextView status = row.findViewById(R.id.tv_playlist_lesson_status);
            int progress = ((ProgressBar) row.findViewById(R.id.pb_playlist_lesson_progress)).getProgress();
            // The failed lesson shows Failed at 0, and every other lesson shows Downloaded at 100.
            assertEquals(lesson == 2 ? "Failed 0" : "Downloaded 100", status.getText() + " " + progress);
        }
        assertTrue(BookFileUtil.getBookFile(41, "l5.mp3").exists());
    }

    /** Runs the action while the task's downloader holds on after saving its first file. */
    static void whileFirstFileIsSaved(DownloadTask task, File first, Runnable action) throws Exception {
        // Relies on the downloader locking the DatabaseManager instance and then the secondary
        // manager. The test holds the secondary monitor so the downloader blocks there, then parks
        // a helper thread on the primary monitor.
        Object primary = DatabaseManager.getInstance();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        synchronized (DbSecondaryManager.getInstance()) {
            DownloadManager.getInstance().startDownload(task);
            // The downloader opens the primary database, then waits here for the secondary one.
            while (Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                    && e.getValue().length > 0 && e.getValue()[0].getClassName().endsWith("DatabaseManager"))) {
                Thread.sleep(2);
            }
            // Its next use of the primary database is the traffic record after the first file.
            new Thread(() -> {
                // The helper takes the primary monitor only after the downloader is parked, and
                // holds it until release, so the downloader's next primary use stalls.
                synchronized (primary) {
                    held.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }).start();
            // Waiting on held makes sure the helper owns the primary monitor before the secondary
            // one is let go and the downloader moves on.
            held.await();
        }
        // Polls up to 5000 times, at least ten seconds in all, for the first file to appear.
        for (int i = 0; i < 5000 && !first.exists(); i++) {
            Thread.sleep(2);
        }
        // The action runs while the downloader is stalled; counting down release lets it go on
        // with the changed queue.
        action.run();
        release.countDown();
    }

    @Test
    public void prioritisedLessonComesNextAndRemovedOneIsDropped() throws Exception {
        mediaBook(51, 0);
        whileFirstFileIsSaved(PdfBookDownloadTest.task(51, 2), BookFileUtil.getBookFile(51, "l1.mp3"), () -> {
            DownloadManager.getInstance().prioritizeMediaItems(51, 2, 3);
            DownloadManager.getInstance().removeItemsByPage(51, 4);
        });

        // Lesson 1, a wait on lesson 1, then the prioritised lesson 3, then 5, with 2 last and the
        // removed page 4 absent.
        assertEquals("[1, wait1, 3, 5, 2]", startedLessons().toString());
    }

    @Test
    public void prioritisedLessonThatFailsIsDropped() throws Exception {
        mediaBook(81, 3);
        // The server lacks lesson 3, so the prioritised lesson errors and is dropped; the others
        // follow, with 2 at the end.
        whileFirstFileIsSaved(PdfBookDownloadTest.task(81, 2), BookFileUtil.getBookFile(81, "l1.mp3"),
                () -> DownloadManager.getInstance().prioritizeMediaItems(81, 2, 3));

        assertEquals("[1, wait1, error3, 4, 5, 2]", startedLessons().toString());
    }

    @Test
    public void stoppedDownloadEndsAndARestartResumes() throws Exception {
        mediaBook(61, 0);
        whileFirstFileIsSaved(PdfBookDownloadTest.task(61, 2), BookFileUtil.getBookFile(61, "l1.mp3"),
                () -> DownloadManager.getInstance().requestStop());
        // Waits until the manager has cleared its task, so the stopped state is stored before the
        // status check and the restart.
        while (DownloadManager.getInstance().getTask() != null) {
            Thread.sleep(2);
        }
        assertTrue(PdfBookDownloadTest.status(61).startsWith("2 "));

        DownloadManager.getInstance().startDownload(PdfBookDownloadTest.task(61, 2));

        // The restart reports the stop on lesson 1 and then starts lessons 2 to 5, with no new
        // start for lesson 1.
        assertEquals("[1, stop1, 2, 3, 4, 5]", startedLessons().toString());
    }

    @Test
    public void lostNetworkStopsAMediaBookAndARestartFetchesItsLessons() throws Exception {
        mediaBook(71, 0);
        // With no active network, the started download stops and broadcasts download_stop_network.
        shadowOf((ConnectivityManager) VVPApplication.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A separate receiver, since events does not listen for the network stop action.
        Broadcasts stop = new Broadcasts("download_stop_network");
        DownloadManager.getInstance().startDownload(PdfBookDownloadTest.task(71, 2));

        stop.next();
        assertEquals("2 0", PdfBookDownloadTest.status(71));

        BackendRule.network(ConnectivityManager.TYPE_WIFI);
        DownloadManager.getInstance().startDownload(PdfBookDownloadTest.task(71, 2));

        // Once Wi-Fi is back, the restart fetches all five lessons from the first.
        assertEquals("[1, 2, 3, 4, 5]", startedLessons().toString());
    }
}
