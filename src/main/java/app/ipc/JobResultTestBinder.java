/*
 * Server side of a Binder interface that answers three numbered transactions: return a list of job
 * results, add a remote listener, or remove one. Each call checks the interface descriptor before
 * reading its arguments and writes a no-exception marker before any payload. The work itself goes
 * to ResultHandler by casting this Stub, so only a ResultHandler may extend it. Listener binders
 * are turned into objects through OnJobResultTestListener.Stub.asInterface.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.result.ResultHandler;

import java.util.List;

public interface JobResultTestBinder extends IInterface {
    public abstract static class Stub extends Binder implements JobResultTestBinder {
        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface on this binder
            // returns the object itself to callers in the same process.
            attachInterface(this, "com.raltatia.sdk.data.task.JobResultTestIBinder");
        }

        // Transactions are dispatched straight to the ResultHandler implementation.
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.raltatia.sdk.data.task.JobResultTestIBinder");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.raltatia.sdk.data.task.JobResultTestIBinder");
                    List result = ((ResultHandler) this).resultSource.getJobResults();
                    reply.writeNoException();
                    // writeTypedList writes a length and then each element, and a null list goes
                    // out as a null marker that the reading side must expect.
                    reply.writeTypedList(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.raltatia.sdk.data.task.JobResultTestIBinder");
                    OnJobResultTestListener listener;
                    // A null binder from the parcel makes asInterface return null, and that null
                    // is passed on to the handler unchanged.
                    listener = OnJobResultTestListener.Stub.asInterface(data.readStrongBinder());
                    ((ResultHandler) this).registerListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.raltatia.sdk.data.task.JobResultTestIBinder");
                    OnJobResultTestListener listener;
                    listener = OnJobResultTestListener.Stub.asInterface(data.readStrongBinder());
                    ((ResultHandler) this).unregisterListener(listener);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling, which returns false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        @Override public IBinder asBinder() {
            return this;
        }
    }

}
