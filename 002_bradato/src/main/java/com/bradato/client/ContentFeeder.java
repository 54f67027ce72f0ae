package com.bradato.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.api.ContentStoreContentPointer;
import com.bradato.sdk.api.ContentStoreProvider;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.client.IndexCommitter;
import com.bradato.sdk.client.IngestClient;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.ContentStoreError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.MessageDomainManager;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.ByteArrayContentPointer;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.sdk.security.SecurityFeeder;
import com.bradato.sdk.security.SecurityUtils;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.service.ServiceFactory;
import com.bradato.sdk.service.ServiceFactoryFactory;
import com.bradato.service.AuthParams;
import com.bradato.service.IngestApi;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLSerializer;
import com.google.common.io.CountingInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This client library provides a simple abstraction for loading documents into the Bradato Information
 * Engine.
 */
public class ContentFeeder implements SecurityFeeder, IngestClient, IndexCommitter {

    public static final String DEFAULT_WORKFLOW = "ingest";
    public static final int DEFAULT_BATCH_SIZE_COUNT = 5000;
    public static final int DEFAULT_BATCH_SIZE_MB = 5;

    private static final long MB = 1024*1024;
    private static final int KB = 1024;
    private static final String DEFAULT_CONTENT_STORE_THRESHOLD_KB = "64";    // default threshold for putting content in the content store

    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    /**
     * Ordered commits are on unless the orderedCommits system property is set to something other
     * than true.
     */
    private boolean orderedCommits = Boolean.parseBoolean(System.getProperty("orderedCommits", "true"));
    private String ingestWorkflowName = DEFAULT_WORKFLOW;
    private int commitInterval = 0;
    private int optimizeInterval = 0;
    private long documents = 0;
    private volatile long documentsSent = 0;
    private long messagesSent = 0;
    private int documentBatchSize = DEFAULT_BATCH_SIZE_COUNT;                 // how large the document batches will grow (at most)
    private long maxBatchSizeBytes = MB * DEFAULT_BATCH_SIZE_MB;              // maximum document batch size in bytes
    private long batchSizeBytes = 0;                                          // bytes in the current outgoing batch
    /**
     * The property is in kilobytes and is read once per instance. A non-numeric value makes the
     * constructor throw.
     */
    private int contentStoreThresholdBytes = Integer.parseInt(System.getProperty("store.content.inmemory.threshold", DEFAULT_CONTENT_STORE_THRESHOLD_KB)) * KB;   // Threshold for storing content in the content store (in bytes)
    private final Queue<IngestDocument> documentBatchQueue = new LinkedList<IngestDocument>();
    private Map<String, Object> staticFields = new LinkedHashMap<String, Object>();
    private boolean commitAfterMessageGroup = false;
    private boolean doAutoOptimizeAfterMessageGroup = false;
    private Map<String, String> sizeToDomain;
    private final List<Integer> keys = new ArrayList<>();

    private AtomicInteger messageCount = new AtomicInteger(0);

    // grouped messages
    private GroupedMessage currentGroupedMessage = null;
    private String currentGroupId = null;

    /** the default timeout for a wait operation, to be used if no timeout is specified, or -1 for no default timeout */
    private long waitForCompletionTimeout = -1;
    private String defaultMessageDomain;
    private UUID clientId;
    private UUID dependsOn = null;
    private boolean messageSentForCurrentClientId = false;
    private String contentStoreNamespace = "aie.default";

    private static final String EVENT_MSG = "Results of ingestion.";

    private final Object inactiveMutex = new Object();
    private boolean active = true;
    private ServiceFactory serviceFactory;

    public ContentFeeder() {
        clientId = UUID.randomUUID();
        initializeServiceFactory();
    }

    /**
     * Credentials are supplied only when HttpClientTransport has both and the factory has no
     * AuthParams yet. The getters read the transport on every call, so later credential changes
     * are picked up.
     */
    protected void initializeServiceFactory() {
        if(HttpClientTransport.getUsername() != null && HttpClientTransport.getPassword() != null &&
                com.bradato.service.ServiceFactory.getFactoryParams(AuthParams.class) == null) {
            // any com.bradato.service.Service submitted to the service factory is probably going to want authentication
            AuthParams params = new AuthParams() {

                public String getUsername() {
                    return HttpClientTransport.getUsername();
                }

                public String getPassword() {
                    return HttpClientTransport.getPassword();
                }

            };
            this.serviceFactory = ServiceFactoryFactory.get(params);
        } else {
            this.serviceFactory = ServiceFactoryFactory.get();
        }
    }

    protected ContentStoreProvider getContentStore() throws BradatoException {
        return this.serviceFactory.getService(ContentStoreProvider.class);
    }

