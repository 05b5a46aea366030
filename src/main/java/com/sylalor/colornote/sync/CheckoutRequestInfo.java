/*
 * Immutable value saying whether a checkout is the first one and giving its sync motive string.
 */
package com.sylalor.colornote.sync;

public class CheckoutRequestInfo {
    public final boolean firstCheckout;
    public final String syncMotive;

    public CheckoutRequestInfo(boolean firstCheckout, String syncMotive) {
        this.firstCheckout = firstCheckout;
        this.syncMotive = syncMotive;
    }

}
