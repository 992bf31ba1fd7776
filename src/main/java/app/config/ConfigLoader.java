/*
 * Fetches the config document over HTTP, parses it as JSON and writes its flags, settings and sdk
 * sections into the given Config. It returns a ConfigResult with an error code and an expiry time.
 * The API URL comes from the stored client config. I/O and JSON errors become error codes, not
 * exceptions.
 */
package app.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.sync.ClientConfig;
import sdk.core.app.prefs.SdkPreferences;

/**
 * Downloads the remote config from the API endpoint that the SDK's API key names.
 */
public class ConfigLoader {
    public static class ConfigLoaderHolder {
        public static final ConfigLoader instance = new ConfigLoader();
    }

    /**
     * Loads {@code <api>/config} into the given config: its flags, remote settings and SDK
     * settings, valid for its "ttl" in ms. Without a valid API key nothing is fetched.
     */
    public ConfigResult load(Context context, Config config) {
        SdkPreferences prefs = SdkPreferences.Holder.instance;
        String apiUrl = ClientConfig.fromPreferences(prefs).apiUrl;
        // No URL means no usable API key, so nothing is requested and validUntil stays 0.
        if (apiUrl == null) {
            return new ConfigResult(ConfigResult.ERROR_API_KEY, 0);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiUrl + "/config").openConnection();
            // Any status other than 200 is returned as the error code itself, e.g. 503. Such codes
            // never clash with the codes 1 to 3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ConfigResult(connection.getResponseCode(), 0);
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            config.configData.flags = new ConfigData.Flags(section(json, "flags"));
            config.configData.remoteSettings = new ConfigData.RemoteSettings(section(json, "settings"));
            // An absent section becomes an empty object: flags and remote settings are then
            // emptied, while the SDK settings keep their current values.
            config.settings.apply(section(json, "sdk"));
            // The ttl is added to the preferences clock: now 1,000 and ttl 600 give validUntil
            // 1,600. A missing ttl gives ERROR_FORMAT, by which time the three sections are
            // already applied.
            return new ConfigResult(0, prefs.now() + json.getLong("ttl"));
        } catch (IOException e) {
            return new ConfigResult(ConfigResult.ERROR_NETWORK, 0);
        } catch (JSONException e) {
            return new ConfigResult(ConfigResult.ERROR_FORMAT, 0);
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static JSONObject section(JSONObject json, String name) {
        JSONObject section = json.optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /**
     * Reads in 4 KB chunks but decodes all the bytes at once, so a multi-byte UTF-8 character
     * split across two chunks stays intact.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
