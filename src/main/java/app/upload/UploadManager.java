/*
 * One shared manager lives in InstanceHolder and is built on the holder's first use. Nothing here
 * sets configData, so a caller must assign it before isReady can pass.
 */
package app.upload;

import app.config.ConfigData;
import sdk.core.app.AppContext;

/**
 * Holds the config that uploads run with; ready once the config and the app context are set.
 */
public class UploadManager {

    public static class InstanceHolder {
        public static final UploadManager instance = new UploadManager();
    }

    public ConfigData configData;

    public boolean isReady() {
        return configData != null && AppContext.context != null;
    }
}
