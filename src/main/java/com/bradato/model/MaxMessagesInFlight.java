package com.bradato.model;

/**
 * The limit on the number of messages of a message domain that may be in flight at once.
 */
public class MaxMessagesInFlight {

    private final int perComponent;

    /**
     * @param perComponent the most messages one component may handle at once; 0 or less for no
     *        limit
     */
    public MaxMessagesInFlight(int perComponent) {
        this.perComponent = perComponent;
    }

    public int getPerComponent() {
        return perComponent;
    }
}
