/*
 * Interface that declares no members of its own beyond those inherited from BillingListener.
 */
package app.billing;

public interface BillingService extends BillingListener {
}
