/*
 * Splits a product id made of the configured prefix, one separator character, then
 * category.variation.seqNo into a map with those three keys. The character right after the prefix
 * is skipped without being checked. The seqNo is everything after the second dot. With prefix p,
 * p.pro.yearly.3 gives category pro, variation yearly, seqNo 3, and p.a.b.c.d gives seqNo c.d.
 */
package com.sylalor.colornote.license;

import com.sylalor.colornote.sync.SyncException2;

import java.util.HashMap;
import java.util.Map;

public class ProductIdParser {

    private final String prefix;

    public ProductIdParser(String prefix) {
        this.prefix = prefix;
    }

    public Map<String, String> parseProductId(String productId) throws SyncException2 {
        int index, i;

        i = prefix.length();

        if (!productId.substring(0, i).equals(prefix))
            throw new SyncException2(productId);

        i++;

        // A missing dot after the category or after the variation fails with a SyncException2 that
        // carries the whole id.
        index = productId.indexOf('.', i);
        if (index == -1) {
            throw new SyncException2(productId);
        }

        final String category = productId.substring(i, index);

        i = index + 1;
        index = productId.indexOf('.', i);
        if (index == -1) {
            throw new SyncException2(productId);
        }

        final String variation = productId.substring(i, index);

        i = index + 1;

        final String seqNo = productId.substring(i);

        HashMap<String, String> map = new HashMap<String, String>();

        map.put("category", category);
        map.put("variation", variation);
        map.put("seqNo", seqNo);
        return map;
    }
}
