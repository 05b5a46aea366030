package com.sylalor.commons.inapppurchase.billing.datatypes;

public enum SkuType {
    /** A managed ("in-app") product */
    MANAGED("inapp"),

    /** A subscription */
    SUBSCRIPTION("subs");

    /**
     * The id string is dropped, so the constants carry no "inapp"/"subs" value at runtime.
     */
    SkuType(String idString) {
    }
}
