/*
 * Checked exception for billing failures, built from a message, a cause, or both, with no extra
 * state.
 */
package app.billing;

@SuppressWarnings("serial")
public class BillingException extends Exception {

    public BillingException(String msg) {
        super(msg);
    }

    public BillingException(Throwable cause) {
        super(cause);
    }

    public BillingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
