/*
 * Decodes Base64 text with Android's Base64 and NO_WRAP. Malformed input throws
 * IllegalArgumentException, which ClientConfig.parseApiKey turns into an ApiKeyException.
 */
package app.sync;

import android.util.Base64;

/**
 * Simple Base64 Decoder
 */
public class Base64Decoder {

    /**
     * Method used to return the decoded base64 value for the given string.
     *
     * @param base64String String
     * @return Decoded base64 byte array
     */
    public byte[] decode(String base64String) {
        return Base64.decode(base64String, Base64.NO_WRAP);
    }
}
