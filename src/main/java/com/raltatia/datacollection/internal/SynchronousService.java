package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sdk.core.app.AppContext;
import app.sdk.SdkBootstrap;
import app.service.SynchronousApi;
import app.sync.SyncException;

public class SynchronousService extends Service {
    public SynchronousApi.Stub syncListener = new SynchronousApi.Stub() {
        @Override
        public void requestSync(int reason) {
            try {
                AppContext.sync(SynchronousService.this.getApplicationContext(), reason);
            } catch (SyncException e) {}
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.syncListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkBootstrap.init(this);
    }
}
