/*
 * Defines the SEARCHENGINE category with a single code, ENGINE_ERROR, number 1; because the
 * constructor is private, no other class can add codes to it.
 */
package com.bradato.model.error;

/**
 * Error codes of the search engine.
 */
public final class SearchEngineError extends ErrorCode {
    private static final long serialVersionUID = 849480810932175998L;
    private static final String CATEGORY = "SEARCHENGINE";

    private SearchEngineError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode ENGINE_ERROR = new SearchEngineError(1);
}
