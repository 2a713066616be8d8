/*
 * Runs the same resumable download steps as FileDownloadTask's background work inside an RxJava
 * Observable. On subscription it fetches the remaining bytes into the ".temp" file, renames it to
 * the save file and emits one Boolean. The work runs on whichever thread the subscription happens
 * on.
 */
package com.bravano.vvportal.download;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.bravano.vvportal.util.BookFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    public static Observable<Boolean> downloadFile(int bookId, String fileName) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                File saveFile;
                File tmpFile;
                InputStream inputStream = null;
                HttpURLConnection conn = null;
                RandomAccessFile randomAccessFile = null;
                boolean result = false;
                try {
                    saveFile = BookFileUtil.getSaveFile(bookId, fileName);
                    // A missing save location emits false without touching the network.
                    if (saveFile == null) {
                        result = false;
                    } else {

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

                        // Unlike FileDownloadTask, this loop has no cancellation check; it reads
                        // until the stream ends or throws.
                        while ((len = inputStream.read(buffer)) != -1) {
                            randomAccessFile.write(buffer, 0, len);
                        }

                        if (tmpFile.renameTo(saveFile)) {
                            result = true;
                        } else {
                            throw new IOException("fail rename file  " + "saveFile=" + saveFile.getAbsolutePath());
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    try {
                        DownloadUtils.closeStreams(inputStream, randomAccessFile, conn);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
                // The value is emitted after the streams are closed in finally.
                e.onNext(result);
            }
        });
    }
}
