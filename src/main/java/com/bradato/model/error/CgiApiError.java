package com.bradato.model.error;

/**
 * Error codes of the CGI API.
 */
public final class CgiApiError extends ErrorCode {
    private static final long serialVersionUID = 318942140894337586L;
    private static final String CATEGORY = "CGIAPI";

    private CgiApiError(long num) {
        super(CATEGORY, num);
    }
}
