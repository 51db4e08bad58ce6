/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.garlalin.ocssmartlibrary.exceptions;

/**
 * Exception thrown when encryption or decryption fails.
 */
public class EncryptionException extends Exception {
    private static final long serialVersionUID = 1L;
}
