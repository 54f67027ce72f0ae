/*
 * Defines the TRANSPORT category of error codes with one code, SEND_ERROR, number 1, created
 * through the private constructor.
 */
package com.bradato.model.error;

/**
 * Error codes of message transport.
 */
public final class TransportError extends ErrorCode {
    private static final long serialVersionUID = 172824196430036662L;
    private static final String CATEGORY = "TRANSPORT";

    private TransportError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode SEND_ERROR = new TransportError(1);
}
