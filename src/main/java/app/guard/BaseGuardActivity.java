/*
 * Base for the guard screens. buildLayout builds a scrolling page around a width-capped column and
 * fills it with the logo, the app name, a subtitle, a bold title and the body text. Subclasses
 * then append rows with addTextView and addOptionButton. Both append to the shared content column,
 * so buildLayout must run before either of them or they fail on a null content. onCreate marks the
 * window secure before any layout exists.
 */
package app.guard;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.actions.PictureInPictureCompat;

import com.jalnobex.app.R;

public abstract class BaseGuardActivity extends Activity {

  /**
   * Column that every add method appends to. It stays null until buildLayout assigns it.
   */
  public ConstrainedLinearLayout content;

  /**
   * Adds a full-width rounded button below the current last row. The primary flag switches between
   * the filled colour pair and the light colour pair.
   */
  public final Button addOptionButton(String label, boolean primary, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(17);
    button.setMinHeight(dp(56));
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    button.setTextColor(primary ? 0xFFFFFFFF : 0xFF102347);
    // Android drops touches that arrive while another window covers this button.
    button.setFilterTouchesWhenObscured(true);

    GradientDrawable shape = new GradientDrawable();
    shape.setColor(primary ? 0xFF1762D4 : 0xFFE7F0FF);
    shape.setCornerRadius(dp(16));
    button.setBackground(shape);
    // Clears any theme tint so the rounded drawable keeps its own colour.
    button.setBackgroundTintList(null);

    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(10), 0, 0);
    content.addView(button, params);
// The click goes through ActionClickListener with mode 3 rather than calling action directly.
button.setOnClickListener
        (new app.actions.ActionClickListener
            (this, 3,
                action));
    return button;
  }

  /**
   * Converts density-independent units to pixels, rounded to the nearest pixel. At density 2.75,
   * dp(16) gives 44.
   */
  public final int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  public final TextView addTextView(String text, int size) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(0xFF102347);
    view.setPadding(0, dp(10), 0, dp(10));
    view.setLineSpacing(dp(3), 1.0f);
    content.addView(view);
    return view;
  }

  public final void showToast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  /**
   * Replaces the whole content view and reassigns content, so a second call discards every row
   * added before it.
   */
  public final void buildLayout(String title, String body) {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xFFF4F8FE);

    FrameLayout page = new FrameLayout(this);
    // Mode 0 caps the column at 560dp, measured against this activity. The FrameLayout centres the
    // column when the screen is wider.
    content = new ConstrainedLinearLayout(this, this, 0);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(24), dp(24), dp(24), dp(32));
    FrameLayout.LayoutParams contentParams =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    page.addView(content, contentParams);
    scroll.addView(page);
InsetsConsumer insetsConsumer =
        new InsetsConsumer(2);
scroll.setOnApplyWindowInsetsListener
        (insetsConsumer);
    setContentView(scroll);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.ic_genesis_icon);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams logoParams =
        new LinearLayout.LayoutParams(dp(64), dp(64));
    logoParams.gravity = Gravity.CENTER;
    content.addView(logo, logoParams);

    TextView name = addTextView("Escudo Génesis", 24);
    name.setTypeface(null, Typeface.BOLD);
    name.setGravity(Gravity.CENTER);

    TextView subtitle = addTextView("Anti-Estafas", 14);
    subtitle.setGravity(Gravity.CENTER);
    subtitle.setTextColor(0xFF1762D4);

    TextView titleView = addTextView(title, 23);
    titleView.setTypeface(null, Typeface.BOLD);

    addTextView(body, 16);
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    // The overlay-hiding call is made only on Android 12 (API 31) and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PictureInPictureCompat.hideOverlayWindows(getWindow());
    }
  }
}
