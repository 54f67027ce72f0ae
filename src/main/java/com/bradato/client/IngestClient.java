package com.bradato.client;

import com.bradato.messages.BulkUpdate;
import com.bradato.messages.Commit;
import com.bradato.messages.DocumentList;
import com.bradato.messages.DocumentReceiverResponse;
import com.bradato.messages.FlushDocuments;
import com.bradato.messages.GroupedMessage;
import com.bradato.messages.GroupedMessageId;
import com.bradato.messages.MessageDomainManager;
import com.bradato.messages.Optimize;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.Refresh;
import com.bradato.model.BradatoException;
import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ContentPointer;
import com.bradato.model.WorkflowQueue;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.document.Field;
import com.bradato.model.document.FieldValue;
import com.bradato.model.query.Query;
import com.bradato.sdk.client.DocumentOutputClient;
import com.bradato.util.XMLSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Client for sending documents and control messages to the Content Aggregation portion of the platform.
 * 
 *
 */
public class IngestClient extends AbstractReceiverClient implements DocumentOutputClient {
    
    /** Optional message interceptor.  This is initialized to an empty array list to simply
     * avoid null pointer checks later. */
    private List<IngestMessageListener> ingestMessageListeners = new ArrayList<IngestMessageListener>();

    /** Fields that should always be added to documents or deletes */
    private Map<String, Object> staticFields = null;

    /** Metrics keeping track of documents sent */
    private final AtomicLong documentsSent = new AtomicLong(0);
    /** Metrics keeping track of delete by queries sent */
    private final AtomicLong deleteByQuerySent = new AtomicLong(0);

    /** Current message group that we're building */
    protected GroupedMessage currentGroupedMessage = null;
    /** ID of current message group that we're building */
    private String currentGroupId = null;;
    
    /** Whether to send all messages synchronously */
    private boolean sendSynchronously = true;

    /**
     * Constructs a new client for the given receiver.
     * 
     * @param receiverUri Network address of a platform ingest receiver, e.g.
     *        'avm://localhost:50123'
     */
    public IngestClient(String receiverUri) {
        super(receiverUri);
    }
    
    /**
     * Delete the given document IDs.
     * 
     * @param ids Array of document IDs.
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void delete(String... ids) throws BradatoException {
        // Each id becomes an otherwise empty document in DELETE mode. Static fields are added to
        // it, and it counts toward getDocumentsSent. An empty id array still sends an empty list.
        DocumentList docList = new DocumentList();
        for (String id : ids) {
            BradatoDocument doc = new BradatoDocument(id);
            doc.setMode(DocumentMode.DELETE);
            docList.add(doc);
        }
        sendDocuments(docList);
    }
    
    /**
     * Delete the given document IDs.
     * 
     * @param ids Collection of document IDs.
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void delete(Collection<String> ids) throws BradatoException {
        DocumentList docList = new DocumentList();
        for (String id : ids) {
            BradatoDocument doc = new BradatoDocument(id);
            doc.setMode(DocumentMode.DELETE);
            docList.add(doc);
        }
        sendDocuments(docList);
    }
    
    /**
     * Delete documents matching criteria.
     * @param queryWorkflows workflows to pass the query through
     * @param query Criteria to match.
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void deleteByQuery(WorkflowQueue queryWorkflows, Query query) throws BradatoException {
        deleteByQuery(queryWorkflows, query, false);        
    }
    
    /**
     * Like {@link #deleteByQuery(WorkflowQueue, Query)} but can bypass query running
     * @param queryWorkflows workflows to pass the query through
     * @param query Criteria to match.
     * @param doFastDelete True to search the query cache for documents to send to workflow,
     *                     or false to run the query directly against the query service.
     * @throws BradatoException if an error occurs communicating with the Bradato server
     * 
     */
    public void deleteByQuery(WorkflowQueue queryWorkflows, Query query, boolean doFastDelete) throws BradatoException {
        // The delete-by-query carries a template document, and static fields are set on that
        // document.
        BulkUpdate delete = new BulkUpdate(null);
        delete.setDocumentMode(DocumentMode.DELETE);
        delete.setQueryWorkflowQueue(queryWorkflows);
        delete.setQuery(query);
        delete.setFastDelete(doFastDelete);
        // A null or empty static field map adds nothing.
        if (staticFields!=null && staticFields.size()>0) {
            appStaticFields(delete.getDocument());
        }
        // Counted before sending, so failed sends are counted too.
        deleteByQuerySent.incrementAndGet();
        sendMessage(delete);
    }
    
