package com.bradato.model;

/**
 * The result of one document, as handed to a {@link com.bradato.sdk.client.MessageResultListener}.
 */
public class SdkReadOnlyDocumentResult extends ReadOnlyDocumentResult {

    public SdkReadOnlyDocumentResult(DocumentListResult result, DocumentListResult.Holder holder) {
        super(result, holder);
    }
}
