/*
 * Runs book downloads one after another on a single worker thread: startDownload saves the task as
 * waiting, then the worker builds a BookDownloader, runs it and clears the downloader field when
 * it returns. Public calls forward to the running downloader when there is one and otherwise fill
 * runtimeQueue and resourceQueue. Package-private callbacks let the downloader store task and item
 * status through BookDao and announce events as local broadcasts with book id and progress extras.
 * mediaBookId and mediaPage track the lesson whose media is downloading, so a stop can be reported
 * to the playlist.
 */
package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.core.pool.DatabaseConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryConnection;
import com.bravano.vvportal.database.core.pool.DbSecondaryManager;
import com.bravano.vvportal.database.dao.BookDao;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadItem;
import com.bravano.vvportal.viewer.pdf.data.bean.DownloadTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the books' downloads one at a time, each through a BookDownloader, keeps their status and
 * progress in the book database and tells them by broadcast. A book's media downloads reach the
 * playlist as lesson_download_* broadcasts: the course id is the book id, the lesson number the page.
 */
public class DownloadManager {

    /**
     * Stored in the status columns of download_task and download_item; BookDao.markItemDone writes
     * STATUS_FINISHED.
     */
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_STOPPED = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_WAITING = 4;
    public static final int STATUS_ERROR = 5;

    private static DownloadManager instance;

    final Object lock = new Object();
    /** Runtime and resource items kept for the next downloader while none runs. */
    final ArrayList<DownloadItem> runtimeQueue = new ArrayList<>();
    final ArrayList<DownloadItem> resourceQueue = new ArrayList<>();

    /**
     * getInstance compares this with VVPApplication.app, so a new application gets a new manager
     * with a worker of its own.
     */
    private final VVPApplication owner = VVPApplication.app;
    /**
     * One thread: tasks run in the order startDownload submits them, never two at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set and cleared on the worker thread but read on callers' threads; each reader copies it
     * into a local, so its null check and its use see the same object.
     */
    private volatile BookDownloader downloader;
    /**
     * -1 means no lesson is downloading; stopMedia tests mediaPage only.
     */
    private int mediaBookId = -1;
    private int mediaPage = -1;

