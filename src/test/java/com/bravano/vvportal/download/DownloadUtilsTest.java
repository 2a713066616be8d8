/*
 * Checks DownloadUtils against the loopback backend: parsing a page map capped at a page count,
 * and turning it into download chunks for one whole file or for separate page files. It also
 * checks server paths by file type, ranged HTTP connections and zip extraction. The backend rule
 * points the app's server URLs at its port, so expected URLs are built from server.url().
 */
package com.bravano.vvportal.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravano.vvportal.BackendRule;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Three pages of 100 bytes each that cover bytes 0 to 299 of a 300-byte file, so page 2 spans
     * 100 to 199.
     */
    private static final String MAP = "{\"md5\":\"m\",\"filesize\":300,\"pagenumber\":3,\"pages\":["
            + "{\"page\":1,\"start\":0,\"end\":99,\"md5\":\"a\"},{\"page\":2,\"start\":100,\"end\":199,\"md5\":\"b\"},"
            + "{\"page\":3,\"start\":200,\"end\":299,\"md5\":\"c\"}]}";

    @Test
    public void pageMapIsReadAndCappedAtThePageCount() throws Exception {
        // A cap of 2 keeps pages 1 and 2, so pageNum reports 2 and not the map's 3, and page 3 has
        // no bounds.
        PdfPageMap map = DownloadUtils.parsePageMap(MAP, 2);

        assertEquals(2, map.pageNum);
        assertEquals(300, map.filesize);
        assertEquals(100, map.pageBounds.get(2).start);
        assertNull(map.pageBounds.get(3));
        // JSON with none of the map's fields parses to null, not to an empty map.
        assertNull(DownloadUtils.parsePageMap("{}", 2));
    }

    @Test
    public void pageChunksForTheWholeFileAndPerPage() throws Exception {
        PdfPageMap map = DownloadUtils.parsePageMap(MAP, 3);
        File whole = new File("/books/whole.pdf");

        // In the whole-file form every chunk targets the same file with its page's bounds, so
        // chunk index 2 is page 3 at bytes 200 to 299. In the per-page form each page gets its own
        // file.
        ArrayList<PdfPageInfo> wholeChunks = DownloadUtils.buildPageChunks(3, 5, "x", true, whole, map, null);
        ArrayList<PdfPageInfo> pageChunks = DownloadUtils.buildPageChunks(2, 5, "doc", false, null, null, map);

        assertEquals(whole.getAbsolutePath(), wholeChunks.get(2).path);
        assertEquals(200, wholeChunks.get(2).start);
        assertEquals(299, wholeChunks.get(2).end);
        assertEquals(2, pageChunks.size());
        // Per-page paths are the book folder plus the prefix, an underscore and the page number,
        // so index 1 is doc_2.
        assertEquals(BookFileUtil.getFolder(5, "").getAbsolutePath() + "/doc_2", pageChunks.get(1).path);
        try {
            // Asking for 4 pages of a 3-page map throws IOException, because page 4 has no bounds.
            DownloadUtils.buildPageChunks(4, 5, "doc", false, null, null, map);
            fail("a page without bounds");
        } catch (IOException expected) {
        }
    }

    @Test
    public void cryptTypesGetTheirSuffix() {
        String base = backend.server.url() + "/f.pdf";
        // Types 4 and 7 get a .crypt suffix on the server path; type 5 does not.
        assertEquals(base + ".crypt", DownloadUtils.getFilePathByType("f.pdf", 4));
        assertEquals(base + ".crypt", DownloadUtils.getFilePathByType("f.pdf", 7));
        assertEquals(base, DownloadUtils.getFilePathByType("f.pdf", 5));
    }

    @Test
    public void rangeConnectionAsksForTheRightBytes() throws Exception {
        byte[] content = BackendRule.bytes(3000);
        backend.serve("r.pdf", content);
        URL url = new URL(DownloadUtils.getFilePath("r.pdf"));

        // The last argument moves the range start forward. 1000 to 1999 with 200 already held
        // fetches bytes 1200 to 1999 (copyOfRange's end is exclusive). -1 and -1 with 500 held
        // fetch from byte 500 to the end.
        assertArrayEquals(Arrays.copyOfRange(content, 1200, 2000), read(DownloadUtils.openRangeConnection(url, 1000, 1999, 200)));
        assertArrayEquals(Arrays.copyOfRange(content, 500, 3000), read(DownloadUtils.openRangeConnection(url, -1, -1, 500)));
    }

    @Test
    public void copyAndHashExtractsTheZip() throws Exception {
        File page = backend.newFile("page.txt");
        Files.write(page.toPath(), "hello".getBytes());
        File zip = new File(backend.getRoot(), "pages.zip");
        new ZipFile(zip).addFile(page, new ZipParameters());
        File folder = new File(backend.getRoot(), "out");

        // Extracts into the folder, deletes the zip and returns the folder path with a trailing
        // separator, ready for entry names to be appended.
        String prefix = DownloadUtils.copyAndHash(zip, folder);

        assertEquals("hello", new String(Files.readAllBytes(new File(prefix + "page.txt").toPath())));
        assertFalse(zip.exists());
        assertTrue(prefix.endsWith(File.separator));
    }

    /**
     * Reads the whole body and disconnects, even when the read throws.
     */
    private static byte[] read(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        } finally {
            conn.disconnect();
        }
    }
}
