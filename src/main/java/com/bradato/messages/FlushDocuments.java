package com.bradato.messages;

/**
 * Asks the receiver to pass on the documents it holds without waiting for more.
 */
public class FlushDocuments extends IndexMessage {

    public FlushDocuments() {
        super();
    }
}
