/*
 * Index engine error codes in category INDEXENGINE; OFFLINE_ERROR, number 1, prints as
 * BRADATO-INDEXENGINE-1 and getErrorCode finds it again.
 */
package com.bradato.model.error;

/**
 * Error codes of the index engine.
 */
public final class IndexEngineError extends ErrorCode {
    private static final long serialVersionUID = 614886847421774227L;
    private static final String CATEGORY = "INDEXENGINE";

    private IndexEngineError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode OFFLINE_ERROR = new IndexEngineError(1);
}
