package app.billing;

import java.io.Serializable;

/**
 * Marker for a decoded licence; Serializable because LicenseToken keeps one.
 */
public interface BillingListener extends Serializable {
}
