/*
 * Identifies a product by its SkuType and identifier string, and can serve as a hash key because
 * equals and hashCode both use exactly these two fields.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import java.io.Serializable;

public final class SkuId implements Serializable {
    public final SkuType type;
    public final String identifier;

    public SkuId(SkuType type, String identifier) {
        this.type = type;
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        // Requires the exact class, so only SkuId instances can compare equal.
        if (!SkuId.class.equals(o.getClass()))  return false;

        final SkuId t = (SkuId) o;
        return this.type.equals(t.type) && this.identifier.equals(t.identifier);
    }

    @Override
    public int hashCode() {
        // Starts at 527 (17*31), adds the type hash, multiplies by 31, then adds the identifier
        // hash. Both fields must be non-null here and in equals.
        int h = 17 * 31;
        h = h + type.hashCode();
        h = h * 31;
        h = h + identifier.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return String.format("SkuId(type=%s id=%s)", type, identifier);
    }
}
