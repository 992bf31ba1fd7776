/*
 * Delivers live UI fields from the service to a registered UI client over a binder. The service
 * wraps the client's binder with Stub.asInterface, getting the client object itself in the same
 * process and a Proxy across processes. The Proxy writes the token and the fields' parcel and
 * sends transaction 1 one-way. The client's onTransact checks the token, rebuilds UiFieldsForOs
 * through its CREATOR and calls onUiUpdate.
 */
package app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

/**
 * A UI client's callback for the live fields (transaction 1, one-way).
 */
public interface UiListener extends IInterface {

    void onUiUpdate(UiFieldsForOs fields) throws RemoteException;

    abstract class Stub extends Binder implements UiListener {

        public Stub() {
            this.attachInterface(this, "com.raltatia.datacollection.internal.IUiListener");
        }

        public static UiListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A local object is found only when its binder was attached with this same descriptor,
            // as the Stub constructor does.
            IInterface iInterface = binder.queryLocalInterface("com.raltatia.datacollection.internal.IUiListener");
            if (iInterface instanceof UiListener) {
                return (UiListener) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel parcelIn, Parcel parcelOut, int flags) throws RemoteException {
            if (code == 1) {
                parcelIn.enforceInterface("com.raltatia.datacollection.internal.IUiListener");
                // The fields are rebuilt by UiFieldsForOs's CREATOR, so its read order must match
                // its writeToParcel.
                onUiUpdate(UiFieldsForOs.CREATOR.createFromParcel(parcelIn));
                return true;
            }
            return super.onTransact(code, parcelIn, parcelOut, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements UiListener {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onUiUpdate(UiFieldsForOs fields) throws RemoteException {
                Parcel parcelIn = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken("com.raltatia.datacollection.internal.IUiListener");
                    fields.writeToParcel(parcelIn, 0);
                    // One-way, with no reply parcel, so the sender does not wait for the UI to
                    // apply the update.
                    remote.transact(1, parcelIn, null, FLAG_ONEWAY);
                } finally {
                    parcelIn.recycle();
                }
            }
        }
    }
}
