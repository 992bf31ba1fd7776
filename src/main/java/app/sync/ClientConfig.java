/*
 * Holds client credentials and endpoints taken from the API key. fromPreferences reads the stored
 * key, and applyApiKey decrypts and parses it through parseApiKey and then copies the results onto
 * the shared instance. parseApiKey turns every decryption or decoding failure into ApiKeyException
 * "[1]" and every missing or malformed JSON field into "[2]". A key that fails leaves the current
 * fields unchanged: clientCode keeps its default and the other fields stay null until a good key
 * is applied.
 */
package app.sync;

import sdk.core.app.SdkClientConfig;
import sdk.core.app.prefs.SdkPreferences;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Singleton holding the client settings decoded from the SDK API key, which is read from the
 * {@code "key_client_key"} pref.
 * </p>
 */
public class ClientConfig implements ClientConfigSource {

  public static final class ClientConfigHolder {
    /**
     * Created when ClientConfigHolder is first accessed and shared by every caller of
     * fromPreferences.
     */
    public static final ClientConfig instance = new ClientConfig();
  }

  //data
  public String clientId;
  public String clientSecret;
  public String hmacKey;
  /**
   * Kept until a key parses successfully.
   */
  public String clientCode = "no-client-code-set";
  public String sentryUrl;

  //endpoints
  public String apiUrl;
  public String dataUrl;

  public void applyApiKey(String apiKey) {
      // Fields are assigned only after parsing succeeds, so a failed key never leaves a partial
      // mix of old and new values.
      try {
          SdkClientConfig config = parseApiKey(apiKey);
          hmacKey = config.hmacKey;
          clientId = config.clientId;
          clientSecret = config.clientSecret;
          clientCode = config.clientCode;
          sentryUrl = config.sentryUrl;
          apiUrl = config.apiUrl;
          dataUrl = config.dataUrl;
      } catch (ApiKeyException e) {}
  }

  public static ClientConfig fromPreferences(SdkPreferences prefs) {
    ClientConfig config = ClientConfigHolder.instance;
      // Reads the pref on every call and applies it to the same singleton, overwriting the values
      // from any earlier call.
      config.applyApiKey(prefs.getPrefs().getString("key_client_key", ""));
    return config;
  }

    public static SdkClientConfig parseApiKey(String apiKey) throws ApiKeyException {
        "getAcmeSdkSecretsFromApiKey Called on thread: ".concat(String.valueOf(Thread.currentThread().getName()));

        ApiKeyDecryptor apiKeyDecryptor = new ApiKeyDecryptor(new Base64Decoder());
        String decrypted = null;
        try {
            // The runtime exceptions caught below include the IllegalArgumentException from
            // malformed Base64 or from input shorter than the 16-byte IV.
            decrypted = apiKeyDecryptor.decrypt(apiKey);
        }
        catch (NoSuchPaddingException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        } catch (InvalidAlgorithmParameterException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        } catch (NoSuchAlgorithmException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        } catch (IllegalBlockSizeException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        } catch (BadPaddingException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        } catch (InvalidKeyException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        }
        catch (IllegalArgumentException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        } catch (NullPointerException e) {
            throw new ApiKeyException("Problem with API KEY [1]. Please make sure you've used the correct one, or contact SDK developer.");
        }
        SdkClientConfig clientConfig;
        try {
            // Expected shape: client with hmac, id, secret, code and sentryUrl, and endpoints with
            // api and data. getJSONObject and getString throw JSONException when any of these is
            // missing.
            JSONObject json = new JSONObject(decrypted);
            JSONObject client = json.getJSONObject("client");
            String hmac = client.getString("hmac");
            // Constructor argument order: hmac, id, secret, code, api URL, data URL.
            clientConfig = new SdkClientConfig(hmac, client.getString("id"), client.getString("secret"), client.getString("code"), json.getJSONObject("endpoints").getString("api"), json.getJSONObject("endpoints").getString("data"));
            // sentryUrl is required too, so a key without it fails with "[2]".
            clientConfig.sentryUrl = client.getString("sentryUrl");
        } catch (JSONException e) {
          throw new ApiKeyException("Problem with API KEY [2]. Please make sure you've used the correct one, or contact SDK developer.");
        }
        return clientConfig;
    }

  @Override public String getDataUrl() {
    // Only the data URL is exposed through ClientConfigSource.
    return dataUrl;
  }
}
