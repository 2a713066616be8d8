/* Stand-in for the support library's default item animator (see RecyclerView); the list draws no animations. */
package android.support.v7.widget;

public class at {

    private boolean supportsChangeAnimations = true;

    /** Turns change animations on or off. */
    public void a(boolean supportsChangeAnimations) {
        this.supportsChangeAnimations = supportsChangeAnimations;
    }
}
