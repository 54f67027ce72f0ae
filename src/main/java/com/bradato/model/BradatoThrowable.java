package com.bradato.model;

import com.bradato.model.error.ErrorCode;

/**
 * A throwable of the platform, which carries an error code.
 */
public interface BradatoThrowable {

    ErrorCode getErrorCode();
}
