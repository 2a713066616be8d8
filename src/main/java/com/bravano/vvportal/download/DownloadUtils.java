/*
 * Static helpers for resumable HTTP downloads and paged PDF loading. A download turns a file name
 * into a server URL and measures any partial temp file. It then opens a ranged GET from that
 * offset and opens the temp file positioned at the same offset; closeStreams releases all three
 * afterwards. Separately, a JSON page map is parsed into per-page byte bounds, which
 * buildPageChunks turns into page descriptors pointing into one whole file or at per-page files.
 */
package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.util.FileCopier;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageBounds;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageMap;
import com.bravano.vvportal.viewer.pdf.util.DecodeFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {

    public static long getFileLength(File file) {
        // A missing file counts as zero bytes, so a fresh download starts its range at offset 0.
        return file.exists() ? file.length() : 0L;
    }

    public static PdfPageMap parsePageMap(String pageMapString, int pageNumber) throws JSONException {

        PdfPageMap pageMap = null;

        JSONObject pageMapJSON = new JSONObject(pageMapString);

        // Without a "pages" array the method returns null rather than an empty map.
        JSONArray arrPageBounds = pageMapJSON.optJSONArray("pages");

        if (arrPageBounds != null) {
            String md5 = pageMapJSON.optString("md5");
            long filesize = pageMapJSON.optLong("filesize");
            int jsonPageNumber = pageMapJSON.optInt("pagenumber");

            // The stored page count is the smaller of the JSON count and the requested limit; a
            // JSON count of 10 with pageNumber 3 gives 3.
            int pageNum = jsonPageNumber > pageNumber ? pageNumber : jsonPageNumber;

            SparseArray<PdfPageBounds> mapPageBounds = new SparseArray<>();

            JSONObject pageBound;
            long startPos;
            long endPos;
            int pageIndex;
            String pageMd5;

            for (int i = 0; i < arrPageBounds.length(); i++) {

                pageBound = arrPageBounds.optJSONObject(i);

                if (pageBound != null) {

                    pageIndex = pageBound.optInt("page");

                    // The first entry above pageNumber ends the loop, so entries are taken as
                    // sorted by page; with pageNumber 3, pages 1 to 3 are stored and page 4 breaks
                    // out. Non-object entries are skipped without ending the loop.
                    if (pageIndex <= pageNumber) {

                        startPos = pageBound.optLong("start");
                        endPos = pageBound.optLong("end");
                        pageMd5 = pageBound.optString("md5");

                        mapPageBounds.put(pageIndex, new PdfPageBounds(pageIndex, startPos, endPos, pageMd5));
                    } else {
                        break;
                    }
                }
            }

            pageMap = new PdfPageMap(mapPageBounds, pageNum, filesize, md5);
        }

        return pageMap;
    }

    public static RandomAccessFile openRandomAccessFile(File tmpFile, long startPos) throws IOException {

        // "rws" writes content and metadata to the device synchronously on every write; seeking to
        // startPos makes new data continue after the bytes already stored.
        RandomAccessFile randomAccessFile = new RandomAccessFile(tmpFile, "rws");

        randomAccessFile.seek(startPos);

        return randomAccessFile;
    }

    public static String copyAndHash(File src, File dst) throws ZipException {

        // The copy and the deletion of src happen only when src is an existing regular file;
        // otherwise dst is hashed as it already is.
        if (src.exists() && src.isFile()) {
            FileCopier.copyFile(src, dst, "");
            src.delete();
        }

        return DecodeFileUtil.getFileHash(dst);
    }

    public static String getFilePath(String fileName) {

        return VVPApplication.app.secretKeys.fileServerUrl + "/"
                + fileName;
    }

    public static HttpURLConnection openRangeConnection(URL currentUrl, long startPos, long endPos, long beginPos) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) currentUrl.openConnection();

        // A startPos of -1 means no base offset; otherwise the resume offset is relative to
        // startPos, so startPos 1000 and beginPos 200 request from byte 1200.
        beginPos = startPos == -1 ? beginPos : (beginPos + startPos);

        //设置超时间为60秒
        conn.setConnectTimeout(60 * 1000);
        conn.setReadTimeout(30000);
        //设置请求头
        conn.setRequestMethod("GET");
        conn.setAllowUserInteraction(true);

        // An endPos of -1 leaves the range open-ended: beginPos 1200 gives "bytes=1200-", while
        // endPos 4999 gives "bytes=1200-4999".
        String range = "bytes=" + beginPos + "-" + (endPos == -1 ? "" : endPos);

        conn.setRequestProperty("Range", range);

        conn.connect();
        return conn;
    }

    public static ArrayList<PdfPageInfo> buildPageChunks(int pageNumber, int loadStatus, String fileName, boolean isWholeFile, File wholeFile, PdfPageMap pdfPageMapBig, PdfPageMap pdfPageMapSmall) throws IOException {
        String rootFolder;

        String chunkPath = "";

        // In whole-file mode every chunk shares one file path and the big map's bounds locate
        // pages inside it; otherwise each page gets its own file under the folder chosen by
        // loadStatus, with bounds from the small map.
        if (isWholeFile) {
            chunkPath = wholeFile.getAbsolutePath();
            rootFolder = "";
        } else {
            rootFolder = BookFileUtil.getFolder(loadStatus, "").getAbsolutePath();
        }

        ArrayList<PdfPageInfo> chunks = new ArrayList<>();
        for (int i = 0; i < pageNumber; i++) {

            PdfPageBounds pdfPageBounds;
            int pageIndex = i + 1;

            if (isWholeFile) {
                pdfPageBounds = pdfPageMapBig.pageBounds.get(pageIndex);
            } else {
                pdfPageBounds = pdfPageMapSmall.pageBounds.get(pageIndex);
            }

            // Every page from 1 to pageNumber must be in the selected map; one gap aborts the
            // whole list with an IOException.
            if (pdfPageBounds == null) {
                throw new IOException("big pdf map has null");
            }

            if (!isWholeFile) {
                chunkPath = rootFolder + "/" + BookFileUtil.toFileName(fileName + "_" + pageIndex);
            }

            PdfPageInfo chunk = new PdfPageInfo(chunkPath, pageIndex,
                    pdfPageBounds.start,
                    pdfPageBounds.end
            );
            chunks.add(chunk);
        }
        return chunks;
    }

    public static void closeStreams(
            InputStream inputStream,
            RandomAccessFile randomAccessFile,
            HttpURLConnection conn) throws IOException {

        // Any of the three may be null when setup stopped partway, so each is checked before
        // release.
        if (conn != null) {
            conn.disconnect();
        }

        if (randomAccessFile != null) {
            randomAccessFile.close();
        }

        if (inputStream != null) inputStream.close();
    }

    public static String getFilePathByType(String fileName, int type) {

        String path = VVPApplication.app.secretKeys.fileServerUrl + "/" + fileName;

        // Only types 4, 6 and 7 get the ".crypt" suffix; other types yield the same path as
        // getFilePath.
        if (type == 4 || type == 6 || type == 7) {
            path = path + ".crypt";
        }

        return path;
    }
}
