package com.bravano.vvportal.ui.support;

import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.multimedia.playlist.PlaylistFragment;
import com.bravano.vvportal.viewer.course.Course;
import com.bravano.vvportal.viewer.course.Lesson;

import java.util.List;

/** Finds a lesson's row in a playlist and updates it. */
public class PlaylistHelper {

    public static void updateLessonStatus(int lessonPos, int status, Course course, PlaylistFragment fragment) {
        // lessonPos is a lesson number, not a row; the row is found by Lesson.number.
        int position = getItemPosition(fragment.getLessonList(), lessonPos);
        if (position >= 0) {
            // The Lesson in the list is changed in place, and then only its row is redrawn.
            fragment.getLessonList().get(position).status = status;
            fragment.refreshItem(position);
        }
    }

    public static void updateLessonProgress(int lessonPos, int progress, BookData bookData, Course course, PlaylistFragment fragment) {
        int position = getItemPosition(fragment.getLessonList(), lessonPos);
        if (position >= 0) {
            fragment.getLessonList().get(position).progress = progress;
            fragment.refreshItem(position);
        }
    }

    /** The row of the lesson with that number, -1 for none. */
    public static int getItemPosition(List<Lesson> lessons, int lessonPos) {
        // A null list finds nothing; when two lessons share a number, the first row wins.
        for (int i = 0; lessons != null && i < lessons.size(); i++) {
            if (lessons.get(i).number == lessonPos) {
                return i;
            }
        }
        return -1;
    }

    /** A course's lessons form one group: 0, or -1 for no lesson. */
    public static int getGroupPosition(int lessonPos) {
        return lessonPos < 0 ? -1 : 0;
    }
}
