package com.bradato.client;

import com.bradato.messages.DocumentList;
import com.bradato.messages.IndexMessage;
import com.bradato.messages.MessageId;
import com.bradato.messages.PlatformMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.WorkflowQueue;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.MessageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to handle sending messages to a receiver.
 * <p>Note: this class is not thread-safe, so you should either use separate instances across threads, or take care to make sure it is really only being accessed by one thread at a time.
 *
 */
public abstract class AbstractReceiverClient {
    /**
     * The id of the client.
     */
    private final String clientId;
    private final String receiverUri;
    protected BradatoLogger log = BradatoLogger.getLogger(getClass());
    /**
     * Each client starts with its own default sender. Its id counters live in an unsynchronized
     * HashMap, in line with the single-thread note above.
     */
    private ClientMessageSender messageSender = new DefaultMessageSender(log);
    private WorkflowQueue clientWorkflow = null;

    protected AbstractReceiverClient(String receiverUri) {
        // The default id has the form pid@ip_uuid. The random UUID keeps two instances in the same
        // process apart.
        this(IOUtils.getPID() + "@" + IOUtils.getIpAddress() + "_" + UUID.randomUUID().toString(), receiverUri);
    }
    
    /**
     * Constructor.
     * @param clientId the id of the client.
     * @param receiverUri the URI to send messages to.
     */
    protected AbstractReceiverClient(String clientId, String receiverUri) {
        this.receiverUri = receiverUri;
        this.clientId = clientId;
        // Logged messages are cut to 2048 characters.
        log.setMaxMessageLength(2048);
    }
    
    /**
     * Returns the client ID used to communicate with the server.
     * @return the client ID.
     */
    public final String getClientId() {
        return clientId;
    }
    
    /**
     * Returns the receiver URI of the client. This is the URI that messages are sent to.
     * @return the receiver URI of the client.
     */
    public final String getReceiverUri() {
        return receiverUri;
    }
        
    /**
     * The workflow that messages will automatically be set to when sent to the server.
     */
    public WorkflowQueue getClientWorkflow() {
        return clientWorkflow;
    }
    
    /**
     * Set the client workflow to use.
     * @param clientWorkflow the workflow to set
     */
    public void setClientWorkflow(WorkflowQueue clientWorkflow) {
        this.clientWorkflow = clientWorkflow;
    }
    
    /**
     * Set the client workflow to use.
     * @param wfs the stage names that make up the workflow to set
     */
    public void setClientWorkflow(String...wfs) {
        this.clientWorkflow = new WorkflowQueue(wfs);
    }
    
    /**
     * Creates the credentials provider for the client based on the provided username and password
     * 
     * @param username the receiver client username to access the receiver 
     * @param password the receiver client password to access the receiver
     */
    public void setConnectionCredentials(String username, String password) {
        // If either value is null, nothing changes and any credentials already set stay in place.
        if (username != null && password != null) {
            // Credentials go on the transport selected by the URI scheme, not on this client
            // object.
            HttpClientTransport.instance(isReceiverSSL()).setCredentialsProvider(new HttpClientTransport.BradatoDefaultCredentialsProvider(username, password));
        }
    }
    
    /**
     * @return true when the connection URI is for a secure connection
     */
    protected boolean isReceiverSSL() {
        // A plain prefix match on "https" decides this.
        return receiverUri.startsWith("https");
    }
    
    /**
     * Clears the connection credentials
     */
    public void clearConnectionCredentials() {
        // Clears the provider on the transport for this scheme, whoever set it.
        HttpClientTransport.instance(isReceiverSSL()).setCredentialsProvider(null);
    }
    
    /**
     * Sends the message to the server and wait for response. 
     * @param msg the message to send.  A workflow <b>must</b> be specified or the {@link #getClientWorkflow()} must be non-null (see {@link #setClientWorkflow(WorkflowQueue)}).
     * @throws BradatoException if there is an error with the transport or processing the message.
     * @see #setClientWorkflow(WorkflowQueue)
     * @return the response, can be null
     */
    protected PlatformMessage sendMessage(PlatformMessage msg) throws BradatoException {
        return sendMessage(msg, false);
    }
    
