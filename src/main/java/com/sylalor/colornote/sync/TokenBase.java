/*
 * Serializable base type that ColornoteToken extends; it declares no members itself.
 */
package com.sylalor.colornote.sync;

import java.io.Serializable;

public abstract class TokenBase implements Serializable {
}
