package com.bradato.messages.connector;

/**
 * Asks the connector service to start a crawl of the connector; the reply is a {@link ConnectorStatusMessage}.
 */
public class ConnectorStartMessage extends ConnectorMessage {

    public ConnectorStartMessage() {
        super();
    }
}
