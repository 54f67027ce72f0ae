package com.bradato.messages.admin;

import com.bradato.messages.PlatformMessage;

/**
 * Asks a node to shut down after finishing the work it has.
 */
public class Shutdown extends PlatformMessage {

    private final long delay;

    /**
     * Asks for the shutdown without delay.
     */
    public Shutdown() {
        this(0L);
    }

    /**
     * @param delay the time to wait before shutting down, in milliseconds
     */
    public Shutdown(long delay) {
        super();
        this.delay = delay;
    }

    /**
     * @return the time to wait before shutting down, in milliseconds
     */
    public long getDelay() {
        return delay;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Long.hashCode(delay);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && delay == ((Shutdown) other).delay;
    }
}
