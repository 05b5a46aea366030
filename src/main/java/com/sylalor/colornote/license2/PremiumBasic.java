/*
 * Immutable holder of the three period codes of the premium basic plan; toString prints a missing
 * code as "null".
 */
package com.sylalor.colornote.license2;

/**
 * The product codes of the premium basic plan per billing period; a period without a code is
 * null and not offered.
 */
public class PremiumBasic {
    final String weekly;
    final String monthly;
    final String yearly;

    public PremiumBasic(String weekly, String monthly, String yearly) {
        this.weekly = weekly;
        this.monthly = monthly;
        this.yearly = yearly;
    }

    @Override
    public String toString() {
        // Used for logging or display only; the fields are package-private and set once.
        return String.format("PremiumBasic(weekly=%s monthly=%s yearly=%s)", weekly, monthly, yearly);
    }
}
