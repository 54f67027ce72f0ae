/*
 * Read-only view of a client's feed progress: outstanding document ids and counts of each result
 * code, kept up to date by MessageResultState.
 */
package com.bradato.client;

import java.util.Set;

public interface ReadOnlyMessageResultState {
    String[] getOutstandingDocs();

    long getOutstandingDocCount();

    long getOkCount();

    long getWarningCount();

    long getFailureCount();

    long getDropCount();

    long getCompletedCount();

    long getCommitCount();

    long getOptimizeCount();

    long getFlushCount();

    Set<String> getStages();

    /**
     * True once no document and no sent message is still awaiting its result.
     */
    boolean isReceivedAllMessageResults();
}
