/*
 * An error code and message as public fields, with no behaviour.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

/**
 * The error object of a licence server answer.
 */
public class LicenseAPIError {
    public int code;
    public String message;
}
