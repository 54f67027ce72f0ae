package com.bradato.client;

import com.bradato.model.error.ErrorCode;

/**
 * ErrorCode to use locally in the client library.
 */
public final class ClientError extends ErrorCode {
    private static final long serialVersionUID = -1316710253809842385L;
    private static final String CATEGORY_CLIENT = "CLIENT";
    /**
     * Every code shares the CLIENT category and differs only by number. Keep numbers distinct,
     * since FATAL_CLIENT_ERROR is matched with equals when results are handled.
     */
    private ClientError(long num) {
        super(CATEGORY_CLIENT, num);
    }
    
    /** Generic client error. */
    public static final ErrorCode CLIENT_ERROR = new ClientError(1);
    
    /** Error while polling for message results. */
    public static final ErrorCode MESSAGE_RESULT_POLLING_ERROR = new ClientError(2);
    
    /** Fatal client error; rethrown to the client while waiting for completion. */
    public static final ErrorCode FATAL_CLIENT_ERROR = new ClientError(3);

    /** Internal client error when calls are out of order. */
    public static final ErrorCode INTERNAL_ERROR_CALLS_OUT_OF_ORDER = new ClientError(4);
}
