package com.bradato.messages;

/**
 * Asks for the message results collected for the sending client since it last asked.
 */
public class CallbackRequest extends PlatformMessage {

    public CallbackRequest() {
        super();
    }
}
