package com.bradato.model;

import com.bradato.model.error.ErrorCode;
import com.bradato.util.BradatoLogger;

/**
 * The checked exception of the platform: an error code and a message formatted from a
 * format string and its arguments.
 */
public class BradatoException extends Exception implements BradatoThrowable {
    private static final long serialVersionUID = -8017457375412006442L;

    private final ErrorCode errorCode;

    public BradatoException(ErrorCode errorCode, String format, Object... args) {
        this(errorCode, null, format, args);
    }

    public BradatoException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
        super(BradatoLogger.formatLogMessage(format, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
