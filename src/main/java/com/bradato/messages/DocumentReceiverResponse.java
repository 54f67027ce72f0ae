package com.bradato.messages;

/**
 * The reply of the document receiver to a message sent to it.
 */
public class DocumentReceiverResponse extends PlatformMessage {

    private int documentsReceived = 0;

    /**
     * @param clientId the id of the client replied to, may be null
     */
    public DocumentReceiverResponse(String clientId) {
        super(clientId);
    }

    /**
     * @return the number of documents the message replied to carried
     */
    public int getDocumentsReceived() {
        return documentsReceived;
    }

    public void setDocumentsReceived(int documentsReceived) {
        this.documentsReceived = documentsReceived;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + documentsReceived;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && documentsReceived == ((DocumentReceiverResponse) other).documentsReceived;
    }
}
