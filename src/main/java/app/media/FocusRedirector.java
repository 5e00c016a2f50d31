/*
 * Makes a container focusable and, whenever it gains focus, passes that focus on to defaultChild,
 * which falls back to the first child.
 */
package app.media;

import android.view.View;
import android.view.ViewGroup;

public class FocusRedirector implements View.OnFocusChangeListener {
    public View defaultChild;
    public final ViewGroup container;

    public FocusRedirector(ViewGroup container) {
        this.container = container;
        container.setFocusable(true);
        container.setOnFocusChangeListener(this);
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The fallback is kept once found; an empty container leaves it null, and no child
            // gets focus.
            if (this.defaultChild == null) {
                this.defaultChild = this.container.getChildAt(0);
            }
            if (this.defaultChild != null) {
                this.defaultChild.requestFocus();
            }
        }
    }
}
