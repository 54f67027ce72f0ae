package com.bradato.messages;

/**
 * Tells the receiver that the client has sent all its messages and is going away.
 */
public class Finished extends IndexMessage {

    public Finished() {
        super();
    }
}
