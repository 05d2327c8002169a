package app.guard;

import android.app.Activity;
import android.widget.LinearLayout;

import com.jalnobex.app.MainActivity;

public final class ConstrainedLinearLayout extends LinearLayout {

  public final int mode;

  public final Activity host;

  public ConstrainedLinearLayout(Activity host, Activity context, int mode) { super(context); this.mode = mode; this.host = host; }

  @Override
  public final void onMeasure(int w, int h) {
    // The width is capped at 560 dp and made EXACTLY. Under an UNSPECIFIED parent the width
    // becomes exactly 560 dp.
    switch (mode) {
      case 0 : {
  int mode = MeasureSpec.getMode(w);
  // Mode 0 casts the host to BaseGuardActivity and other modes cast it to MainActivity, so a
  // mismatched host throws ClassCastException.
  BaseGuardActivity baseGuardActivity = (BaseGuardActivity) host;
  w = MeasureSpec.makeMeasureSpec(
      mode == MeasureSpec.UNSPECIFIED
          ? baseGuardActivity.dp(560)
          : Math.min(MeasureSpec.getSize(w), baseGuardActivity.dp(560)),
      MeasureSpec.EXACTLY);
  super.onMeasure(w, h);
} break;
      default : {
  int size = MeasureSpec.getSize(w);
  int mode = MeasureSpec.getMode(w);
  MainActivity mainActivity = (MainActivity) host;
  w = MeasureSpec.makeMeasureSpec(
      mode == MeasureSpec.UNSPECIFIED
          ? mainActivity.dp(560)
          : Math.min(size, mainActivity.dp(560)),
      MeasureSpec.EXACTLY);
  super.onMeasure(w, h);
};
    }
  }
}