    protected AuditReaderApi getAuditReader() throws BradatoException {
        return this.serviceFactory.getService(AuditReaderApi.class);
    }

    public UUID getClientId() {
        return clientId;
    }

    public long getDocumentsSent() {
        return documentsSent;
    }

    /**
     * This counts every document fed, including those still queued. getDocumentsSent counts only
     * documents in DocumentLists already sent.
     */
    public long getDocumentsFed() {
        return documents;
    }

    @ConfigurationOption(displayName = "Static Field Values", description="Enter field names and values that are added to every document",
            formEntryClass = "com.bradato.gwt.model.form.client.entries.String2StringMapEntry")
    public Map<String, Object> getStaticFields() {
        return staticFields;
    }

    /**
     * Once any document has been counted, the static fields are fixed, so every document gets the
     * same set. Passing the current map again is always allowed.
     */
    public void setStaticFields(Map<String, Object> fields) {
        if(fields == staticFields)
            return;
        if(documents > 0)
            throw new IllegalStateException("Static fields cannot be updated while connected.");
        staticFields = fields;
    }

    public void addStaticField(String name, Object value) {
        if(documents > 0)
            throw new IllegalStateException("Static fields cannot be updated while connected");
        if(staticFields == null)
            staticFields = new LinkedHashMap<String, Object>();
        staticFields.put(name, value);
    }

    public void feed(IngestDocument... docs) throws BradatoException {
        for(IngestDocument doc : docs) {
            internalFeed(doc);
        }
    }

    public void feed(Iterable<IngestDocument> docs) throws BradatoException {
        for(IngestDocument doc : docs) {
            internalFeed(doc);
        }
    }

    public void feed(IngestDocument doc, BradatoAcl acl) throws BradatoException {
        internalFeed(SecurityUtils.attachAcl(doc, acl));
    }

    public void feed(BradatoPrincipal principal) throws BradatoException {
        internalFeed(SecurityUtils.createIngestDocument(principal));
    }

    public void deletePrincipal(BradatoPrincipalKey key) throws BradatoException {
        internalFeed(SecurityUtils.createDeleteDocument(key));
    }

    public void sendIndexMessage(IndexMessage msg) throws BradatoException {
        sendMessage(msg);
    }

    /**
     * Delete documents by ID.
     */
    public void delete(String... ids) throws BradatoException {
        for(String id : ids) {
            internalFeed(new IngestDocument(id, DocumentMode.DELETE));
        }
    }

    /**
     * Delete documents by ID.
     */
    public void delete(Collection<String> ids) throws BradatoException {
        for(String id : ids) {
            internalFeed(new IngestDocument(id, DocumentMode.DELETE));
        }
    }

    /**
     * Delete all documents matching the query
     * @param workflow the workflow to process the deletion through
     * @param query the query to match
     */
    public void deleteByQuery(String workflow, Query query) throws BradatoException {
        BulkUpdate message = new BulkUpdate(null);
        message.setDocumentMode(DocumentMode.DELETE);
        message.setQueryWorkflowQueue(new String[] { workflow });
        message.setQuery(query);
        bulkUpdate(message);
    }

    public void bulkUpdate(BulkUpdate message) throws BradatoException {
        dispatchDocumentsInQueue();
        applyStaticFields(message.getDocument());
        sendMessage(message);
    }

    private void sendMessage(PlatformMessage msg) throws BradatoException {
        GroupedMessage newCurrentGroupedMessage = null;
        // A grouped message is never sent the moment it arrives. The first one in a group is held,
        // and each later one is attached to the held message, which is then sent while the new one
        // becomes the held message. When msg is the held message itself, as from endMessageGroup,
        // this block is skipped and it goes straight out.
        if(currentGroupedMessage != msg) {
            if(currentGroupedMessage != null && msg instanceof GroupedMessage) {
                currentGroupedMessage.addMessageToGroup((GroupedMessage)msg);
                newCurrentGroupedMessage = (GroupedMessage)msg;
                msg = currentGroupedMessage;
            } else if(currentGroupId != null && msg instanceof GroupedMessage) {
                // first update in this group, so just hang on to it and mark it up
                currentGroupedMessage = (GroupedMessage)msg;
                currentGroupedMessage.setGroupedMessageId(new GroupedMessageId(currentGroupId));
                return;
            }
        }

        // Ids are assigned when a message actually leaves, so they rise in send order. A held
        // grouped message gets its id only when it is released.
        msg.setMessageId(new MessageId(messageCount.incrementAndGet()));
        msg.setClientId(clientId);
        msg.setWorkflowQueue(new String[] { ingestWorkflowName });

        // apply the message domain
        applyMessageDomain(msg);

        // This runs before the send, so the held message is updated even if sendMessageInternal
        // throws. When msg was the held message, this clears it.
        currentGroupedMessage = newCurrentGroupedMessage;
        sendMessageInternal(msg);

        if(msg instanceof DocumentList)
            documentsSent += (((DocumentList)msg).size());
        messagesSent++;
    }

