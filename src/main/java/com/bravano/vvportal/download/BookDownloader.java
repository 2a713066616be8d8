/*
 * Downloads one book's items (key files, archives, PDF byte ranges split into page files, and
 * media files) on a worker thread, writing each through a ".temp" file and reporting progress to
 * DownloadManager. run opens two database connections inside the manager's lock, picks a download
 * mode, loads the pending items and computes totals in prepareBook. It then loops nextItem,
 * processItem, dispatchItem and the fetch or PDF helpers, then finishItem and releaseItem, until
 * no item is left or the thread is stopped. The synchronized package methods replace or reorder
 * the three item lists and set refreshRequested, which makes the streaming loops return true so
 * the main loop picks its next item again. Offsets, byte counters and last-reported percentages
 * are fields shared by the helpers of the current item.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.toolbox.RequestFuture;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.common.BookTypeUtil;
import com.bravano.vvportal.database.dao.BookDao;
import com.bravano.vvportal.database.dao.BookInfoDao;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DatabaseManager;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiRequester;
import com.bravano.vvportal.network.AuthKeyRequest;
import com.bravano.vvportal.network.RequestParamsBuilder;
import com.bravano.vvportal.statistic.StatisticsReporter;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadItem;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadTask;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfBookInfo;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageBounds;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.data.bean.PdfPageMap;
import com.bravano.vvportal.viewer.pdf.util.DecodeFileUtil;
import com.bravano.vvportal.viewer.pdf.util.PdfResourceRecycler;
import com.bravano.vvportal.viewer.pdf.util.PdfVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves a single DownloadTask; completeSession nulls the task and clears the lists,
 * so after a finished session getTask returns null and isStopped returns true.
 */
public class BookDownloader extends Thread {
    private DownloadTask task;
    private PdfBookInfo bookInfo;

    /**
     * Volatile so a requestStop from another thread is seen by the read loops, which test it after
     * every buffer; it is true before run starts and after resetState.
     */
    private volatile boolean stopped;
    /**
     * Set by nextItem to the list the current item came from: 0 for pendingItems, 1 for
     * queuedItems, 2 for retryItems; releaseItem and the error handler in run use it to decide
     * which list to clean.
     */
    private int queueType;

    /**
     * Main work list for the book; an item stays at index 0 until releaseItem or the error
     * handling removes it, so an interrupted item is picked again.
     */
    private ArrayList<DownloadItem> pendingItems;
    /**
     * Runtime queue, filled from DownloadManager.runtimeQueue in the constructor and by
     * rebuildQueue; for PDF books nextItem prefers it over non-essential pending items.
     */
    private ArrayList<DownloadItem> queuedItems;
    /**
     * Resource queue, filled from DownloadManager.resourceQueue and replaced wholesale by
     * prioritizeItems, prioritizeMediaItems and loadResourceItems.
     */
    private ArrayList<DownloadItem> retryItems;

    /**
     * Copied from the task; when set, pages are rendered even if the viewer is not showing this
     * book.
     */
    private final boolean forceDownload;
    //use new zip path
    private boolean useNewPath;
    /**
     * Raised by the queue-changing methods so the current transfer returns early; nextItem and
     * processItem clear it.
     */
    private boolean refreshRequested;
    private int downloadMode;
    /**
     * Random-access handle on the temp file of the page readPdfStream is currently filling.
     */
    private RandomAccessFile outputFile;
    /**
     * Page chunks built from pageMap by loadMainPages, indexed by page number minus one.
     */
    private ArrayList<PdfPageInfo> pageInfos;
    //page infos built from the main page map
    private ArrayList<PdfPageInfo> pageInfosAlt;

    private PdfPageMap mainPageMap;
    private PdfPageMap pageMap;
    /**
     * PDF size taken from pageMap.filesize before a type 12 item; the base for updatePdfPercent
     * and for its update interval.
     */
    private long totalPageBytes;
    /**
     * Book or media total size from the database; zero switches updateTypeProgress to doubled step
     * weights and disables paged byte progress.
     */
    private long totalBytes;
    /**
     * Bytes the database already counts as downloaded, added to downloadedBytes when computing
     * byte-based percentages.
     */
    private long extraTotalBytes;
    private PdfPageInfo currentPage;
    /**
     * Byte start of the first missing page in a type 12 run, added to streamOffset when computing
     * progress.
     */
    private long currentOffset;

    /**
     * For type 12 streams, the resume offset plus bytes read so far in the current request.
     */
    private long streamOffset;
    /**
     * Bytes received for the current page in this request, reset to zero whenever a page file is
     * opened.
     */
    private int pageBytesWritten;
    /**
     * Bytes the current page still needs after its resume offset; compared with pageBytesWritten
     * to find page boundaries in a buffer.
     */
    private long pageRemaining;
    /**
     * End offset of the third page, or of the last page when there are fewer, set by
     * updateLastPageEnd; part of the denominator of the PDF progress mappings.
     */
    private long lastPageEnd;
    /**
     * Page count for picture books, but writeStream overwrites it with the stream length for types
     * 17 and 24, so there it counts bytes.
     */
    private long totalPages;
    /**
     * Last 0..50 size percentage; only the increase since the previous call is added to
     * task.progress.
     */
    private int lastSizePercent;
    /**
     * Last PDF stream percentage, used the same way to add only the increase.
     */
    private int lastPdfPercent;
    private PdfPageRenderer pdfRenderer;
    private String bookDirPath;
    private long pageLength;
    private File tempFile;
    private long donePages;
    private long downloadedBytes;
    /**
     * Length of the type 1 file, recorded in writeStream and added to both parts of the PDF
     * progress denominator.
     */
    private long initialBytes;
    /**
     * Bytes read by the current range request, reset per request and reported as traffic in
     * downloadRange.
     */
    private long totalBytesRead;
    /**
     * Bytes read by the current single-file request, reported as traffic in downloadFile.
     */
    private long fileBytesRead;
    /**
     * Position marker for type 12 runs; downloadPdfSequence sets it to downloadMode when no page
     * is missing, which lets releaseItem remove the item.
     */
    private int pageCursor;

    /**
     * Takes over whatever DownloadManager holds in its runtime and resource queues and clears them
     * there, so those items are now only in this downloader's lists.
     */
    BookDownloader(DownloadTask task) {
        this.task = task;
        forceDownload = task.forceDownload;
        pendingItems = new ArrayList<>();
        queuedItems = new ArrayList<>();
        retryItems = new ArrayList<>();

        // Stays true until run begins, so isStopped reports a thread that has not started as
        // stopped.
        stopped = true;
        refreshRequested = false;
        downloadMode = 0;
        useNewPath = true;

        // queueType starts at 0, the pending list.
        resetQueue();

        if (!DownloadManager.getInstance().runtimeQueue.isEmpty()) {
            queuedItems.addAll(DownloadManager.getInstance().runtimeQueue);
            DownloadManager.getInstance().runtimeQueue.clear();
        }

        if (!DownloadManager.getInstance().resourceQueue.isEmpty()) {
            retryItems.addAll(DownloadManager.getInstance().resourceQueue);
            DownloadManager.getInstance().resourceQueue.clear();
        }
    }

    private void resetQueue() {
        queueType = 0;
    }

    /**
     * Re-selects the mode from the old/new pair and appends the media items for that mode;
     * addItems first drops pending entries with the same book, page and type.
     */
    synchronized void restartDownloadMode(DbSecondaryConnection dbh2, int oldPathMode, int newPathMode) {
        selectDownloadMode(oldPathMode, newPathMode);

        ArrayList<DownloadItem> downloadItems = BookDao.getInstance().getMediaDownloadItems(dbh2, task.bookId, task.category, downloadMode);
        if (!downloadItems.isEmpty()) {
            addItems(downloadItems, false);
        }
    }

    private void selectDownloadMode(int oldPathMode, int newPathMode) {
        // useNewPath comes from verifyBook in run; before run it keeps the constructor's true.
        if (useNewPath) {
            downloadMode = newPathMode;
        } else {
            downloadMode = oldPathMode;
        }
    }

