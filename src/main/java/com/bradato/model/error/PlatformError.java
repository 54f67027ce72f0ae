/*
 * Platform error codes in category PLATFORM, numbered 1 to 13, each registered on class
 * initialization so getErrorCode("PLATFORM", n) returns the declared instance.
 */
package com.bradato.model.error;

/**
 * Error codes of the platform: services, messages and code faults.
 */
public final class PlatformError extends ErrorCode {
    private static final long serialVersionUID = 620927200828250049L;
    private static final String CATEGORY = "PLATFORM";

    private PlatformError(long num) {
        super(CATEGORY, num);
    }

    /**
     * Shares the name CODE_ERROR with KernelError but not the category, so the two are unequal,
     * printing BRADATO-PLATFORM-1 and BRADATO-KERNEL-1.
     */
    public static final ErrorCode CODE_ERROR = new PlatformError(1);

    public static final ErrorCode UNHANDLED_EXCEPTION = new PlatformError(2);

    public static final ErrorCode INTERRUPTED_ERROR = new PlatformError(3);

    public static final ErrorCode NULL_MSG_ERROR = new PlatformError(4);

    public static final ErrorCode AVM_MSG_RECEIVER_ERROR = new PlatformError(5);

    public static final ErrorCode DUPLICATE_MESSAGE_ID = new PlatformError(6);

    public static final ErrorCode MESSAGE_TRACKING_EXCEPTION = new PlatformError(7);

    public static final ErrorCode INSTANTIATION_FAILED = new PlatformError(8);

    public static final ErrorCode SERVICE_REGISTRATION_FAILURE = new PlatformError(9);

    public static final ErrorCode SERVICE_UNREGISTRATION_FAILURE = new PlatformError(10);

    public static final ErrorCode SERVICE_CREATION_FAILURE = new PlatformError(11);

    public static final ErrorCode SERVICE_CLIENT_PARAMS_REQUIRED = new PlatformError(12);

    /**
     * A new code takes the next unused number, 14, since getErrorCode returns whichever code
     * registered a key first.
     */
    public static final ErrorCode SERVICE_ONLY_AVAILABLE_LOCALLY = new PlatformError(13);
}
