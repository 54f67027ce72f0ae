package com.bradato.model;

import com.bradato.model.error.ErrorCode;

/**
 * A transformation of a document or message failed.
 */
public class TransformerException extends BradatoException {
    private static final long serialVersionUID = 271859416523499430L;

    public TransformerException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
        super(errorCode, cause, format, args);
    }
}
