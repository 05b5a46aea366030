/*
 * Checked exception carrying only a message; it appears in the converters' decode signatures.
 */
package app.sync.error;

@SuppressWarnings("serial")
public class SyncMessageException extends Exception {
    public SyncMessageException(String msg) {
        super(msg);
    }
}
