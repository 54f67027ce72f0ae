/*
 * Adds no state to BradatoException: it passes the error code, cause and formatted message through
 * unchanged, so only its type marks a connector failure.
 */
package com.bradato.model;

import com.bradato.model.error.ErrorCode;

/**
 * A connector failed.
 */
public class ConnectorException extends BradatoException {
    private static final long serialVersionUID = 647629169867715476L;

    public ConnectorException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
        super(errorCode, cause, format, args);
    }
}
