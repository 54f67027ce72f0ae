/*
 * Connector error codes in category CONNECTOR, numbered 1 to 4.
 */
package com.bradato.model.error;

/**
 * Error codes of the connectors.
 */
public final class ConnectorError extends ErrorCode {
    private static final long serialVersionUID = 648517662914539970L;
    private static final String CATEGORY = "CONNECTOR";

    /**
     * The constructor is private, so only the constants below are ConnectorErrors; a new code
     * needs an unused number, since the registry keeps the first instance per key.
     */
    private ConnectorError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode UNKNOWN_CONNECTOR_ERROR = new ConnectorError(1);

    public static final ErrorCode CRAWL_FAILED_TO_START = new ConnectorError(2);

    public static final ErrorCode FEED_ERROR = new ConnectorError(3);

    public static final ErrorCode TIMEOUT_REACHED = new ConnectorError(4);
}
