package com.bradato.messages.connector;

/**
 * Asks the connector service for documents the connector produces, without feeding them; the
 * reply is a DocumentList.
 */
public class ConnectorDebugMessage extends ConnectorMessage {

    private int documentCount = 0;

    public ConnectorDebugMessage() {
        super();
    }

    /**
     * @return the number of documents asked for
     */
    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + documentCount;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && documentCount == ((ConnectorDebugMessage) other).documentCount;
    }
}
