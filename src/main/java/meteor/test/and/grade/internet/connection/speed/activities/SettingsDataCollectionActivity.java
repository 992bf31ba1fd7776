/*
 * Declares the callback that service-connection listeners implement. It reports the bound service
 * as an untyped Object that the receiver must cast.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import app.speedtest.service.ServiceConnectionListener;

/**
 * The data-collection settings screen. Only its service-connection callback is part of this
 * program: the screen itself is not.
 */
public class SettingsDataCollectionActivity {

  /** Told when a service connection gets or loses its service. */
  public interface ConnectionCallback extends ServiceConnectionListener {
    void onConnected(Object service);

    void onDisconnected();
  }
}
