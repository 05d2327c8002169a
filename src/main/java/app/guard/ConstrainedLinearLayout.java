/*
 * LinearLayout that never measures wider than 560dp and always takes its resolved width exactly.
 * Mode 0 reads density through a BaseGuardActivity host, and any other mode through a MainActivity
 * host. A host of the wrong type throws ClassCastException at measure time.
 */
package app.guard;

import android.app.Activity;
import android.widget.LinearLayout;

import com.jalnobex.app.MainActivity;

public final class ConstrainedLinearLayout extends LinearLayout {

  public final int mode;

  public final Activity host;

  public ConstrainedLinearLayout(Activity host, Activity context, int mode) { super(context); this.mode = mode; this.host = host; }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    switch (mode) {
      case 0 : {
  int widthMode = MeasureSpec.getMode(widthMeasureSpec);
  BaseGuardActivity baseGuardActivity = (BaseGuardActivity) host;
  // An unbounded parent gets exactly 560dp. Otherwise the width is the smaller of the offered
  // width and 560dp, so at density 2 a 1200px parent gives exactly 1120px.
  widthMeasureSpec = MeasureSpec.makeMeasureSpec(
      widthMode == MeasureSpec.UNSPECIFIED
          ? baseGuardActivity.dp(560)
          : Math.min(MeasureSpec.getSize(widthMeasureSpec), baseGuardActivity.dp(560)),
      MeasureSpec.EXACTLY);
  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
} break;
      default : {
  int size = MeasureSpec.getSize(widthMeasureSpec);
  int widthMode = MeasureSpec.getMode(widthMeasureSpec);
  MainActivity mainActivity = (MainActivity) host;
  widthMeasureSpec = MeasureSpec.makeMeasureSpec(
      widthMode == MeasureSpec.UNSPECIFIED
          ? mainActivity.dp(560)
          : Math.min(size, mainActivity.dp(560)),
      MeasureSpec.EXACTLY);
  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
};
    }
  }
}
