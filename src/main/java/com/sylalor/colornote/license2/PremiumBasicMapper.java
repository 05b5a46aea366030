/*
 * Maps PremiumBasic's weekly, monthly and yearly strings to and from same-named map keys.
 */
package com.sylalor.colornote.license2;

import androidx.annotation.NonNull;

import app.db.convert.MapBasedConverter;

import java.util.Map;

class PremiumBasicMapper extends MapBasedConverter<PremiumBasic> {
    @Override
    public void fill(@NonNull PremiumBasic premiumBasic, @NonNull Map<String, Object> data) {
        data.put("weekly", premiumBasic.weekly);
        data.put("monthly", premiumBasic.monthly);
        data.put("yearly", premiumBasic.yearly);
    }

    @Override
    @NonNull
    public PremiumBasic decode(@NonNull Map<String, Object> data) {
        // Uses getTyped rather than requireTyped, so none of the three keys is required here.
        String weekly = getTyped(data, "weekly", String.class);
        String monthly = getTyped(data, "monthly", String.class);
        String yearly = getTyped(data, "yearly", String.class);

        return new PremiumBasic(weekly, monthly, yearly);
    }
}
