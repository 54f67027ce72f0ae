package com.bradato.messages;

import java.util.Arrays;

/**
 * Asks the index to commit the changes it has received, so that searches see them.
 */
public class Commit extends IndexMessage {

    private final boolean force;
    private String[] zones = null;

    public Commit() {
        this(false);
    }

    /**
     * @param force true to commit even when the index would not commit yet on its own
     */
    public Commit(boolean force) {
        super();
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    /**
     * @return the zones to commit, or null for all zones
     */
    public String[] getZones() {
        return zones;
    }

    public void setZones(String[] zones) {
        this.zones = zones;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Boolean.hashCode(force);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && force == ((Commit) other).force && Arrays.equals(zones, ((Commit) other).zones);
    }
}
