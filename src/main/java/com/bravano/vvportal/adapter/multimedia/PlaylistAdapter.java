/*
 * Shows a course's lessons in a RecyclerView, one row each with its title, a status text picked
 * from a string array by the lesson's status, and a progress bar shown only on the detail page.
 * One selected row is tracked by position; tapping a row selects it, passes the lesson's number to
 * the listener and asks the callback to scroll. updateData swaps in the course's lesson list and
 * redraws every row.
 */
package com.bravano.vvportal.adapter.multimedia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.entity.BookData;
import com.bravano.vvportal.listener.PlaylistListener;
import com.bravano.vvportal.viewer.course.Course;
import com.bravano.vvportal.viewer.course.Lesson;

import java.util.ArrayList;

/** One row per lesson: its title, download state and progress; the selected lesson is highlighted. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.LessonHolder> {

    public interface PlaylistAdapterCallback {
        void scrollToNextLesson();
    }

    public ArrayList<Lesson> lessons = new ArrayList<>();

    private final Context context;
    private final boolean isDetailPage;
    private final PlaylistListener listener;
    private final PlaylistAdapterCallback callback;
    /**
     * -1 means no row is selected; onBindViewHolder highlights only the row whose position equals
     * it.
     */
    private int selectedPosition = -1;

    public PlaylistAdapter(Context context, BookData bookData, Course course, boolean isDetailPage, PlaylistListener listener,
                           PlaylistAdapterCallback callback) {
        this.context = context;
        this.isDetailPage = isDetailPage;
        this.listener = listener;
        this.callback = callback;
        // The constructor goes through updateData, so lessons starts as the course's list, not the
        // empty list above.
        updateData(bookData, course);
    }

    static class LessonHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final ProgressBar progress;

        LessonHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_playlist_lesson_title);
            status = itemView.findViewById(R.id.tv_playlist_lesson_status);
            progress = itemView.findViewById(R.id.pb_playlist_lesson_progress);
        }
    }

    public void updateData(BookData bookData, Course course) {
        // The adapter holds the course's own list object, so changes made to course.lessons show
        // when rows are next bound.
        lessons = course.lessons;
        notifyDataSetChanged();
    }

    /** Selects the lesson at contentPos of the group; a negative position selects none. */
    public void selectItem(int groupPos, int contentPos) {
        int old = selectedPosition;
        // Example: selectItem(0, 3) selects row 3, selectItem(-1, 3) clears the selection to -1;
        // both the old and the new row are redrawn so the highlight moves.
        selectedPosition = groupPos < 0 ? -1 : contentPos;
        notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public LessonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LessonHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist_lesson, parent, false));
    }

    @Override
    public void onBindViewHolder(LessonHolder holder, final int position) {
        final Lesson lesson = lessons.get(position);
        holder.title.setText(lesson.title);
        // The lesson's status is used as an index into the lesson_status array, so it has to lie
        // within that array's length.
        holder.status.setText(context.getResources().getStringArray(R.array.lesson_status)[lesson.status]);
        holder.progress.setProgress(lesson.progress);
        holder.progress.setVisibility(isDetailPage ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group 0 makes the tapped row the selected one; position is the value captured
                // when this row was bound.
                selectItem(0, position);
                if (listener != null) {
                    listener.onLessonClick(lesson.number);
                }
                // listener is checked for null but callback is not, so the constructor needs a
                // non-null callback.
                callback.scrollToNextLesson();
            }
        });
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }
}
