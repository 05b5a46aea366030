/*
 * Checked error with no message or cause, declared by JwsVerifier.verify.
 */
package com.sylalor.colornote.jws.error;

public class JwsFormatException extends Exception {

}
