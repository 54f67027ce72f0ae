package com.bradato;

/**
 * Values shared by the model tests.
 */
public final class ModelTestUtils {

    /** The client id the tests put on their messages. */
    public static final String TEST_CLIENT_ID = "test-client";

    private ModelTestUtils() {
    }
}
