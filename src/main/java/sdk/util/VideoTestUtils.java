/*
 * Helpers of the video tests: repeated URL decoding and a sleep that keeps interrupts.
 */
package sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Helpers of the video tests. */
public final class VideoTestUtils {
    private VideoTestUtils() {
    }

    /** URL-decodes the text up to the given number of times, stopping once nothing changes. */
    public static String urlDecode(String text, String charset, int times) {
        // Example with times 3: "a%2520b" becomes "a%20b", then "a b", and the third pass changes
        // nothing and stops. Times of zero or less return the text unchanged.
        for (int i = 0; i < times; i++) {
            String decoded;
            try {
                decoded = URLDecoder.decode(text, charset);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed escape or an unknown charset stops decoding and keeps the last good
                // text.
                break;
            }
            if (decoded.equals(text)) break;
            text = decoded;
        }
        return text;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
