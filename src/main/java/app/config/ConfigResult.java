/*
 * Pairs an error code with an expiry time. validate checks the error first, so a failed load is
 * FAILED whatever the time.
 */
package app.config;

/**
 * The outcome of loading the remote config: an error code (0 when loaded, else one of the codes
 * below or the server's HTTP status) and the time until which the config holds.
 */
public class ConfigResult {
    public enum Status { SUCCESS, FAILED, EXPIRED }

    public static final int ERROR_API_KEY = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_FORMAT = 3;

    public final int errorCode;
    public final long validUntil;

    public ConfigResult(int errorCode, long validUntil) {
        this.errorCode = errorCode;
        this.validUntil = validUntil;
    }

    public Status validate(long now) {
        if (errorCode != 0) {
            return Status.FAILED;
        }
        // The expiry is exclusive: with validUntil 1,600, now 1,599 gives SUCCESS and now 1,600
        // gives EXPIRED.
        return now < validUntil ? Status.SUCCESS : Status.EXPIRED;
    }
}
