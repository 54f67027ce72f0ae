package com.bradato.model;

import java.util.Objects;

/**
 * The status of a connector: whether it crawls, for which client id the current (or last)
 * crawl feeds, and how many documents the current and the last crawl produced.
 */
public class ConnectorStatus {

    /** The state of a connector. */
    public enum Status {
        STOPPED,
        RUNNING,
        PAUSED
    }

    private Status status = Status.STOPPED;
    private String currentClientId = null;
    private long numberOfDocumentsProduced = 0;
    private long numberOfDocumentsLastRun = 0;

    public ConnectorStatus() {
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * @return the client id the current or last crawl feeds documents as, or null
     */
    public String getCurrentClientId() {
        return currentClientId;
    }

    public void setCurrentClientId(String currentClientId) {
        this.currentClientId = currentClientId;
    }

    /**
     * @return the number of documents the current crawl has produced
     */
    public long getNumberOfDocumentsProduced() {
        return numberOfDocumentsProduced;
    }

    public void setNumberOfDocumentsProduced(long numberOfDocumentsProduced) {
        this.numberOfDocumentsProduced = numberOfDocumentsProduced;
    }

    /**
     * @return the number of documents the last finished crawl produced
     */
    public long getNumberOfDocumentsLastRun() {
        return numberOfDocumentsLastRun;
    }

    public void setNumberOfDocumentsLastRun(long numberOfDocumentsLastRun) {
        this.numberOfDocumentsLastRun = numberOfDocumentsLastRun;
    }

    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public boolean isPaused() {
        return status == Status.PAUSED;
    }

    /**
     * @return true if a crawl is running or paused for some client
     */
    public boolean isCrawlingAnyClient() {
        return (status == Status.RUNNING || status == Status.PAUSED) && currentClientId != null;
    }

    /**
     * @param clientId a client id
     * @return true if a crawl is running or paused for that client
     */
    public boolean isCrawlingMyClient(String clientId) {
        return isCrawlingAnyClient() && currentClientId.equals(clientId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, currentClientId, numberOfDocumentsProduced, numberOfDocumentsLastRun);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConnectorStatus)) {
            return false;
        }
        ConnectorStatus o = (ConnectorStatus) other;
        return status == o.status
            && numberOfDocumentsProduced == o.numberOfDocumentsProduced
            && numberOfDocumentsLastRun == o.numberOfDocumentsLastRun
            && Objects.equals(currentClientId, o.currentClientId);
    }
}
