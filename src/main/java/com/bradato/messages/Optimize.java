package com.bradato.messages;

import java.util.Objects;

/**
 * Asks the index to optimize itself, by default after committing the changes it has received.
 */
public class Optimize extends IndexMessage {

    /** What the index does to optimize. */
    public enum OptimizeMode {
        OPTIMIZE
    }

    /** Whether the index optimizes in the background. */
    public enum BackgroundMode {
        DEFAULT
    }

    private final boolean force;
    private boolean commit = true;
    private OptimizeMode mode = OptimizeMode.OPTIMIZE;
    private BackgroundMode backgroundMode = BackgroundMode.DEFAULT;

    public Optimize() {
        this(false);
    }

    /**
     * @param force true to optimize even when the index would not need it
     */
    public Optimize(boolean force) {
        super();
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public OptimizeMode getMode() {
        return mode;
    }

    public void setMode(OptimizeMode mode) {
        this.mode = mode;
    }

    public BackgroundMode getBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(BackgroundMode backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(force, commit, mode, backgroundMode);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        Optimize o = (Optimize) other;
        return force == o.force && commit == o.commit && mode == o.mode && backgroundMode == o.backgroundMode;
    }
}
