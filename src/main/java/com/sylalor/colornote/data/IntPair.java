/*
 * Mutable holder for two public int values, read and written directly.
 */
package com.sylalor.colornote.data;

public class IntPair {
    public int first;
    public int second;
}
