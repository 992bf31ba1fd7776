/*
 * A horizontal ProgressBar whose progress tint is set from a single colour.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar whose colour follows the test phase.
 */
public class SpeedProgressBar extends ProgressBar {

  public SpeedProgressBar(Context context, AttributeSet attrs) {
    // Passes the horizontal style attribute, so no layout has to set it.
    super(context, attrs, android.R.attr.progressBarStyleHorizontal);
  }

  public void setColor(int color) {
    // ColorStateList.valueOf applies the same colour in every state.
    setProgressTintList(ColorStateList.valueOf(color));
  }
}
