/*
 * Checked exception whose only constructor wraps another throwable as its cause.
 */
package app.billing;

@SuppressWarnings("serial")
public class PurchaseException extends Exception {
    public PurchaseException(Throwable cause) {
        super(cause);
    }
}