    /**
     * Sends the message to the server and wait for response. 
     * @param msg the message to send.  A workflow <b>must</b> be specified or the {@link #getClientWorkflow()} must be non-null (see {@link #setClientWorkflow(WorkflowQueue)}).
     * @param allowNullResponse true if the response may be null
     * @throws BradatoException if there is an error with the transport or processing the message.
     * @see #setClientWorkflow(WorkflowQueue)
     * @return the response, can be null
     */
    protected PlatformMessage sendMessage(PlatformMessage msg, boolean allowNullResponse) throws BradatoException {
        return sendOrDispatchMessage(msg, allowNullResponse, true);
    }

    private PlatformMessage sendOrDispatchMessage(PlatformMessage msg, boolean allowNullResponse, boolean sync) throws BradatoException {
        // The workflow is resolved first because the id counter below is keyed by the message's
        // workflow. It must be final before the id is assigned.
        messageSender.prepareMessageWorkflows(clientWorkflow, msg);
        
        msg.setClientId(clientId);
        
        if (log.isTraceEnabled()){
            log.trace("sending to %s, client: %s, id: %s, type: %s, docCount: %s", getReceiverUri(), msg.getClientId(), msg.getMessageId(), msg.getClass(), msg instanceof DocumentList ? ((DocumentList)msg).size() : "N/A");
        }
        
        // Only index messages get a sequential message id; other messages keep whatever id they
        // carry.
        if (msg instanceof IndexMessage) {
            incrementAndSetMessageId(msg);
        }
        
        return sendOrDispatchAndHandleResults(msg, allowNullResponse, sync);
    }

    /**
     * Hook for subclasses to handle a server reset. By default the message is returned unchanged.
     * @param msg the message to handle.
     * @param ae the server exception received.
     * @return the message to use.
     * @throws BradatoException if there are errors handling the reset.
     */
    protected PlatformMessage handleServerReset(PlatformMessage msg, BradatoException ae) throws BradatoException {
        return msg;
    }

    private PlatformMessage sendOrDispatchAndHandleResults(PlatformMessage msg, boolean allowNullResponse, boolean sync) throws BradatoException {
        msg.setClientId(getClientId());
        if (sync) {
            return messageSender.send(msg, getReceiverUri(), allowNullResponse);
        } else {
            messageSender.dispatch(msg, getReceiverUri());
            // Asynchronous dispatch gives no response, so async callers always get null.
            return null;
        }
    }
    
    /**
     * Send an async message to the server.
     * @param msg the message to send.  A workflow <b>must</b> be specified or the {@link #getClientWorkflow()} must be non-null (see {@link #setClientWorkflow(WorkflowQueue)}).
     * @throws BradatoException if there is an error with the transport or processing the message.
     * @see #setClientWorkflow(WorkflowQueue)
     *
     */
    protected void sendAsyncMessage(PlatformMessage msg) throws BradatoException {
        sendOrDispatchMessage(msg, false, false);
    }
    
    /**
     * Counters start at 0 and are incremented before use. The first message on a client/workflow
     * pair gets id [1], the second [2].
     */
    private void incrementAndSetMessageId(PlatformMessage msg) {
        AtomicInteger counter = messageSender.getCounter(msg.getClientId(), msg.getWorkflowQueue());
        msg.setMessageId(new MessageId(new int[]{counter.addAndGet(1)}));
    }

    /**
     * Returns the message sender, used for features like a prepareMessageWorkflows.
     * @return the message sender, used for features like a prepareMessageWorkflows.
     */
    public ClientMessageSender getMessageSender() {
        return messageSender;
    }
    
    /**
     * Set the message sender to use.  This will be used for setting message IDs and workflows.
     * @param messageSender the new message sender to use; null restores the default sender.
     */
    public void setMessageSender(ClientMessageSender messageSender) {
        if(messageSender == null){
            // A fresh default sender has empty counters, so message ids restart at 1 for every
            // workflow.
            messageSender = new DefaultMessageSender(log);
        }
        this.messageSender = messageSender;
    }
    
    /**
     * Sends messages to a receiver and keeps message ID counters per client and workflow.
     */
    public interface ClientMessageSender {
        /**
         * Returns the atomic integer counter for a particular client/workflow
         * @param clientId for which to get the counter.
         * @param wfq for which to get the counter.
         * @return the atomic integer counter for the given client/workflow.
         */
        AtomicInteger getCounter(String clientId, WorkflowQueue wfq);
            
