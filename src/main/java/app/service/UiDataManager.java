/*
 * Drives the periodic UI refresh. start creates a single-thread scheduler, runs LocationStarter on
 * it first, and then runs notifyListeners every second. notifyListeners polls every probe, gathers
 * the non-null results into a tagged bundle, converts it to UI fields and hands them to each
 * listener. Because the scheduler has one thread, the location start finishes before the first
 * refresh. release clears the running flag once, stops the location task on a separate thread and
 * shuts the scheduler down.
 */
package app.service;

import android.content.Context;

import sdk.core.app.AppContext;
import app.config.Config;
import app.config.ConfigData;
import sdk.core.app.location.LocationSource;
import sdk.core.app.measurement.MeasurementBundle;
import sdk.core.app.measurement.probe.MeasurementProbe;
import app.device.state.CellInfoProbe;
import app.device.state.ConnectionProbe;
import app.device.state.FallbackLocationProvider;
import app.device.state.FusedLocationCallback;
import app.device.state.FusedLocationProvider;
import app.device.state.LocationData;
import app.device.state.LocationListener;
import app.device.state.LocationProbe;
import sdk.core.app.measurement.state.LocationStore;
import app.device.state.LocationTask;
import app.device.state.NetworkProbe;
import app.device.state.ThroughputProbe;
import app.device.state.WifiOnOffAction;
import app.device.state.WifiProbe;
import sdk.core.app.prefs.SdkPreferences;
import sdk.core.app.service.ui.UiFieldsBuilder;
import sdk.core.app.service.ui.UiUpdateListener;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collate the data that is used to update the UI.
 */
public class UiDataManager implements LocationListener {

    /**
     * The most recent bundle built by notifyListeners. It is replaced on every tick and is null
     * before the first one.
     */
    public MeasurementBundle bundle;
    /**
     * Static, so every manager polls the same probe objects.
     */
    public static final MeasurementProbe[] probes = {
            new CellInfoProbe(),
            new WifiProbe(),
            new NetworkProbe(),
            new WifiOnOffAction(),
            new ConnectionProbe(),
            new ThroughputProbe(),
            new LocationProbe()
    };
    /**
     * Copy-on-write, so the loop in notifyListeners iterates a snapshot and listeners can be added
     * mid-update without a ConcurrentModificationException. Adding the same listener twice keeps
     * one entry.
     */
    public final Set<UiUpdateListener> listeners = new CopyOnWriteArraySet<>();


    public ScheduledExecutorService executor;
    /**
     * Lets release do its work at most once per start.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public UiDataManager() {

    }

    /**
     * Starts location for the UI and pushes the fields to the listeners every second, until
     * {@link #release()}.
     */
    public void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        running.set(true);
        executor.execute(new LocationStarter(this));
        // Fixed delay with an initial delay of 0: each run begins one second after the previous
        // one ends. Slow probes therefore stretch the interval instead of overlapping.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                notifyListeners();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void notifyListeners() {
        // Every probe performs before any is collected, so the bundle reflects one round of
        // sampling.
        for (MeasurementProbe probe : probes)
            probe.perform(null);

        MeasurementBundle.Builder bundleBuilder = MeasurementBundle.builder();
        for (MeasurementProbe probe : probes)
            if (probe.collect() != null)
                bundleBuilder.add(probe.collect());

        bundle = bundleBuilder
                .setTag("ui-update-measurement")
                .build();


        UiFieldsBuilder fieldsBuilder = new UiFieldsBuilder(bundle);
        UiFieldsForOs fields = new UiFieldsForOs(fieldsBuilder);

        // Every listener receives the same fields object on this scheduler thread.
        for (UiUpdateListener listener : listeners) {
            listener.update(fields);
        }
    }

    public void release() {

        // getAndSet lets only the first call after start through. A second release, or a release
        // without a start, does nothing.
        if (running.getAndSet(false)) {
            // The stop runs on its own thread so release returns without waiting. shutdown lets
            // that one task finish before the thread ends.
            ExecutorService stopper = Executors.newSingleThreadExecutor();
            stopper.submit(new Runnable() {
                @Override
                public void run() {
                    ConfigData config = Config.getInstance().configData;
                    LocationTask locationProvider;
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
                            fusedProvider.locationSettings = fusedProvider.prefs.getLocationSettings();
                            fusedProvider.callback = new FusedLocationCallback(fusedProvider);
                            fusedProvider.requestLocationUpdates();
                        }
                    } else {
                        locationProvider = FallbackLocationProvider.Holder.instance;
                    }
                    // Passes this manager, the same one LocationStarter gave to start.
                    locationProvider.stop(UiDataManager.this);
                }
            });
            stopper.shutdown();
            // shutdownNow cancels the one-second refresh and interrupts a tick that is running.
            executor.shutdownNow();
        }
    }

    /**
     * Register a listener for updates to the Ui App.
     *
     * @param listener An interface WIll be called each time measurements are updated.
     */
    public void addListener(UiUpdateListener listener) {
        // Null listeners are ignored, so the update loop never calls a null.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void onLocationChanged(LocationData location) {
    }


}
