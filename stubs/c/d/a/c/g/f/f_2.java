// Stand-in for Google Play services' maps internals (obfuscated): the proxy to the maps service's
// bitmap-descriptor factory, and that factory. The service runs in this process: it turns a
// bitmap (call 6) or the default marker (call 4) into a descriptor, an object wrapper around the
// marker's bitmap.
package c.d.a.c.g.f;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public class f_2 extends a_2 {
    static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate";

    /** The factory of the maps service. */
    public static f_2 instance = new f_2(new Factory());

    public f_2(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    static class Factory extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bitmap bitmap;
            if (code == 6) {
                data.enforceInterface(DESCRIPTOR);
                bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
            } else if (code == 4) {
                data.enforceInterface(DESCRIPTOR);
                // The default marker: a plain red square.
                bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
            } else {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeStrongBinder(new IObjectWrapper.Stub(bitmap));
            return true;
        }
    }
}
