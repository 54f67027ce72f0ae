/*
 * Defines the SCHEMA category of error codes, numbered 1 to 3 for an illegal schema, property name
 * and property value; each number is handed to the ErrorCode constructor together with the
 * category.
 */
package com.bradato.model.error;

/**
 * Error codes of schemas.
 */
public final class SchemaError extends ErrorCode {
    private static final long serialVersionUID = 556741356349490996L;
    private static final String CATEGORY = "SCHEMA";

    private SchemaError(long num) {
        super(CATEGORY, num);
    }

    public static final ErrorCode ILLEGAL_SCHEMA = new SchemaError(1);

    public static final ErrorCode ILLEGAL_PROPERTY_NAME = new SchemaError(2);

    public static final ErrorCode ILLEGAL_PROPERTY_VALUE = new SchemaError(3);
}
