/*
 * Turns a raw binder into a listener. asInterface returns the in-process implementation when the
 * binder holds one under the descriptor. Otherwise it wraps the binder in a Proxy, which only
 * keeps the binder and hands it back through asBinder.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface OnJobResultTestListener extends IInterface {
    public abstract static class Stub extends Binder implements OnJobResultTestListener {
        public static OnJobResultTestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.raltatia.sdk.data.task.OnJobResultTestListener");
            if (iin != null && iin instanceof OnJobResultTestListener) {
                return (OnJobResultTestListener) iin;
            }
            // A new Proxy is made on every call, so two proxies for the same remote are different
            // objects; compare them through asBinder().
            return new Proxy(obj);
        }

        public static class Proxy implements OnJobResultTestListener {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }
        }

    }

}
