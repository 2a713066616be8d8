/*
 * Shows a course's lessons in a RecyclerView backed by PlaylistAdapter and keeps that list in step
 * with playback and downloads. onCreate reads the course, book data, detail-page flag and current
 * lesson from the arguments. onCreateView then lets saved state override them, binds views and
 * builds the adapter with whatever listener is set at that moment. On the detail page a
 * DownloadReceiver, live from onCreate to onDestroy, turns download broadcasts for this course
 * into status and progress updates through PlaylistHelper. Elsewhere the header and title are
 * shown and the list scrolls to the current lesson, while a scroll listener remembers the first
 * visible row as a fallback scroll target.
 */
package com.bravano.vvportal.multimedia.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.adapter.multimedia.PlaylistAdapter;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.fragment.base.BaseFragment;
import com.bravano.vvportal.listener.PlaylistListener;
import com.bravano.vvportal.ui.support.PlaylistHelper;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.viewer.course.Course;
import com.bravano.vvportal.viewer.course.Lesson;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterCallback {

    private TextView tvTitle;
    private RecyclerView rvList;
    private View btnBack;
    private View headlineView;

    private LinearLayoutManager layoutManager;
    private PlaylistAdapter adapter;

    private Context context;
    private PlaylistListener listener;
    private Handler handler;

    private BookData bookData;
    private Course course;
    /**
     * True when shown inside a detail page: the header and title are hidden, the first scroll to
     * the current lesson is skipped, and download broadcasts are handled.
     */
    private boolean isDetailPage;
    /**
     * Lesson number of the current lesson, -1 when none was given; scrollToLesson updates it and
     * onSaveInstanceState keeps it.
     */
    private int currentLessonPos;
    /**
     * Last non-negative first visible row, used as the fallback in getScrollTargetPosition.
     */
    private int firstVisibleItem;

    /**
     * These bundle keys must match the ones read in readArguments and restoreArguments and written
     * in onSaveInstanceState.
     */
    public static PlaylistFragment newInstance(Course course, BookData bookData, int currentLessonPos, boolean isFromDetail) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_COURSE_DATA", course);
        bundle.putSerializable("KEY_BOOK_DATA", bookData);
        bundle.putBoolean("KEY_IS_DETAIL_PAGE", isFromDetail);
        bundle.putInt("KEY_CURRENT_LESSON_POS", currentLessonPos);

        fragment.setArguments(bundle);
        return fragment;
    }

    private RecyclerView.OnScrollListener listener_scroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (layoutManager != null) {
                // findFirstVisibleItemPosition gives -1 when no row is shown;
                // onFirstVisibleItemChanged ignores that value, so the last real row is kept.
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                onFirstVisibleItemChanged(firstVisibleItem);
            }
        }
    };

    //refresh playlist item view holder
    private void refreshLesson(int lessonPos, int status) {
        // Both helpers take the lesson number as received in the broadcast.
        PlaylistHelper.updateLessonStatus(lessonPos, status, course, this);
    }

    private void refreshLessons(int lessonPos, int progress) {
        PlaylistHelper.updateLessonProgress(lessonPos, progress, bookData, course, this);
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            course = (Course) arguments.getSerializable("KEY_COURSE_DATA");
            bookData = (BookData) arguments.getSerializable("KEY_BOOK_DATA");
            isDetailPage = arguments.getBoolean("KEY_IS_DETAIL_PAGE");
            // Defaults to -1 when the argument is absent.
            currentLessonPos = arguments.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    private void restoreArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs in onCreateView after readArguments ran in onCreate, so after recreation the
            // saved values win over the original arguments; with no saved state the arguments
            // stand.
            course = (Course) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            bookData = (BookData) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            isDetailPage = savedInstanceState.getBoolean("KEY_IS_DETAIL_PAGE");
            currentLessonPos = savedInstanceState.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    private void bindViews(View rootView) {
        btnBack = rootView.findViewById(R.id.btn_multimedia_playlist_back);
        tvTitle = rootView.findViewById(R.id.tv_multimedia_playlist_title);
        rvList = rootView.findViewById(R.id.rv_multimedia_playlist);
        headlineView = rootView.findViewById(R.id.rl_multimedia_playlist_header);
    }

    private void setupViews() {
        btnBack.setOnClickListener(this);

        if (isDetailPage) {
            //详情里头的列表不显示 选单标题  页头背景底部边线
            headlineView.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
        } else {
            //平台的列表 显示 选单标题  页头背景底部边线
            tvTitle.setVisibility(View.VISIBLE);
            headlineView.setVisibility(View.VISIBLE);
            // course must be non-null here, so a non-detail page needs a course in its arguments
            // or saved state.
            tvTitle.setText(course.title);
        }

        rvList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        rvList.setLayoutManager(layoutManager);
        // The adapter receives listener as it is at this point, so setListener must be called
        // before the view is created for the adapter to hold it.
        adapter = new PlaylistAdapter(context, bookData, course, isDetailPage, listener, this);
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        rvList.setAdapter(adapter);
        rvList.addOnScrollListener(listener_scroll);

        //最初是定位在正在播放的item上面
        if (!isDetailPage) {
            // Both runnables are posted, so they run after setup returns and in posting order. On
            // a non-detail page scrollToLesson first selects the row and sets currentLessonPos,
            // then the second scroll goes to that row, or to firstVisibleItem if it has no row.
            rvList.post(new Runnable() {
                @Override
                public void run() {
                    scrollToLesson(currentLessonPos);
                }
            });
        }

        rvList.post(new Runnable() {
            @Override
            public void run() {
                rvList.scrollToPosition(getScrollTargetPosition());
            }
        });
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver();
        IntentFilter downloadReceiverFilter = new IntentFilter();
        // These six actions are the ones DownloadReceiver maps; the receiver is registered only on
        // the detail page, which is why onDestroy checks it for null.
        downloadReceiverFilter.addAction("lesson_download_start");
        downloadReceiverFilter.addAction("lesson_download_stop");
        downloadReceiverFilter.addAction("lesson_download_update_progress");
        downloadReceiverFilter.addAction("lesson_download_ok");
        downloadReceiverFilter.addAction("lesson_download_wait");
        downloadReceiverFilter.addAction("lesson_download_error");
        BroadcastHelper.registerReceiver(downloadReceiver, downloadReceiverFilter);
    }

    private DownloadReceiver downloadReceiver;

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            final int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            // Broadcasts for another course, or with the course or lesson extra missing (-1), are
            // ignored.
            if (courseId != -1 && course != null && courseId == course.id) {
                if (lessonNo != -1) {
                    int event = -1;
                    // The action maps first to an event code and then to a DownloadManager status;
                    // an action outside the six leaves event at -1 and updates nothing.
                    switch (action) {
                        case "lesson_download_start":
                            event = 0;
                            break;
                        case "lesson_download_stop":
                            event = 1;
                            break;
                        case "lesson_download_error":
                            event = 2;
                            break;
                        case "lesson_download_wait":
                            event = 5;
                            break;
                        case "lesson_download_update_progress":
                            event = 3;
                            break;
                        case "lesson_download_ok":
                            event = 4;
                            break;
                    }
                    switch (event) {
                        case 0:
                            refreshLesson(lessonNo, DownloadManager.STATUS_DOWNLOADING);
                            break;
                        case 1:
                            refreshLesson(lessonNo, DownloadManager.STATUS_STOPPED);
                            break;
                        case 2:
                            refreshLesson(lessonNo, DownloadManager.STATUS_ERROR);
                            break;
                        case 5:
                            refreshLesson(lessonNo, DownloadManager.STATUS_WAITING);
                            break;
                        case 3:
                            // A progress broadcast without the progress extra is treated as 0.
                            int lessonProgress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                            refreshLessons(lessonNo, lessonProgress);
                            break;
                        // On completion, progress is set to 100 before the status is set to
                        // finished, so the item shows both full progress and the finished state.
                        case 4:
                            refreshLessons(lessonNo, 100);
                            refreshLesson(lessonNo, DownloadManager.STATUS_FINISHED);
                            break;
                    }
                }
            }
        }
    }

    public ArrayList<Lesson> getLessonList() {
        // Returns the adapter's own list rather than a copy, so it can be used only after
        // onCreateView has built the adapter, and changes to it affect the shown list.
        return adapter.lessons;
    }

    // 滚动到指定Lesson的位置
    public void scrollToLesson(int lessonPos) {
        // The lesson number is converted to a row index and a group index for the selection; the
        // scroll uses the row index.
        int contentPos = PlaylistHelper.getItemPosition(adapter.lessons, lessonPos);
        int groupPos = PlaylistHelper.getGroupPosition(lessonPos);
        adapter.selectItem(groupPos, contentPos);
        rvList.scrollToPosition(contentPos);
        // Remembering the lesson makes later getScrollTargetPosition calls and the saved state
        // return to it.
        currentLessonPos = lessonPos;
    }


    @Override
    protected void onContextAttached(Context context) {
        // setupViews uses this context for the layout manager and the adapter, so the fragment
        // must be attached before its view is built.
        this.context = context;
    }

    /**
     * Null arguments keep the current fields, and the adapter receives the fields as kept.
     */
    public void updateData(BookData bookData, Course course) {
        if (bookData != null) {
            this.bookData = bookData;
        }
        if (course != null) {
            this.course = course;
        }

        if (adapter != null) {
            adapter.updateData(this.bookData, this.course);
        }
    }

    /**
     * The current lesson's row, or else the first row that was visible.
     */
    private int getScrollTargetPosition() {
        int position = PlaylistHelper.getItemPosition(adapter.lessons, currentLessonPos);
        // If the helper gives a negative position for currentLessonPos, the list falls back to
        // firstVisibleItem, which is 0 until a scroll is seen.
        return position >= 0 ? position : firstVisibleItem;
    }

    private void onFirstVisibleItemChanged(int firstVisibleItem) {
        if (firstVisibleItem >= 0) {
            this.firstVisibleItem = firstVisibleItem;
        }
    }

    public void setListener(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    public void scrollToNextLesson() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and the
        // scroll then goes to row 0; otherwise the list moves one row past the first fully visible
        // one, for example from row 3 to row 4.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (adapter.lessons.size() > position) {
            rvList.scrollToPosition(position + 1);
        }
    }

    public void refreshItem(int position) {
        adapter.refreshItem(position);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; it asks the listener to close the playlist and does
        // nothing if no listener is set.
        switch (v.getId()) {
            case R.id.btn_multimedia_playlist_back:
                if (listener != null) {
                    listener.closePlaylist();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();

        //只有详情页面处理
        if (isDetailPage) {
            // Registering in onCreate ties the receiver to the fragment's whole life, matched by
            // the unregister in onDestroy.
            registerDownloadReceiver();
        }

        // Any callbacks still pending on this handler are cleared in onDestroy.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multimedia_playlist, container, false);
        restoreArguments(savedInstanceState);

        bindViews(rootView);
        // bindViews must run first, because setupViews uses every view it finds.
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is dropped, and the receiver is unregistered only if the detail page
        // registered it.
        listener = null;
        handler.removeCallbacksAndMessages(null);
        if (downloadReceiver != null) {
            BroadcastHelper.unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match restoreArguments; currentLessonPos reflects the latest scrollToLesson, so a
        // recreated list returns to the lesson it last scrolled to.
        outState.putSerializable("KEY_COURSE_DATA", course);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        outState.putSerializable("KEY_IS_DETAIL_PAGE", isDetailPage);
        outState.putInt("KEY_CURRENT_LESSON_POS", currentLessonPos);
    }
}
