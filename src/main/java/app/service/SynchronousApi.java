/*
 * Binder interface for sync-related calls into the SDK service, laid out like the survey interface
 * with asInterface, onTransact dispatch and Proxy marshalling. Only code 1 writes a reply: the
 * no-exception marker and then the device ID. Codes 2, 4 and 5 cast this Stub to
 * SynchronousService.SynchronousServiceImpl to reach its service's application context, so for
 * those codes the Stub must be that subclass or the cast throws ClassCastException. setInterval is
 * left to the subclass and is the only call the Proxy sends.
 */
package app.service;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import sdk.core.app.AppContext;
import sdk.core.app.measurement.device.DeviceInfoProvider;
import sdk.core.app.prefs.SdkPreferences;
import app.sync.SyncException;

import com.raltatia.datacollection.internal.SynchronousService;

public interface SynchronousApi extends IInterface {

    /**
     * Implemented by the subclass and reached through code 3 with one int.
     */
    void setInterval(int reason) throws RemoteException;

    abstract class Stub extends Binder implements SynchronousApi {

        public Stub() {
            this.attachInterface(this, "com.raltatia.datacollection.internal.ISynchronousInterface");
        }

        public static SynchronousApi asInterface(IBinder iBinder) {
            if (iBinder != null) {
                IInterface iInterface = iBinder
                        .queryLocalInterface("com.raltatia.datacollection.internal.ISynchronousInterface");
                if (iInterface != null && iInterface instanceof SynchronousApi) {
                    return ((SynchronousApi) iInterface);

                }
                return new Proxy(iBinder);
            }
            return null;
        }

        @Override
        public boolean onTransact(int code, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
            String descriptor = "com.raltatia.datacollection.internal.ISynchronousInterface";
            switch (code) {
                case INTERFACE_TRANSACTION:
                    parcelOut.writeString(descriptor);
                    return true;
                case 1:
                    parcelIn.enforceInterface(descriptor);
                    String deviceId = getDeviceID();
                    // The no-exception marker must come before the payload, because the reading
                    // side checks it before reading the string.
                    parcelOut.writeNoException();
                    parcelOut.writeString(deviceId);
                    return true;
                case 2:
                    parcelIn.enforceInterface(descriptor);
                    try {
                        // Starts a sync using the application context of the service that owns
                        // this Stub.
                        AppContext.requestSync(((SynchronousService.SynchronousServiceImpl) this).service.getApplicationContext());
                    } catch (SyncException e) {
                    }
                    return true;
                case 3:
                    parcelIn.enforceInterface(descriptor);
                    int reason = parcelIn.readInt();
                    // Code 3 carries one int and writes no reply, matching the one-way send in
                    // Proxy.setInterval.
                    setInterval(reason);
                    return true;
                case 4:
                    parcelIn.enforceInterface(descriptor);
                    requestSynchronization();
                    return true;
                case 5:
                    parcelIn.enforceInterface(descriptor);
                    // The boolean travels as an int, and any nonzero value means true. For
                    // example, 2 becomes true and 0 becomes false.
                    boolean enabled = parcelIn.readInt() != 0;
                    setSyncAfterTestingSpeed(enabled);
                    return true;
            }
            return super.onTransact(code, parcelIn, parcelOut, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements SynchronousApi {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setInterval(int reason) throws RemoteException {
                Parcel parcelIn = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken("com.raltatia.datacollection.internal.ISynchronousInterface");
                    parcelIn.writeInt(reason);
                    // One-way send. The Proxy has no methods for codes 1, 2, 4 or 5.
                    remote.transact(3, parcelIn, null, FLAG_ONEWAY);
                } finally {
                    parcelIn.recycle();
                }
            }
        }

        /**
         * Returns the device ID for this SDK installation.
         *
         * @return The device ID, represented as a String.
         */
        private String getDeviceID() {
            // Delegates to the shared DeviceInfoProvider, so every caller gets the same ID.
            return DeviceInfoProvider.getInstance().getDeviceId();
        }

        /**
         * Requests a synchronisation for the current profile.
         */
        private void requestSynchronization() {
            try {
                Context context = ((SynchronousService.SynchronousServiceImpl) this).service.getApplicationContext();
                // The profile ID from DeviceInfoProvider selects what AppContext.sync
                // synchronises.
                int profileId = DeviceInfoProvider.getInstance().getProfileId();

                // Sets the shared AppContext.context before syncing, so code reached from the sync
                // call has a context to use.
                AppContext.context = context.getApplicationContext();
                AppContext.warn("Acme SDK not initialised correctly. Did you forget to call initialiseSdk() before this call?");
                AppContext.sync(context, profileId);
            } catch (SyncException e) {
            }

        }

        /**
         * Stores the auto-export setting in the {@code autoExport} pref.
         *
         * @param enabled the new auto-export value
         */
        private void setSyncAfterTestingSpeed(boolean enabled) {
            // Updates the shared context and the in-memory flag first, then persists the same
            // value, so the flag and the pref agree.
            AppContext.context = ((SynchronousService.SynchronousServiceImpl) this).service.getApplicationContext();
            AppContext.autoExport = enabled;
            SdkPreferences prefs = SdkPreferences.Holder.instance;
            // apply() commits the SharedPreferences edit asynchronously, so the method returns
            // before the write reaches disk.
            prefs.getPrefs().edit().putBoolean("autoExport", AppContext.autoExport).apply();
        }
    }
}
