/*
 * Holds the client credentials and endpoints immutably, except sentryUrl. That field stays mutable
 * and is not set by the constructor, so it is null until assigned.
 */
package sdk.core.app;

/**
 * The client settings and endpoints that the SDK API key carries.
 */
public class SdkClientConfig {
    public final String hmacKey;
    public final String clientId;
    public final String clientSecret;
    public final String clientCode;
    public final String apiUrl;
    public final String dataUrl;
    public String sentryUrl;

    public SdkClientConfig(String hmacKey, String clientId, String clientSecret, String clientCode, String apiUrl, String dataUrl) {
        this.hmacKey = hmacKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientCode = clientCode;
        this.apiUrl = apiUrl;
        this.dataUrl = dataUrl;
    }
}
