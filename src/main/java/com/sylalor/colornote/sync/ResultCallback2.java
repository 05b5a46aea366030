/*
 * Callback that receives a single string result.
 */
package com.sylalor.colornote.sync;

public interface ResultCallback2 {
    void onResult(String result);
}
