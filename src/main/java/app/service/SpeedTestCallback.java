/*
 * Carries speed-test progress from the service back to its client over a binder. The service holds
 * a Proxy around the client's callback binder and sends transaction 1 for each result or 2 for an
 * error, both one-way. The client's Stub checks the token, reads the fields in the order they were
 * written and calls onResult or onError. A result travels as the TestResult's parcel fields, then
 * the outcome's enum name, then its hasError flag as 1 or 0.
 */
package app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.service.engine.TestOutcome;

/**
 * The speed-test service's callback to its client: each phase with its values, or an error code.
 */
public interface SpeedTestCallback extends IInterface {

    void onResult(TestResult testResult, TestOutcome testOutcome) throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements SpeedTestCallback {
        static final String DESCRIPTOR = "app.service.SpeedTestCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SpeedTestCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof SpeedTestCallback) {
                return (SpeedTestCallback) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    parcelIn.enforceInterface(DESCRIPTOR);
                    // Reads must follow the order of writeToParcel: three doubles and an int,
                    // before the outcome's fields.
                    TestResult testResult = TestResult.CREATOR.createFromParcel(parcelIn);
                    // The outcome crosses as its name, with the error flag of its phase.
                    TestOutcome testOutcome = TestOutcome.valueOf(parcelIn.readString());
                    // valueOf returns the shared enum constant, so setting hasError changes it for
                    // every holder of that constant until the next result. An unknown name throws
                    // IllegalArgumentException before this line.
                    testOutcome.hasError = parcelIn.readInt() != 0;
                    onResult(testResult, testOutcome);
                    return true;
                case 2:
                    parcelIn.enforceInterface(DESCRIPTOR);
                    // The error code is passed on unchanged; the implementation decides what it
                    // means.
                    onError(parcelIn.readInt());
                    return true;
            }
            return super.onTransact(code, parcelIn, parcelOut, flags);
        }

        public static class Proxy implements SpeedTestCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(TestResult testResult, TestOutcome testOutcome) throws RemoteException {
                Parcel parcelIn = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken(DESCRIPTOR);
                    testResult.writeToParcel(parcelIn, 0);
                    // The outcome is sent by name, so the receiving side needs a constant with
                    // that same name.
                    parcelIn.writeString(testOutcome.name());
                    parcelIn.writeInt(testOutcome.hasError ? 1 : 0);
                    // One-way, so the service does not wait while the client handles a result.
                    remote.transact(1, parcelIn, null, FLAG_ONEWAY);
                } finally {
                    parcelIn.recycle();
                }
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                Parcel parcelIn = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken(DESCRIPTOR);
                    parcelIn.writeInt(errorCode);
                    remote.transact(2, parcelIn, null, FLAG_ONEWAY);
                } finally {
                    parcelIn.recycle();
                }
            }
        }
    }
}
