package com.bradato.messages;

import com.bradato.model.BradatoThrowable;
import com.bradato.model.WorkflowQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The base of every message sent to or from the platform. It holds the message header: the id of
 * the sending client, the redelivery flag, the message id, the history of the components that
 * handled the message, the workflows it is to pass through and its metadata properties.
 * Messages compare equal when they are of the same class and their headers are equal; subclasses
 * add their own state to that.
 */
public abstract class PlatformMessage implements Cloneable {

    private String clientId = null;
    private boolean redelivered = false;
    private MessageId messageId = null;
    private List<MessageHistory> messageHistory = new ArrayList<MessageHistory>();
    private WorkflowQueue workflowQueue = null;
    private MessageMetadata metadata = new MessageMetadata();

    protected PlatformMessage() {
    }

    /**
     * Creates a message sent by the given client.
     * @param clientId the id of the client, may be null
     */
    protected PlatformMessage(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isRedelivered() {
        return redelivered;
    }

    public void setRedelivered(boolean redelivered) {
        this.redelivered = redelivered;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    public void setMessageId(MessageId messageId) {
        this.messageId = messageId;
    }

    /**
     * @return the components that handled this message, oldest first; never null
     */
    public List<MessageHistory> getMessageHistory() {
        return messageHistory;
    }

    public void addMessageHistory(MessageHistory history) {
        messageHistory.add(history);
    }

    /**
     * @return the workflows of this message, or null when none were set
     */
    public WorkflowQueue getWorkflowQueue() {
        return workflowQueue;
    }

    /**
     * @param create true to give the message an empty workflow queue when it has none
     * @return the workflows of this message; null only when none were set and create is false
     */
    public WorkflowQueue getWorkflowQueue(boolean create) {
        if (workflowQueue == null && create) {
            workflowQueue = new WorkflowQueue();
        }
        return workflowQueue;
    }

    public void setWorkflowQueue(WorkflowQueue workflowQueue) {
        this.workflowQueue = workflowQueue;
    }

    /**
     * Sets the workflows of this message by name, in the order given.
     * @param workflows the workflow names
     */
    public void setWorkflowQueue(String[] workflows) {
        this.workflowQueue = new WorkflowQueue(workflows);
    }

    /**
     * @return the metadata properties of this message; never null
     */
    public MessageMetadata getMetadata() {
        return metadata;
    }

    /**
     * Sets a metadata property of this message.
     * @param name the property name
     * @param value the value, may be null
     */
    public void setProperty(String name, Object value) {
        metadata.setProperty(name, value);
    }

    /**
     * A short description of the message for logs: its type and header.
     * @return the description
     */
    public String toMessageString() {
        return String.format("%s[clientId=%s, messageId=%s, workflows=%s, redelivered=%s]",
                getClass().getSimpleName(), clientId, messageId, workflowQueue, redelivered);
    }

    /**
     * Copies the message. The header's history, workflows and metadata are copied too, so changing
     * them on the copy leaves this message unchanged; the message id is shared.
     */
    @Override
    public PlatformMessage clone() {
        try {
            PlatformMessage copy = (PlatformMessage) super.clone();
            copy.messageHistory = new ArrayList<MessageHistory>(messageHistory);
            copy.workflowQueue = workflowQueue == null ? null : workflowQueue.clone();
            copy.metadata = new MessageMetadata();
            copy.metadata.putAll(metadata);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toMessageString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), clientId, messageId);
    }

    /**
     * Same class and equal header. A workflow queue that is empty and not routed immediately counts
     * as no queue, since neither is written when the message is serialized.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        PlatformMessage o = (PlatformMessage) other;
        return redelivered == o.redelivered
            && Objects.equals(clientId, o.clientId)
            && Objects.equals(messageId, o.messageId)
            && Objects.equals(messageHistory, o.messageHistory)
            && Objects.equals(effectiveWorkflowQueue(), o.effectiveWorkflowQueue())
            && Objects.equals(metadata, o.metadata);
    }

    /**
     * Compares throwables as they survive serialization: by class, message and, for platform
     * throwables, error code.
     */
    static boolean equalThrowables(Throwable a, Throwable b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return false;
        }
        if (a instanceof BradatoThrowable
            && !Objects.equals(((BradatoThrowable) a).getErrorCode(), ((BradatoThrowable) b).getErrorCode())) {
            return false;
        }
        return Objects.equals(a.getMessage(), b.getMessage());
    }

    private WorkflowQueue effectiveWorkflowQueue() {
        if (workflowQueue != null && workflowQueue.size() == 0 && !workflowQueue.isRouteImmediately()) {
            return null;
        }
        return workflowQueue;
    }
}
