package com.bradato.messages.connector;

/**
 * Asks the connector service to reset the connector, so that its next crawl starts afresh.
 */
public class ConnectorResetMessage extends ConnectorMessage {

    public ConnectorResetMessage() {
        super();
    }
}