    public static synchronized DownloadManager getInstance() {
        if (instance == null || instance.owner != VVPApplication.app) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Queues the book's download; it runs after the downloads queued before it. */
    public void startDownload(final DownloadTask task) {
        // Stored as waiting before the worker takes it, so the database shows the book queued; an
        // earlier task row for the book is replaced.
        task.status = STATUS_WAITING;
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            BookDao.getInstance().saveTask(dbh2, task);
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                downloader = new BookDownloader(task);
                try {
                    // Blocks the worker until the download ends or stops, so later tasks wait.
                    downloader.run();
                } finally {
                    // Cleared in finally so that even after an exception the public methods fall
                    // back to the kept queues.
                    downloader = null;
                }
            }
        });
    }

    /** Stops the running download; it resumes from its files when started again. */
    public void requestStop() {
        BookDownloader current = downloader;
        if (current != null && current.getTask() != null) {
            current.requestStop();
            DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
            try {
                // Progress 0 changes only the status, because updateTask keeps the larger stored
                // progress.
                BookDao.getInstance().updateTask(dbh2, current.getTask().bookId, STATUS_STOPPED, 0);
            } finally {
                DbSecondaryManager.getInstance().closeConnection();
            }
        }
        // Runs even when nothing is downloading, so a lesson still marked as downloading gets its
        // stop broadcast.
        stopMedia();
    }

    /** The running download's task, null when none runs. */
    public DownloadTask getTask() {
        BookDownloader current = downloader;
        return current == null ? null : current.getTask();
    }

    public boolean isStopped() {
        BookDownloader current = downloader;
        // Also true when no download runs.
        return current == null || current.isStopped();
    }

    /** The running download's runtime items, or those kept for the next one. */
    public ArrayList<DownloadItem> getQueuedItems() {
        BookDownloader current = downloader;
        // Hands out the list itself, so changes the caller makes go straight into the queue.
        return current == null ? runtimeQueue : current.getQueuedItems();
    }

    /** The running download's resource items, or those kept for the next one. */
    public ArrayList<DownloadItem> getRetryItems() {
        BookDownloader current = downloader;
        return current == null ? resourceQueue : current.getRetryItems();
    }

    /** Puts a page's items first. */
    public void prioritizeItems(int bookId, int targetId) {
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            BookDownloader current = downloader;
            if (current != null) {
                current.prioritizeItems(dbh2, bookId, targetId);
            } else {
                // Replaces the whole resource queue with that page's undone items, so only the
                // last page put first is kept.
                keep(resourceQueue, BookDao.getInstance().getItems(dbh2, bookId, targetId));
            }
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    /** Puts a lesson's media first (modes 2 and 4), or after the others (mode 3). */
    public void prioritizeMediaItems(int bookId, int mode, int page) {
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            BookDownloader current = downloader;
            if (current != null) {
                current.prioritizeMediaItems(dbh2, bookId, mode, page);
            } else if (mode == 2 || mode == 4) {
                keep(resourceQueue, BookDao.getInstance().getMediaItems(dbh2, bookId, page));
            }
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    /** Drops a lesson's (a page's) items. */
    public void removeItemsByPage(int bookId, int page) {
        BookDownloader current = downloader;
        if (current != null) {
            current.removeItemsByPage(bookId, page);
        }
        // The kept queues are pruned too, whether or not a downloader runs.
        dropQueued(bookId, page, true);
    }

    /** Drops an item's entries. */
    public void removeItemsByItemId(int bookId, int itemId) {
        BookDownloader current = downloader;
        if (current != null) {
            current.removeItemsByItemId(bookId, itemId);
        }
        dropQueued(bookId, itemId, false);
    }

    /** Makes the runtime queue from the items of three id lists, each with its prior items first, then the given items. */
    public void rebuildQueue(int bookId, ArrayList<Integer> pendingArr, ArrayList<Integer> choreArr, ArrayList<Integer> retryArr,
                             ArrayList<DownloadItem> fiQueue) {
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            BookDownloader current = downloader;
            if (current != null) {
                current.rebuildQueue(dbh2, bookId, pendingArr, choreArr, retryArr, fiQueue);
                return;
            }
            // The old runtime queue is cleared only when some list has ids; with all three empty,
            // fiQueue is appended to what is already there.
            if (pendingArr.size() + choreArr.size() + retryArr.size() > 0) {
                runtimeQueue.clear();
            }
            // Example: pendingArr [3, 8] with the others empty gives the prior items among ids 3
            // and 8, then their other items, then fiQueue.
            for (ArrayList<Integer> ids : Arrays.asList(pendingArr, choreArr, retryArr)) {
                if (!ids.isEmpty()) {
                    runtimeQueue.addAll(BookDao.getInstance().getPriorItemsByIds(dbh2, bookId, ids));
                    runtimeQueue.addAll(BookDao.getInstance().getItemsByIds(dbh2, bookId, ids));
                }
            }
            runtimeQueue.addAll(fiQueue);
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    /** Makes a resource's items the resource queue. */
    public void loadResourceItems(int bookId, int parentId, int parentType, int targetId) {
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            BookDownloader current = downloader;
            if (current != null) {
                current.loadResourceItems(dbh2, bookId, parentId, parentType, targetId);
                return;
            }
            ArrayList<DownloadItem> items = BookDao.getInstance().getItems(dbh2, bookId, targetId);
            for (DownloadItem item : items) {
                // Parent id and type are set only on these objects; they are not written to the
                // database.
                item.parentId = parentId;
                item.parentType = parentType;
            }
            keep(resourceQueue, items);
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    /** Switches the book's media download mode; the running download adds the new mode's items. */
    public void restartDownloadMode(int bookId, int mode, int mode2) {
        DbSecondaryConnection dbh2 = DbSecondaryManager.getInstance().openConnection();
        try {
            // The new modes and the changed mark are stored before the running downloader is told.
            BookDao.getInstance().updateDownloadModes(dbh2, bookId, mode, mode2);
            BookDownloader current = downloader;
            if (current != null) {
                current.restartDownloadMode(dbh2, mode, mode2);
            }
        } finally {
            DbSecondaryManager.getInstance().closeConnection();
        }
    }

    /** Drops the kept items of the book whose page (byPage) or else id is the value. */
    private void dropQueued(int bookId, int value, boolean byPage) {
        for (ArrayList<DownloadItem> queue : Arrays.asList(runtimeQueue, resourceQueue)) {
            // Walks backwards so removing index i does not shift entries still to be checked.
            for (int i = queue.size() - 1; i > -1; i--) {
                DownloadItem item = queue.get(i);
                // Example: byPage with value 5 drops the book's entries on page 5; otherwise value
                // 5 drops the entry whose id is 5.
                if (item.bookId == bookId && (byPage ? item.page : item.id) == value) {
                    queue.remove(i);
                }
            }
        }
    }

    private static void keep(ArrayList<DownloadItem> queue, ArrayList<DownloadItem> items) {
        // Clears and refills rather than swapping lists, so a list already handed out by
        // getQueuedItems or getRetryItems stays the live queue.
        queue.clear();
        queue.addAll(items);
    }

    private void send(String action, int bookId, int progress) {
        // Every task-level broadcast carries KEY_BOOK_ID and KEY_PROGRESS; receivers tell events
        // apart by action.
        BroadcastHelper.sendLocalBroadcast(new Intent(action).putExtra("KEY_BOOK_ID", bookId).putExtra("KEY_PROGRESS", progress));
    }

    private void sendLesson(String action, int bookId, int page, int progress) {
        BroadcastHelper.sendLocalBroadcast(new Intent(action).putExtra("KEY_PARAM_COURSE_ID", bookId)
                .putExtra("KEY_PARAM_LESSON_NO", page).putExtra("KEY_PARAM_LESSON_PROGRESS", progress));
    }

    void onTaskStart(DbSecondaryConnection dbh2, DownloadTask task) {
        // Only the task object changes here; the stored row keeps its waiting status until
        // updateStatus or updateProgress writes it.
        task.status = STATUS_DOWNLOADING;
        send("download_task_start", task.bookId, task.progress);
    }

    void updateStatus(DbSecondaryConnection dbh2, int status, int bookId, int bookType) {
        // Progress 0 changes only the status, since updateTask keeps the larger progress.
        BookDao.getInstance().updateTask(dbh2, bookId, status, 0);
    }

    void updateProgress(DbSecondaryConnection dbh2, int status, int bookId, int bookType, int percent) {
        BookDao.getInstance().updateTask(dbh2, bookId, status, percent);
        notifyProgress(bookId, percent);
    }

    void updateItemStatus(DbSecondaryConnection dbh2, int status, int bookId, int itemId) {
        BookDao.getInstance().updateItemStatus(dbh2, status, bookId, itemId);
    }

    /** The book can be opened: its first pages or its content are in place. */
    void notifyBookReady(DownloadTask task) {
        send("download_book_ready", task.bookId, task.progress);
    }

    void notifyTaskReady(DbSecondaryConnection dbh2, DownloadTask task, boolean byUser) {
        // Status becomes finished while progress stays as it is, unlike finishTask, which forces
        // 100.
        task.status = STATUS_FINISHED;
        BookDao.getInstance().updateTask(dbh2, task.bookId, task.status, task.progress);
        send("download_task_ready", task.bookId, task.progress);
    }

    void notifyItemDone(DownloadItem item, int queueType, int appType) {
        BroadcastHelper.sendLocalBroadcast(new Intent("download_item_done").putExtra("KEY_BOOK_ID", item.bookId)
                .putExtra("KEY_ITEM_ID", item.id).putExtra("KEY_PAGE", item.page).putExtra("KEY_QUEUE_TYPE", queueType));
    }

    void notifyProgress(int bookId, int percent) {
        send("download_progress", bookId, percent);
    }

    void notifyPicProgress(int bookId, int percent) {
        send("download_pic_progress", bookId, percent);
    }

    void updateItemProgress(DownloadItem item, float percent) {
        BroadcastHelper.sendLocalBroadcast(new Intent("download_item_progress").putExtra("KEY_BOOK_ID", item.bookId)
                .putExtra("KEY_ITEM_ID", item.id).putExtra("KEY_PROGRESS", (int) percent));
    }

    /** Stops the running download because of the network; it resumes when started again. */
    void stopByNetwork(DbSecondaryConnection dbh2, boolean notify) {
        BookDownloader current = downloader;
        if (current != null && current.getTask() != null) {
            // Unlike requestStop, the stopped status is written before the downloader is asked to
            // stop.
            BookDao.getInstance().updateTask(dbh2, current.getTask().bookId, STATUS_STOPPED, 0);
            current.requestStop();
            send("download_stop_network", current.getTask().bookId, current.getTask().progress);
        }
        stopMedia();
    }

    void onTaskError(int bookId) {
        // Drops all kept items and forgets the current lesson without sending it a stop broadcast.
        runtimeQueue.clear();
        resourceQueue.clear();
        mediaPage = -1;
    }

    void markTaskError(DatabaseConnection db, DbSecondaryConnection dbh2, int bookId, int bookType) {
        BookDao.getInstance().updateTask(dbh2, bookId, STATUS_ERROR, 0);
    }

    void finishTask(DatabaseConnection db, DbSecondaryConnection dbh2, DownloadTask task) {
        task.status = STATUS_FINISHED;
        // Forced to 100 so that both the stored task and the download_task_finish broadcast show
        // it complete.
        task.progress = 100;
        BookDao.getInstance().updateTask(dbh2, task.bookId, task.status, task.progress);
        send("download_task_finish", task.bookId, task.progress);
    }

    void onMediaStart(DbSecondaryConnection dbh2, int bookId, int page) {
        // Remembered so that stopMedia can report this lesson if the download is stopped.
        mediaBookId = bookId;
        mediaPage = page;
        BookDao.getInstance().updateMediaStatus(dbh2, STATUS_DOWNLOADING, bookId, page);
        sendLesson("lesson_download_start", bookId, page, 0);
    }

    void onMediaProgress(DbSecondaryConnection dbh2, int bookId, int page, int percent) {
        sendLesson("lesson_download_update_progress", bookId, page, percent);
    }

    void onMediaFinish(DbSecondaryConnection dbh2, int bookId, int page) {
        // Cleared so a later stop sends nothing for a lesson that already finished.
        mediaPage = -1;
        sendLesson("lesson_download_ok", bookId, page, 100);
    }

    void onMediaError(DbSecondaryConnection dbh2, int bookId, int page) {
        mediaPage = -1;
        BookDao.getInstance().updateMediaStatus(dbh2, STATUS_ERROR, bookId, page);
        sendLesson("lesson_download_error", bookId, page, 0);
    }

    /** The lesson waits: another one was put before it. */
    void onMediaPaused(DbSecondaryConnection dbh2, int bookId, int page) {
        mediaPage = -1;
        // Writes waiting to every media item of that page, then tells the playlist.
        BookDao.getInstance().updateMediaStatus(dbh2, STATUS_WAITING, bookId, page);
        sendLesson("lesson_download_wait", bookId, page, 0);
    }

    /** A lesson that was downloading is told it stopped. */
    private void stopMedia() {
        // Only mediaPage marks a lesson in progress; mediaBookId keeps its old value.
        if (mediaPage != -1) {
            sendLesson("lesson_download_stop", mediaBookId, mediaPage, 0);
            mediaPage = -1;
        }
    }
}