    /**
     * Like {@link #deleteByQuery(WorkflowQueue, Query, boolean)} without query workflows.
     * @deprecated
     * @param query Criteria to match.
     * @param doFastDelete True to search the query cache for documents to send to workflow,
     *                     or false to run the query directly against the query service.
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    @Deprecated
    public void deleteByQuery(Query query, boolean doFastDelete) throws BradatoException {
        deleteByQuery((WorkflowQueue)null, query, doFastDelete);
    }

    /**
     * Commit any pending documents.
     * 
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void commit() throws BradatoException {
        sendMessage(new Commit());
    }

    /**
     * Optimize the index.
     * 
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void optimize() throws BradatoException {
        sendMessage(new Optimize());
    }

    /**
     * Refresh any pending documents.
     * 
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void refresh() throws BradatoException {
        sendMessage(new Refresh());
    }

    /**
     * Flush any pending documents.
     * 
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void flush() throws BradatoException {
        sendMessage(new FlushDocuments());
    }
   
    /**
     * Sends documents to the Bradato ingester.
     * 
     * @param docs Zero or more {@link BradatoDocument} objects.
     * @return response message from the server
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public DocumentReceiverResponse send(BradatoDocument ... docs) throws BradatoException {
        DocumentList docList = new DocumentList();
        for (BradatoDocument doc : docs) {         
            docList.add(doc);
        }
        return sendDocuments(docList);
    }
    
    /**
     * Sends documents to the Bradato ingester.
     * 
     * @param docs An {@link Iterable} of {@link BradatoDocument}'s. Often but not always this is a {@link DocumentList}.
     * @return response message from the server
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public DocumentReceiverResponse send(Iterable<BradatoDocument> docs) throws BradatoException {
        // A DocumentList is passed on without copying. In both branches the caller's own documents
        // receive the static fields.
        if (docs instanceof DocumentList) {
            return sendDocuments((DocumentList)docs);
        } else {
            DocumentList docList = new DocumentList();
            for (BradatoDocument doc : docs) {         
                docList.add(doc);
            }
            return sendDocuments(docList);    
        }
    }
    
    /**
     * Sends documents to the Bradato ingester.
     * 
     * @param docs A DocumentList of BradatoDocuments.
     * @return response message from the server
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public DocumentReceiverResponse send(DocumentList docs) throws BradatoException {
        return sendDocuments(docs);    
    }
    
    /**
    * Sends documents to the Bradato ingester. Use {@link #send(BradatoDocument...)} instead as a simpler alternative
    * 
    * @param docs A DocumentList of BradatoDocuments.
    * @return response message from the server
    * @throws BradatoException if an error occurs communicating with the Bradato server
    */
    public DocumentReceiverResponse sendDocuments(DocumentList docs) throws BradatoException {
        if (staticFields!=null && staticFields.size()>0) {
            appStaticFields(docs);
        }
        // Counted before sending. The count includes delete documents and sends that fail.
        documentsSent.addAndGet(docs.size());

        return (DocumentReceiverResponse) sendMessage(docs);
    }
    