    /**
     * override this to implement any custom logic need to actually deliver a message
     */
    protected void sendMessageInternal(PlatformMessage message) throws BradatoException {
        // This tags messages on a new client id with the id it replaced, so they are ordered after
        // that earlier client's messages.
        if(dependsOn != null)
            message.setProperty(".client.dep", dependsOn.toString());
        this.serviceFactory.getService(IngestApi.class).feed(message);

        // On the first message under a new client id, the replaced id is marked inactive. That
        // happens here and nowhere else during rotation.
        if((dependsOn != null) && !messageSentForCurrentClientId) {
            // this is our first message for the current client id, so we can make the old one inactive
            this.serviceFactory.getService(AuditWriterApi.class).makeInactive(dependsOn);
        }
        messageSentForCurrentClientId = true;
    }

    /**
     * This picks the domain for the largest configured size that is not above the message size.
     * Keys 0, 10 and 50 give key 10 for 12 MB and key 50 for 60 MB. With keys 5 and 10, a 2 MB
     * message matches nothing.
     */
    private void applyMessageDomain(PlatformMessage msg) {
        if ((sizeToDomain != null) && !sizeToDomain.isEmpty()) {
            int msgSize = determineMessageSize(msg);
            Integer[] minKeys = keys.toArray(new Integer[]{});
            String domain = null;
            for (int i = 0; i < minKeys.length; ++i) {
                if (msgSize >= minKeys[i]) {
                    if (i == (minKeys.length - 1)) {
                        domain = sizeToDomain.get(Integer.toString(minKeys[i]));
                        break;
                    } else if (msgSize < minKeys[i + 1]) {
                        domain = sizeToDomain.get(Integer.toString(minKeys[i]));
                        break;
                    }
                }
            }
            // This is called even when no key matched. In that case the domain is null and the
            // default domain below is used, if one is set.
            MessageDomainManager.instance.setMessageDomain(msg, domain);
        }

        if ((MessageDomainManager.instance.getMessageDomain(msg) == null) && (defaultMessageDomain != null))
            MessageDomainManager.instance.setMessageDomain(msg, defaultMessageDomain);
    }

    /**
     * Look at all the document in a DocumentList and decide what the size of the list is
     * for the purposes of doing message domain resolution
     *
     * @param msg - the message to size
     *
     * @return - the size in megabytes as an integer
     */
    public int determineMessageSize(PlatformMessage msg) {
        // The serialized form is counted in characters. Content pointers other than in-memory ones
        // carry only a reference, so their stored size is added as well. With 700 KB of XML plus a
        // 3.5 MB pointer the total is 4,386,816, and dividing by 1,048,576 gives 4. Anything under
        // 1 MB yields 0.
        int msgSize = XMLSerializer.getInstance().serialize(msg).length();
        if (msg instanceof DocumentList) {
            DocumentList docList = (DocumentList)msg;
            for (IngestDocument doc : docList) {
                for (IngestField f : doc) {
                    for (Object value : f) {
                        IngestFieldValue fv = (IngestFieldValue)value;
                        //content pointers - we haven't dereferenced them yet simply because it is a string as a path
                        //so we need to determine the actual size of these so that the extract or parse wrappers won't
                        //       get the doc and the message is correctly resolved
                        if (fv.getValue() instanceof ContentPointer &&
                            !(fv.getValue() instanceof ByteArrayContentPointer)) {
                            ContentPointer cp = (ContentPointer)fv.getValue();
                            //getSize should be meta data about the field ...
                            msgSize += cp.getSize();
                        }
                    }
                }
            }
        }

        return (int)(msgSize/MB);
    }

    /**
     * Apply the static fields to a document without sending any messages.
     */
    private void applyStaticFields(IngestDocument doc) {
        for(Map.Entry<String, ? extends Object> entry : staticFields.entrySet()) {
            doc.addValue(entry.getKey(), IngestFieldValue.valueOf(entry.getValue()));
            doc.addValues(".staticfields", entry.getKey());
        }
    }

    /**
     * Delete all documents matching the query
     * @param workflow the workflow to process the delete through
     * @param queryString the string form of the query
     * @param queryLanguage the name of the query language as selectable via the UI
     */
    public void deleteByQuery(String workflow, String queryString, String queryLanguage) throws BradatoException {
        deleteByQuery(workflow, new QueryString(queryString, queryLanguage));
    }

