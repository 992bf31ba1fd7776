package app.speedtest.service;

/**
 * Whoever a service connection tells about its service; it must be a
 * SettingsDataCollectionActivity.ConnectionCallback.
 */
public interface ServiceConnectionListener {
}