    /**
     * Add static fields/ Use this if you are writing a connector.
     * 
     * @param doc Document to add static fields to.
     */
    public void appStaticFields(BradatoDocument doc) {
        // Requires a non-null staticFields map. Fields are set in the map's iteration order, which
        // is insertion order when the map was built by addStaticField.
        for (Map.Entry<String, ? extends Object> entry : staticFields.entrySet()) {
            doc.setField(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Add static fields/ Use this if you are writing a connector.
     * 
     * @param docs Document list to add static fields to.
     */
    public void appStaticFields(DocumentList docs) {
        for (BradatoDocument doc : docs) { 
            appStaticFields(doc);
        }
    }

    /**
     * Get the static fields map
     * @return static fields map.
     */
    public Map<String, Object> getStaticFields() {
        return staticFields;
    }
    
    /**
     * Set the static fields map for this client.  These fields are added to all document added to the
     * index through this client. This method should only be used if this is the first time setting static fields,
     * otherwise it replaces the list of previously received fields.  The other way of using this method is 
     * to retrieve the list via getStaticFields(), modify the map, and set it again via this method.
     * 
     * @param fields Name-value pairs.
     */
    public void setStaticFields(Map<String, Object> fields) {
        // The caller's map is kept by reference, not copied, so later changes to it apply to later
        // sends.
        this.staticFields = fields;
    }
    
    /**
     * Add a static field to be sent with every document and delete action.
     * @param name Name of the field
     * @param value Value of the field.
     */
    public void addStaticField(String name, Object value) {
        // Created lazily as a LinkedHashMap so fields keep the order they were added in.
        if (staticFields==null) {
            staticFields = new LinkedHashMap<String, Object>();
        }
        staticFields.put(name, value);
    }
    
    /**
     * Get the number of documents that have been sent to the platform through this client.
     * 
     * @return Documents sent.
     */
    public long getDocumentsSent() {
        return documentsSent.get();
    }
    
    /**
     * Get the number of delete by queries that have been sent to the platform through this client.
     * 
     * @return Delete by queries sent.
     */
    public long getDeleteByQuerySent() {
        return deleteByQuerySent.get();
    }
    
    /** {@inheritDoc} */
    @Override
    protected PlatformMessage sendMessage(PlatformMessage msg) throws BradatoException {
        // While a group is open, each GroupedMessage is held back until the next one arrives. The
        // held one is then sent with the new one attached, and the new one is held in turn. The
        // last one is sent by endMessageGroup. A held message returns null here. Messages that are
        // not GroupedMessage are always sent at once, even during a group.
        PlatformMessage res = null;
        // If we're grouping messages, group them and send the group
        if (currentGroupedMessage != null && msg instanceof GroupedMessage) {
            currentGroupedMessage.addMessageToGroup((GroupedMessage) msg);
            res = internalSendMessage((PlatformMessage) currentGroupedMessage);
            currentGroupedMessage = (GroupedMessage) msg;
        } // If a group is opened and no grouped message is pending yet
        // we'll set the grouped message id.
        else if (currentGroupId != null && msg instanceof GroupedMessage) {
            currentGroupedMessage = (GroupedMessage) msg;
            currentGroupedMessage.setGroupedMessageId(new GroupedMessageId(currentGroupId));
        } // Otherwise we just send the message
        else {
            res = internalSendMessage(msg);
        }
        return res;
    }
   
    public int determineMessageSize( PlatformMessage msg ) {
        // Get size of message to figure out which domainId we are going to send it over
        int msgSize = 0;
        // Size is the serialized XML length plus the sizes of content pointers other than
        // byte-array ones. Integer division to whole MB truncates, e.g. 3.9 MB gives 3, and
        // anything under 1 MB gives 0.
        msgSize += XMLSerializer.getInstance().serialize(msg).length();
        // If DocumentList, we calculate the total size of all the ContentPointers
        if( msg instanceof DocumentList ) {
            DocumentList docList = (DocumentList)msg;
            for (BradatoDocument doc: docList) {
                for (Field<?> f : doc) {
                    for (FieldValue<?> fv : f) {
                        if (fv.getValue() instanceof ContentPointer && !(fv.getValue() instanceof ByteArrayContentPointer)) {
                            ContentPointer cp = (ContentPointer)fv.getValue(); 
                            msgSize += cp.getSize();
                        }
                    }
                }
            }
        }
        // Keep the size in (MB)
        msgSize = (int)(msgSize / MB);
        return msgSize;
    }
    
    /**
     * A long, so the division above is done in long arithmetic before the cast back to int.
     */
    private static final long MB = 1024 * 1024;
    
    private PlatformMessage internalSendMessage(PlatformMessage msg) throws BradatoException {
        // If domain to domainId map is not null,
        // get a domainId based on the size of the message
        if( sizeToDomainMap != null && !sizeToDomainMap.isEmpty()) {
            // keys is sorted ascending, so the chosen domain belongs to the largest key not above
            // the size. With keys 0 and 10, a 4 MB message uses key 0 and a 12 MB message uses key
            // 10. If the smallest key exceeds the size, the domain is set to null.
            int msgSize = determineMessageSize( msg);
            // Loop through keys to find a domain Id based on the size of the message
            String domain = null;
            Integer[] minKeys = keys.toArray(new Integer[0]);
            for( int i = 0; i < minKeys.length; i++ ) {
                // message is at least as large as this key's size
                if( msgSize >= minKeys[i] ) {
                    if( i == minKeys.length -1 ) {
                        // Last pair so there is nothing after it to compare to
                        domain = sizeToDomainMap.get(minKeys[i]+"");
                        break;
                    }
                    // check the next key to see if it is larger than msgSize
                    if( msgSize < minKeys[i+1] ){
                        domain = sizeToDomainMap.get(minKeys[i] +"");
                        break;
                    }
                }
            }
            MessageDomainManager.instance.setMessageDomain(msg, domain);
        }
        // A message that no size selected a domain for goes to the default domain, if one is set.
        if (MessageDomainManager.instance.getMessageDomain(msg) == null && defaultMessageDomain != null) {
            MessageDomainManager.instance.setMessageDomain(msg, defaultMessageDomain);
        }

        try {
            // Listeners run before the send. A listener throwing BradatoException aborts the send,
            // and every listener's handleSendFailure is then called with that exception.
            for (IngestMessageListener iml : ingestMessageListeners) {
                iml.handleSend(msg);
            }
            
            // BulkUpdate is always sent synchronously. An asynchronous send returns null.
            if (sendSynchronously || msg instanceof BulkUpdate) {
                return super.sendMessage(msg);
            } else {
                super.sendAsyncMessage(msg);
                return null;
            }
        }
        catch (BradatoException ae) {
            for (IngestMessageListener iml : ingestMessageListeners) {
                iml.handleSendFailure(msg, ae);
            }
            throw ae;
        }
    }

    /**
     * Returns list of {@link IngestMessageListener}'s.
     * @return list of IngestMessageListener
     */
    protected List<? extends IngestMessageListener> getIngestMessageListeners() {
        return ingestMessageListeners;
    }

    /**
     * Set the list of {@link IngestMessageListener}'s.
     * @param iml the new list of listeners, not null
     */
    protected void setIngestMessageListeners(List<IngestMessageListener> iml) {
        // Null is rejected because every send and reset iterates this list without a null check.
        if (iml == null) {
            throw new IllegalArgumentException("ingestMessageListeners can not be null");
        }
        this.ingestMessageListeners = iml;
    }

    /**
     * Add IngestMessageListener
     * @param iml IngestMessageListener to add, ignored if null
     */
    public void addIngestMessageListener(IngestMessageListener iml) {
        if (iml != null) {
            this.ingestMessageListeners.add(iml);
        }
    }
    
    /**
     * Event notification for when the client detects a server restart.
     *
     */
    @Override
    protected PlatformMessage handleServerReset(PlatformMessage msg, BradatoException ae) throws BradatoException {
        // Listeners are notified before the superclass handles the reset.
        for (IngestMessageListener iml : ingestMessageListeners) {
            iml.handleServerReset();
        }
        return super.handleServerReset(msg, ae);
    }
    
    public boolean isMessageGroupInProgress() {
        return currentGroupId!=null;
    }
    
    /**
     * Start a message group. All messages sent from the same client
     * between the start and end message group will be grouped.
     * 
     */
    public void startMessageGroup() {
        // Groups cannot nest. Each group gets a random UUID as its id.
        if (currentGroupId!=null) {
            throw new IllegalStateException("Message group "+currentGroupId+" is already in process");
        }
        currentGroupId = UUID.randomUUID().toString();
        log.trace("Started new message group %s for client %s",currentGroupId,getClientId());
    }
    
    /**
     * End a message group. All messages sent from the same client between
     * the start and end message group will be grouped.
     * @throws BradatoException if sending the pending grouped message fails
     * 
     */
    public void endMessageGroup() throws BradatoException {
        if (currentGroupId==null) {
            throw new IllegalStateException("No message group is in progress");
        }
        // The held message is sent directly, bypassing grouping. If this send throws, the group
        // stays open and the message stays held.
        if (currentGroupedMessage!=null) {
            internalSendMessage((PlatformMessage) currentGroupedMessage);
        }
        log.trace("Ending message group %s for client %s",currentGroupId,getClientId());
        currentGroupId = null;
        currentGroupedMessage = null;
    }
    
    /**
     * Returns true is messages should be sent synchronously
     * @return the sendSynchronously flag
     */
    public boolean isSendSynchronously() {
        return sendSynchronously;
    }

    /**
     * Set to true to send messages synchronoously and receive errors
     * Otherwise the messages including document feeds will be sent asynchronously.
     * @param sendSynchronously the new sendSynchronously flag, default true.
     */
    public void setSendSynchronously(boolean sendSynchronously) {
        this.sendSynchronously = sendSynchronously;
    }

    /**
     * Like {@link #deleteByQuery(WorkflowQueue, Query)}
     * @param queryWorkflow Name of query pipeline to use
     * @param query Criteria to match.
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void deleteByQuery(String queryWorkflow, Query query) throws BradatoException {
        deleteByQuery(new WorkflowQueue(queryWorkflow), query);
    }
    
    /**
     * Like {@link #deleteByQuery(WorkflowQueue, Query, boolean)}
     * @param queryWorkflows Name of query pipeline to use
     * @param query Criteria to match
     * @param doFastDelete True or false
     * @throws BradatoException if an error occurs communicating with the Bradato server
     */
    public void deleteByQuery(String queryWorkflows, Query query, boolean doFastDelete) throws BradatoException {
        deleteByQuery(new WorkflowQueue(queryWorkflows), query, doFastDelete);
    }

    /** {@inheritDoc} */
    @Override
    public void feed(BradatoDocument... docs) throws BradatoException {
        // Feeding goes through send, so static fields and counters apply as for send.
        send(docs);
    }
    
    /** {@inheritDoc} */
    @Override
    public void feed(Iterable<BradatoDocument> docs) throws BradatoException {
        send(docs);
    }

    /**
     * @return the sizeToDomainMap
     */
    public Map<String, String> getSizeToDomainMap() {
        return sizeToDomainMap;
    }

    /**
     * @param sizeToDomainMap the sizeToDomainMap to set
     */
    public void setSizeToDomainMap(Map<String, String> sizeToDomainMap) {
        // Drop sizes of a previously set map
        keys.clear();
        // Keys are MB sizes and must parse as non-negative integers. A negative key and a
        // non-numeric key each abort with IllegalArgumentException.
        if( sizeToDomainMap != null && !sizeToDomainMap.isEmpty()) {
            for( String key : sizeToDomainMap.keySet()) {
                try{
                    int keyInt = Integer.parseInt(key);
                    if( keyInt < 0 ) {
                        throw new IllegalArgumentException(String.format("Size: %s for domain: %s must be a valid number that is bigger than or equal to 0(MB) ",
                            key, sizeToDomainMap.get(key)));
                    }
                    keys.add(keyInt);
                }catch( NumberFormatException e ) {
                    throw new IllegalArgumentException("Size must be integers");
                }
            }
            // Sorted ascending, because domain selection scans the keys from smallest to largest.
            Collections.sort(keys);
        }
        // The map is kept by reference, so keys added to it later are not in the sorted key list.
        this.sizeToDomainMap = sizeToDomainMap;
    }
    public String getDefaultMessageDomain() {
        return defaultMessageDomain;
    }

    public void setDefaultMessageDomain(String defaultMessageDomain) {
        this.defaultMessageDomain = defaultMessageDomain;
    }

    // Domain of the messages that no size selects a domain for
    private String defaultMessageDomain;
    // Map of size (MBs), to domain names
    private Map<String, String> sizeToDomainMap;
    private final List<Integer> keys = new ArrayList<Integer>();
}
