package com.bradato.model;

import java.io.IOException;

import com.bradato.model.error.ErrorCode;
import com.bradato.util.BradatoLogger;

/**
 * An IOException of the platform: an error code and a message formatted from a format string
 * and its arguments.
 */
public class BradatoIOException extends IOException implements BradatoThrowable {
    private static final long serialVersionUID = -2210598746061537301L;

    private final ErrorCode errorCode;

    public BradatoIOException(ErrorCode errorCode, String format, Object... args) {
        this(errorCode, null, format, args);
    }

    public BradatoIOException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
        super(BradatoLogger.formatLogMessage(format, args), cause);
        this.errorCode = errorCode;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
