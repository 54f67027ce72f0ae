/*
 * Carries one ConnectorStatus inside a connector message and answers each status query by reading
 * it from that status. A new message starts with a default status: stopped, no client, zero
 * counts. A setter can replace that status. Equality and hashing add the held status, null
 * allowed, to what the parent class compares.
 */
package com.bradato.messages.connector;

import com.bradato.model.ConnectorStatus;

import java.util.Objects;

/**
 * Asks the connector service for the status of the connector, and is its reply, carrying the
 * {@link ConnectorStatus}. The status getters read the carried status.
 */
public class ConnectorStatusMessage extends ConnectorMessage {

    /**
     * Created eagerly so the delegating getters work on a fresh message; replacing it with null
     * makes each of them throw NullPointerException.
     */
    private ConnectorStatus connectorStatus = new ConnectorStatus();

    public ConnectorStatusMessage() {
        super();
    }

    public ConnectorStatus getConnectorStatus() {
        return connectorStatus;
    }

    /**
     * Stores the given object itself, so later changes to it show through this message's getters
     * and equality.
     */
    public void setConnectorStatus(ConnectorStatus connectorStatus) {
        this.connectorStatus = connectorStatus;
    }

    public ConnectorStatus.Status getStatus() {
        return connectorStatus.getStatus();
    }

    public String getCurrentClientId() {
        return connectorStatus.getCurrentClientId();
    }

    public long getNumberOfDocumentsProduced() {
        return connectorStatus.getNumberOfDocumentsProduced();
    }

    public long getNumberOfDocumentsLastRun() {
        return connectorStatus.getNumberOfDocumentsLastRun();
    }

    public boolean isRunning() {
        return connectorStatus.isRunning();
    }

    public boolean isPaused() {
        return connectorStatus.isPaused();
    }

    public boolean isCrawlingAnyClient() {
        return connectorStatus.isCrawlingAnyClient();
    }

    public boolean isCrawlingMyClient(String clientId) {
        return connectorStatus.isCrawlingMyClient(clientId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(connectorStatus);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(connectorStatus, ((ConnectorStatusMessage) other).connectorStatus);
    }
}
