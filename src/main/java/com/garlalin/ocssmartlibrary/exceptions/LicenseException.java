/*
 * Checked exception whose only data is an ErrorType. No message is passed to Exception, so
 * getMessage returns null.
 */
package com.garlalin.ocssmartlibrary.exceptions;

/**
 * Exception related to a license, carrying the kind of error.
 */
public class LicenseException extends Exception{

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructor and never reassigned. A null argument is stored as is.
     */
    private ErrorType errorType;

    public LicenseException(ErrorType errorType){
        this.errorType = errorType;
    }

    public ErrorType getErrorType(){
        return errorType;
    }

    public enum ErrorType{
        CREATING,
        PARSING,
        MASTER_CODE,
        USER_CODE_LENGTH,
        USER_CODE,
        FREE_LOCKS,
        DEDICATED_LOCKS,
        LOCK_NUMBER,
        OPERATION_TIME,
        RENT_TIME,
        UNKNOWN
    }
}
