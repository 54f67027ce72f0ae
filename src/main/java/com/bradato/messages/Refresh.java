package com.bradato.messages;

/**
 * Asks the index to make the changes it has received visible to searches without a full commit.
 */
public class Refresh extends IndexMessage {

    public Refresh() {
        super();
    }
}
