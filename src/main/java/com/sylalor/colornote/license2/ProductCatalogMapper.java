/*
 * Converts ProductCatalog to and from a map, nesting its PremiumBasic under the "premium_basic"
 * key through PremiumBasicMapper.
 */
package com.sylalor.colornote.license2;

import androidx.annotation.NonNull;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;

import java.util.Map;

public class ProductCatalogMapper extends MapBasedConverter<ProductCatalog> {
    private final PremiumBasicMapper premiumBasicMapper = new PremiumBasicMapper();

    @Override
    public void fill(@NonNull ProductCatalog productCatalog, @NonNull Map<String, Object> data) {
        putConverted(data, "premium_basic", productCatalog.premiumBasic, premiumBasicMapper);
    }

    @Override
    @NonNull
    public ProductCatalog decode(@NonNull Map<String, Object> data) throws SyncException2 {
        // The nested entry is read with requireConverted, and decode is declared to throw
        // SyncException2.
        PremiumBasic premiumBasic = requireConverted(data, "premium_basic", premiumBasicMapper);
        return new ProductCatalog(premiumBasic);
    }
}
