package com.bradato.messages;

import java.util.Objects;

/**
 * One entry of a message's history: a component that handled the message, the host, baseport
 * and instance of the node it runs in, and the time it took.
 */
public class MessageHistory {

    private String host;
    private int baseport;
    private String componentName = "";
    private int instanceNumber = -1;
    private long processingTime = -1;

    /**
     * @param host the host of the node
     * @param baseport the baseport of the node, -1 when unknown
     */
    public MessageHistory(String host, int baseport) {
        this.host = host;
        this.baseport = baseport;
    }

    /**
     * @param host the host of the node
     * @param baseport the baseport of the node, -1 when unknown
     * @param componentName the component that handled the message
     * @param instanceNumber the instance of the component, -1 when unknown
     * @param processingTime the time the component took in milliseconds, -1 when unknown
     */
    public MessageHistory(String host, int baseport, String componentName, int instanceNumber, long processingTime) {
        this(host, baseport);
        this.componentName = componentName;
        this.instanceNumber = instanceNumber;
        this.processingTime = processingTime;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getBaseport() {
        return baseport;
    }

    public void setBaseport(int baseport) {
        this.baseport = baseport;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long processingTime) {
        this.processingTime = processingTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, baseport, componentName, instanceNumber, processingTime);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MessageHistory)) {
            return false;
        }
        MessageHistory o = (MessageHistory) other;
        return baseport == o.baseport
            && instanceNumber == o.instanceNumber
            && processingTime == o.processingTime
            && Objects.equals(host, o.host)
            && Objects.equals(componentName, o.componentName);
    }

    @Override
    public String toString() {
        return String.format("%s@%s:%d[%d] %dms", componentName, host, baseport, instanceNumber, processingTime);
    }
}
