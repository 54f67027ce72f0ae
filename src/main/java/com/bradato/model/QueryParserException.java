package com.bradato.model;

import com.bradato.model.error.QueryParserError;

/**
 * A query string could not be parsed: the query and the parser's own message.
 */
public class QueryParserException extends BradatoException {
    private static final long serialVersionUID = 6072354412519440172L;

    private final String queryString;
    private final String originalMessage;

    public QueryParserException(Throwable cause, String queryString, String message) {
        super(QueryParserError.SYNTAX_ERROR, cause, "Cannot parse query [%s]: %s", queryString, message);
        this.queryString = queryString;
        this.originalMessage = message;
    }

    public String getQueryString() {
        return queryString;
    }

    /** The parser's message, without the query. */
    public String getOriginalMessage() {
        return originalMessage;
    }
}
