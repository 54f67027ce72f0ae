package com.bradato.messages.connector;

import com.bradato.messages.PlatformMessage;

import java.util.Objects;

/**
 * The base of the messages sent to and from the connector service about one connector, named by
 * the message.
 */
public abstract class ConnectorMessage extends PlatformMessage {

    private String name = null;

    protected ConnectorMessage() {
        super();
    }

    /**
     * @return the name of the connector
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(name);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(name, ((ConnectorMessage) other).name);
    }
}
