package com.bradato.model;

import com.bradato.model.error.ErrorCode;

/**
 * A message could not be carried to or from a receiver.
 */
public class TransportException extends BradatoException {
    private static final long serialVersionUID = 731801485442948026L;

    public TransportException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
        super(errorCode, cause, format, args);
    }
}
