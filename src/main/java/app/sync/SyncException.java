/*
 * Checked exception thrown by sync calls such as AppContext.sync, carrying only a message.
 */
package app.sync;

public class SyncException extends Exception {

    public SyncException(String msg) {
        super(msg);
    }
}
