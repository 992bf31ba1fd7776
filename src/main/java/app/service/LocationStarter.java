/*
 * Chooses the location task that feeds the UI and starts it on the calling thread, based on a
 * config flag read each time it runs. When the fused flag is on, the shared fused provider is
 * wired up once with the location source, a new store, clients built from the app context, prefs,
 * config and saved settings, and is then asked for updates. The null fusedClient check limits that
 * wiring to the first run. UiDataManager.start runs this on its executor, and
 * UiDataManager.release makes the same choice again so it stops the same task.
 */
package app.service;

import android.content.Context;

import sdk.core.app.AppContext;
import app.config.Config;
import app.config.ConfigData;
import sdk.core.app.location.LocationSource;
import app.device.state.FallbackLocationProvider;
import app.device.state.FusedLocationCallback;
import app.device.state.FusedLocationProvider;
import sdk.core.app.measurement.state.LocationStore;
import app.device.state.LocationTask;
import sdk.core.app.prefs.SdkPreferences;

/**
 * Conditionally starts the {@link FusedLocationProvider} or the
 * {@link FallbackLocationProvider} depending on the
 * {@code fused_location_provider_enabled} flag.
 */
public class LocationStarter implements Runnable {

  /**
   * The manager passed to start, so the chosen task reports to it.
   */
  public final UiDataManager manager;

  public LocationStarter(UiDataManager manager) {
    this.manager = manager;
  }

  @Override public void run() {
    ConfigData config = Config.getInstance().configData;
    final LocationTask locationProvider;
    if (config.flags.getFlag("fused_location_provider_enabled", false)) {
      Context context = AppContext.context;
      SdkPreferences prefs = SdkPreferences.Holder.instance;
      LocationSource locationSource = LocationSource.Holder.instance;
      FusedLocationProvider fusedProvider = FusedLocationProvider.Holder.instance;
      locationProvider = fusedProvider;
      // Set up the fused provider on first use
      if (fusedProvider.fusedClient == null) {
        fusedProvider.locationSource = locationSource;
        fusedProvider.locationStore = new LocationStore();
        fusedProvider.fusedClient = c.d.a.c.h.d_2.a(context);
        fusedProvider.settingsClient = c.d.a.c.h.d_2.b(context);
        fusedProvider.prefs = prefs;
        fusedProvider.config = config;
        // Reads through the prefs field set on the line above, so these two assignments must stay
        // in this order.
        fusedProvider.locationSettings = fusedProvider.prefs.getLocationSettings();
        fusedProvider.callback = new FusedLocationCallback(fusedProvider);
        fusedProvider.requestLocationUpdates();
      }
    } else {
      locationProvider = FallbackLocationProvider.Holder.instance;
    }
    // Both branches assign locationProvider, so start always runs. With the flag false, the
    // fallback singleton receives the manager.
    locationProvider.start(manager);
  }
}