    @Override
    public void run() {
        // Cleared first so the stop checks in the helpers do not end the session at once.
        stopped = false;
        boolean isAudioApp = BookTypeUtil.isMediaApp(task.appType);

        // The whole session runs while holding the manager's lock, so any other code synchronized
        // on that object waits until this book finishes or fails.
        synchronized (DownloadManager.getInstance().lock) {
            DatabaseConnection db = DatabaseManager.getInstance().openConnection();
            DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
            try {
                // Books that allow mobile download may continue on a mobile network; the others
                // stop by network and return, and the finally block still closes both connections.
                boolean offlineBook = BookDao.getInstance().isMobileDownloadAllowed(dbh2, task.bookId);
                if (ApiRequester.isMobileNetwork() && !offlineBook) {
                    ApiRequester.isMobileLimited(true);
                    DownloadManager.getInstance().stopByNetwork(dbh2, true);
                    return;
                }

                // Decides the old or new file layout from the book's version and type before any
                // mode or item is chosen.
                useNewPath = verifyBook(db, dbh2);

                //pdf and pic app
                if (task.appType == 0 || task.appType == 1) {
                    // A missing PDF info is an IllegalStateException, which the outer catch turns
                    // into a task error.
                    bookInfo = BookDao.getInstance().getPdfBookInfo(dbh2, task.bookId);
                    if (bookInfo == null) {
                        throw new IllegalStateException("book info is Null");
                    }
                    if (task.appType == 0) {
                        // PDF books take the mode from bookInfo, new or old depending on
                        // useNewPath.
                        chooseDownloadMode();
                        pendingItems = BookDao.getInstance().getBookDownloadItems(dbh2, task.bookId, downloadMode, task.category, useNewPath);
                    } else if (task.appType == 1) {
                        // Picture books always use mode 0.
                        downloadMode = 0;
                        pendingItems = BookDao.getInstance().getPicBookDownloadItems(dbh2, task.bookId, useNewPath);
                    }
                } else if (isAudioApp) {
                    // The two values are passed as old mode then new mode, and selectDownloadMode
                    // keeps one according to useNewPath.
                    int[] dms = BookDao.getInstance().getDownloadModes(dbh2, task.bookId);
                    selectDownloadMode(dms[0], dms[1]);
                    pendingItems = BookDao.getInstance().getMediaDownloadItems(dbh2, task.bookId, task.category, downloadMode);
                }

                // With nothing to download the session completes at once through the else branch.
                if (!pendingItems.isEmpty()) {
                    DownloadManager.getInstance().onTaskStart(dbh2, task);
                    DownloadManager.getInstance().updateStatus(dbh2, task.status, task.bookId, task.bookType);
                    //count total bytes info
                    prepareBook(dbh2);

                    while (!stopped) {
                        // A null item means every list is empty, which completes the session.
                        DownloadItem item = nextItem();
                        try {
                            if (item != null) {
                                processItem(db, dbh2, item);
                            } else {
                                completeSession(db, dbh2);
                                break;
                            }
                        } catch (Exception e) {
                            // Only I/O, SQL and JSON failures are handled per item; anything else,
                            // such as the IllegalStateException from checkNetwork, is rethrown to
                            // the outer catch and fails the whole task.
                            if (!(e instanceof IOException) && !(e instanceof SQLException) && !(e instanceof JSONException)) {
                                throw e;
                            }
                            if (task.appType == 0 || task.appType == 1) {
                                ErrorLogger.log(e);
                                if (queueType == 0) {
                                    if (item != null) {
                                        // Failures of these item types are rethrown, so the task
                                        // fails instead of skipping them.
                                        if (item.type == 1 ||
                                                item.type == -1 ||
                                                item.type == 11 ||
                                                item.type == 15 ||
                                                item.type == 12 ||
                                                item.type == 16 ||
                                                item.type == 17) {
                                            throw e;
                                        }
                                        // Any other failed pending item is dropped so the loop
                                        // moves on to the next item.
                                        removeItem(item);
                                        // A failed type 8 item is recorded as failed after it
                                        // is dropped from the queue.
                                        if (item.type == 8)
                                            DownloadManager.getInstance().updateItemStatus(dbh2, DownloadManager.STATUS_ERROR, item.bookId, item.id);
                                    }
                                } else if (queueType == 2) {
                                    // A failure while serving the resource queue discards that
                                    // whole queue and falls back to the pending list.
                                    queueType = 0;
                                    //clear the resource queue
                                    if (retryItems != null) {
                                        retryItems.clear();
                                    }
                                } else if (queueType == 1) {
                                    // Likewise a runtime-queue failure discards the runtime queue.
                                    queueType = 0;
                                    //clear the runtime queue
                                    if (queuedItems != null) {
                                        queuedItems.clear();
                                    }
                                }
                                //listen and audio
                            } else if (isAudioApp) {
                                // Media failures drop the item from both lists; page items of
                                // types 21 and 22 also report a media error for their page.
                                if (item != null) {
                                    retryItems.remove(item);
                                    removeItem(item);
                                    if (item.type == 21 || item.type == 22) {
                                        DownloadManager.getInstance().onMediaError(dbh2, item.bookId, item.page);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    completeSession(db, dbh2);
                }
            } catch (Exception e) {
                // Task-level failure: logged and broadcast, then marked as a task error when the
                // network is up, or treated as a network stop when it is not.
                ErrorLogger.log(e);
                DownloadManager.getInstance().onTaskError(task.bookId);
                BroadcastHelper.sendDownloadError(task.bookId);
                if (ApiRequester.isNetworkAvailable()) {
                    if (task.appType == 0 || task.appType == 1) {
                        DownloadManager.getInstance().markTaskError(db, dbh2, task.bookId, task.bookType);
                    } else if (isAudioApp) {
                        DownloadManager.getInstance().markTaskError(db, dbh2, task.bookId, task.bookType);
                    }
                } else {
                    DownloadManager.getInstance().stopByNetwork(dbh2, true);
                }
            } finally {
                // Connections are released through the managers even when the mobile-network check
                // returned early.
                DatabaseManager.getInstance().closeConnection();
                DbSecondaryManager.getInstance().closeConnection();
            }
        }
    }

    /**
     * A true result means the item was interrupted or deferred; the flag is cleared so the next
     * nextItem call starts a fresh pick.
     */
    private void processItem(DatabaseConnection db, DbSecondaryConnection dbh2, DownloadItem item) throws ZipException, IOException, JSONException {
        if (dispatchItem(db, dbh2, item)) {
            refreshRequested = false;
        }
    }

    /**
     * Returns true when the item is left unfinished (stop, refresh, mobile limit or a pending auth
     * request) and false once finishItem has run.
     */
    private boolean dispatchItem(DatabaseConnection db, DbSecondaryConnection dbh2, DownloadItem item) throws ZipException, IOException, JSONException {
        //interrupt or restart the loop
        if (stopped || refreshRequested) {
            return true;
        }

        boolean isAudioApp = BookTypeUtil.isMediaApp(task.appType);

        if (task.appType == 0) {
            // Type 11 fetches the key only when the key file is absent; an existing file goes
            // straight to finishItem.
            if (item.type == 11) {
                //authentication file
                if (fetchAuthKey(dbh2, item)) return true;
            } else if (item.type == -1) {
                // Type -1 is fetched from the book's zip directory rather than from the plain file
                // name.
                String urlStr = bookInfo.zipDir + "/" + item.fileName;
                urlStr = DownloadUtils.getFilePathByType(urlStr, item.type);
                if (fetchItem(dbh2, new URL(urlStr), item)) return true;
                updateTypeProgress(dbh2, item.type);
            } else {
                URL fileUrl = new URL(DownloadUtils.getFilePathByType(item.fileName, item.type));
                if (item.type == 12) {
                    // The whole-PDF run needs the total PDF size for its progress interval.
                    totalPageBytes = pageMap.filesize;
                    if (downloadPdfSequence(db, dbh2, fileUrl, item))
                        return true;
                } else if (item.type == 13) {
                    // A type 13 item only renders an already downloaded page, and only while the
                    // viewer shows this book or when forced; otherwise finishItem removes it
                    // without work.
                    if ((VVPApplication.app.viewerOpen && VVPApplication.app.viewerBookId == task.bookId) || forceDownload) {
                        if (!downloadPdfPage(db, dbh2, item.bookId, item.fileName, item.page)) {
                            return failParse();
                        }
                        BookDao.getInstance().markItemDone(dbh2, item);
                        // The book is announced ready as soon as one of the first three pages is
                        // rendered.
                        if (item.page <= 3) {
                            DownloadManager.getInstance().notifyBookReady(task);
                        }
                    }
                } else if (item.type == 14) {
                    // Type 14 downloads one page range when neither the page file nor its picture
                    // exists, then renders it; downloadPdfPage returns true at once if the tag
                    // file is present.
                    if (downloadPdfItem(db, dbh2, fileUrl, item))
                        return true;
                    if (!downloadPdfPage(db, dbh2, item.bookId, item.fileName, item.page)) {
                        return failParse();
                    }
                } else if (fetchItem(dbh2, fileUrl, item)) return true;
            }
        } else if (task.appType == 1) {
            // Picture books fetch their key for type 16 and a plain file for every other type.
            if (item.type == 16) {
                if (fetchAuthKey(dbh2, item)) return true;
            } else {
                String url = DownloadUtils.getFilePathByType(item.fileName, item.type);
                if (fetchItem(dbh2, new URL(url), item)) return true;
            }
        } else if (isAudioApp) {
            String url = DownloadUtils.getFilePathByType(item.fileName, item.type);
            if (fetchItem(dbh2, new URL(url), item)) return true;
        }
        // Reached only when the item completed, so it is marked done and released.
        finishItem(dbh2, item);

        return false;
    }

    /**
     * Types 13 and 14 are never marked done here, and type 12 only when the old download mode is
     * in use; type 13 is marked in dispatchItem.
     */
    private void finishItem(DbSecondaryConnection dbh2, DownloadItem item) {
        boolean isAudioApp = BookTypeUtil.isMediaApp(task.appType);
        if (task.appType == 0) {
            //whole pdf pieces are only marked when the download mode is the old one
            if (item.type != 13 &&
                    item.type != 14 &&
                    (downloadMode == bookInfo.oldDownloadMode || item.type != 12)) {
                if (item.type == 8) {
                    DownloadManager.getInstance().updateItemStatus(dbh2, DownloadManager.STATUS_FINISHED, item.bookId, item.id);
                }
                BookDao.getInstance().markItemDone(dbh2, item);
            }
        } else if (task.appType == 1) {
            BookDao.getInstance().markItemDone(dbh2, item);
        } else if (isAudioApp) {
            BookDao.getInstance().markItemDone(dbh2, item);
            if (item.type == 21 || item.type == 22) {
                DownloadManager.getInstance().onMediaFinish(dbh2, item.bookId, item.page);
            }
        }

        releaseItem(dbh2, item);
    }

    /**
     * Removal depends on the list the item came from, so queueType must still hold the value
     * nextItem set for this item.
     */
    private void releaseItem(DbSecondaryConnection dbh2, DownloadItem item) {
        boolean isAudioApp = BookTypeUtil.isMediaApp(task.appType);
        //remove the item from the queue it was taken from
        if (queueType == 0) {
            if (task.appType == 0) {
                if (item.type == 12) {
                    // A type 12 item stays at the head of pending until downloadPdfSequence finds
                    // no missing page and sets pageCursor to downloadMode, so each pass downloads
                    // the next missing run.
                    if (pageCursor == downloadMode)
                        removeItem(item);
                } else {
                    removeItem(item);
                    // Tells an open viewer of this book that the large archive is in place.
                    if (item.type == 15) {
                        if (VVPApplication.app.viewerOpen && VVPApplication.app.viewerBookId == task.bookId)
                            BroadcastHelper.sendLocalBroadcast(new Intent("com.bravano.vvportal.viewer.download.big.zip.over"));
                    } else if (item.type == 13) {
                        // After a single page render the task is reported ready unless it has
                        // already finished.
                        if (task.status != DownloadManager.STATUS_FINISHED)
                            DownloadManager.getInstance().notifyTaskReady(dbh2, task, false);
                    } else if (item.page == 1 && (item.type == 4 || item.type == 5)) {
                        DownloadManager.getInstance().notifyItemDone(item, 1, task.appType);
                    }
                }
            } else if (task.appType == 1) {
                removeItem(item);
            } else if (isAudioApp) {
                removeItem(item);
            }
            //resource item and runtime item
        } else if (task.appType != 0 && task.appType != 1) {
            if (isAudioApp) {
                retryItems.remove(item);
                removeItem(item);
            }
        } else {
            // PDF and picture books remove it only from its own list and report it with the queue
            // type.
            if (queueType == 2) {
                retryItems.remove(item);
            } else if (queueType == 1) {
                queuedItems.remove(item);
            }
            DownloadManager.getInstance().notifyItemDone(item, queueType, task.appType);
        }
    }

    /**
     * Returns the pages from startIndex up to but not including endIndex, except equal indices
     * give that one page. Example: (2, 5) gives indices 2, 3, 4; (4, 4) gives index 4; an end
     * below the start gives an empty list.
     */
    private ArrayList<PdfPageInfo> sublistPages(int startIndex, int endIndex) {
        ArrayList<PdfPageInfo> pages = new ArrayList<>();

        int i = startIndex;
        if (startIndex == endIndex) {
            pages.add(pageInfos.get(startIndex));
        } else {
            while (i < endIndex) {
                PdfPageInfo pageInfo = pageInfos.get(i);
                pages.add(pageInfo);
                i++;
            }
        }

        return pages;
    }

    /**
     * Media books read total and downloaded sizes; PDF books read the same sizes and settle items
     * already on disk; picture books only need the page count.
     */
    private void prepareBook(DbSecondaryConnection dbh2) throws ZipException, IOException, JSONException {
        if (task.appType != 0 && task.appType != 1) {
            totalBytes = BookDao.getInstance().getMediaTotalSize(dbh2, task.bookId);
            extraTotalBytes = BookDao.getInstance().getMediaDownloadedSize(dbh2, task.bookId);
        } else {
            if (bookInfo == null) {
                // Checked again because prepareBook also runs for picture books, where run set
                // bookInfo as well.
                throw new IOException("book info is null");
            }

            if (task.appType == 0) {
                totalBytes = BookDao.getInstance().getBookTotalSize(dbh2, task.bookId);
                extraTotalBytes = BookDao.getInstance().getBookDownloadedSize(dbh2, task.bookId);

                // Both PDF progress denominators start at zero until writeStream and
                // updateLastPageEnd fill them.
                initialBytes = 0;
                lastPageEnd = 0;
                processLocalItems(dbh2, pendingItems);
            } else {
                totalPages = bookInfo.pageCount;
            }
        }
    }

    private void updateTypeProgress(DbSecondaryConnection dbh2, int type) {
        // With no known total size the fixed steps count double. Example: type 1 asks for 14
        // normally, 28 when totalBytes is 0.
        int dataHandled = totalBytes == 0 ? 2 : 1;
        switch (type) {
            case -1:
            case 5:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 20:
            case 23:
            case 25:
                // These types add no progress here.
                break;
            case 1:
                // Fixed steps are absolute values; setProgress ignores them if progress is already
                // higher.
                setProgress(dbh2, dataHandled * 14);
                break;
            case 15:
                setProgress(dbh2, dataHandled * 9);
                DownloadManager.getInstance().notifyProgress(task.bookId, 20);
                break;
            case 17:
            case 24:
                // Page ratio scaled to 99. Example: donePages 50 of 200 gives 24.
                setProgress(dbh2, (int) (donePages * 99.0F / totalPages));
                break;
            case 21:
            case 22:
                // Media progress is the downloaded fraction of the total size scaled to 100.
                setProgress(dbh2, (int) ((downloadedBytes + extraTotalBytes) * 100.0F / totalBytes));
                break;
            default:
                if (totalBytes != 0) {
                    // Size progress runs on a 0..50 scale and only the increase since the last
                    // call is added. Example: totalBytes 1000, 300 downloaded gives 15; after a
                    // previous 10, progress rises by 5.
                    int percent = (int) ((downloadedBytes + extraTotalBytes) * 50.0F / totalBytes);
                    int delta = percent - lastSizePercent;
                    lastSizePercent = percent;
                    setProgress(dbh2, task.progress + delta);
                }
                break;
        }
    }

    /**
     * Scans pages from the cursor for the first page with neither a picture nor a page file,
     * extends the run until a page whose file exists, and downloads that run as one byte range;
     * true means interrupted.
     */
    private boolean downloadPdfSequence(DatabaseConnection db, DbSecondaryConnection dbh2, URL url, DownloadItem item) throws ZipException, IOException {
        if (!hasPageMaps()) {
            throw new IOException("download pdf map arguments are null check the maps or list");
        }

        int size = pageInfos.size();
        boolean download = false;
        int begin = -1;

        int startIndex;
        if (pageCursor == 0)
            startIndex = 0;
        else
            startIndex = pageCursor--;

        // The cursor is set back to the start index, so the scan always begins at the current
        // cursor value.
        pageCursor = startIndex;
        int index = pageCursor;
        //find the first missing page and the end of the missing run
        while (index < size) {
            // Checked per page because the scan can render pages and take time.
            if (stopped || refreshRequested) {
                return true;
            }

            PdfPageInfo pageInfo = pageInfos.get(index);
            File pageFile = new File(pageInfo.path);
            File pageTag = BookFileUtil.getPagePicFile(item.bookId, pageInfo.page, item.fileName);

            // A page with a picture counts as done and neither starts nor ends a run.
            if (!pageTag.exists()) {
                if (!pageFile.exists()) {
                    if (!download) {
                        pageCursor = pageInfo.page;
                        download = true;
                        begin = index;
                    }
                } else {
                    // A page already downloaded but among the first three is rendered here so the
                    // book opens early.
                    if (pageInfo.page <= 3) {
                        downloadPdfPage(db, dbh2, item.bookId, item.fileName, pageInfo.page);
                    }
                    // The first present page ends the run; index is then its exclusive end, or the
                    // page count if the run reaches the end.
                    if (download) break;
                }
            }
            index++;
        }

        // No missing page: moving the cursor to downloadMode lets releaseItem drop the item.
        if (begin == -1) {
            //all pages have been downloaded
            pageCursor = downloadMode;
            return false;
        }

        // Progress for the run is measured from the first missing page's start byte.
        currentOffset = pageInfos.get(begin).start;
        return downloadPdfRange(db, dbh2, url, item, begin, index);
    }

    /**
     * Downloads the single page of a type 14 item, whose page number is one-based; equal start and
     * end indices make sublistPages return just that page.
     */
    private boolean downloadPdfItem(DatabaseConnection db, DbSecondaryConnection dbh2, URL url, DownloadItem item) throws ZipException, IOException {
        if (!hasPageMaps()) {
            throw new IOException("download pdf map arguments are null check the maps or list");
        }

        PdfPageInfo pageInfo = pageInfos.get(item.page - 1);

        File picFile = BookFileUtil.getPagePicFile(item.bookId, pageInfo.page, item.fileName);
        File pageFile = new File(pageInfo.path);

        boolean download = !picFile.exists() && !pageFile.exists();

        if (download) {
            int index = item.page - 1;
            return downloadPdfRange(db, dbh2, url, item, index, index);
        }
        return false;
    }

    /**
     * Splits one HTTP body covering consecutive pages into per-page temp files, finishing each
     * page as its last byte arrives. Returns false when the stream ends or the last page is done,
     * true when stopped or refreshed; a partly written temp file is kept for resuming.
     */
    private boolean readPdfStream(DatabaseConnection db, DbSecondaryConnection dbh2, DownloadItem item, InputStream in, long from, ArrayList<PdfPageInfo> pages) throws ZipException, IOException {

        final int BUFFER_SIZE = 8 * 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        int numPages = pages.size();
        boolean isFast = item.type == 12;

        // Updates the PDF percentage about every 1/36 of the file, matching the weight 36 in
        // updatePdfPercent; a file under 36 bytes gives 0, so every buffer triggers an update.
        final long UPDATE_INTERVAL = totalPageBytes / 36L;

        long bytesReadForYield = 0;

        if (isFast) streamOffset = from;

        try {
            int index = 0;
            // Only the first page resumes at the given offset; every later page starts at 0.
            outputFile = openPageFile(pages, 0, from);
            readLoop:
            while (true) {
                int numRead = in.read(buffer);
                if (numRead == -1) {
                    return false;
                }
                totalBytesRead += numRead;
                if (isFast) {
                    streamOffset += numRead;
                    bytesReadForYield += numRead;
                }
                pageBytesWritten += numRead;

                // Three cases: the buffer stays inside the current page, runs past its end, or
                // ends exactly on it. Example: page length 10000; a first read of 8192 fits; after
                // the second read of 8192 the count is 16384, so 1808 bytes finish the page and
                // 6384 go on.
                if (pageRemaining > pageBytesWritten) {
                    outputFile.write(buffer, 0, numRead);
                    //progress for the first 3 pages
                    if (currentPage.page <= 3)
                        updatePdfProgress(currentOffset + streamOffset);
                } else if (pageRemaining != pageBytesWritten) {
                    //the buffer runs past the end of the current page
                    long finishCurrentPage = pageLength - outputFile.getFilePointer();
                    outputFile.write(buffer, 0, (int) finishCurrentPage);

                    finishPageFile(db, dbh2, currentPage, tempFile, item);
                    resetPageCounters();

                    // Bytes of this buffer that belong to the following pages.
                    long readIndex = numRead - finishCurrentPage;

                    // Spreads the leftover over as many following pages as it completes; running
                    // past the last page ends the read.
                    while (readIndex != 0) {
                        index++;
                        if (index >= numPages) return false;
                        outputFile = openPageFile(pages, index, 0);

                        // finishCurrentPage now serves as the offset in the buffer where the
                        // leftover begins.
                        if (pageRemaining > readIndex) {
                            outputFile.write(buffer, (int) finishCurrentPage, (int) readIndex);
                            // openPageFile reset the counter, so it is set to the bytes just
                            // written to the new page.
                            pageBytesWritten = (int) (pageBytesWritten + readIndex);
                            continue readLoop;
                        }

                        long remain = pageRemaining;
                        outputFile.write(buffer, (int) finishCurrentPage, (int) remain);

                        finishPageFile(db, dbh2, currentPage, tempFile, item);
                        resetPageCounters();

                        // Advances the buffer offset past the page just completed.
                        finishCurrentPage = finishCurrentPage + remain;
                        readIndex = readIndex - remain;

                        // The leftover ended exactly on a page end, so the next page is opened
                        // before reading on.
                        if (readIndex == 0) {
                            index++;
                            if (index >= numPages) return false;
                            outputFile = openPageFile(pages, index, 0);
                        }
                    }
                } else {
                    //the buffer ends exactly at the end of the page
                    outputFile.write(buffer, 0, numRead);

                    finishPageFile(db, dbh2, currentPage, tempFile, item);
                    resetPageCounters();

                    // The exact fit moves straight to the next page, or ends when this was the
                    // last one.
                    index++;
                    if (index >= numPages) return false;
                    outputFile = openPageFile(pages, index, 0);
                }

                if (isFast && bytesReadForYield >= UPDATE_INTERVAL) {
                    updatePdfPercent(dbh2);
                    bytesReadForYield = 0;
                }

                //interrupt the download when switching the queue
                if (stopped || refreshRequested) {
                    break;
                }
            }
            return true;
        } finally {
            // Closes the page left open; finishPageFile already closed the earlier ones.
            if (outputFile != null) outputFile.close();
        }
    }

    /**
     * Maps a 0..1 fraction to 10..20. Example: 0.5 gives 15. Used for the type 15 archive.
     */
    private void updateProgress(float percent) {
        int overallPercent = (int) (percent * 10.0F + 10.0F);
        DownloadManager.getInstance().notifyProgress(bookInfo.bookId, overallPercent);
    }

    //update the whole adjusted percent under the pdf streaming
    private void updatePdfProgress(long downloadOffset) {
        // Maps the pdf byte offset into 20..100. The denominator is the pdf file length plus the
        // end offset of the third page (or the last page, if there are fewer), so later pages
        // stay at 100. Example: 500 of 1000 gives 60.
        int overallPercent = (int) Math.min(100, (initialBytes + downloadOffset) * 80.0F / (initialBytes + lastPageEnd) + 10.0F + 10.0F);
        DownloadManager.getInstance().notifyProgress(bookInfo.bookId, overallPercent);
    }

    /**
     * calculate the current pdf percent
     * @param dbh2
     */
    private void updatePdfPercent(DbSecondaryConnection dbh2) {
        int dataHandled = totalBytes == 0 ? 2 : 1;
        // A whole PDF adds 36, or 72 when totalBytes is 0. Example: totalPageBytes 1000 and 500
        // bytes reached give 18; only the increase over lastPdfPercent is added.
        int value = (int) (dataHandled * ((streamOffset + currentOffset) * 36.0F) / totalPageBytes);
        int delta = value - lastPdfPercent;
        lastPdfPercent = value;
        setProgress(dbh2, task.progress + delta);
    }

    /**
     * Closes and renames the finished temp file to the page path, failing with an IOException if
     * the rename fails, then renders the page when it is among the first three, the viewer shows
     * this book, or download is forced.
     */
    private void finishPageFile(DatabaseConnection db, DbSecondaryConnection dbh2, PdfPageInfo pageInfo, File tempFile, DownloadItem item) throws ZipException, IOException {
        outputFile.close();

        if (!tempFile.renameTo(new File(pageInfo.path))) {
            throw new IOException("fail rename pdf file after download " + pageInfo.page);
        }

        int pageNum = pageInfo.page;
        if (pageNum <= 3 || (VVPApplication.app.viewerOpen && VVPApplication.app.viewerBookId == task.bookId) || forceDownload) {
            // Page ends are inclusive, so end + 1 is the offset just past the page.
            updatePdfProgress(pageInfo.end + 1L);

            if (downloadPdfPage(db, dbh2, item.bookId, item.fileName, pageNum)) {
                DownloadManager.getInstance().notifyBookReady(task);
            } else {
                // A render failure throws from failParse, which fails the current item.
                failParse();
            }
        }
    }

    /**
     * Declared to return boolean so callers can write return failParse(); it always throws.
     */
    private boolean failParse() throws IOException {
        throw new IOException("fail parse pdf");
    }

    /**
     * Renders a page into its picture and tag files. The tag file marks a finished page; both page
     * lists are indexed by page number minus one, and the alternate list gives the byte range in
     * the catalog file. Returns false when either entry is null.
     */
    private boolean downloadPdfPage(DatabaseConnection db, DbSecondaryConnection dbh2, int bookId, String prefix, int pageNum) throws ZipException, IOException {
        File tagFile = BookFileUtil.getPageTagFile(bookId, pageNum);

        if (tagFile.exists()) return true;

        PdfPageInfo pageInfo = pageInfos.get(pageNum - 1);

        PdfPageInfo pageInfoAlt = pageInfosAlt.get(pageNum - 1);

        if (pageInfo != null && pageInfoAlt != null) {
            File pageFile = new File(pageInfo.path);

            File pageFileAlt = new File(pageInfoAlt.path);

            File picFile = BookFileUtil.getPagePicFile(bookId, pageNum, prefix);

            // The renderer and the book directory path are created once and kept until resetState.
            if (pdfRenderer == null) {
                pdfRenderer = new PdfPageRenderer();
            }
            if (bookDirPath == null) {
                bookDirPath = BookFileUtil.getBookFile(bookInfo.bookId, bookInfo.renderDir).getAbsolutePath() + File.separator;
            }
            return pdfRenderer.renderPage(db, dbh2, bookId, pageNum, pageFileAlt, (int) pageInfoAlt.start, (int) pageInfoAlt.end, pageFile, picFile, tagFile, bookDirPath, useNewPath);
        }
        return false;
    }

    /**
     * Requests the byte range from the first page's start bound to the last page's end bound, both
     * looked up by page number in pageMap; a missing bound is an IOException.
     */
    private boolean downloadPdfRange(DatabaseConnection db, DbSecondaryConnection dbh2, URL url, DownloadItem item, int startIndex, int endIndex) throws ZipException, IOException {
        ArrayList<PdfPageInfo> pages = sublistPages(startIndex, endIndex);

        if (!pages.isEmpty()) {
            PdfPageInfo firstPage = pages.get(0);
            PdfPageBounds startBounds = pageMap.pageBounds.get(firstPage.page);
            PdfPageInfo lastPage = pages.get(pages.size() - 1);
            PdfPageBounds endBounds = pageMap.pageBounds.get(lastPage.page);
            if (startBounds == null || endBounds == null) {
                throw new IOException("download pdf map arguments are null check the maps");
            }
            if (downloadRange(db, dbh2, url, startBounds.start, endBounds.end, item, pages)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resumes from the length of the first page's ".temp" file; true means interrupted or stopped
     * by the mobile limit, and traffic is reported in finally even when the transfer fails.
     */
    private boolean downloadRange(DatabaseConnection db, DbSecondaryConnection dbh2, URL url, long startOffset, long endOffset, DownloadItem item, ArrayList<PdfPageInfo> pages) throws ZipException, IOException {
        // Under a mobile limit the manager stops downloads by network and the item is left queued.
        if (ApiRequester.isMobileLimited(true)) {
            DownloadManager.getInstance().stopByNetwork(dbh2, true);
            return true;
        }

        // Throws IllegalStateException, which run does not handle per item, so no network fails
        // the whole task.
        checkNetwork();

        InputStream in = null;
        HttpURLConnection urlConnection = null;
        totalBytesRead = 0;
        try {
            //start position
            File f = new File(pages.get(0).path);
            long downloadOffset = DownloadUtils.getFileLength(new File(f.getAbsolutePath() + ".temp"));

            urlConnection = DownloadUtils.openRangeConnection(url, startOffset, endOffset, downloadOffset);

            in = urlConnection.getInputStream();

            if (stopped || refreshRequested || readPdfStream(db, dbh2, item, in, downloadOffset, pages)) {
                return true;
            }
        } finally {
            StatisticsReporter.reportTraffic(task.bookId, task.ownerId, item.type, 0, totalBytesRead, task.appType);
            DownloadUtils.closeStreams(in, null, urlConnection);
        }

        return false;
    }

    /**
     * Called after every finished page and by openPageFile, so these counters always describe the
     * page currently open.
     */
    private void resetPageCounters() {
        pageBytesWritten = 0;
        pageLength = 0L;
        pageRemaining = 0L;
        pageCursor = 0;
    }

    /**
     * Makes the page at index current and opens its temp file at the given offset. Example: start
     * 100, end 199 gives length 100; with 40 bytes already in the temp file, 60 remain.
     */
    private RandomAccessFile openPageFile(ArrayList<PdfPageInfo> pages, int index, long downloadOffset) throws IOException {
        currentPage = pages.get(index);

        if (queueType == 0) {
            pageCursor++;
        }

        resetPageCounters();

        pageLength = currentPage.end - currentPage.start + 1L;

        //may contain the loading offset of a partly downloaded page
        pageRemaining = pageLength - downloadOffset;

        tempFile = new File(currentPage.path + ".temp");

        return DownloadUtils.openRandomAccessFile(tempFile, downloadOffset);
    }

    /**
     * Downloads a single file into its ".temp" sibling, resuming from that file's length, and
     * renames it on completion; every caller here passes -1 for both range bounds.
     */
    private boolean downloadFile(DbSecondaryConnection dbh2, URL url, long startOffset, long endOffset, DownloadItem item, File destFile) throws IOException {
        if (ApiRequester.isMobileLimited(true)) {
            DownloadManager.getInstance().stopByNetwork(dbh2, true);
            return true;
        }

        checkNetwork();

        InputStream in = null;
        RandomAccessFile out = null;
        HttpURLConnection urlConnection = null;
        fileBytesRead = 0;
        try {
            File tempFile = new File(destFile.getAbsolutePath() + ".temp");

            long downloadOffset = DownloadUtils.getFileLength(tempFile);
            urlConnection = DownloadUtils.openRangeConnection(url, startOffset, endOffset, downloadOffset);

            out = DownloadUtils.openRandomAccessFile(tempFile, downloadOffset);

            // Content length of the remaining bytes; added to the resume offset it gives the full
            // file length that writeStream uses for percentages.
            int totalFileLength = urlConnection.getContentLength();

            in = urlConnection.getInputStream();

            //interrupt the file stream and wait for next start
            if (stopped || refreshRequested || writeStream(dbh2, item, in, out, tempFile, destFile, downloadOffset, downloadOffset + totalFileLength)) {
                return true;
            }
        } finally {
            StatisticsReporter.reportTraffic(task.bookId, task.ownerId, item.type, item.id, fileBytesRead, task.appType);

            DownloadUtils.closeStreams(in, out, urlConnection);
        }

        return false;
    }

    /**
     * Unlike the mobile-limit check this throws, so it ends the session through run's outer catch.
     */
    private void checkNetwork() {
        if (!ApiRequester.isNetworkAvailable()) {
            throw new IllegalStateException("network error");
        }
    }

    /**
     * Decodes the book's key archive into the content directory once; the decode-flag file marks
     * that it was done, and a successful decode reports the book ready.
     */
    private void installAsset(DbSecondaryConnection dbh2, DownloadItem item) throws IOException {
        File decodeFlag = BookFileUtil.getDecodeFlagFile(item.bookId, bookInfo.contentDir);
        if (!decodeFlag.exists()) {
            File zip = BookFileUtil.getBookFile(bookInfo.bookId, bookInfo.authFileName);

            File target = BookFileUtil.getBookFile(item.bookId, bookInfo.contentDir);
            if (pdfRenderer == null) {
                pdfRenderer = new PdfPageRenderer();
            }
            if (pdfRenderer.decodeAuth(dbh2, zip, decodeFlag, target)) {
                DownloadManager.getInstance().notifyBookReady(task);
            }
        }
    }

    /**
     * Installs the downloaded type 15 archive, then builds the page lists if the maps and catalog
     * are now all present.
     */
    private void installFile(DownloadItem item, File tempFile) throws ZipException, IOException, JSONException {
        File f = BookFileUtil.getBookFile(item.bookId, item.fileName);

        DownloadUtils.copyAndHash(tempFile, f);

        loadCachedBook();
    }

    /**
     * Marks the task stopped and raises the flag that the read loops check after each buffer.
     */
    void requestStop() {
        task.status = DownloadManager.STATUS_STOPPED;
        stopped = true;
    }

    /**
     * Picks the third page's end, or the last page's when there are three or fewer. Example: 10
     * pages give index 2; 2 pages give index 1.
     */
    private void updateLastPageEnd() {
        if (pageInfos != null && pageInfos.size() > 0) {
            int size = pageInfos.size();
            PdfPageInfo lastPage;
            if (size > 3) {
                lastPage = pageInfos.get(2);
            } else {
                lastPage = pageInfos.get(size - 1);
            }

            lastPageEnd = lastPage.end;
        }
    }

    /**
     * Only picks an item; removal happens later in releaseItem or the error handling. For PDF
     * books a head pending item of type -1, 11, 15 or 1 goes first, then runtime, resource and the
     * rest of pending; picture books use only pending; media books use resource, then pending.
     */
    private synchronized DownloadItem nextItem() {
        DownloadItem item = null;
        // Clearing here means a refresh requested before this pick is treated as served.
        refreshRequested = false;
        if (task.appType == 0) {
            if (!pendingItems.isEmpty())
                item = pendingItems.get(0);

            if (item != null && (item.type == -1 || item.type == 11 || item.type == 15 || item.type == 1)) {
                queueType = 0;

            } else if (!queuedItems.isEmpty()) {
                item = queuedItems.get(0);
                queueType = 1;

            } else if (!retryItems.isEmpty()) {
                item = retryItems.get(0);
                queueType = 2;

            } else if (!pendingItems.isEmpty()) {
                item = pendingItems.get(0);
                queueType = 0;
            }
            //for picbook always pending
        } else if (task.appType == 1) {
            if (!pendingItems.isEmpty()) {
                item = pendingItems.get(0);
                queueType = 0;
            }
        } else if (!retryItems.isEmpty()) {
            item = retryItems.get(0);
            queueType = 2;

        } else if (!pendingItems.isEmpty()) {
            item = pendingItems.get(0);
            queueType = 0;
        }
        return item;
    }

    private void chooseDownloadMode() {
        if (useNewPath) {
            downloadMode = bookInfo.newDownloadMode;
        } else {
            downloadMode = bookInfo.oldDownloadMode;
        }
    }

    /**
     * A type 11 item is already satisfied when the key file exists, so it is marked done and
     * dropped.
     */
    private void handleTypeEleven(DbSecondaryConnection dbh2, DownloadItem item) {
        if (item.type == 11 && BookFileUtil.getBookFile(bookInfo.bookId, bookInfo.authFileName).exists()) {
            markItemDone(dbh2, item);
        }
    }

    /**
     * Marks the item done in the database and drops it from the pending list.
     */
    private void markItemDone(DbSecondaryConnection dbh2, DownloadItem item) {
        BookDao.getInstance().markItemDone(dbh2, item);
        removeItem(item);
    }

    /**
     * Copies the downloaded type 24 archive into place and, when the output file built from the
     * identifier and new mode does not exist, decodes the key file into it. Returns true if the
     * output already existed or decoding succeeded, which run treats as the book being ready.
     */
    private boolean decodeAndSave(DbSecondaryConnection dbh2, DownloadItem item, File tempFile) throws ZipException, IOException {
        File bookFile = BookFileUtil.getBookFile(item.bookId, item.fileName);

        DownloadUtils.copyAndHash(tempFile, bookFile);

        String authName = BookFileUtil.buildFileName(task.identifier, String.valueOf(bookInfo.newDownloadMode), ".autha");
        String touchAudioName = BookFileUtil.buildFileName(task.identifier, String.valueOf(bookInfo.newDownloadMode), ".epubssa");
        String jsonName = BookFileUtil.buildFileName(task.identifier, String.valueOf(bookInfo.newDownloadMode), "");

        boolean needDecode = true;

        File htmlJsonFile = new File(bookFile.getAbsolutePath(), jsonName);
        if (!htmlJsonFile.exists()) {
            if (pdfRenderer == null) {
                pdfRenderer = new PdfPageRenderer();
            }
            File authFile = new File(bookFile.getAbsolutePath(), authName);
            File touchAudioFile = new File(bookFile.getAbsolutePath(), touchAudioName);
            needDecode =
                    pdfRenderer.decodeAuth(dbh2, authFile, htmlJsonFile, touchAudioFile);
        }
        return needDecode;
    }

    /**
     * Needs the main map, the page map and the catalog file all present; each map is decoded only
     * once per session, then both page lists and lastPageEnd are rebuilt. Returns false, changing
     * nothing, if any of the three is missing.
     */
    private boolean loadCachedBook() throws IOException, JSONException {
        String dirPath = BookFileUtil.getBookFile(bookInfo.bookId, bookInfo.mapDir).getAbsolutePath();

        File mainMap = new File(dirPath + "/" + bookInfo.mainMapName);
        File repaginateMap = new File(dirPath + "/" + bookInfo.pageMapName);
        File newCatalogFile;
        if (useNewPath) {
            newCatalogFile = BookFileUtil.getBookFile(bookInfo.bookId, bookInfo.zipDir + "/" + bookInfo.catalogName);
        } else {
            // The old layout takes the key file in place of the catalog.
            newCatalogFile = BookFileUtil.getBookFile(bookInfo.bookId, bookInfo.authFileName);
        }

        if (mainMap.exists() && repaginateMap.exists() && newCatalogFile.exists()) {

            if (mainPageMap == null) {
                decodePageMap(mainMap.getAbsolutePath(), 10);
            }

            if (pageMap == null) {
                decodePageMap(repaginateMap.getAbsolutePath(), 9);
            }
            loadNewPageMap(newCatalogFile);
            loadMainPages();
            updateLastPageEnd();
            return true;
        }
        return false;
    }

    private void loadMainPages() throws IOException {
        if (pageMap != null) {
            // Built only when the page map has been decoded.
            pageInfos = DownloadUtils.buildPageChunks(downloadMode, bookInfo.bookId, bookInfo.contentDir, false, null, null, pageMap);
        }
    }

    /**
     * Decodes the map into a temporary file, reads it and deletes it; a failed delete throws
     * before parsing. Type 9 fills pageMap, anything else mainPageMap.
     */
    private void decodePageMap(String path, int type) throws IOException, JSONException {
        File f = DecodeFileUtil.decodeFile(path);
        String result = DecodeFileUtil.readFile(f);

        if (!f.delete()) {
            throw new IOException("delete decode file err");
        }

        if (type == 9) {
            pageMap = DownloadUtils.parsePageMap(result, downloadMode);
        } else {
            mainPageMap = DownloadUtils.parsePageMap(result, downloadMode);
        }
    }

    private void loadNewPageMap(File file) throws IOException {
        if (mainPageMap != null) {
            // The alternate page list needs the main map and the catalog file.
            pageInfosAlt = DownloadUtils.buildPageChunks(downloadMode, bookInfo.bookId, bookInfo.authFileName, true, file, mainPageMap, null);
        }
    }

    /**
     * Types whose bytes count toward totalBytes; with a zero total nothing is paged, so no byte
     * progress is reported.
     */
    private boolean isPagedType(int type) {
        return totalBytes != 0 &&
                (type == 4 ||
                        type == 6 ||
                        type == 7 ||
                        type == 8 ||
                        type == 21 ||
                        type == 22);
    }

    private boolean hasPageMaps() {
        // True when any one of the three is set.
        return pageMap != null || mainPageMap != null || pageInfos != null;
    }

    private void updateRenderPercent(float percent) {
        // Maps 0..1 to 10..99. Example: 0.5 gives 54.
        int overallPercent = (int) (89.0F * percent + 10.0F);
        DownloadManager.getInstance().notifyPicProgress(bookInfo.bookId, overallPercent);
    }

    /**
     * Reads the "auth" field from the JSON response, Base64-decodes it and writes the bytes to the
     * book's key file; an empty field is an IOException. Returns true only when a stop or refresh
     * arrives before the write.
     */
    private boolean saveBigAuth(DbSecondaryConnection dbh2, String response, HashMap<String, String> authMap) throws IOException, JSONException {
        String timestamp = authMap.get("X-TS");
        String key = new JSONObject(response).optString("auth");
        if (TextUtils.isEmpty(key)) {
            throw new IOException("fail request big auth error");
        }

        if (stopped || refreshRequested) {
            return true;
        }

        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);

        if (stopped || refreshRequested) {
            return true;
        }

        FileOutputStream out = null;
        try {
            File authFile = BookFileUtil.getBookFile(bookInfo.bookId, bookInfo.authFileName);
            out = new FileOutputStream(authFile);
            out.write(keyBytes, 0, keyBytes.length);
            // The timestamp header from the request data is stored only when present.
            if (!TextUtils.isEmpty(timestamp)) {
                BookDao.getInstance().updateAuthTimestamp(dbh2, bookInfo.bookId, Long.parseLong(timestamp));
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return false;
    }

    /**
     * Requests the auth key only when the auth file is absent. The future.get blocks this thread
     * until the response arrives. A request error fails the item with an IOException.
     */
    private boolean fetchAuthKey(DbSecondaryConnection dbh2, DownloadItem item) throws IOException {
        File authFile = BookFileUtil.getBookFile(item.bookId, item.fileName);

        //auth info exists
        if (!authFile.exists()) {
            if (stopped || refreshRequested) return true;

            if (ApiRequester.isMobileLimited(true)) {
                DownloadManager.getInstance().stopByNetwork(dbh2, true);
                return true;
            }
            checkNetwork();
            // The future is both success and error listener, so get blocks this thread until
            // either arrives.
            RequestFuture<String> future = RequestFuture.newFuture();

            try {
                HashMap<String, String> authData = RequestParamsBuilder.buildAuthParams(task.bookId, task.identifier, task.companyIdentifier);
                AuthKeyRequest request = new AuthKeyRequest(1, VVPApplication.app.secretKeys.apiServerUrl + "/index.php/manager/data/getAuthKey", future, future, authData);
                VVPApplication.app.addRequest(request);
                String keyRes = future.get();
                // Reports the response length as traffic for the item type.
                StatisticsReporter.reportTraffic(task.bookId, task.ownerId, item.type, 0, keyRes.length(), task.appType);
                return saveBigAuth(dbh2, keyRes, authData);
            } catch (Exception e) {
                throw new IOException("fail request big auth", e);
            }

        }

        return false;
    }

    /**
     * A mode change requests a refresh. If any id list is non-empty the runtime queue is cleared
     * and refilled list by list, each list's prior items ahead of its own items, with fiQueue
     * appended last.
     */
    synchronized void rebuildQueue(DbSecondaryConnection dbh2, int bookId, ArrayList<Integer> pendingArr,
                      ArrayList<Integer> choreArr, ArrayList<Integer> retryArr, ArrayList<DownloadItem> fiQueue) {
        if (BookDao.getInstance().isModeChanged(dbh2, bookId)) {
            refreshRequested = true;
        }

        if (pendingArr.size() + choreArr.size() + retryArr.size() > 0) {
            queuedItems.clear();
        }

        loadQueueItems(dbh2, bookId, pendingArr);

        loadQueueItems(dbh2, bookId, choreArr);

        loadQueueItems(dbh2, bookId, retryArr);

        if (!fiQueue.isEmpty()) {
            queuedItems.addAll(fiQueue);
        }
    }

    /**
     * Items the database lists as prior are added before the requested ones, keeping their order
     * in the queue.
     */
    private void loadQueueItems(DbSecondaryConnection dbh2, int bookId, ArrayList<Integer> itemIds) {
        if (itemIds.size() > 0) {
            ArrayList<DownloadItem> pendingItem = BookDao.getInstance().getItemsByIds(dbh2, bookId, itemIds);
            ArrayList<DownloadItem> firstItems = BookDao.getInstance().getPriorItemsByIds(dbh2, bookId, itemIds);
            queuedItems.addAll(firstItems);
            queuedItems.addAll(pendingItem);
        }
    }

    /**
     * Copies the candidate items first because the handlers remove from the same pending list,
     * which would shift indices during a direct loop.
     */
    private void processLocalItems(DbSecondaryConnection dbh2, ArrayList<DownloadItem> items) throws ZipException, IOException, JSONException {
        if (!items.isEmpty()) {
            ArrayList<DownloadItem> arr = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                DownloadItem item = items.get(i);
                if (item.type == -1 ||
                        item.type == 11 ||
                        item.type == 15) {
                    arr.add(item);
                }
            }

            for (int i = 0; i < arr.size(); i++) {
                DownloadItem item = arr.get(i);
                //mark the item as done if its file is already on the device
                switch (item.type) {
                    case -1:
                        handleCachedItem(dbh2, item);
                        break;
                    case 11:
                        handleTypeEleven(dbh2, item);
                        break;
                    case 15:
                        handleTypeFifteen(dbh2, item);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A type 15 item is satisfied once the maps and catalog load from disk.
     */
    private void handleTypeFifteen(DbSecondaryConnection dbh2, DownloadItem item) throws IOException, JSONException {
        if (item.type == 15 && loadCachedBook()) {
            markItemDone(dbh2, item);
        }
    }

    /**
     * A type -1 item is done if its final file exists, or once an already downloaded archive is
     * extracted into place.
     */
    private void handleCachedItem(DbSecondaryConnection dbh2, DownloadItem item) throws ZipException {
        if (item.type == -1) {
            File f = BookFileUtil.getBookFile(item.bookId, bookInfo.zipDir + "/" + item.fileName);
            File tempFile = BookFileUtil.getZipFile(item.bookId, bookInfo.zipDir + "/" + item.fileName);
            if (f.exists()) {
                markItemDone(dbh2, item);
            } else if (!f.exists() && tempFile.exists()) {
                if (moveTempFile(item, tempFile)) {
                    markItemDone(dbh2, item);
                }
            }
        }
    }

    /**
     * Reads the book record and asks PdfVerifier whether its version and type use the new layout.
     */
    private boolean verifyBook(DatabaseConnection db, DbSecondaryConnection dbh2) {
        BookData bookData = BookInfoDao.getInstance().getBook(db, dbh2, task.bookId);
        return PdfVerifier.isNewPath(bookData.version, bookData.type);
    }

    /**
     * Extracts the archive into a ".tmp" directory, renames the file named by replacing ".keya"
     * with ".autha" to the final path, and deletes the directory only when the rename succeeds.
     */
    private boolean moveTempFile(DownloadItem item, File tempFile) throws ZipException {
        File keyFile = BookFileUtil.getBookFile(item.bookId, bookInfo.zipDir + "/" + item.fileName);
        File extractDir = BookFileUtil.getBookFile(item.bookId, bookInfo.zipDir + "/" + item.fileName + ".tmp");
        String extractPath = DownloadUtils.copyAndHash(tempFile, extractDir);
        if (new File(extractPath + item.fileName.replace(".keya", ".autha")).renameTo(keyFile)) {
            BookFileUtil.deleteFile(extractDir);
            return true;
        }
        return false;
    }

    /**
     * Post-processes a finished or already present file by type, then updates progress; it also
     * runs when no download took place.
     */
    private void handleDownloadedFile(DbSecondaryConnection dbh2, DownloadItem item, File tempFile) throws ZipException, IOException, JSONException {
        if (task.appType == 0) {
            switch (item.type) {
                case -1:
                    if (moveTempFile(item, tempFile))
                        DownloadManager.getInstance().notifyBookReady(task);
                    break;
                case 1:
                    DownloadUtils.copyAndHash(tempFile, BookFileUtil.getBookFile(item.bookId, item.fileName));
                    break;
                case 15:
                    installFile(item, tempFile);
                    break;
                default:
                    break;
            }
        } else if (task.appType == 1) {
            if (item.type == 24) {
                if (decodeAndSave(dbh2, item, tempFile)) {
                    DownloadManager.getInstance().notifyBookReady(task);
                }
            } else if (item.type == 17) {
                installAsset(dbh2, item);
            }
        } else if (item.type == 18) {
            DownloadManager.getInstance().notifyBookReady(task);
        }

        // Runs for every type; types with no step in updateTypeProgress add nothing.
        updateTypeProgress(dbh2, item.type);
    }

    /**
     * Chooses the local path by type and downloads only when that file is missing, except type 1,
     * which always goes through downloadFile; true means the transfer was interrupted.
     */
    private boolean fetchItem(DbSecondaryConnection dbh2, URL url, DownloadItem item) throws ZipException, IOException, JSONException {
        File file = BookFileUtil.getBookFile(item.bookId, item.fileName);
        boolean isAudioApp = BookTypeUtil.isMediaApp(task.appType);
        if (task.appType == 0) {
            if (item.type == 1) {
                file = BookFileUtil.getZipFile(item.bookId, item.fileName);
                if (downloadFile(dbh2, url, -1L, -1L, item, file)) {
                    return true;
                }
            } else if (item.type == 23) {
                file = BookFileUtil.getMediaFile(item.bookId, item.fileName);
                // A null media path skips the download and goes on to post-processing.
                if (file != null && !file.exists() && downloadFile(dbh2, url, -1L, -1L, item, file)) {
                    return true;
                }
            } else {
                if (item.type == -1) {
                    file = BookFileUtil.getZipFile(item.bookId, bookInfo.zipDir + "/" + item.fileName);
                } else if (item.type == 15) {
                    file = BookFileUtil.getZipFile(item.bookId, item.fileName);
                }
                if (!file.exists() && downloadFile(dbh2, url, -1L, -1L, item, file)) {
                    return true;
                }
            }
        } else if (task.appType == 1) {
            if (item.type == 24) {
                File unzippedFile = BookFileUtil.getBookFile(item.bookId, item.fileName);
                file = BookFileUtil.getZipFile(item.bookId, item.fileName);
                // Skipped if either the installed file or the archive already exists.
                if (!unzippedFile.exists() && !file.exists() && downloadFile(dbh2, url, -1L, -1L, item, file)) {
                    return true;
                }
            } else if (item.type == 17 && !BookFileUtil.getDecodeFlagFile(item.bookId, bookInfo.contentDir).exists() && !file.exists()
                    && downloadFile(dbh2, url, -1L, -1L, item, file)) {
                return true;
            }
        } else if (isAudioApp) {
            if (item.type == 20 || item.type == 25) {
                file = BookFileUtil.getMediaFile(item.bookId, item.fileName);
            }
            if (file != null && !file.exists() && downloadFile(dbh2, url, -1L, -1L, item, file)) {
                return true;
            }
        }
        // Reached when the file was present or fully downloaded.
        handleDownloadedFile(dbh2, item, file);
        return false;
    }

    /**
     * Removes a page's items from pending and resource lists, walking backwards so removals do not
     * skip entries, and requests a refresh so the current transfer yields.
     */
    synchronized void removeItemsByPage(int bookId, int page) {
        refreshRequested = true;
        for (int i = pendingItems.size() - 1; i > -1; i--) {
            DownloadItem item = pendingItems.get(i);
            if (item.bookId == bookId && item.page == page)
                removeItem(item);
        }

        for (int i = retryItems.size() - 1; i > -1; i--) {
            DownloadItem item = retryItems.get(i);
            if (item.bookId == bookId && item.page == page)
                retryItems.remove(item);
        }
    }

    /**
     * Same as removeItemsByPage but matches by item id.
     */
    synchronized void removeItemsByItemId(int bookId, int itemId) {
        refreshRequested = true;
        for (int i = pendingItems.size() - 1; i > -1; i--) {
            DownloadItem item = pendingItems.get(i);
            if (item.id == itemId && item.bookId == bookId)
                removeItem(item);
        }

        for (int i = retryItems.size() - 1; i > -1; i--) {
            DownloadItem item = retryItems.get(i);
            if (item.id == itemId && item.bookId == bookId)
                retryItems.remove(item);
        }
    }

    /**
     * Moves the target's items to the front of pending after removing entries with the same book,
     * id and type. A current type 8 item is marked waiting (STATUS_WAITING). When pending is
     * empty, the items replace the resource queue instead.
     */
    synchronized void prioritizeItems(DbSecondaryConnection dbh2, int bookId, int targetId) {
        // Items are taken from the database for the target, so the fetched objects replace
        // matching pending entries.
        ArrayList<DownloadItem> items = BookDao.getInstance().getItems(dbh2, bookId, targetId);
        if (!items.isEmpty()) {
            if (!pendingItems.isEmpty()) {
                DownloadItem current = pendingItems.get(0);
                if (current.type == 8) {
                    DownloadManager.getInstance().updateItemStatus(dbh2, DownloadManager.STATUS_WAITING, current.bookId, current.id);
                }
                // Both loops run backwards so removing entries does not shift the ones still to be
                // checked.
                for (int j = items.size() - 1; j > -1; j--) {
                    DownloadItem newItem = items.get(j);
                    for (int k = pendingItems.size() - 1; k > -1; k--) {
                        DownloadItem queued = pendingItems.get(k);
                        if (newItem != null && queued != null && newItem.bookId == queued.bookId
                                && newItem.id == queued.id && newItem.type == queued.type) {
                            removeItem(queued);
                        }
                    }
                }
                // Inserted at the front in their database order, ahead of the interrupted item.
                pendingItems.addAll(0, items);
            } else {
                // The fetched list object itself becomes the resource queue.
                retryItems = items;
            }
            refreshRequested = true;
        }
    }

    /**
     * Pauses the current media page and queues the page's items by mode: 3 appends; 2 appends,
     * reorders pending from the page on and also makes them the resource queue; 4 does the same
     * only when the first item is type 21, keeping type 22 items at the end.
     */
    synchronized void prioritizeMediaItems(DbSecondaryConnection dbh2, int bookId, int mode, int page) {
        ArrayList<DownloadItem> items = BookDao.getInstance().getMediaItems(dbh2, bookId, page);
        if (!items.isEmpty()) {
            if (!pendingItems.isEmpty()) {
                DownloadItem current = pendingItems.get(0);
                if (current.type == 21 || current.type == 22) {
                    DownloadManager.getInstance().onMediaPaused(dbh2, current.bookId, current.page);
                }
            }
            if (mode == 3) {
                addItems(items, false);
            } else if (mode == 2) {
                refreshRequested = true;
                addItems(items, false);
                requeueEarlierPages(page);
                // The same list object serves as the resource queue, so nextItem picks these items
                // first for media books.
                retryItems = items;
            } else if (mode == 4) {
                addItems(items, false);
                if (items.get(0).type == 21) {
                    refreshRequested = true;
                    //keep the type 22 items behind the reordered pages
                    ArrayList<DownloadItem> laterItems = new ArrayList<>();
                    for (int i = 0; i < pendingItems.size(); i++) {
                        DownloadItem item = pendingItems.get(i);
                        if (item.type == 22) {
                            laterItems.add(item);
                        }
                    }
                    if (!laterItems.isEmpty()) {
                        pendingItems.removeAll(laterItems);
                    }
                    requeueEarlierPages(page);
                    if (!laterItems.isEmpty()) {
                        addItems(laterItems, false);
                    }
                    retryItems = items;
                }
            }
        }
    }

    /**
     * Replaces the resource queue with the target's items, tagging each with the parent id and
     * type.
     */
    synchronized void loadResourceItems(DbSecondaryConnection dbh2, int bookId, int parentId, int parentType, int targetId) {
        if (BookDao.getInstance().isModeChanged(dbh2, bookId)) {
            refreshRequested = true;
        }
        retryItems = BookDao.getInstance().getItems(dbh2, bookId, targetId);
        for (int i = 0; i < retryItems.size(); i++) {
            DownloadItem item = retryItems.get(i);
            item.parentId = parentId;
            item.parentType = parentType;
        }
    }

    //sort the pending items by page and move the pages before the given one to the end
    private void requeueEarlierPages(int page) {
        // Orders by page, then by type within a page. Example: with page 3, pages 1, 2, 3, 4
        // become 3, 4, 1, 2.
        Collections.sort(pendingItems, new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem item1, DownloadItem item2) {
                return item1.page != item2.page ? item1.page - item2.page : item1.type - item2.type;
            }
        });
        ArrayList<DownloadItem> earlierItems = new ArrayList<>();
        for (int i = 0; i < pendingItems.size(); i++) {
            DownloadItem item = pendingItems.get(i);
            if (item.page >= page) {
                break;
            }
            earlierItems.add(item);
        }
        if (!earlierItems.isEmpty()) {
            pendingItems.removeAll(earlierItems);
            pendingItems.addAll(earlierItems);
        }
    }

    /**
     * Returns the live list, so callers see and change this downloader's runtime queue.
     */
    ArrayList<DownloadItem> getQueuedItems() {
        return queuedItems;
    }

    /**
     * Returns the live resource queue.
     */
    ArrayList<DownloadItem> getRetryItems() {
        return retryItems;
    }

    /**
     * Removes by equals from pending only; the other lists are cleaned by their own callers.
     */
    private synchronized void removeItem(DownloadItem item) {
        pendingItems.remove(item);
    }

    /**
     * The parameter shadows the field. Pending entries matching an incoming item's book, page and
     * type are dropped first, then the items are added at the front when fast is set or at the end
     * otherwise.
     */
    private synchronized void addItems(ArrayList<DownloadItem> pendingItems, boolean fast) {
        if (!pendingItems.isEmpty()) {
            for (int j = pendingItems.size() - 1; j > -1; j--) {
                DownloadItem i1 = pendingItems.get(j);
                for (int k = this.pendingItems.size() - 1; k > -1; k--) {
                    DownloadItem i2 = this.pendingItems.get(k);
                    //drop the same item already in the queue
                    if (i1 != null && i2 != null && i1.bookId == i2.bookId && i1.page == i2.page && i1.type == i2.type) {
                        removeItem(i2);
                    }
                }
            }
            if (fast) {
                this.pendingItems.addAll(0, pendingItems);
            } else {
                this.pendingItems.addAll(pendingItems);
            }
        }
    }

    private void updateBytesProgress(long bytesDownloaded) {
        // Maps bytes to a percentage above 20 with the same denominator as updatePdfProgress,
        // without the cap. Example: initialBytes 1000, lastPageEnd 250 and 500 bytes give 52.
        int overPercent = (int) (bytesDownloaded * 80.0F / (initialBytes + lastPageEnd) + 10.0F + 10.0F);
        DownloadManager.getInstance().notifyProgress(bookInfo.bookId, overPercent);
    }

    /**
     * Progress only ever increases and is capped at 100. Once it is at 100, a further rise instead
     * marks the task ready unless the status is already STATUS_FINISHED.
     */
    private void setProgress(DbSecondaryConnection dbh2, int newPercent) {
        if (newPercent > task.progress) {
            if (newPercent > 100)
                newPercent = 100;
            // Once at 100, a higher value instead reports the task ready, unless it has finished.
            if (task.progress != 100) {
                task.progress = newPercent;
                DownloadManager.getInstance().updateProgress(dbh2, task.status, task.bookId, task.bookType, newPercent);
            } else if (task.status != DownloadManager.STATUS_FINISHED) {
                DownloadManager.getInstance().notifyTaskReady(dbh2, task, false);
            }
        }
    }

    /**
     * read a single file stream into the temp file, report progress by item type
     * and rename the temp file when the stream ends
     */
    private boolean writeStream(DbSecondaryConnection dbh2, DownloadItem item, InputStream in, RandomAccessFile out, File tempFile, File destFile, long downloadOffset, long totalLength) throws IOException {
        boolean paged = isPagedType(item.type);

        long zipRead = 0L;
        long pdfRead = 0L;
        long picRead = 0L;
        long mediaItemRead = 0L;
        long mediaRead = 0L;
        long picInterval = 0L;
        long sizeInterval = 0L;
        long mediaInterval = 0L;

        // Each counter starts at the resume offset so percentages include bytes from earlier
        // attempts.
        if (item.type == 15) {
            zipRead = downloadOffset;
        } else if (item.type == 1) {
            // The type 1 length enters the denominator of both PDF progress mappings.
            initialBytes = totalLength;
            pdfRead = downloadOffset;
        } else if (item.type != 17 && item.type != 24) {
            if (paged) {
                if (item.type != 21 && item.type != 22) {
                    // One update per 1/50 of the total size, matching the 0..50 scale in
                    // updateTypeProgress.
                    sizeInterval = (long) (totalBytes / 50.0F);
                    if (item.type == 8) {
                        DownloadManager.getInstance().updateItemStatus(dbh2, DownloadManager.STATUS_DOWNLOADING, item.bookId, item.id);
                        mediaItemRead = downloadOffset;
                    }
                } else {
                    // Resumed media bytes count toward the downloaded total before any new bytes.
                    downloadedBytes += downloadOffset;
                    mediaInterval = (long) (totalBytes / 100.0F);
                    DownloadManager.getInstance().onMediaStart(dbh2, item.bookId, item.page);
                    mediaRead = downloadOffset;
                }
            }
        } else {
            // For types 17 and 24, totalPages and donePages hold byte counts of this stream, with
            // one update per 1/99 of it.
            totalPages = totalLength;
            donePages = downloadOffset;
            picInterval = (long) (totalPages / 99.0F);
            picRead = downloadOffset;
        }

        final int BUFFER_SIZE = 8 * 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        long sizeRead = 0L;
        long mediaSizeRead = 0L;
        long picSizeRead = 0L;
        float lastPdf = 0.0F;
        float lastZip = 0.0F;
        float lastMedia = 0.0F;
        float lastItem = 0.0F;
        float lastPic = 0.0F;

        while (true) {
            int numRead = in.read(buffer);
            // End of stream: the temp file is renamed to the destination, a failed rename is an
            // IOException, and the final progress for the type is sent.
            if (numRead == -1) {
                if (!tempFile.renameTo(destFile)) {
                    throw new IOException("fail rename file  saveFile=" + destFile.getAbsolutePath());
                }
                if (item.type == 15) {
                    updateProgress(1.0F);
                } else if (item.type == 1) {
                    updateBytesProgress(totalLength);
                } else if (item.type != 17 && item.type != 24) {
                    if (paged) {
                        if (item.type != 21 && item.type != 22) {
                            updateTypeProgress(dbh2, item.type);
                            if (item.type == 8) {
                                DownloadManager.getInstance().updateItemProgress(item, 100.0F);
                            }
                        } else {
                            updateTypeProgress(dbh2, item.type);
                            DownloadManager.getInstance().onMediaProgress(dbh2, item.bookId, item.page, 100);
                        }
                    }
                } else {
                    updateRenderPercent(1.0F);
                    updateTypeProgress(dbh2, item.type);
                }
                return false;
            }

            out.write(buffer, 0, numRead);
            fileBytesRead += numRead;

            // Checked after the write so the bytes already received stay in the temp file for
            // resuming.
            if (stopped || refreshRequested) {
                return true;
            }

            if (item.type == 15) {
                zipRead += numRead;
                float percent = (float) zipRead / totalLength;
                // Reports only when the fraction has risen by more than 1 percent since the last
                // report.
                if (percent - lastZip > 0.01F) {
                    updateProgress(percent);
                    lastZip = percent;
                }
                continue;
            }

            if (item.type == 1) {
                pdfRead += numRead;
                float percent = (float) pdfRead / totalLength;
                if (percent - lastPdf > 0.01F) {
                    updateBytesProgress(pdfRead);
                    lastPdf = percent;
                }
                continue;
            }

            if (item.type != 17 && item.type != 24) {
                if (paged) {
                    downloadedBytes += numRead;
                    if (item.type != 21 && item.type != 22) {
                        sizeRead += numRead;
                        if (sizeRead >= sizeInterval) {
                            updateTypeProgress(dbh2, item.type);
                            sizeRead = 0L;
                        }
                        if (item.type == 8) {
                            mediaItemRead += numRead;
                            // Type 8 items report their own progress against the item's size.
                            float percent = (float) mediaItemRead / item.size;
                            if (percent - lastItem > 0.01F) {
                                DownloadManager.getInstance().updateItemProgress(item, 100.0F * percent);
                                lastItem = percent;
                            }
                        }
                        continue;
                    }
                    mediaSizeRead += numRead;
                    if (mediaSizeRead >= mediaInterval) {
                        updateTypeProgress(dbh2, item.type);
                        mediaSizeRead = 0L;
                    }
                    mediaRead += numRead;
                    float percent = (float) mediaRead / totalLength;
                    if (percent - lastMedia > 0.01F) {
                        DownloadManager.getInstance().onMediaProgress(dbh2, item.bookId, item.page, (int) (100.0F * percent));
                        lastMedia = percent;
                    }
                }
                continue;
            }

            // Remaining types here are 17 and 24, reported as render percentage and as page
            // progress.
            picRead += numRead;
            float percent = (float) picRead / totalLength;
            if (percent - lastPic > 0.01F) {
                updateRenderPercent(percent);
                lastPic = percent;
            }
            donePages += numRead;
            picSizeRead += numRead;
            if (picSizeRead >= picInterval) {
                updateTypeProgress(dbh2, item.type);
                picSizeRead = 0L;
            }
        }
    }

    /**
     * Hands the task to the manager as finished, then clears this downloader's state.
     */
    private void completeSession(DatabaseConnection db, DbSecondaryConnection dbh2) {
        DownloadManager.getInstance().finishTask(db, dbh2, task);
        resetState();
    }

    private void resetState() {
        // Nulling the task means getTask returns null after the session; the lists are cleared
        // through PdfResourceRecycler.
        task = null;
        pdfRenderer = null;
        mainPageMap = null;
        pageMap = null;
        PdfResourceRecycler.clear(pageInfos);
        PdfResourceRecycler.clear(pageInfosAlt);
        PdfResourceRecycler.clear(pendingItems);
        PdfResourceRecycler.clear(queuedItems);
        PdfResourceRecycler.clear(retryItems);
        stopped = true;
        refreshRequested = false;
        resetQueue();
    }

    boolean isStopped() {
        return stopped;
    }

    DownloadTask getTask() {
        return task;
    }
}
