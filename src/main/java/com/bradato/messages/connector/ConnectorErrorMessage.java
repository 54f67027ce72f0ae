package com.bradato.messages.connector;

import com.bradato.model.error.ErrorCode;

import java.util.Objects;

/**
 * The reply of the connector service when a connector message failed: an error code and the
 * error text.
 */
public class ConnectorErrorMessage extends ConnectorMessage {

    private final ErrorCode errorCode;
    private String errorMessage;

    /**
     * @param errorCode the error code, may be null
     * @param errorMessage the error text, may be null
     */
    public ConnectorErrorMessage(ErrorCode errorCode, String errorMessage) {
        super();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(errorCode, errorMessage);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        ConnectorErrorMessage o = (ConnectorErrorMessage) other;
        return Objects.equals(errorCode, o.errorCode) && Objects.equals(errorMessage, o.errorMessage);
    }
}
