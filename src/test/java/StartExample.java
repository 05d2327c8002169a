/*
 * Smoke run with no assertions that builds the launcher activity under Robolectric and prints what
 * it shows. It prints the activity class, the URL last loaded into its WebView and the bridge
 * name, then walks the decor view tree depth first.
 */
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixteren.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: opens IxteRen's launcher under Robolectric and prints its screen and the URL it loads. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("IxteRen: " + activity.getClass().getName());
        System.out.println("URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Interfaz JavaScript: " + MainActivity.BRIDGE_NAME);
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Prints only TextViews and WebViews, all at one indent because the indent is passed down
     * unchanged; views that are not shown get an "(oculto)" tag.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.isShown() ? "" : " (oculto)";
        if (view instanceof TextView || view instanceof android.webkit.WebView) {
            System.out.println(indent + view.getClass().getSimpleName() + text + shown);
        }
        // A WebView is also a ViewGroup, but its internal children are not walked.
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
