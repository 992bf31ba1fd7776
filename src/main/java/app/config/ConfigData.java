/*
 * Keeps the flags and the remote settings as raw JSON. Both start as empty objects, so before any
 * load every getFlag call returns its default.
 */
package app.config;

import org.json.JSONObject;

/**
 * The remote configuration: feature flags and remote settings.
 */
public class ConfigData {
    public Flags flags = new Flags(new JSONObject());
    public RemoteSettings remoteSettings = new RemoteSettings(new JSONObject());

    public static class Flags {
        public final JSONObject json;

        public Flags(JSONObject json) {
            this.json = json;
        }

        /**
         * A missing key, or a value that is neither a boolean nor the text true or false, gives
         * defaultValue.
         */
        public boolean getFlag(String name, boolean defaultValue) {
            return json.optBoolean(name, defaultValue);
        }
    }

    public static class RemoteSettings {
        public final JSONObject json;

        public RemoteSettings(JSONObject json) {
            this.json = json;
        }
    }
}
