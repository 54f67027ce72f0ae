/*
 * Extends a message result with one Holder per document, kept in insertion order, and an optional
 * list of ids of newly created documents. Holders are appended with addDocumentResult and read
 * back through getHolders. Each holder carries a per-document outcome code, mode, status, failure
 * and error code. Equality adds the new ids and the ordered holders to the parent's comparison,
 * while the hash adds only the holders.
 */
package com.bradato.model;

import com.bradato.messages.ProcessingResult;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.error.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The result of processing a document list: the message result, one {@link Holder} per document
 * and the ids of any documents the processing created.
 */
public class DocumentListResult extends MessageResult {

    /** The result for one document. */
    public static class Holder {
        /**
         * A new holder reports OK in ADD mode, with refeed false, until a setter changes it.
         */
        private ProcessingResult.Code code = ProcessingResult.Code.OK;
        private String docId = null;
        private String correlationId = null;
        private String statusMessage = null;
        private DocumentMode mode = DocumentMode.ADD;
        private boolean refeed = false;
        /**
         * Compared in equals through equalThrowables: the same class, the same error code for
         * BradatoThrowable exceptions, and the same message; stack traces are ignored.
         */
        private Exception exception = null;
        private ErrorCode errorCode = null;

        public Holder() {
        }

        public ProcessingResult.Code getCode() {
            return code;
        }

        public void setCode(ProcessingResult.Code code) {
            this.code = code;
        }

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public String getCorrelationId() {
            return correlationId;
        }

        public void setCorrelationId(String correlationId) {
            this.correlationId = correlationId;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        public DocumentMode getMode() {
            return mode;
        }

        public void setMode(DocumentMode mode) {
            this.mode = mode;
        }

        /**
         * @return true if the document may be fed again
         */
        public boolean isRefeed() {
            return refeed;
        }

        public void setRefeed(boolean refeed) {
            this.refeed = refeed;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(ErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public int hashCode() {
            // Uses three of the fields that equals compares, so equal holders always hash equally.
            return Objects.hash(code, docId, mode);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Holder)) {
                return false;
            }
            Holder o = (Holder) other;
            return code == o.code
                && refeed == o.refeed
                && Objects.equals(docId, o.docId)
                && Objects.equals(correlationId, o.correlationId)
                && Objects.equals(statusMessage, o.statusMessage)
                && Objects.equals(mode, o.mode)
                && equalThrowables(exception, o.exception)
                && Objects.equals(errorCode, o.errorCode);
        }
    }

    private List<String> newDocumentIds = null;
    /**
     * Final and only ever appended to, so its order is the order of addDocumentResult calls.
     * List.equals compares position by position, so results holding the same holders in a
     * different order are unequal.
     */
    private final List<Holder> holders = new ArrayList<Holder>();

    public DocumentListResult() {
        super();
    }

    /**
     * @return the ids of the documents the processing created, which the client is to wait for as
     *         well, or null
     */
    public List<String> getNewDocumentIds() {
        return newDocumentIds;
    }

    public void setNewDocumentIds(List<String> newDocumentIds) {
        this.newDocumentIds = newDocumentIds;
    }

    /**
     * @return the document results in the order they were added
     */
    public Iterable<Holder> getHolders() {
        // Returns the internal list itself, not a copy, typed as Iterable so callers see no add or
        // set methods.
        return holders;
    }

    public void addDocumentResult(Holder holder) {
        holders.add(holder);
    }

    @Override
    public int hashCode() {
        // newDocumentIds is left out of the hash; equal results still hash equally because equals
        // checks a superset of these fields.
        return 31 * super.hashCode() + holders.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        // The cast holds because MessageResult.equals returns false unless other has exactly this
        // class.
        DocumentListResult o = (DocumentListResult) other;
        return Objects.equals(newDocumentIds, o.newDocumentIds) && holders.equals(o.holders);
    }
}
