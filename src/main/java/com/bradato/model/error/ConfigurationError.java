/*
 * Configuration error codes in category CONFIGURATION; each constant registers itself through the
 * ErrorCode constructor, so getErrorCode("CONFIGURATION", 1) returns FIELD_NOT_IN_SCHEMA, which
 * prints as BRADATO-CONFIGURATION-1.
 */
package com.bradato.model.error;

/**
 * Error codes of configuration.
 */
public final class ConfigurationError extends ErrorCode {
    private static final long serialVersionUID = 791312585474046520L;
    private static final String CATEGORY = "CONFIGURATION";

    private ConfigurationError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode FIELD_NOT_IN_SCHEMA = new ConfigurationError(1);

    public static final ErrorCode FIELD_CONFIGURATION_ERROR = new ConfigurationError(2);

    public static final ErrorCode SCHEMA_DOES_NOT_EXIST = new ConfigurationError(3);
}
