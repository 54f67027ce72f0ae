package com.bradato.messages;

/**
 * The base of message types that add their own state to the common {@link PlatformMessage}
 * header and compare it in their own equals.
 */
public abstract class AbstractPlatformMessage extends PlatformMessage {

    protected AbstractPlatformMessage() {
        super();
    }
}
