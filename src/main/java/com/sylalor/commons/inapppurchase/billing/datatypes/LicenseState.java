package com.sylalor.commons.inapppurchase.billing.datatypes;

import app.sync.error.SyncMessageException;

/**
 * Codes are the values stored and exchanged; CANCEL uses -1, so codes are not array indexes.
 */
public enum  LicenseState {
    /** License canceled */
    CANCEL(-1),
    /** License pending, still waiting for payment */
    PAYMENT_PENDING(0),
    /** Payment of license complete */
    PAYMENT_COMPLETE(1),
    /** Free license */
    FREE(2);

    public final int code;

    LicenseState(int code) {
        this.code = code;
    }

    /**
     * Unknown codes throw rather than map to a default state.
     */
    public static LicenseState fromCode(int code) throws SyncMessageException {
        for (final LicenseState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        throw new SyncMessageException("Unrecognized LicenseState code: "+code);
    }
}
