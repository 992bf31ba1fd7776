/*
 * Mutable holder for a single token string, with no checks on its value.
 */
package app.sync;

public class SyncToken {
    public String value;

    public SyncToken(String value) {
        this.value = value;
    }

}
