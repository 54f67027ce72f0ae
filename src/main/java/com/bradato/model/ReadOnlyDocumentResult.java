package com.bradato.model;

import com.bradato.messages.ProcessingResult;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.error.ErrorCode;

/**
 * A read-only view of the result for one document of a {@link DocumentListResult}, as handed to
 * message result listeners.
 */
public class ReadOnlyDocumentResult {

    private final DocumentListResult result;
    private final DocumentListResult.Holder holder;

    /**
     * @param result the result of the document list
     * @param holder the result for the document
     */
    public ReadOnlyDocumentResult(DocumentListResult result, DocumentListResult.Holder holder) {
        this.result = result;
        this.holder = holder;
    }

    /**
     * @return the workflow stage that reported the result
     */
    public String getStageName() {
        return result.getStageName();
    }

    public String getDocId() {
        return holder.getDocId();
    }

    public ProcessingResult.Code getCode() {
        return holder.getCode();
    }

    public DocumentMode getMode() {
        return holder.getMode();
    }

    public String getStatusMessage() {
        return holder.getStatusMessage();
    }

    public Exception getException() {
        return holder.getException();
    }

    public ErrorCode getErrorCode() {
        return holder.getErrorCode();
    }
}
