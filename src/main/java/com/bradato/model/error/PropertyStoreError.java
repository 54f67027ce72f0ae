/*
 * Holds the PROPERTYSTORE category of error codes; the constructor is private, so codes can only
 * be created inside this class, which declares none.
 */
package com.bradato.model.error;

/**
 * Error codes of the property store.
 */
public final class PropertyStoreError extends ErrorCode {
    private static final long serialVersionUID = 831474259662417703L;
    private static final String CATEGORY = "PROPERTYSTORE";

    private PropertyStoreError(long num) {
        super(CATEGORY, num);
    }
}