    /**
     * Start a group of messages that should be processed together, batched and sent as a single message.
     *
     * @throws IllegalStateException if this method is called and a message group is in progress
     */
    public void startMessageGroup() throws BradatoException {
        // Documents queued before the group are flushed, so the group holds only messages sent
        // after this call.
        if(currentGroupId != null)
            throw new IllegalStateException("Message group " + currentGroupId + " is already in process");
        dispatchDocumentsInQueue();
        currentGroupId = UUID.randomUUID().toString();
    }

    /**
     * Ends the current message group and dispatch all messages that have been batched together.
     *
     * @throws IllegalStateException if this method is called and a message group is not in progress
     */
    public void endMessageGroup() throws BradatoException {
        // Make sure that any queued batch waiting to be sent gets flushed out
        // before we end the message group.
        dispatchDocumentsInQueue();
        if(currentGroupId == null)
            throw new IllegalStateException("No message group is in progress");
        if(currentGroupedMessage != null)
            sendMessage(currentGroupedMessage);
        log.trace("Ending message group %s for client %s", currentGroupId, getClientId());
        currentGroupId = null;
        currentGroupedMessage = null;
        // The flag is cleared even if the commit fails, so a failed commit is not retried when a
        // later group ends.
        if(commitAfterMessageGroup) {
            try {
                commit();
            } finally {
                commitAfterMessageGroup = false;
            }
        }
        if(doAutoOptimizeAfterMessageGroup) {
            try {
                optimize();
            } finally {
                doAutoOptimizeAfterMessageGroup = false;
            }
        }
    }

    /**
     *
     * @return TRUE if a message group is in progress, FALSE otherwise
     */
    public boolean isMessageGroupInProgress() {
        return currentGroupId != null;
    }

    /**
     * Commit changes in the index. Applies the commit to the given zones, or to all zones if none are given.
     */
    public void commit(String... zones) throws BradatoException {
        Commit c = new Commit();
        if(zones != null && zones.length > 0)
            c.setZones(zones);
        dispatchOrderedCommitCompliantIndexMessage(c);
    }

    /**
     * This rotates only when ordered commits are on and something was sent on the current id. The
     * old id becomes dependsOn and keeps its audit name. Clearing messageSentForCurrentClientId
     * makes the next send retire the old id.
     */
    private void chooseNewClientId() throws BradatoException {
        if(isOrderedCommits() && messageSentForCurrentClientId) {
            dependsOn = clientId;
            clientId = UUID.randomUUID();
            AuditClientSummary summary = this.serviceFactory.getService(AuditReaderApi.class).getSummary(dependsOn);
            if(summary != null && summary.getName() != null) {
                this.serviceFactory.getService(AuditWriterApi.class).clientName(clientId, summary.getName());
            }
            messageSentForCurrentClientId = false;
        }
    }

    /**
     * Refresh index changes in all zones.
     */
    public void refresh() throws BradatoException {
       Commit message = new Commit();
        message.setMode(Commit.CommitMode.COMMIT_REAL_TIME_FIELDS);
        dispatchOrderedCommitCompliantIndexMessage(message);
    }

    /**
     * Optimize (if specially supported), merge, defragment, or tune the entire index.
     */
    public void optimize() throws BradatoException {
        dispatchOrderedCommitCompliantIndexMessage(new Optimize());
    }

    private void assertNotInMessageGroup() throws BradatoException {
        if(isMessageGroupInProgress())
            throw new BradatoException(PlatformError.CODE_ERROR, "Improper call while a message group is in progress.  End the message group before calling this method");
    }

    private volatile long inmemCnt = 0;
    private volatile long contentStoreCnt = 0;

    public long getInMemCnt() {
        return inmemCnt;
    }

    public long getContentStoreCnt() {
        return contentStoreCnt;
    }

    @Override
    public ContentPointer put(String id, InputStream input) throws BradatoException {
        try {
            // Ideally the input stream is already a ByteArrayInputStream. Otherwise, we need to figure
            // out whether we want to store the data in memory or offload it into the content store.
            if(input instanceof ByteArrayInputStream) {
                // For a ByteArrayInputStream, available() is the exact number of remaining bytes,
                // so the size is known without reading.
                int count = input.available();
                if(count < contentStoreThresholdBytes) {
                    ++inmemCnt;
                    return new ByteArrayContentPointer(id, input);
                } else {
                    ++contentStoreCnt;
                    this.getContentStore().add(contentStoreNamespace, id, input);
                    return new ContentStoreContentPointer(contentStoreNamespace, id, count);
                }
            } else {
                // read the input stream into memory. If it fits into memory, return
                // an in-memory pointer.
                byte[] buffer = IOUtils.readAsBytes(input, contentStoreThresholdBytes);
                if(buffer.length < contentStoreThresholdBytes) {
                    ++inmemCnt;
                    return new ByteArrayContentPointer(id, buffer);
                } else {
                    // Load in the rest of the content.  Check for empty array defensively here.
                    if(buffer.length != 0) {
                        ++contentStoreCnt;
                        // The stream was larger than the threshold.
                        return putInternal(id, new SequenceInputStream(new ByteArrayInputStream(buffer), input));
                    } else {
                        ++contentStoreCnt;
                        return putInternal(id, input);
                    }
                }
            }
        } catch (IOException e) {
            throw new BradatoException(ContentStoreError.IO_ERROR, e, "Could not store %s/%s", contentStoreNamespace, id);
        }
    }

