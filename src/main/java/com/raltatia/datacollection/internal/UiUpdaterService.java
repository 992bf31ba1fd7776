/*
 * Bound service that relays UI data to remote listeners. It registers itself with a UiDataManager
 * when constructed and starts the manager in onCreate after bootstrap. Each update is then sent to
 * every listener that clients added through the binder. onDestroy detaches the manager and
 * releases it.
 */
package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import app.sdk.SdkBootstrap;
import app.service.UiBinder;
import app.service.UiDataManager;
import app.service.UiListener;
import sdk.core.app.service.ui.UiUpdateListener;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UiUpdaterService extends Service implements UiUpdateListener {
    public final Set<UiListener> uiListeners;
    public UiDataManager dataManager;
    public UiBinder.Stub binder;

    public UiUpdaterService() {
        // A copy-on-write set lets update iterate while Binder threads add or remove listeners,
        // and lets unregister remove entries inside its own loop.
        this.uiListeners = new CopyOnWriteArraySet<>();
        this.dataManager = new UiDataManager();
        this.dataManager.addListener(this);
        this.binder = new UiBinder.Stub() {
            @Override
            public void registerListener(UiListener listener) {
                uiListeners.add(listener);
            }

            @Override
            public void unregisterListener(UiListener listener) {
                // Matching is done by asBinder identity because separate proxy objects can stand
                // for the same remote. Every match is removed, so a listener registered twice goes
                // entirely, and a null argument throws.
                for (UiListener registered : uiListeners)
                    if (registered.asBinder() == listener.asBinder())
                        uiListeners.remove(registered);
            }
        };
    }

    public static UiDataManager getDataManager(UiUpdaterService service) {
        return service.dataManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkBootstrap.start(getApplicationContext());
        dataManager.start();
    }

    @Override
    public void onDestroy() {
        if (this.dataManager != null) {
            this.dataManager.listeners.remove(this);
            // Clearing after removing this service leaves the manager with no listeners before it
            // is released.
            this.dataManager.listeners.clear();
            this.dataManager.release();
        }
        super.onDestroy();
    }

    @Override
    public void update(final UiFieldsForOs uiFieldsForOs) {
        // A RemoteException from one listener is ignored so the rest still get the update; the
        // failing listener stays registered.
        for (UiListener listener : this.uiListeners) {
            try {
                listener.onUiUpdate(uiFieldsForOs);
            } catch (RemoteException e) {
            }
        }
    }
}
