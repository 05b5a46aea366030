/*
 * A checked exception that holds no state beyond what Exception provides.
 */
package com.sylalor.colornote.sync;

public class SyncException extends Exception {

    private static final long serialVersionUID = -8598459976132033066L;

}
