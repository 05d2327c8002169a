package app.actions;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.ixteren.mobile.AppUpdateActivity;

import java.lang.ref.WeakReference;

// Pads the view by the system bar insets plus a fixed extra amount.
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int extraPadding;

    public InsetsPaddingListener(int extraPadding) {
        this.extraPadding = extraPadding;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        WeakReference weakReference = AppUpdateActivity.currentActivity;
        int i = Build.VERSION.SDK_INT;
        int i2 = this.extraPadding;
        // From API 30 the system bar insets are read by type; older levels use the system window
        // insets.
        if (i >= 30) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            // The extra amount is added on every side. With an extra of 16 and a top bar of 24,
            // the top padding is 40.
            view.setPadding(insets.left + i2, insets.top + i2, insets.right + i2, i2 + insets.bottom);
        } else {
            view.setPadding(windowInsets.getSystemWindowInsetLeft() + i2, windowInsets.getSystemWindowInsetTop() + i2, windowInsets.getSystemWindowInsetRight() + i2, windowInsets.getSystemWindowInsetBottom() + i2);
        }
        // The insets are returned as received, so child views still get them.
        return windowInsets;
    }
}
