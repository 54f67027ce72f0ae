/*
 * Defines the QUERYPARSER category of error codes; its one code, SYNTAX_ERROR, is number 1, and
 * the private constructor keeps any further codes inside this class.
 */
package com.bradato.model.error;

/**
 * Error codes of the query parser.
 */
public final class QueryParserError extends ErrorCode {
    private static final long serialVersionUID = 786491543954565991L;
    private static final String CATEGORY = "QUERYPARSER";

    private QueryParserError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode SYNTAX_ERROR = new QueryParserError(1);
}
