package com.bradato.model.error;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A coded error: a category and a number. Each error set (KernelError, PlatformError, ...)
 * declares its codes as public static fields; creating a code registers it, so that
 * {@link #getErrorCode(String, long)} finds the declared instance again.
 */
public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 2870546133862960172L;

    private static final Map<String, ErrorCode> CODES = new ConcurrentHashMap<>();

    private final String category;
    private final long code;

    protected ErrorCode(String category, long code) {
        this.category = category;
        this.code = code;
        CODES.putIfAbsent(key(category, code), this);
    }

    private static String key(String category, long code) {
        return category + "-" + code;
    }

    /**
     * Returns the declared code for this category and number, a new one when none is declared,
     * and null when no category is given.
     */
    public static ErrorCode getErrorCode(String category, long code) {
        if (category == null) {
            return null;
        }
        ErrorCode found = CODES.get(key(category, code));
        return found != null ? found : new ErrorCode(category, code);
    }

    public String getCategory() {
        return category;
    }

    public long getCode() {
        return code;
    }

    /** A deserialized code is replaced by the declared instance. */
    protected Object readResolve() {
        return getErrorCode(category, code);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ErrorCode)) {
            return false;
        }
        ErrorCode other = (ErrorCode) o;
        return code == other.code && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, code);
    }

    @Override
    public String toString() {
        return "BRADATO-" + key(category, code);
    }
}
