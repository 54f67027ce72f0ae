package com.bradato.messages;

import com.bradato.model.error.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The outcome of processing a message: a code, whether the message may be fed again, the
 * status entries (message, error code, exception) collected on the way, and any documents or
 * messages the processing produced.
 */
public class ProcessingResult {

    /** The outcome of processing a message or document. */
    public enum Code {
        OK,
        WARN,
        FAIL,
        DROP,
        COMPLETED;

        /**
         * Reads a code written by {@link #toString()}, in any case.
         * @param value the name of a code, or null
         * @return the code, or null when value is null
         * @throws IllegalArgumentException if value names no code
         */
        public static Code fromExternal(String value) {
            return value == null ? null : valueOf(value.toUpperCase(Locale.ROOT));
        }
    }

    /** One status entry of a result. */
    public static class Status {
        private final ErrorCode errorCode;
        private final Throwable throwable;
        private final String message;

        private Status(ErrorCode errorCode, Throwable throwable, String message) {
            this.errorCode = errorCode;
            this.throwable = throwable;
            this.message = message;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public int hashCode() {
            return Objects.hash(errorCode, message);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Status)) {
                return false;
            }
            Status o = (Status) other;
            return Objects.equals(errorCode, o.errorCode)
                && Objects.equals(message, o.message)
                && PlatformMessage.equalThrowables(throwable, o.throwable);
        }
    }

    private final Code code;
    private boolean refeedPossible = false;
    private DocumentList documents = null;
    private final List<Status> statusList = new ArrayList<Status>();
    private MessageList messageList = null;

    public ProcessingResult(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    public boolean isRefeedPossible() {
        return refeedPossible;
    }

    public void setRefeedPossible(boolean refeedPossible) {
        this.refeedPossible = refeedPossible;
    }

    /**
     * @return the documents the processing produced, or null
     */
    public DocumentList getDocuments() {
        return documents;
    }

    public void setDocuments(DocumentList documents) {
        this.documents = documents;
    }

    /**
     * @return the status entries in the order they were added; never null
     */
    public List<Status> getStatusList() {
        return statusList;
    }

    /**
     * Adds a status entry.
     * @param errorCode the error code, may be null
     * @param throwable the exception, may be null
     * @param message the status message, may be null
     */
    public void addStatus(ErrorCode errorCode, Throwable throwable, String message) {
        statusList.add(new Status(errorCode, throwable, message));
    }

    /**
     * @return the messages the processing produced, or null
     */
    public MessageList getMessageList() {
        return messageList;
    }

    public void setMessageList(MessageList messageList) {
        this.messageList = messageList;
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, refeedPossible, statusList);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ProcessingResult)) {
            return false;
        }
        ProcessingResult o = (ProcessingResult) other;
        return code == o.code
            && refeedPossible == o.refeedPossible
            && Objects.equals(documents, o.documents)
            && statusList.equals(o.statusList)
            && Objects.equals(messageList, o.messageList);
    }
}
