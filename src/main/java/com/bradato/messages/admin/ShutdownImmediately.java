package com.bradato.messages.admin;

import com.bradato.messages.PlatformMessage;

/**
 * Asks a node to shut down without finishing the work it has.
 */
public class ShutdownImmediately extends PlatformMessage {

    private final long delay;

    /**
     * Asks for the shutdown without delay.
     */
    public ShutdownImmediately() {
        this(0L);
    }

    /**
     * @param delay the time to wait before shutting down, in milliseconds
     */
    public ShutdownImmediately(long delay) {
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
        return super.equals(other) && delay == ((ShutdownImmediately) other).delay;
    }
}
