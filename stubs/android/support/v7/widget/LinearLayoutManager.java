/* Stand-in for the support library's LinearLayoutManager (see RecyclerView): vertical positions only. */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The first visible adapter position, -1 for none. */
    public int o() {
        int top = recyclerView.getScrollY();
        for (int i = 0; i < recyclerView.getHolders().size(); i++) {
            if (recyclerView.getHolders().get(i).itemView.getBottom() > top) {
                return i;
            }
        }
        return -1;
    }

    /** The first completely visible adapter position, -1 for none. */
    public int n() {
        int top = recyclerView.getScrollY();
        for (int i = 0; i < recyclerView.getHolders().size(); i++) {
            if (recyclerView.getHolders().get(i).itemView.getTop() >= top) {
                return i;
            }
        }
        return -1;
    }
}
