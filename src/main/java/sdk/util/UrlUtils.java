/*
 * Parses URL text in a null-safe way and accepts only http or https URLs that have a host.
 */
package sdk.util;

import android.net.Uri;
import android.text.TextUtils;

public final class UrlUtils {
    private UrlUtils() {
    }

    public static Uri parse(String url) {
        return url == null ? null : Uri.parse(url);
    }

    /** An http or https URL with a host. */
    public static boolean isValid(Uri uri) {
        // equals compares the scheme exactly as given, so the check is case-sensitive.
        return uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && !TextUtils.isEmpty(uri.getHost());
    }
}
