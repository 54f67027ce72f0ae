package com.bradato.messages.connector;

/**
 * Asks the connector service to resume the paused crawl of the connector.
 */
public class ConnectorResumeMessage extends ConnectorMessage {

    public ConnectorResumeMessage() {
        super();
    }
}