        /**
         * Prepares and verifies workflow information for a message.  For an index message this throws an IllegalArgumentException if
         * the client workflow is null and no workflow is specified on the message, or if the client workflow is not null and a different
         * workflow has been specified on the message.  If the workflow isn't set on another message, it will take on a clone of the client workflow.
         * @param clientWorkflow the client workflow to use.
         * @param msg the message to prepare.
         */
        void prepareMessageWorkflows(WorkflowQueue clientWorkflow, PlatformMessage msg);

        /**
         * Sends the message and waits for the response.
         * @param msg the message to send.
         * @param uri for the receiver to send the message to.
         * @param allowNullResponse if a null response is allowed or not.
         * @return the resulting response, <b>may be null</b>. 
         * @throws BradatoException if there is an error sending the message.
         */
        PlatformMessage send(PlatformMessage msg, String uri, boolean allowNullResponse) throws BradatoException;

        /**
         * Dispatches the message asynchronously.
         * @param msg the message to dispatch.
         * @param uri for the receiver to dispatch the message to.
         * @throws BradatoException if there is an error dispatching the message.
         */
        public void dispatch(PlatformMessage msg, String uri) throws BradatoException;
    }
    
    private static final class DefaultMessageSender implements ClientMessageSender {
        
        private final BradatoLogger log;
        private final Map<String, Map<WorkflowQueue,AtomicInteger>> messageIds = new HashMap<String, Map<WorkflowQueue,AtomicInteger>>();
        
        public DefaultMessageSender(BradatoLogger log){
            this.log = log;
        }
        
        @Override
        public AtomicInteger getCounter(String clientId, WorkflowQueue wfq){
            // Counter maps are created on first use, one per client id and then one per workflow.
            Map<WorkflowQueue, AtomicInteger> flowMap = messageIds.get(clientId);
            if(flowMap == null){
                log.info("Saw new clientID: %s", clientId);
                flowMap = new HashMap<WorkflowQueue, AtomicInteger>();
                messageIds.put(clientId, flowMap);
            }
            
            AtomicInteger counter = flowMap.get(wfq);
            if(counter == null){
                log.info("Saw new workflow: %s for client: %s", wfq, clientId);
                counter = new AtomicInteger(0);
                // The key is a clone, not the message's own queue, so later changes to that queue
                // do not alter the stored key. Lookups rely on WorkflowQueue equality.
                flowMap.put(wfq.clone(), counter);
            }
            return counter;
        }
        
        @Override
        public void prepareMessageWorkflows(WorkflowQueue clientWorkflow, PlatformMessage msg) {
            if(msg instanceof IndexMessage){
                if(clientWorkflow == null){
                    // Without a client workflow, an index message must carry a workflow that has a
                    // first stage.
                    if(msg.getWorkflowQueue() == null || msg.getWorkflowQueue().getFirst() == null){
                        throw new IllegalArgumentException("clientWorkflow==null and no workflow specified on this message.");
                    }
                }else{
                    // A message workflow equal to the client workflow is accepted. Both that case
                    // and an empty workflow end up replaced by a clone of the client workflow.
                    if(msg.getWorkflowQueue(false) != null && msg.getWorkflowQueue().size() > 0 && !msg.getWorkflowQueue().equals(clientWorkflow)){
                        throw new IllegalArgumentException("clientWorkflow!=null and a workflow specified on this message.  " + msg);
                    }else{
                        msg.setWorkflowQueue(clientWorkflow.clone());
                    }
                }
            }else{
                //set the default workflow if there isn't already one.  
                if((msg.getWorkflowQueue() == null || msg.getWorkflowQueue().size() == 0) && clientWorkflow != null) {
                    // Non-index messages keep their own non-empty workflow. The client workflow
                    // only fills an absent or empty one.
                    msg.setWorkflowQueue(clientWorkflow.clone());
                }
            }
        }
        
        @Override
        public void dispatch(PlatformMessage msg, String uri) throws BradatoException {
            MessageUtils.dispatch(msg, uri);            
        }
        
        @Override
        public PlatformMessage send(PlatformMessage msg, String uri, boolean allowNullResponse) throws BradatoException {
            return MessageUtils.send(msg, uri, allowNullResponse);
        }
    }
}
