/*
 * Holds the SEARCHWORKFLOW category of error codes; its constructor is private and it declares no
 * codes.
 */
package com.bradato.model.error;

/**
 * Error codes of the search workflows.
 */
public final class SearchWorkflowError extends ErrorCode {
    private static final long serialVersionUID = 818418192435873895L;
    private static final String CATEGORY = "SEARCHWORKFLOW";

    private SearchWorkflowError(long num) {
        super(CATEGORY, num);
    }
}
