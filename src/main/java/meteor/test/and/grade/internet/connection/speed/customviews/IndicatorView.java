/*
 * A view whose activated state drives its background; activate and deactivate only toggle that
 * state, so a state-list drawable can switch images.
 */
package meteor.test.and.grade.internet.connection.speed.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mark of a test phase; its background shows whether the phase is the active one.
 */
public class IndicatorView extends View {

  public IndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void activate() {
    setActivated(true);
  }

  public void deactivate() {
    setActivated(false);
  }
}
