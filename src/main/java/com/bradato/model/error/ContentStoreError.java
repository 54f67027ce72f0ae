/*
 * Content store error codes in category CONTENTSTORE, numbered 1 to 3.
 */
package com.bradato.model.error;

/**
 * Error codes of the content store.
 */
public final class ContentStoreError extends ErrorCode {
    private static final long serialVersionUID = 807846338624093817L;
    private static final String CATEGORY = "CONTENTSTORE";

    private ContentStoreError(long num) {
        super(CATEGORY, num);
    }

    /**
     * Codes are equal by category and number, and readResolve maps a deserialized REMOTE_ERROR
     * back to this instance.
     */
    public static final ErrorCode REMOTE_ERROR = new ContentStoreError(1);

    public static final ErrorCode IO_ERROR = new ContentStoreError(2);

    public static final ErrorCode INVALID_URI = new ContentStoreError(3);
}