    private ContentStoreContentPointer putInternal(String id, InputStream input) throws BradatoException {
        // The size is not known in advance here. It is the number of bytes the content store
        // actually read from the stream.
        CountingInputStream cis = new CountingInputStream(input);
        this.getContentStore().add(contentStoreNamespace, id, cis);
        return new ContentStoreContentPointer(contentStoreNamespace, id, cis.getCount());
    }

    @Override
    public ContentPointer put(String id, byte[] bytes) throws BradatoException {
        return put(id, new ByteArrayInputStream(bytes));
    }

    /**
     * This method opened the stream, so it closes it. The in-memory branch of put has already
     * copied the bytes by then.
     */
    @Override
    public ContentPointer put(String id, InputStreamBuilder builder) throws BradatoException {
        try {
            InputStream in = builder.createInputStream();
            try {
                return put(id, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new BradatoException(ContentStoreError.IO_ERROR, e, "Could not store %s/%s", contentStoreNamespace, id);
        }
    }

    @Override
    public ContentPointer put(String id, File f) throws BradatoException {
        try {
            InputStream in = new FileInputStream(f);
            try {
                return put(id, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new BradatoException(ContentStoreError.IO_ERROR, e, "Could not store %s/%s", contentStoreNamespace, id);
        }
    }

    public boolean waitForCompletion() throws BradatoException {
        return waitForCompletion(waitForCompletionTimeout);
    }

    protected SystemEvent.Severity getSeverity(AuditClientSummary summary){

        // Any lost document is fatal on its own. Otherwise failures and drops give a warning,
        // warnings alone give info, and each is raised one level when the problem counts add up to
        // more than the completed count. For example, 10 completed and 12 failed is fatal, while
        // 10 completed and 3 failed is a warning.
        if (summary.getLostCount() > 0) {
            return SystemEvent.Severity.SYS_FATAL;
        }

        long sum = summary.getWarningCount() + summary.getDropCount() + summary.getLostCount() + summary.getFailureCount();
        boolean moreThanExpect = summary.getCompletedCount() < sum;

        if (summary.getFailureCount() > 0 || summary.getDropCount() > 0) {
            if (moreThanExpect) {
                return SystemEvent.Severity.SYS_FATAL;
            }
            else {
                return SystemEvent.Severity.SYS_WARN;
            }
        }

        else {
            if (summary.getWarningCount() > 0) {
                if (moreThanExpect) {
                    return SystemEvent.Severity.SYS_WARN;
                }
                else {
                    return SystemEvent.Severity.SYS_INFO;
                }
            }
            else {  // no fails, no warnings, no lost, nothing dropped.
                if (moreThanExpect) {
                    return SystemEvent.Severity.SYS_INFO;
                }
                else {
                    // A null result means no system event is recorded.
                    return null;
                }
            }
        }
    }

    private void sendSystemEvent(AuditClientSummary summary){


        SystemEvent event;
        SystemEvent.Severity severity= getSeverity(summary);

        if (severity == null)
            return;

        event = new SystemEvent(severity, "Ingestion", EVENT_MSG);

        event.addMetadata("Client", summary.getClientId().toString());
        event.addMetadata("Completed", summary.getCompletedCount());
        event.addMetadata("Failed", summary.getFailureCount());
        event.addMetadata("Warnings", summary.getWarningCount());
        event.addMetadata("Dropped", summary.getDropCount());
        event.addMetadata("Lost", summary.getLostCount());

        // The event store lookup waits at most 1000 ms. Failures are only logged, so reporting
        // never changes the outcome of waitForCompletion.
        try {
            EventStoreApi eventRepo =
                    this.serviceFactory.getService(EventStoreApi.class, 1000L);

            if (eventRepo != null)
                eventRepo.addEvent(event);
            else{
                log.info("Event store in not available, did not add event: %s", event);
            }
        } catch (BradatoException ex) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, ex, "Failed to add event to system event repository");
        }
    }

    /**
     * Queued documents are flushed first so they count toward completion. A timeout of 0 or less
     * waits indefinitely. A positive timeout returns false when it expires, and the client id is
     * kept so a later wait checks the same messages.
     */
    public boolean waitForCompletion(long timeout) throws BradatoException {
        assertNotInMessageGroup();
        dispatchDocumentsInQueue();
        log.info("client %s waiting for completion, timeout=%d workflows=%s",clientId,timeout,ingestWorkflowName);
        AuditClientSummary summary = getAuditReader().getSummary(clientId);
        // No audit summary is acceptable only when nothing has gone out under this id, or nothing
        // was ever sent.
        if(summary == null) {
            if(!messageSentForCurrentClientId)
                return true;
            if(messagesSent == 0) {
                // it's okay, nothing was really sent.
                chooseNewClientId();
                return true;
            }
            throw new BradatoException(PlatformError.CODE_ERROR, "ClientId %s does not have audit information", clientId);
        }

        if(summary.isComplete()) {
            sendSystemEvent(summary);
            chooseNewClientId();
            return true;
        }

        // Each pass waits up to 5 s on the audit reader and then sleeps 1 s. Progress is logged
        // every loopLoggingTime ms, which is 120,000 by default and can be overridden by a system
        // property. An interrupt is logged and the loop continues.
        if(timeout <= 0) {
            long loopWaitTime = 5000;
            String loopTimeProp=System.getProperty("bradato.contentfeeder.loop.logging.time");
            long loopLoggingTime= (loopTimeProp == null) ? 2 * 60 * 1000 : Long.parseLong(loopTimeProp); // 2 minute
            long lastTimeLogged=System.currentTimeMillis();

            while(getAuditReader().waitForCompletion(clientId, loopWaitTime)==null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    log.ignoreException(ie, "interrupted while sleeping on a retry");
                }
                // Time out the loop waiting and log if that the case.
                long timeNow=System.currentTimeMillis();
                if (timeNow-lastTimeLogged>loopLoggingTime){
                    lastTimeLogged=timeNow;
                    if (log.isInfoEnabled())
                        log.info("Still waiting for documents on client:%s, %s", clientId, getAuditReader().getSummary(clientId));
                }
            }
            sendSystemEvent(summary);
            chooseNewClientId();
            return true;
        } else {
            if(getAuditReader().waitForCompletion(clientId, timeout) != null) {
                chooseNewClientId();
                return true;
            }
            return false;
        }
    }

    /**
     * The document is counted before the interval check, so the Nth document itself triggers the
     * action. With commitInterval 1000, documents 1000 and 2000 trigger commits.
     */
    private void internalFeed(IngestDocument doc) throws BradatoException {
        applyStaticFields(doc);

        // Count this document to determine if auto-commits are necessary
        ++documents;
        boolean doCommitNow = commitInterval > 0 && documents > 0 && documents % commitInterval == 0;
        boolean doOptimizeNow = optimizeInterval > 0 && documents > 0 && documents % optimizeInterval == 0;

        // Commits and optimizes are refused inside a message group, so they are only flagged here
        // and run by endMessageGroup.
        if(isMessageGroupInProgress()) {
            // If we're doing a message group, then the commit has to wait until the end of the group.

            // Just send the document as it's own single document message.
            DocumentList docs = new DocumentList(1);
            docs.add(doc);
            sendMessage(docs);

            // If we would have hit a commit or optimize, wait until the end of the current message group and do one now.
            if(doCommitNow) {
                log.debug("auto-commit scheduled after end of message group for document %d", documents);
                commitAfterMessageGroup = true;
            }
            if(doOptimizeNow) {
                log.debug("auto-optimize scheduled after end of message group for document %d", documents);
                doAutoOptimizeAfterMessageGroup = true;
            }
        } else {
            // Batch the document so we can optimize the number of messages sent to aie
            batchDocument(doc);

            // The queue is flushed first so the document that triggered the commit is included in
            // it.
            if(doCommitNow || doOptimizeNow) {
                dispatchDocumentsInQueue();
            }
            if(doCommitNow) {
                log.debug("auto-commit triggered for document %d", documents);
                commit();
            }
            if(doOptimizeNow) {
                log.debug("auto-optimize triggered for document %d", documents);
                optimize();
            }
        }
    }

    /**
     * With ordered commits, every message sent so far must complete before the commit or optimize
     * is sent. That wait also rotates the client id, so the commit goes out under a fresh id that
     * depends on the old one.
     */
    private void dispatchOrderedCommitCompliantIndexMessage(IndexMessage message) throws BradatoException {
        assertNotInMessageGroup();
        dispatchDocumentsInQueue();
        if(isOrderedCommits())
            waitForCompletion();
        sendMessage(message);
    }

    @Override
    public void sendQueuedDocuments() throws BradatoException {
        assertNotInMessageGroup();
        dispatchDocumentsInQueue();
    }

    /**
     * @param  doc the object for which to determine its approximate size
     * @return the number of bytes that this document consumes
     */
    protected long getDocSize(IngestDocument doc) {
        return doc.getEstimatedSize();
    }

    /**
     * A batch is flushed before it would exceed maxBatchSizeBytes. With a 5 MB limit, 4 MB queued
     * and a 2 MB document, the 4 MB batch is sent and a new one starts at 2 MB. A single document
     * larger than the limit is sent alone. A limit of 0 or less leaves only the count limit.
     */
    protected void batchDocument(IngestDocument doc) throws BradatoException {
        if (maxBatchSizeBytes > 0) {
            long docSizeBytes = getDocSize(doc);
            // Check to see if queue batch + incoming doc is already too large,
            // if so then dispatch queued batch before adding this doc.
            if ((batchSizeBytes + docSizeBytes) > maxBatchSizeBytes) {
                dispatchDocumentsInQueue();
            }

            // queue up doc
            documentBatchQueue.add(doc);
            batchSizeBytes += docSizeBytes;

            // check to see if we have filled bucket and should dispatch
            if ((batchSizeBytes >= maxBatchSizeBytes) || (documentBatchQueue.size() >= documentBatchSize)) {
                dispatchDocumentsInQueue();
            }
        } else {
            // queue up doc
            documentBatchQueue.add(doc);
            //see if we have filled bucket and should dispatch
            if (documentBatchQueue.size() >= documentBatchSize) {
                dispatchDocumentsInQueue();
            }
        }
    }

    protected void dispatchDocumentsInQueue() throws BradatoException {
        int batchSize = documentBatchQueue.size();
        if (batchSize != 0) {
            DocumentList batch = new DocumentList(batchSize);
            IngestDocument doc = documentBatchQueue.poll();
            while (doc != null) {
                batch.add(doc);
                doc = documentBatchQueue.poll();
            }
            // The byte tally is reset before sending, so a failed send does not leave the next
            // batch with a stale size.
            batchSizeBytes = 0;
            sendMessage(batch);
        }
    }

    @Override
    public String toString() {
        return String.format("DocumentFeeder(clientId=%s, documentBatchSize=%d, commitInterval=%d, optimizeInterval=%d)", getClientId(), documentBatchSize, commitInterval, optimizeInterval);
    }

    public void setOrderedCommits(boolean orderedCommits) {
        this.orderedCommits = orderedCommits;
    }

    @ConfigurationOption(displayName = "Ordered Commits", description = "if 'Ordered Commits' is enabled")
    public boolean isOrderedCommits() {
        return orderedCommits;
    }

    /**
     * Return maximum number of documents sent in a DocumentList
     */
    @ConfigurationOption(displayName = "Document batch size", description = "the maximum number of documents that will ever be sent as a part of a single DocumentList")
    public int getDocumentBatchSize() {
        return documentBatchSize;
    }

    public void setDocumentBatchSize(int batchSize) {
        this.documentBatchSize = batchSize;
    }

    /**
     * Return maximum size (in MB) of documents sent in a DocumentList
     */
    @ConfigurationOption(displayName = "Maximum document batch size (in megabytes)", description = "the maximum size of documents (in megabytes) that will ever be sent as a part of a single DocumentList")
    public int getMaxBatchSizeMB() {
        // The byte limit is truncated to whole megabytes.
        return (int)(maxBatchSizeBytes/MB);
    }

    public void setMaxBatchSizeMB(int value) {
        maxBatchSizeBytes = value * MB;
    }
    /**
     * Return the threshold for storing data in the content store (in KB)
     */
    @ConfigurationOption(displayName = "Threshold for storing data in content store (in kilobytes)",
            description = "Minimum size required for document content to be stored in the content store (in kilobytes)")
    public int getContentStoreThresholdKB() {
        return contentStoreThresholdBytes / KB;
    }

    public void setContentStoreThresholdKB(int value) {
        contentStoreThresholdBytes = value * KB;
    }


    /**
     * @return retrieve number of documents waiting to be sent
     */
    public long getDocumentsQueued() {
        return documentBatchQueue.size();
    }

    public void setCommitInterval(int commitInterval) {
        this.commitInterval = commitInterval;
    }

    @ConfigurationOption(displayName = "Commit Interval", description = "interval (in documents) on which an automatic commit messages will be sent to AIE")
    public int getCommitInterval() {
        return commitInterval;
    }

    public void setOptimizeInterval(int optimizeInterval) {
        this.optimizeInterval = optimizeInterval;
    }

    @ConfigurationOption(displayName = "Optimize Interval", description = "interval (in documents) on which an automatic optimize messages will be sent to AIE")
    public int getOptimizeInterval() {
        return optimizeInterval;
    }

    public void setIngestWorkflowName(String value) {
        ingestWorkflowName = value;
    }

    @ConfigurationOption(displayName = "Ingest Workflow", description = "Ingest workflow")
    public String getIngestWorkflowName() {
        return ingestWorkflowName;
    }

    @ConfigurationOption(displayName = "Size To Domain Map", description = "Minimum size of document batch to domain mapping. Megabytes are used as the unit for the size",
            formEntryClass = "com.bradato.gwt.model.form.client.entries.String2StringMapEntry")
    public Map<String, String> getSizeToDomain() {
        return sizeToDomain;
    }

    /**
     * Every key must parse as an integer of at least 0. A key of 0 matches every message. Keys are
     * rebuilt on each call, and an invalid key throws before the map is stored.
     */
    public void setSizeToDomain(Map<String, String> sizeToDomainMap) {
        // drop the sizes of any previously set map
        keys.clear();
        if ((sizeToDomainMap != null) && !sizeToDomainMap.isEmpty()) {
            for (String key : sizeToDomainMap.keySet()) {
                try {
                    int keyInt = Integer.parseInt(key);
                    if (keyInt < 0) {
                        //0(MB) is the minimum valid size meaning whatever domain
                        //      is there will be able to handle any document
                        throw new IllegalArgumentException(String.format(
                            "Size: %s for domain: %s must be a valid number that is bigger than or equal to 0(MB) ",
                            key, sizeToDomainMap.get(key)));
                    } else {
                        keys.add(keyInt);
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Size must be integers");
                }
            }

            //now sort the keys ascending since we'll go through
            //and match to the largest size possible
            Collections.sort(keys);
        }

        sizeToDomain = sizeToDomainMap;
    }

    /**
     * Marks the current client as inactive. If no messages are sent, nothing happens.
     * @throws BradatoException if an error occurs
     */
    protected void makeInactive() throws BradatoException {
        UUID clientIdToUse = (dependsOn != null && !messageSentForCurrentClientId) ? dependsOn : clientId;
        makeInactive(clientIdToUse);
    }

    private void makeInactive(UUID clientIdToUse) throws BradatoException {
        // A feeder that never sent anything has no audit client to deactivate. The lock keeps
        // clientHeartbeat from reporting after this runs.
        if(messagesSent > 0) {
            synchronized (inactiveMutex) {
                active = false;
                this.serviceFactory.getService(AuditWriterApi.class).makeInactive(clientIdToUse);
            }
        }
    }

    /**
     * Send a heartbeat for the current client, as long as it has not been made inactive.
     * @throws BradatoException if an error occurs
     */
    public void clientHeartbeat() throws BradatoException {
        UUID clientIdToUse = (dependsOn != null && !messageSentForCurrentClientId) ? dependsOn : clientId;
        synchronized (inactiveMutex) {
            if(active) {
                this.serviceFactory.getService(AuditWriterApi.class).clientHeartbeat(clientIdToUse);
            }
        }
    }

    /**
     * An IOException wrapped in the BradatoException is rethrown as it is. Any other cause is
     * wrapped.
     */
    public void close() throws IOException {
        try {
            makeInactive();
        } catch (BradatoException ex) {
            if(ex.getCause() instanceof IOException)
                throw (IOException)ex.getCause();
            throw new IOException(ex);
        }
    }

    public boolean isCompleted() throws BradatoException {
        UUID clientIdToUse = (dependsOn != null && !messageSentForCurrentClientId) ? dependsOn : clientId;
        AuditClientSummary summary = getAuditReader().getSummary(clientIdToUse);
        // A client with no audit summary is treated as complete.
        return summary == null || summary.isComplete();
    }

    /**
     * @return the waitForCompletionTimeout
     */
    public long getWaitForCompletionTimeout() {
        return waitForCompletionTimeout;
    }

    /**
     * Set the default timeout to wait for docs to be completed, or -1 for wait indefinitely
     * @param waitForCompletionTimeout the waitForCompletionTimeout to set
     */
    public void setWaitForCompletionTimeout(long waitForCompletionTimeout) {
        this.waitForCompletionTimeout = waitForCompletionTimeout;
    }

    public String getMessageDefaultDomain() {
        return defaultMessageDomain;
    }

    public void setDefaultMessageDomain(String defaultDomain) {
        this.defaultMessageDomain = defaultDomain;
    }
}
