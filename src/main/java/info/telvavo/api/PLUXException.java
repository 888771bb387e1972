package info.telvavo.api;

import info.telvavo.api.interfaces.ErrorType;

/**
 * Checked exception thrown by the device library; its message is the description of the error
 * type that caused it.
 */
public class PLUXException extends Exception {

    private final ErrorType errorType;

    public PLUXException(ErrorType errorType) {
        super(errorType.getDescription());
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
