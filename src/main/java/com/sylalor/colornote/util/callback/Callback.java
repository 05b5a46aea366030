/*
 * A one-method consumer that receives a value of type T.
 */
package com.sylalor.colornote.util.callback;

public interface Callback<T> {
    void accept(T value);
}
