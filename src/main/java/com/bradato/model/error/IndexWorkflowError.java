/*
 * Ingest workflow codes in category INDEXWORKFLOW, numbered 1 to 4 and registered as the class
 * initializes its constants.
 */
package com.bradato.model.error;

/**
 * Error codes of the ingest workflows.
 */
public final class IndexWorkflowError extends ErrorCode {
    private static final long serialVersionUID = 263478658590946433L;
    private static final String CATEGORY = "INDEXWORKFLOW";

    private IndexWorkflowError(long num) {
        super(CATEGORY, num);
    }

    /**
     * Each constant is built once and registered under INDEXWORKFLOW-number, so lookups and
     * deserialization return these same instances.
     */
    public static final ErrorCode DOCUMENT_ERROR = new IndexWorkflowError(1);

    public static final ErrorCode DOCUMENT_WARNING = new IndexWorkflowError(2);

    public static final ErrorCode INFO = new IndexWorkflowError(3);

    public static final ErrorCode DEBUG = new IndexWorkflowError(4);
}
