// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.p0;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for the video engine's data source factory: reads a URL over HTTP. */
public class o {
    public final String userAgent;

    public o(Context context, String userAgent, m bandwidthMeter) {
        this.userAgent = userAgent;
    }

    /** Reads the URL to its end and returns the number of bytes; stops if interrupted. */
    public long read(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        long total = 0;
        // A 404 surfaces here as HttpURLConnection's FileNotFoundException, where the engine's
        // HTTP source reports an invalid response code.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; total += n) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted");
            }
        } finally {
            connection.disconnect();
        }
        return total;
    }
}
