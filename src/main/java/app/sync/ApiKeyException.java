/*
 * A checked exception that carries only a message, passed on to Exception.
 */
package app.sync;

public class ApiKeyException extends Exception {

    public ApiKeyException(String msg) {
        super(msg);
    }
}
