package com.bradato.model;

import com.bradato.model.error.ErrorCode;
import com.bradato.util.BradatoLogger;

/**
 * The unchecked exception of the platform: an error code and a message formatted from a
 * format string and its arguments.
 */
public class BradatoRuntimeException extends RuntimeException implements BradatoThrowable {
    private static final long serialVersionUID = 3520794433102755271L;

    private final ErrorCode errorCode;

    public BradatoRuntimeException(ErrorCode errorCode, String format, Object... args) {
        this(errorCode, null, format, args);
    }

    public BradatoRuntimeException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
        super(BradatoLogger.formatLogMessage(format, args), cause);
        this.errorCode = errorCode;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
