package com.bradato.messages.connector;

/**
 * Asks the connector service to pause the crawl of the connector.
 */
public class ConnectorPauseMessage extends ConnectorMessage {

    public ConnectorPauseMessage() {
        super();
    }
}
