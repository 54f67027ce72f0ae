package com.bradato.messages.admin;

import com.bradato.messages.PlatformMessage;

import java.util.Objects;

/**
 * Asks a node whether it is alive; the reply is a {@link PingResponse}.
 */
public class Ping extends PlatformMessage {

    private final String sourceUri;

    /**
     * @param sourceUri the URI of the host that sends the ping, may be null
     */
    public Ping(String sourceUri) {
        super();
        this.sourceUri = sourceUri;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(sourceUri);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(sourceUri, ((Ping) other).sourceUri);
    }
}
