/*
 * A static helper holding one check of a fragment's own state; it needs no instance.
 */
package app.speedtest.utils;

import android.app.Fragment;

public class FragmentUtils {

  /** True while the fragment is added to an activity and has its views. */
  public static boolean isAttached(Fragment fragment) {
    return fragment.isAdded() && fragment.getView() != null;
  }
}
