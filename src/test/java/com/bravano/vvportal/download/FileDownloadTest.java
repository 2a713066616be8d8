/*
 * Exercises the two single-file downloaders against the loopback backend. FileDownloader returns
 * an Observable that emits true or false. FileDownloadTask reports to a listener and returns its
 * result from get(). The tests cover a fresh download, resuming from a .temp file beside the save
 * file, a file the server lacks, a listener set after completion, cancellation before execute, and
 * names that carry a folder part.
 */
package com.bravano.vvportal.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravano.vvportal.BackendRule;
import com.bravano.vvportal.util.BookFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Listener calls are recorded in order as "success" or "failure" plus book id and file name,
     * so a test can compare the whole sequence.
     */
    private final List<String> heard = new ArrayList<>();

    private final FileDownloadTask.DownloadListener listener = new FileDownloadTask.DownloadListener() {
        @Override
        public void onSuccess(int bookId, String fileName) {
            heard.add("success " + bookId + " " + fileName);
        }

        @Override
        public void onFailure(int bookId, String fileName) {
            heard.add("failure " + bookId + " " + fileName);
        }
    };

    @Test
    public void downloaderSavesTheServersFile() throws Exception {
        byte[] content = BackendRule.bytes(20000);
        backend.serve("a.mp3", content);

        assertTrue(FileDownloader.downloadFile(7, "a.mp3").blockingFirst());

        assertArrayEquals(content, Files.readAllBytes(BookFileUtil.getSaveFile(7, "a.mp3").toPath()));
    }

    @Test
    public void downloaderResumesAPartialTempFile() throws Exception {
        byte[] content = BackendRule.bytes(30000);
        backend.serve("b.mp3", content);
        File temp = new File(BookFileUtil.getSaveFile(7, "b.mp3") + ".temp");
        // A 12345-byte .temp file is left as if an earlier run had stopped. The download must add
        // the rest to reach all 30000 bytes, then remove the temp file.
        Files.write(temp.toPath(), Arrays.copyOf(content, 12345));

        assertTrue(FileDownloader.downloadFile(7, "b.mp3").blockingFirst());

        assertArrayEquals(content, Files.readAllBytes(BookFileUtil.getSaveFile(7, "b.mp3").toPath()));
        assertFalse(temp.exists());
    }

    @Test
    public void downloaderReportsAMissingFile() {
        // A name the server lacks yields false and leaves no save file behind.
        assertFalse(FileDownloader.downloadFile(7, "none.mp3").blockingFirst());
        assertFalse(BookFileUtil.getSaveFile(7, "none.mp3").exists());
    }

    @Test
    public void taskTellsItsListenerAndALateOne() throws Exception {
        byte[] content = BackendRule.bytes(5000);
        backend.serve("c.lrc", content);
        FileDownloadTask task = new FileDownloadTask(3, "c.lrc", listener);

        // Idling delivers the task's result to the listener. Setting the listener again after
        // completion reports the finished result once more, which is why two success entries are
        // expected.
        assertTrue(task.execute().get());
        shadowOf(Looper.getMainLooper()).idle();
        task.setListener(listener);

        assertEquals(Arrays.asList("success 3 c.lrc", "success 3 c.lrc"), heard);
        assertArrayEquals(content, Files.readAllBytes(BookFileUtil.getSaveFile(3, "c.lrc").toPath()));
    }

    @Test
    public void taskFailsForAMissingFile() throws Exception {
        new FileDownloadTask(3, "none.lrc", listener).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("failure 3 none.lrc"), heard);
    }

    @Test
    public void cancelledTaskMakesNoRequest() throws Exception {
        backend.serve("d.lrc", BackendRule.bytes(100));
        FileDownloadTask task = new FileDownloadTask(3, "d.lrc", listener);
        // Cancelling before execute means no .temp file is created and the listener is never
        // called.
        task.cancel(false);

        task.execute();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(BookFileUtil.getSaveFile(3, "d.lrc") + ".temp").exists());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void fileInAFolderIsSavedThere() throws Exception {
        byte[] content = BackendRule.bytes(3000);
        // A file under a server folder is saved under the same relative path in the book's folder,
        // by both downloaders.
        backend.serve("media/sub.mp3", content);

        assertTrue(FileDownloader.downloadFile(8, "media/sub.mp3").blockingFirst());
        assertTrue(new FileDownloadTask(9, "media/sub.mp3", listener).execute().get());

        assertArrayEquals(content, Files.readAllBytes(BookFileUtil.getSaveFile(8, "media/sub.mp3").toPath()));
        assertArrayEquals(content, Files.readAllBytes(BookFileUtil.getSaveFile(9, "media/sub.mp3").toPath()));
    }
}
