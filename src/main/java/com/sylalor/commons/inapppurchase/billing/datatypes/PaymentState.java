/*
 * Maps the integer payment codes 0, 1 and 2 to enum constants. @Keep stops code shrinking from
 * removing or renaming it.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import androidx.annotation.Keep;

import app.sync.error.SyncMessageException;

@Keep
public enum PaymentState {
    PAYMENT_PENDING(0),
    PAYMENT_RECEIVED(1),
    FREE_TRIAL(2);

    public final int code;

    PaymentState(int code) {
        this.code = code;
    }

    /**
     * Linear scan of values(): fromCode(2) gives FREE_TRIAL, and an unmatched code such as 3
     * throws.
     */
    public static PaymentState fromCode(int code) throws SyncMessageException {
        for (final PaymentState type : values()){
            if (type.code == code){
                return type;
            }
        }

        throw new SyncMessageException("PaymentState: unknown code "+code);
    }
}
