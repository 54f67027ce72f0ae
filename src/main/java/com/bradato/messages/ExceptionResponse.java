package com.bradato.messages;

import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.util.Objects;

/**
 * The reply to a message whose handling failed: it carries the exception. A receiving client
 * throws it (see {@link #getCause(String, Object...)}).
 */
public class ExceptionResponse extends PlatformMessage {

    private BradatoException cause = null;

    /**
     * @param cause the failure, may be null
     * @see #setCause(Throwable)
     */
    public ExceptionResponse(Throwable cause) {
        super();
        setCause(cause);
    }

    /**
     * @return the failure, or null when none was set
     */
    public BradatoException getCause() {
        return cause;
    }

    /**
     * Sets the failure. The first {@link BradatoException} in the cause chain of the throwable is
     * kept; a throwable without one is wrapped in a BradatoException coded
     * {@link PlatformError#UNHANDLED_EXCEPTION}.
     * @param cause the failure, may be null
     */
    public void setCause(Throwable cause) {
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof BradatoException) {
                this.cause = (BradatoException) t;
                return;
            }
        }
        this.cause = cause == null ? null : new BradatoException(PlatformError.UNHANDLED_EXCEPTION, cause, "%s", cause);
    }

    /**
     * The failure with a description of where it was received: a BradatoException with the error
     * code of the failure, a message made of the formatted description and the failure's message,
     * and the failure as its cause.
     * @param format the description, a format string
     * @param args the arguments of the format
     * @return the exception to throw
     */
    public BradatoException getCause(String format, Object... args) {
        String context = BradatoLogger.formatLogMessage(format, args);
        if (cause == null) {
            return new BradatoException(PlatformError.UNHANDLED_EXCEPTION, "%s", context);
        }
        return new BradatoException(cause.getErrorCode(), cause, "%s: %s", context, cause.getMessage());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (cause == null ? 0 : Objects.hash(cause.getClass(), cause.getErrorCode()));
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && equalThrowables(cause, ((ExceptionResponse) other).cause);
    }
}
