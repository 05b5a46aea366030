/*
 * Supplies a fragment's integer list type.
 */
package com.sylalor.colornote.activity2;

public interface ListTypeProvider {
    int getListType();
}
