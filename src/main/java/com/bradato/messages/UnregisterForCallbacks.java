package com.bradato.messages;

/**
 * Tells the platform that the sending client no longer collects message results.
 */
public class UnregisterForCallbacks extends PlatformMessage {

    public UnregisterForCallbacks() {
        super();
    }
}
