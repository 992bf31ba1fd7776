/*
 * Sends every stored event in one POST and deletes them only after a 2xx answer. Each event's data
 * column is parsed back into JSON and wrapped with the device id and the caller's reason. Any I/O
 * or JSON failure becomes a SyncException and leaves the store untouched.
 */
package app.sync;

import android.content.ContentValues;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.app.measurement.device.DeviceInfoProvider;
import sdk.core.app.measurement.state.EventStore;

/**
 * Posts the recorded events to the data endpoint as one JSON object, and drops them once the
 * endpoint took them.
 */
public class EventUpload {

    /** One upload at a time: a second one waits, then finds only the events recorded since. */
    public static synchronized void send(String dataUrl, int reason) throws SyncException {
        EventStore store = EventStore.getInstance();
        List<ContentValues> events = store.getEvents();
        // When nothing is stored, the endpoint is not contacted at all.
        if (events.isEmpty()) {
            return;
        }
        try {
            JSONArray data = new JSONArray();
            for (ContentValues event : events) {
                // A malformed data string throws JSONException, which fails the whole upload.
                data.put(new JSONObject(event.getAsString("data")));
            }
            JSONObject body = new JSONObject()
                    .put("deviceId", DeviceInfoProvider.getInstance().getDeviceId())
                    .put("reason", reason)
                    .put("events", data);
            HttpURLConnection connection = (HttpURLConnection) new URL(dataUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Only 2xx codes pass. 204 / 100 is 2, while 301 gives 3, and -1, returned when the
            // reply is not valid HTTP, gives 0.
            if (code / 100 != 2) {
                throw new SyncException("The data endpoint answered " + code);
            }
        } catch (IOException | JSONException e) {
            throw new SyncException("Sync failed: " + e);
        }
        // Deletes up to the _id of the last event in the list that was sent. This line is reached
        // only when the try block finished without throwing.
        store.deleteUpTo(events.get(events.size() - 1).getAsLong("_id"));
    }
}
