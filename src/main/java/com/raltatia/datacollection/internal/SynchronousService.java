/*
 * Bound service whose only call asks AppContext to run a sync with the caller-supplied int and the
 * application context. The binder is a SynchronousServiceImpl subclass that holds this service,
 * and the SDK is initialised in onCreate before any bind.
 */
package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sdk.core.app.AppContext;
import app.sdk.SdkBootstrap;
import app.service.SynchronousApi;
import app.sync.SyncException;

public class SynchronousService extends Service {
    public SynchronousApi.Stub syncBinder = new SynchronousServiceImpl(this) {
        @Override
        public void setInterval(int reason) {
            try {
                // A SyncException is dropped, so the caller gets no sign of whether the sync
                // failed.
                AppContext.sync(SynchronousService.this.getApplicationContext(), reason);
            } catch (SyncException e) {}
        }
    };

    /** The binder of this service: its transactions reach the service through {@code service}. */
    public abstract static class SynchronousServiceImpl extends SynchronousApi.Stub {
        public final SynchronousService service;

        SynchronousServiceImpl(SynchronousService service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.syncBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkBootstrap.init(this);
    }
}
