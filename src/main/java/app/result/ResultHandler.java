/*
 * Serves the job-results binder interface. It holds the DataProvider to read results from and a
 * RemoteCallbackList of listeners. RemoteCallbackList keys each listener by its binder and drops
 * listeners whose process dies.
 */
package app.result;

import android.os.RemoteCallbackList;

import app.data.DataProvider;
import app.ipc.JobResultTestBinder;
import app.ipc.OnJobResultTestListener;

/**
 * The job results binder: lists the recorded results and keeps the registered listeners.
 */
public class ResultHandler extends JobResultTestBinder.Stub {
    public final DataProvider resultSource;
    public final RemoteCallbackList<OnJobResultTestListener> listeners = new RemoteCallbackList<>();

    public ResultHandler(DataProvider resultSource) {
        this.resultSource = resultSource;
    }

    public void registerListener(OnJobResultTestListener listener) {
        listeners.register(listener);
    }

    public void unregisterListener(OnJobResultTestListener listener) {
        listeners.unregister(listener);
    }
}
