/*
 * Static wrappers for two window calls: turning picture-in-picture auto-enter on or off on a
 * params builder, and hiding overlay windows over a window.
 */
package app.actions;

import android.app.PictureInPictureParams;
import android.view.Window;

public abstract class PictureInPictureCompat {
    public static void setAutoEnter(PictureInPictureParams.Builder builder, boolean autoEnter) {
        builder.setAutoEnterEnabled(autoEnter);
    }

    public static void hideOverlayWindows(Window window) {
        window.setHideOverlayWindows(true);
    }
}
