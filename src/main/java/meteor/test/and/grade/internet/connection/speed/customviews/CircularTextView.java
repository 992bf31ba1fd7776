/*
 * A TextView that tints its background with the colour chosen for a Performance grade.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.TextView;

import app.speedtest.model.enums.Performance;
import app.speedtest.utils.PerformanceColors;

/**
 * A label on a round background in the colour of a performance grade.
 */
public class CircularTextView extends TextView {

  public CircularTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPerformance(Performance performance) {
    // mutate gives this view its own drawable state, so other views sharing the background keep
    // their colour. SRC_ATOP paints only over the shape's opaque pixels, and the layout must
    // supply a background.
    getBackground().mutate()
        .setColorFilter(PerformanceColors.INSTANCE.colorFor(performance), PorterDuff.Mode.SRC_ATOP);
  }

  public void setLabelText(String label) {
    setText(label);
  }
}
