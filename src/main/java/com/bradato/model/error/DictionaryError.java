/*
 * Category DICTIONARY declares no codes; the private constructor is not called here, so it
 * registers nothing.
 */
package com.bradato.model.error;

/**
 * Error codes of the dictionaries.
 */
public final class DictionaryError extends ErrorCode {
    private static final long serialVersionUID = 314643648313198675L;
    private static final String CATEGORY = "DICTIONARY";

    private DictionaryError(long num) {
        super(CATEGORY, num);
    }
}
