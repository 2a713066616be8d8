/*
 * Downloads one book file on a background thread, appending to a ".temp" file so an interrupted
 * download resumes from the bytes already saved, then renaming it to the final file. The outcome
 * is stored when onPostExecute runs and passed to the listener. A listener set later through
 * setListener gets the stored outcome at once, so the result still arrives when no listener was
 * attached at completion.
 */
package com.bravano.vvportal.download;

import android.os.AsyncTask;

import com.bravano.vvportal.util.BookFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Void, Object, Boolean> {

    private final int bookId;
    private final String fileName;
    /**
     * Cached outcome and completion flag, written in onResult and read by setListener to replay
     * the callback.
     */
    private Boolean result;
    private boolean finished;

    public interface DownloadListener {
        void onSuccess(int bookId, String fileName);
        void onFailure(int bookId, String fileName);
    }

    private DownloadListener listener;

    public FileDownloadTask(int bookId, String fileName, DownloadListener downloadListener) {
        super();
        this.listener = downloadListener;
        this.bookId = bookId;
        this.fileName = fileName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        if (isCancelled()) return result;

        File saveFile;
        File tmpFile;
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        RandomAccessFile randomAccessFile = null;
        try {
            saveFile = BookFileUtil.getSaveFile(bookId, fileName);
            // No save location for this book and file means failure without any network access.
            if (saveFile == null) {
                return false;
            }

            //文件地址
            String serverPath = DownloadUtils.getFilePath(fileName);
            URL url = new URL(serverPath);
            tmpFile = new File(saveFile + ".temp");
            //文件大小
            long beginPos = DownloadUtils.getFileLength(tmpFile);

            //链接
            conn = DownloadUtils.openRangeConnection(url, -1, -1, beginPos);

            randomAccessFile = DownloadUtils.openRandomAccessFile(tmpFile, beginPos);

            inputStream = conn.getInputStream();

            byte[] buffer = new byte[8192];
            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                randomAccessFile.write(buffer, 0, len);

                // Cancellation is checked after each 8 KB buffer; the temp file is left in place,
                // so a later task resumes from it.
                if (isCancelled()) {
                    return false;
                }
            }

            if (isCancelled()) {
                return false;
            }

            // Only a successful rename counts as success; a failed rename becomes an exception so
            // it follows the same path as network errors.
            if (tmpFile.renameTo(saveFile)) {
                result = true;
            } else {
                throw new IOException("fail rename file  " + "saveFile=" + saveFile.getAbsolutePath());
            }
        } catch (Exception exception) {
            // Any exception ends in a false result rather than propagating.
            exception.printStackTrace();
        } finally {
            try {
                DownloadUtils.closeStreams(inputStream, randomAccessFile, conn);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        return result;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;

        if(finished){
            if(result){
                notifySuccess();
            }else{
                notifyFailure();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    protected void onResult(Boolean result){
        finished = true;
        this.result = result;

        if(result){
            notifySuccess();
        }else{
            notifyFailure();
        }
    }

    private void notifySuccess(){
        if(listener != null){
            listener.onSuccess(bookId, fileName);
        }
    }

    private void notifyFailure(){
        if(listener != null){
            listener.onFailure(bookId, fileName);
        }
    }
}
