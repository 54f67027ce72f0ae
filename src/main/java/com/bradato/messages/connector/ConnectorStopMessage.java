package com.bradato.messages.connector;

/**
 * Asks the connector service to stop the crawl of the connector.
 */
public class ConnectorStopMessage extends ConnectorMessage {

    public ConnectorStopMessage() {
        super();
    }
}
