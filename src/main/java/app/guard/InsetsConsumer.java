package app.guard;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads a Génesis screen's scroll view by the system bars so no content sits under them. kind names
 * the screen that installs it (1 family, 2 base screens, 3 tools, 4 independent, 7 main); all pad
 * the same way.
 */
public final class InsetsConsumer implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }
}
