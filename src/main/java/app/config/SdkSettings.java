/*
 * Holds the SDK's mutable settings with built-in defaults. apply overwrites only the keys present
 * in the loaded JSON, so a value from an earlier load survives a later load that omits it.
 */
package app.config;

import org.json.JSONObject;

/**
 * The SDK's own settings: the speed-test server and its transfer sizes, and the video source
 * parser's version. The remote config may set them.
 */
public class SdkSettings {
    /** Base URL of the speed-test server, e.g. http://host:port; unset until configured. */
    public String speedTestServer;
    public int pingCount = 5;
    public int downloadBytes = 10_000_000;
    public int uploadBytes = 5_000_000;
    public int youtubeParserVersion = 1;

    public int parserVersion() {
        return youtubeParserVersion;
    }

    /** Takes the values that the remote config names; the others keep theirs. */
    public void apply(JSONObject json) {
        speedTestServer = json.optString("speedTestServer", speedTestServer);
        // A non-numeric value for an int key also keeps the current value.
        pingCount = json.optInt("pingCount", pingCount);
        downloadBytes = json.optInt("downloadBytes", downloadBytes);
        uploadBytes = json.optInt("uploadBytes", uploadBytes);
        youtubeParserVersion = json.optInt("parserVersion", youtubeParserVersion);
    }
}
