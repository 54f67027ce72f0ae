package com.bradato.messages;

/**
 * Asks the index to make a backup of itself.
 */
public class Backup extends IndexMessage {

    private final boolean commit;

    public Backup() {
        this(false);
    }

    /**
     * @param commit true to commit the changes received before backing up
     */
    public Backup(boolean commit) {
        super();
        this.commit = commit;
    }

    public boolean isCommit() {
        return commit;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Boolean.hashCode(commit);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && commit == ((Backup) other).commit;
    }
}
