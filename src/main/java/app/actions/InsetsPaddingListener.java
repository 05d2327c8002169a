/*
 * Installed as a view's window-insets listener, it sets each of the four paddings to the
 * system-bar inset on that side plus extraPadding, and passes the insets on unchanged.
 */
package app.actions;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

// Pads the view by the system bar insets plus a fixed extra amount.
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int extraPadding;

    public InsetsPaddingListener(int extraPadding) {
        this.extraPadding = extraPadding;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // API 30 (R) and later read the system-bar insets by type, and older releases use the
        // system-window inset getters. For example, an extraPadding of 16 with a 24 px status bar
        // gives a top padding of 40.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(insets.left + extraPadding, insets.top + extraPadding, insets.right + extraPadding, extraPadding + insets.bottom);
        } else {
            view.setPadding(windowInsets.getSystemWindowInsetLeft() + extraPadding, windowInsets.getSystemWindowInsetTop() + extraPadding, windowInsets.getSystemWindowInsetRight() + extraPadding, windowInsets.getSystemWindowInsetBottom() + extraPadding);
        }
        // Returning the same insets leaves them unconsumed for the rest of the dispatch.
        return windowInsets;
    }
}
