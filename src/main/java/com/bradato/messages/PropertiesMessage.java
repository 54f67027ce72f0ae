package com.bradato.messages;

/**
 * A message that carries only properties, in its metadata.
 */
public class PropertiesMessage extends PlatformMessage {

    /**
     * @param clientId the id of the sending client, may be null
     */
    public PropertiesMessage(String clientId) {
        super(clientId);
    }
}
