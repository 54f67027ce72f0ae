/*
 * Category LINGUISTICS declares no codes; with a private constructor the class creates and
 * registers no instances.
 */
package com.bradato.model.error;

/**
 * Error codes of linguistic processing.
 */
public final class LinguisticProcessingError extends ErrorCode {
    private static final long serialVersionUID = 721071328160919333L;
    private static final String CATEGORY = "LINGUISTICS";

    private LinguisticProcessingError(long num) {
        super(CATEGORY, num);
    }
}
