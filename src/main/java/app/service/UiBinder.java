/*
 * The service side of the UI updater's binder. onTransact handles transactions 1 and 2: it reads a
 * listener binder, wraps it through UiListener.Stub.asInterface, and calls registerListener or
 * unregisterListener. Unlike the speed-test binders, it writes a reply, so a caller of these
 * transactions gets a two-way answer.
 */
package app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder of the UI updater service: a UI client registers (1) and unregisters (2) the
 * {@link UiListener} that receives the live fields. A missing listener is ignored.
 */
public interface UiBinder extends IInterface {

    void registerListener(UiListener listener) throws RemoteException;

    void unregisterListener(UiListener listener) throws RemoteException;

    abstract class Stub extends Binder implements UiBinder {

        public Stub() {
            // This descriptor must equal the one enforced in onTransact and the token the client
            // writes.
            this.attachInterface(this, "com.raltatia.datacollection.internal.IUiInterface");
        }

        @Override
        public boolean onTransact(int code, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
            if (code == 1 || code == 2) {
                parcelIn.enforceInterface("com.raltatia.datacollection.internal.IUiInterface");
                UiListener listener = UiListener.Stub.asInterface(parcelIn.readStrongBinder());
                if (listener != null) {
                    if (code == 1) {
                        registerListener(listener);
                    } else {
                        unregisterListener(listener);
                    }
                }
                // A reply is written even when the listener was null, so the caller sees success
                // either way.
                parcelOut.writeNoException();
                return true;
            }
            return super.onTransact(code, parcelIn, parcelOut, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
