/*
 * Holds the REPLICATION category of error codes; the private constructor allows codes only within
 * this class, which declares none.
 */
package com.bradato.model.error;

/**
 * Error codes of replication.
 */
public final class ReplicationError extends ErrorCode {
    private static final long serialVersionUID = 141104855913119187L;
    private static final String CATEGORY = "REPLICATION";

    private ReplicationError(long num) {
        super(CATEGORY, num);
    }
}
