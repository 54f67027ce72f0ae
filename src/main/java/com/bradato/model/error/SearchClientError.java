/*
 * Defines the SEARCHCLIENT category of error codes: a failed search (1), a malformed query request
 * (2) and a stream protocol error (3); the private constructor limits the codes to those declared
 * here.
 */
package com.bradato.model.error;

/**
 * Error codes of the search client.
 */
public final class SearchClientError extends ErrorCode {
    private static final long serialVersionUID = 622267520531062200L;
    private static final String CATEGORY = "SEARCHCLIENT";

    private SearchClientError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode SEARCH_FAILED = new SearchClientError(1);

    public static final ErrorCode SEARCH_CLIENT_MALFORMED_QUERY_REQUEST = new SearchClientError(2);

    public static final ErrorCode STREAM_PROTOCOL_ERROR = new SearchClientError(3);
}
