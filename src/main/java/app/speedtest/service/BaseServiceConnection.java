/*
 * Tracks a bound Android service generically: doBindService starts a binding, the connect callback
 * converts the binder with toService and stores it, and the disconnect callbacks clear it. The
 * bound flag records whether unbindService is still owed, so doUnbindService only unbinds after a
 * successful bindService.
 */
package app.speedtest.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.speedtest.utils.AppLog;

import meteor.test.and.grade.internet.connection.speed.activities.SettingsDataCollectionActivity;

/**
 * Base connection to a bound service.
 */
public abstract class BaseServiceConnection<I> implements ServiceConnection {

  public I service;

  public ServiceConnectionListener listener;

  public boolean bound = false;

  public BaseServiceConnection(ServiceConnectionListener listener) {
    this.listener = listener;
  }

  public void doBindService(Context context) {
    AppLog.debug("BaseServiceConnection", "doBindService() called");
    // Skips binding while a service is already held; bound takes bindService's result, so a failed
    // bind leaves nothing to unbind.
    if (service == null) {
      bound = context.bindService(new Intent(context, getServiceClass()), this,
          Context.BIND_AUTO_CREATE);
    }
  }

  public void doUnbindService(Context context) {
    AppLog.debug("BaseServiceConnection", "doUnbindService() called");
    if (bound) {
      context.unbindService(this);
      bound = false;
    }
  }

  @Override public void onBindingDied(ComponentName name) {
    AppLog.debug("BaseServiceConnection", "onBindingDied() called with: name = [" + name + "]");
    // Clearing both fields lets a later doBindService bind again.
    service = null;
    bound = false;
  }

  @Override public void onServiceConnected(ComponentName name, IBinder iBinder) {
    service = toService(iBinder);
    // The listener must be a SettingsDataCollectionActivity.ConnectionCallback, or this cast
    // throws ClassCastException.
    if (listener != null) {
      ((SettingsDataCollectionActivity.ConnectionCallback) listener).onConnected(service);
    }
  }

  @Override public void onServiceDisconnected(ComponentName name) {
    // The listener is told before service is cleared; bound stays set, so doUnbindService still
    // releases the binding.
    if (listener != null) {
      ((SettingsDataCollectionActivity.ConnectionCallback) listener).onDisconnected();
    }
    service = null;
  }

  /**
   * Cast IBinder to corresponding service.
   *
   * @param binder IBinder
   * @return Service
   */
  public abstract I toService(IBinder binder);

  /**
   * Get service class.
   *
   * @return Service Class
   */
  public abstract Class getServiceClass();

  public I getService() {
    return service;
  }
}
