/*
 * Hosts PlaylistFragment inside a Robolectric MainActivity for a 30-lesson course and checks the
 * playlist. It covers the header and title, selection of and scrolling to the current lesson,
 * listener callbacks, each row's download state driven by local broadcasts, and state kept across
 * activity recreation. The main looper is idled after each action, so posted UI work runs before
 * the asserts.
 */
package com.bravano.vvportal.multimedia.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.MainActivity;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.listener.PlaylistListener;
import com.bravano.vvportal.util.BroadcastHelper;
import com.bravano.vvportal.viewer.course.Course;
import com.bravano.vvportal.viewer.course.Lesson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

    /**
     * Built per test, already through setup, so every test starts with a resumed activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Listener calls recorded as strings, in call order.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Lessons are numbered from 1, so adapter position p shows lesson p+1.
     */
    private static Course course(int id, int count) {
        ArrayList<Lesson> lessons = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            lessons.add(new Lesson(i, "Lesson " + i));
        }
        return new Course(id, "Course " + id, lessons);
    }

    private PlaylistFragment open(boolean isDetailPage, int currentLesson) {
        PlaylistFragment fragment = PlaylistFragment.newInstance(course(9, 30), new BookData(1, 2), currentLesson, isDetailPage);
        fragment.setListener(new PlaylistListener() {
            @Override
            public void closePlaylist() {
                heard.add("close");
            }

            @Override
            public void onLessonClick(int lessonPos) {
                heard.add("play " + lessonPos);
            }
        });
        // commitNow attaches the fragment synchronously into the activity's rl_login_dialog_root
        // container; the idle that follows runs its posted layout work.
        controller.get().getFragmentManager().beginTransaction().add(R.id.rl_login_dialog_root, fragment, "P").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.rv_multimedia_playlist);
    }

    private static LinearLayoutManager layout(Activity activity) {
        return (LinearLayoutManager) list(activity).getLayoutManager();
    }

    private static View rowView(Activity activity, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, which is why the
        // detail test scrolls before reading rows 4 to 6.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads a row as "status progress", for example "Downloaded 100".
     */
    private static String row(Activity activity, int position) {
        View row = rowView(activity, position);
        return ((TextView) row.findViewById(R.id.tv_playlist_lesson_status)).getText() + " "
                + ((ProgressBar) row.findViewById(R.id.pb_playlist_lesson_progress)).getProgress();
    }

    /**
     * Sends one lesson-download broadcast carrying the course id, lesson number and progress, then
     * idles so the fragment handles it.
     */
    private static void send(String action, int courseId, int lessonNo, int progress) {
        BroadcastHelper.sendLocalBroadcast(new Intent(action).putExtra("KEY_PARAM_COURSE_ID", courseId)
                .putExtra("KEY_PARAM_LESSON_NO", lessonNo).putExtra("KEY_PARAM_LESSON_PROGRESS", progress));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courseListShowsTheTitleAndScrollsToTheCurrentLesson() {
        // Current lesson 20 is position 19: it is selected, it is the last visible row, and the
        // first visible row is past 0.
        open(false, 20);
        Activity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_multimedia_playlist_header).getVisibility());
        assertEquals("Course 9", ((TextView) activity.findViewById(R.id.tv_multimedia_playlist_title)).getText().toString());
        assertEquals(30, list(activity).getAdapter().getItemCount());
        assertTrue(rowView(activity, 19).isSelected());
        assertTrue(layout(activity).findFirstVisibleItemPosition() > 0);
        assertEquals(19, layout(activity).findLastVisibleItemPosition());

        activity.findViewById(R.id.btn_multimedia_playlist_back).performClick();
        // The back button gives "close"; clicking position 16 reports lesson number 17 and moves
        // the selection there.
        rowView(activity, 16).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[close, play 17]", heard.toString());
        assertTrue(rowView(activity, 16).isSelected());
    }

    @Test
    public void detailPageFollowsTheDownloadsOfItsCourse() {
        // Detail page with no current lesson (-1).
        PlaylistFragment fragment = open(true, -1);
        Activity activity = controller.get();
        // Lesson 29 is position 28, which becomes the last visible row.
        fragment.scrollToLesson(29);
        shadowOf(Looper.getMainLooper()).idle();
        int firstShown = layout(activity).findFirstVisibleItemPosition();
        assertEquals(28, layout(activity).findLastVisibleItemPosition());
        // Lesson 99 is outside the 30 lessons, so the scroll position stays as it was.
        fragment.scrollToLesson(99);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstShown, layout(activity).findFirstVisibleItemPosition());
        assertEquals(28, layout(activity).findLastVisibleItemPosition());
        list(activity).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // On the detail page, the header and title are both GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_multimedia_playlist_header).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_multimedia_playlist_title).getVisibility());

        send("lesson_download_start", 9, 1, 0);
        send("lesson_download_stop", 9, 2, 0);
        send("lesson_download_error", 9, 3, 0);
        send("lesson_download_wait", 9, 4, 0);
        send("lesson_download_update_progress", 9, 5, 40);
        send("lesson_download_ok", 9, 6, 0);
        // These two must change nothing: course 8 is another course and lesson -1 is no lesson.
        // Row 6 therefore stays " 0".
        send("lesson_download_start", 8, 7, 0);
        send("lesson_download_start", 9, -1, 0);

        assertEquals("Downloading 0", row(activity, 0));
        assertEquals("Paused 0", row(activity, 1));
        assertEquals("Failed 0", row(activity, 2));
        assertEquals("Waiting 0", row(activity, 3));
        list(activity).scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idle();
        // A progress update leaves the status text empty and shows the progress, here 40.
        assertEquals(" 40", row(activity, 4));
        // Lesson 6 finished, so its row shows "Downloaded" with a full bar of 100.
        assertEquals("Downloaded 100", row(activity, 5));
        assertEquals(" 0", row(activity, 6));
    }

    @Test
    public void newDataRefreshesTheListAndStateSurvivesRecreation() {
        PlaylistFragment fragment = open(false, 1);
        // Two partial updates, course only and then book only; the list shows the new course's 5
        // lessons.
        fragment.updateData(null, course(9, 5));
        fragment.updateData(new BookData(2, 2), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list(controller.get()).getAdapter().getItemCount());

        // After recreation, the 5 lessons, the title and the selection of lesson 1 (position 0)
        // are still there.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        assertEquals(5, list(activity).getAdapter().getItemCount());
        assertEquals("Course 9", ((TextView) activity.findViewById(R.id.tv_multimedia_playlist_title)).getText().toString());
        assertTrue(rowView(activity, 0).isSelected());
    }
}
