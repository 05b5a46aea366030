/*
 * Converts a pair of expiry time and product catalog to and from a string-keyed map. It stores the
 * pair under "expiryTime" and "productCatalog", and hands each part to its own mapper:
 * TimestampMapper for the first, ProductCatalogMapper for the second. fill and decode must keep
 * using the same two keys.
 */
package com.sylalor.colornote.license2;

import androidx.annotation.NonNull;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.TaggedPair;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.TimestampMapper;

import java.util.Map;

public class ExpiryCatalogMapper extends MapBasedConverter<TaggedPair<Timestamp, ProductCatalog>> {
    private final TimestampMapper expiryTimeMapper = new TimestampMapper();
    private final ProductCatalogMapper catalogMapper = new ProductCatalogMapper();

    @Override
    public void fill(@NonNull TaggedPair<Timestamp, ProductCatalog> expiryCatalog,
                     @NonNull Map<String, Object> data) {
        putConverted(data, "expiryTime", expiryCatalog.first, expiryTimeMapper);
        putConverted(data, "productCatalog", expiryCatalog.second, catalogMapper);
    }

    @Override
    @NonNull
    public TaggedPair<Timestamp, ProductCatalog> decode(@NonNull Map<String, Object> data)
        throws SyncException2 {
        // Both entries are read with requireConverted, so both are expected to be present. Decode
        // is declared to throw SyncException2.
        Timestamp expiryTime = requireConverted(data, "expiryTime", expiryTimeMapper);
        ProductCatalog productCatalog = requireConverted(data, "productCatalog", catalogMapper);
        return new TaggedPair<>(expiryTime, productCatalog);
    }
}
