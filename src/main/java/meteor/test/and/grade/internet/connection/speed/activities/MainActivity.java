/*
 * Hosts the speed-test fragment in the activity's content view.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.Activity;
import android.os.Bundle;

import app.speedtest.fragment.SpeedtestFragment;

/**
 * The launcher screen: shows the speed test.
 */
public class MainActivity extends Activity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Adds the fragment only on a fresh start. After recreation the fragment manager restores the
    // existing one, so adding again would stack a duplicate.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .add(android.R.id.content, new SpeedtestFragment())
          .commit();
    }
  }
}
