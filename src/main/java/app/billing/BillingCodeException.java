/*
 * Checked exception that carries a numeric code and uses "code N" as its message.
 */
package app.billing;

@SuppressWarnings("serial")
public class BillingCodeException extends Exception {
    public final int code;

    public BillingCodeException(int code) {
        super("code " + code);
        this.code = code;
    }
}
