/*
 * Checked exception with no fields or constructors beyond the defaults.
 */
package com.garlalin.ocssmartlibrary.exceptions;

/**
 * Exception thrown for an incorrect frame.
 */
public class IncorrectFrameException extends Exception{

    private static final long serialVersionUID = 1L;

}
