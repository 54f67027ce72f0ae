package com.bradato.sdk.client;

import com.bradato.model.SdkReadOnlyDocumentResult;
import com.bradato.model.SdkReadOnlyMessageResult;

/**
 * Hears the results of what an ingest client sent: one per document, one per other message.
 */
public interface MessageResultListener {

    /** Called once before any result. */
    void init();

    void handleDocumentResult(SdkReadOnlyDocumentResult documentResult);

    void handleMessageResult(SdkReadOnlyMessageResult messageResult);

    /** Called once after the last result. */
    void shutdown();
}
