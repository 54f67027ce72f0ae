package com.bradato.model;

import com.bradato.messages.MessageList;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;

import java.util.Date;
import java.util.Objects;

/**
 * The result of processing a message, reported by a workflow stage to the client that sent it:
 * the message type, the outcome code and status, a failure if any, the workflows the message
 * still has to pass and any messages the processing created.
 */
public class MessageResult implements ReadOnlyMessageResult {

    private String clientId = null;
    private String stageName = null;
    private String statusMessage = null;
    private boolean refeed = false;
    private Class<? extends PlatformMessage> messageClass = null;
    private Date timestamp = null;
    private ProcessingResult.Code code = null;
    private WorkflowQueue workflowQueue = null;
    private Throwable cause = null;
    private MessageList newMessages = null;

    public MessageResult() {
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * @return true if the message may be fed again
     */
    public boolean isRefeed() {
        return refeed;
    }

    public void setRefeed(boolean refeed) {
        this.refeed = refeed;
    }

    @Override
    public Class<? extends PlatformMessage> getMessageClass() {
        return messageClass;
    }

    public void setMessageClass(Class<? extends PlatformMessage> messageClass) {
        this.messageClass = messageClass;
    }

    /**
     * @return when the result was reported, or null
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public ProcessingResult.Code getCode() {
        return code;
    }

    public void setCode(ProcessingResult.Code code) {
        this.code = code;
    }

    /**
     * @return the workflows the message still has to pass, or null
     */
    public WorkflowQueue getWorkflowQueue() {
        return workflowQueue;
    }

    public void setWorkflowQueue(WorkflowQueue workflowQueue) {
        this.workflowQueue = workflowQueue;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    /**
     * @return the messages the processing created, which the client is to wait for as well, or
     *         null
     */
    public MessageList getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(MessageList newMessages) {
        this.newMessages = newMessages;
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, stageName, messageClass, code);
    }

    /**
     * Equal when of the same class with equal state; causes compare by class, message and error
     * code, as they survive serialization.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        MessageResult o = (MessageResult) other;
        return refeed == o.refeed
            && code == o.code
            && Objects.equals(clientId, o.clientId)
            && Objects.equals(stageName, o.stageName)
            && Objects.equals(statusMessage, o.statusMessage)
            && Objects.equals(messageClass, o.messageClass)
            && Objects.equals(timestamp, o.timestamp)
            && Objects.equals(workflowQueue, o.workflowQueue)
            && equalThrowables(cause, o.cause)
            && Objects.equals(newMessages, o.newMessages);
    }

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
}
