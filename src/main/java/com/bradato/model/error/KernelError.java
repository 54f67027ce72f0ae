package com.bradato.model.error;

/**
 * Error codes of the platform kernel: messaging, networking and code faults.
 */
public final class KernelError extends ErrorCode {
    private static final long serialVersionUID = -4372208216271851706L;
    private static final String CATEGORY_KERNEL = "KERNEL";

    private KernelError(long num) {
        super(CATEGORY_KERNEL, num);
    }

    /** A fault in the code itself. */
    public static final ErrorCode CODE_ERROR = new KernelError(1);

    /** The caller is not allowed to access a resource. */
    public static final ErrorCode UNAUTHORIZED = new KernelError(2);

    /** A message could not be read back. */
    public static final ErrorCode DESERIALIZATION_ERROR = new KernelError(3);

    /** A message could not be delivered. */
    public static final ErrorCode UNDELIVERED_MESSAGE = new KernelError(4);

    /** A network call failed. */
    public static final ErrorCode NETWORK_ERROR = new KernelError(5);

    /** An exception nobody handled. */
    public static final ErrorCode UNHANDLED_EXCEPTION = new KernelError(6);
}
