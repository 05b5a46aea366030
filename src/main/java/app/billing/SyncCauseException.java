/*
 * Checked exception whose single constructor only wraps a cause.
 */
package app.billing;

@SuppressWarnings("serial")
public class SyncCauseException extends Exception {
    public SyncCauseException(Throwable cause) {
        super(cause);
    }
}
