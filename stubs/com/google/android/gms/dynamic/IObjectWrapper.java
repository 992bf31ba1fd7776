// Stand-in for Google Play services' IObjectWrapper: a binder that carries an object between the
// app and the maps service, which here run in one process.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IObjectWrapper extends IInterface {

    class Stub extends Binder implements IObjectWrapper {
        static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        /** The wrapped object. */
        public final Object object;

        public Stub(Object object) {
            this.object = object;
            attachInterface(this, DESCRIPTOR);
        }

        /** The wrapper behind the binder; null for a binder of another kind. */
        public static IObjectWrapper asInterface(IBinder binder) {
            // A remote binder gives null here; Play services' asInterface returns a proxy for it.
            return binder == null ? null : (IObjectWrapper) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
