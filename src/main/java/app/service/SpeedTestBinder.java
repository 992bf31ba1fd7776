/*
 * Starts a speed test in the service's process over a binder. A client wraps the service's IBinder
 * with Stub.asInterface. It gets the service object itself when both run in one process, and a
 * Proxy otherwise. The Proxy writes the interface token, the cancelable flag as an int and the
 * callback's binder, then sends transaction 1 one-way. The service's onTransact checks the token,
 * reads the same fields in the same order and calls performSpeedTest.
 */
package app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The speed-test service's interface: runs a speed test and reports to the given callback.
 */
public interface SpeedTestBinder extends IInterface {

    void performSpeedTest(boolean isCancelable, SpeedTestCallback speedTestCallback) throws RemoteException;

    abstract class Stub extends Binder implements SpeedTestBinder {
        static final String DESCRIPTOR = "app.service.SpeedTestBinder";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SpeedTestBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof SpeedTestBinder) {
                return (SpeedTestBinder) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
            // Code 1 must match the code the Proxy sends; any other code goes to Binder's default
            // handling.
            if (code == 1) {
                parcelIn.enforceInterface(DESCRIPTOR);
                // Any nonzero int reads as true, matching the 1 or 0 the Proxy writes.
                boolean isCancelable = parcelIn.readInt() != 0;
                performSpeedTest(isCancelable, SpeedTestCallback.Stub.asInterface(parcelIn.readStrongBinder()));
                return true;
            }
            return super.onTransact(code, parcelIn, parcelOut, flags);
        }

        public static class Proxy implements SpeedTestBinder {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void performSpeedTest(boolean isCancelable, SpeedTestCallback speedTestCallback) throws RemoteException {
                Parcel parcelIn = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken(DESCRIPTOR);
                    parcelIn.writeInt(isCancelable ? 1 : 0);
                    // speedTestCallback must not be null, since asBinder is called on it.
                    parcelIn.writeStrongBinder(speedTestCallback.asBinder());
                    // FLAG_ONEWAY returns at once without a reply parcel, so the caller does not
                    // wait for the test, and an exception thrown in the service does not reach the
                    // caller.
                    remote.transact(1, parcelIn, null, FLAG_ONEWAY);
                } finally {
                    parcelIn.recycle();
                }
            }
        }
    }
}
