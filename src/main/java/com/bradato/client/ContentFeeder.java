package com.bradato.client;

import com.bradato.messages.BulkUpdate;
import com.bradato.messages.Commit;
import com.bradato.messages.DocumentList;
import com.bradato.messages.DocumentReceiverResponse;
import com.bradato.messages.Finished;
import com.bradato.messages.IndexMessage;
import com.bradato.messages.Optimize;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.Refresh;
import com.bradato.model.BradatoException;
import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ConfigurationOption;
import com.bradato.model.ContentPointer;
import com.bradato.model.DefaultEndpoints;
import com.bradato.model.WorkflowQueue;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.ContentStoreError;
import com.bradato.model.error.PlatformError;
import com.bradato.model.query.Query;
import com.bradato.model.query.QueryString;
import com.bradato.model.security.BradatoAcl;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.model.security.BradatoPrincipalKey;
import com.bradato.model.security.SecurityFeeder;
import com.bradato.model.security.SecurityUtils;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;
import com.bradato.util.stream.ByteArrayInputStreamBuilder;
import com.bradato.util.stream.FileInputStreamBuilder;
import com.bradato.util.stream.NonRestartableInputStreamBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * An object which facilitates feeding documents and message into the Bradato ingest service.  This includes managing a set of documents
 * to batch them when sending.  It can also be configured to commit or optimize after every number of documents added and uses
 * the messageResultUri to determine if all fed documents have been committed.
 */
public class ContentFeeder implements SecurityFeeder, com.bradato.sdk.client.IngestClient, HasSecurityCredentials {

	public static final String DEFAULT_WORKFLOW = "ingest";
	public static final int DEFAULT_BATCH_SIZE_COUNT = 5000;
	public static final int DEFAULT_BATCH_SIZE_MB = 5;

	/**
	 * The default workflow used by {@link ContentFeeder} when documents are fed into Bradato's ingest service.  
	 */
	 public static final WorkflowQueue DEFAULT_WORKFLOW_QUEUE = new WorkflowQueue(DEFAULT_WORKFLOW);

	private static final long MB = 1024*1024;
	private static final int KB = 1024;
	private static final String DEFAULT_CONTENT_STORE_THRESHOLD_KB = "64";    // default threshold for putting content in the content store

	protected final BradatoLogger log = BradatoLogger.getLogger(getClass());
	
	/**
	 * URI for receiving documents for ingest.
	 */
	private String ingestUri;

	/**
	 * URI for receiving results for fed documents
	 */
	private String messageResultUri;
	
	/**
	 * URI for retrieving content by content id
	 */
	private String contentStoreUri;

	/** 
	 * True if ordered commits mode has been enabled.
	 */
	private boolean orderedCommits = Boolean.parseBoolean(System.getProperty("orderedCommits", "true"));

	/**
	 * The workflow that documents will be fed through
	 */
	private WorkflowQueue ingestWorkflow = DEFAULT_WORKFLOW_QUEUE;

	/**
	 * The client used to store content.  The store() method from this client is returned by the put() methods
	 * in this class.  May be null if desired contentstore is not available on the configured server.
	 */
	private ContentStoreClient contentStoreClient = null;

	/**
	 * The client used to actually send documents to the ingest service.
	 */
	private IngestClient ingestClient = null;

	/**
	 * The client used to communicate with the messageResults service and receive results of document ingest.
	 */
	private MessageResultManager messageResultManager = null;

	/**
	 * Optional hooks for the DocumentFeeder owner to take action when a messageResult is received.
	 */
	private MessageResultListener listener = new LoggingResultListener();

	/**
	 * Optional hooks for the DocumentFeeder owner to take action when a messageResult is received.
	 */
	private com.bradato.sdk.client.MessageResultListener sdkListener;

	/**
	 * The number of ms between requests to the MessageResultService while the ContentFeeder is waiting
	 * for a group of sent documents to have messageResults returned for them.
	 */
	private long messageResultPollingInterval = -1;

	/**
	 * True once {@link #connect()} has been called and until {@link #disconnect()} is called.
	 */
	private boolean connected = false;

	/**
	 * The number of documents that will automatically be sent before a commit command is sent to commit all documents committed so far.  
	 * The default is <br>
	 * 0 which means that no automatic commits will occur
	 */
	private int commitInterval = 0;

	/**
	 * The number of documents that will automatically be sent before an optimize message is sent to optimize
	 * the index.  The default is zero which means that no optimizes will occur.
	 */
	private int optimizeInterval = 0;

	/**
	 * The number of documents that have been fed to the ContentFeeder.
	 */
	private long documents = 0;

	/**
	 * The number of queued documents at which they are sent as a DocumentList to the DocumentReceiverServer
	 */
	private int documentBatchSize = 1;

	private long maxBatchSizeBytes = MB * DEFAULT_BATCH_SIZE_MB;              // maximum document batch size in bytes
	private long batchSizeBytes = 0;                                          // bytes in the current outgoing batch
	/**
	 * The property is in kilobytes and is read once per instance. A non-numeric value makes the
	 * constructor throw.
	 */
	private int contentStoreThresholdBytes = Integer.parseInt(System.getProperty("store.content.inmemory.threshold", DEFAULT_CONTENT_STORE_THRESHOLD_KB)) * KB;   // Threshold for storing content in the content store (in bytes)

	/**
	 * The queue that holds a small number of documents before they are sent as a DocumentList.
	 */
	private final Queue<BradatoDocument> documentBatchQueue = new LinkedList<>();

	/**
	 * Static fields added to every fed document
	 */
	private Map<String, Object> staticFields = new LinkedHashMap<>();

	/**
	 * 1000 × 60 × 60 = 3,600,000 ms. This is the wait-for-completion timeout when the
	 * bradato.waitForCompletionTimeout property is not set.
	 */
	private static final long ONE_HOUR_IN_MILLISECONDS = 1000L * 60L * 60L;

	/**
	 * The number of milliseconds to wait for an Ordered Commit or when waitForCompletion() is called if
	 * the {@link System} property "bradato.waitForCompletionTimeout" is set, its value will be used rather than this one hour default value.
	 */
	private long waitForCompletionTimeout = Long.valueOf(System.getProperty("bradato.waitForCompletionTimeout",
			Long.toString(ONE_HOUR_IN_MILLISECONDS)));

	/**
	 * The number of milliseconds to wait in between flushes while waiting for completion.  The default is 60 seconds.
	 * This can be overridden by setting the "waitFlushInterval" or the "orderedCommitsFlushInterval" {@link System} property.
	 * Setting this to <= 0 disables this feature.
	 */
	private long waitFlushInterval = (System.getProperty("waitFlushInterval") != null ? Long
			.valueOf(System.getProperty("waitFlushInterval")) : Long.valueOf(System.getProperty(
			"orderedCommitsFlushInterval", "60000")));

	/**
	 * A flag used to indicate that an automatic and scheduled commit should occur, once the current message group is ended.
	 */
	private boolean doAutoCommitAfterMessageGroup = false;

	/**
	 * A flag used to indicate that an automatic and scheduled optimize should occur, once the current message group is ended.
	 */
	private boolean doAutoOptimizeAfterMessageGroup = false;

	/** If true the sending client will synchronously send its document to the ingest server.  If false, the sending client 
	 * will serialize, buffer and then send (on a background thread) documents.
	 */
	private boolean sendSynchronously = true;

	private Map<String, String> sizeToDomain;
	private String defaultMessageDomain;

	private final Object inactiveMutex = new Object();
	private boolean active = true;

	/**
	 * The number of documents whose message results were given up on after a waitForCompletion() timeout.
	 */
	private volatile long numAbortedMessageResults = 0L;

	/**
	 * The number of contents that put() kept in memory, and that it stored in the content store.
	 */
	private volatile long inmemCnt = 0;
	private volatile long contentStoreCnt = 0;

	/**
	 * Basic CTOR.  Clients need to set setters once the ContentFeeder has been instantiated.
	 */
	public ContentFeeder() {
		init("node://documentReceiver", "node://documentResultReceiver", "node://contentStore");
	}
	
	/**
	 * CTOR which requires a host and port but will construct the default endpoints from those.  If you need a custom URI
	 * for just one or another of these, use the CTOR that takes the endpoint URIs.
	 * @param host the host to use for all remote endpoints
	 * @param port the port to use for all remote endpoints
	 */
	public ContentFeeder(String host, int port) throws BradatoException {
		init(DefaultEndpoints.getRemoteDocumentReceiver(host, port), DefaultEndpoints.getRemoteMessageResultReceiver(host, port), DefaultEndpoints.getRemoteContentStore(host, port));
	}

	/**
	 * CTOR which sets the URIs to use for ingest and communication about the ingest.
	 * @param ingestUri The URI to send ingest messages to
	 * @param messageResultUri The URI to use to get results about the ingest traffic.  This is also used to determine if all fed documents
	 * have finished processing.
	 */
	public ContentFeeder(String ingestUri, String messageResultUri) {
		// No content store URI is set, so connect() skips creating a content store client and
		// put() keeps content in memory.
		init(ingestUri, messageResultUri, null);
	}

	/**
	 * CTOR which sets the URIs to use for ingest, communication about the ingest, and retrieving content by contentId.
	 * @param ingestUri The URI to send ingest messages to
	 * @param messageResultUri The URI to use to get results about the ingest traffic.  This is also used to determine if all fed documents
	 * have finished processing.
	 * @param contentStoreUri The URI to use for retrieving content from the content store.
	 */
	public ContentFeeder(String ingestUri, String messageResultUri, String contentStoreUri) {
		init(ingestUri, messageResultUri, contentStoreUri);
	}

	private void init(String ingestUri, String messageResultUri, String contentStoreUri) {
		this.ingestUri = ingestUri;
		this.messageResultUri = messageResultUri;
		this.contentStoreUri = contentStoreUri;
		
		log.debug("Ordered Commits is set to %b for ingestUri=%s and messageResultUri=%s", orderedCommits, ingestUri, messageResultUri);
	}
	
	public String getClientId() {
		// Null until the first connect() creates the ingest client.
		return ingestClient == null ? null : ingestClient.getClientId();
	}

	/**
	 * URI of the content store for retrieving content by contentId.
	 */
	@ConfigurationOption (displayName = "Content Store URI", description = "URI of content store")
	public String getContentStoreUri() {
		return contentStoreUri;
	}

	public long getDocumentsSent() {
		// Zero before the first connect. After a disconnect, the count comes from the last client.
		if(ingestClient == null) {
			return 0;
		} else {
			return ingestClient.getDocumentsSent();
		}
	}

	public long getDeleteByQuerySent() {
		if(ingestClient == null) {
			return 0;
		} else {
			return ingestClient.getDeleteByQuerySent();
		}
	}

	/**
	 * The number of documents fed to this client (via {@link #feed(com.bradato.model.document.BradatoDocument...)}) since {@link #connect()} last opened a connection.
	 */
	public long getDocumentsFed() {
		// Counts documents and delete documents passed through internalFeed since the last
		// connect, not documents confirmed by the server.
		return documents;
	}

	/**
	 * Returns the {@link MessageResultListener}
	 */
	public MessageResultListener getMessageResultListener() {
		return listener;
	}
	
	/**
	 * Sets the {@link MessageResultListener}, it is highly recommended to set the message result listener before the
	 * connection to the message result URI is established in order to report errors that occur on connect for the
	 * MessageResultManager and MessageResultClient.
	 */
	public void setMessageResultListener(MessageResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the {@link MessageResultListener} to listen for completion events in MessageResults.
	 * It is highly recommended to set the message result listener before the connection to the message result URI is established in order to report errors that occur on connect for the
	 * MessageResultManager and MessageResultClient.
	 */
	public void setMessageResultListener(com.bradato.sdk.client.MessageResultListener listener) {
		this.sdkListener = listener;
	}

	/**
	 * The static field values sent to the document receivers on all fed documents.
	 * @return the staticFields
	 */
	@ConfigurationOption(displayName = "Static Field Values", description = "Enter field names and values that are added to every document", formEntryClass = "com.bradato.gwt.model.form.client.entries.String2StringMapEntry")
	public Map<String, Object> getStaticFields() {
		return staticFields;
	}

	/**
	 * Sets the static fields to use on all ingested documents.  This cannot be updated while the ContentFeeder
	 * has an active connection (ie. {@link #connect()} has been called and {@link #disconnect()} has not been called.)
	 * @param fields The list of key/value pairs to set on all ingested documents
	 * @throws IllegalStateException if an ingest is in progress and this must be set before ingest begins.
	 */
	public void setStaticFields(Map<String, Object> fields) {
		// Passing the map already held returns before the connected check, so that call is allowed
		// while connected.
		if(fields==staticFields) return;
		
		if (isConnected()) {
			throw new IllegalStateException("Static fields cannot be updated while connected.");
		}
		this.staticFields = fields;
	}
	
	/**
	 * Sets the given field to the given value on all ingested documents.  This cannot be updated while the ContentFeeder
	 * has an active connection (ie. {@link #connect()} has been called and {@link #disconnect()} has not been called.)
	 * @param name field name
	 * @param value field value
	 * @throws IllegalStateException if an ingest is in progress and this must be set before ingest begins.
	 */
	public void addStaticField(String name, Object value) {
		if (isConnected()) {
			throw new IllegalStateException("Static fields cannot be updated while connected");
		}
		
		// A map set to null by setStaticFields is replaced here with an empty insertion-ordered
		// map.
		if(staticFields == null) {
			staticFields = new LinkedHashMap<>();
		}
		
		staticFields.put(name, value);
	}
	
	/**
	 * Opens a connection with the DocumentReceiverServer to allow DocumentLists to be sent.
	 */
	public void connect() throws BradatoException {
		// connect() is idempotent. Every feed, send and delete path calls it. Once connected, it
		// only rethrows any fatal error the message result manager has recorded.
		if (!connected) {
			// The ingest client must be created first, because its client id is used to build the
			// message result client.
			ingestClient = new IngestClient(ingestUri);
			ingestClient.setClientWorkflow(ingestWorkflow);
			ingestClient.setStaticFields(staticFields);
			ingestClient.setSendSynchronously(sendSynchronously);
			ingestClient.setSizeToDomainMap(sizeToDomain);
			ingestClient.setDefaultMessageDomain(defaultMessageDomain);
			
			if(!StringUtils.isBlank(getContentStoreUri())) {
				try {
					contentStoreClient = createContentStoreClient();
				} catch(ContentStoreClientFactory.ContentStoreMissingException e) {
					// specific exception check to make sure the desired contentstore isn't a custom location
					if(e.getValidContentStores().size() == 0 && e.getDesiredStore().equals("node://contentStore")) {
						log.warn(ContentStoreError.INVALID_URI, "Default content store is not configured, no content will be stored");
					} else {
						throw e;
					}
				}
			}
			
			if (!StringUtils.isBlank(messageResultUri)) {
				MessageResultClient resultClient = createMessageResultClient();
				// The SDK listener takes precedence. If both listeners are null, no new manager is
				// created and messageResultManager keeps whatever value it had.
				if (this.sdkListener!=null) {
					messageResultManager = createMessageResultManager(resultClient, sdkListener);
				} else if (listener!=null) {
					// This is deprecated, but leave it available here to ensure the hooks still
					// always have a connection and receive all the events until removed.
					messageResultManager = createMessageResultManager(resultClient, listener);
				}
			}
			ingestClient.addIngestMessageListener(messageResultManager);
			
			// Each connection starts with an empty queue, no pending auto-commit or auto-optimize,
			// and a fed-document count of zero.
			documentBatchQueue.clear();
			batchSizeBytes = 0;
			doAutoOptimizeAfterMessageGroup = false;
			doAutoCommitAfterMessageGroup = false;
			documents = 0;
			
			log.info("Connected client %s to %s", ingestClient.getClientId(), ingestUri);
			// The flag is set last, so a failure in the steps above leaves the feeder disconnected
			// and a later connect() retries the whole setup.
			connected = true;
		} else if (messageResultManager!=null) {
			messageResultManager.checkFatalClientException();
		}
	}
	
	/**
	 * Creates a message result client to use when receiving message results
	 * @return the client to use for getting message results
	 */
	protected MessageResultClient createMessageResultClient() throws BradatoException {
		return new MessageResultClient(ingestClient.getClientId(), messageResultUri);
	}
	
	/**
	 * Creates a content store client to use when retrieving content from the ingest service.
	 */
	protected ContentStoreClient createContentStoreClient() throws BradatoException {
		return ContentStoreClientFactory.createContentStoreClient(this.contentStoreUri);
	}

	/**
	 * Creates the MessageResultManager to use when the ContentFeeder is run in orderedCommit mode.
	 * @param client The MessgeResultClient being used by the feeder to retrieve message results from the server.
	 * @return The MessageResultManager to use.  If this is null then the feeder will not need to wait
	 * after sending commit messages to make sure all documents are committed.
	 */
	@Deprecated
	protected MessageResultManager createMessageResultManager(MessageResultClient client,
			MessageResultListener newListener) throws BradatoException {
		return new DefaultMessageResultManager(client, newListener, messageResultPollingInterval);
	}

	/**
	 * Creates the MessageResultManager to use when the ContentFeeder is run in orderedCommit mode.
	 * @param client The MessgeResultClient being used by the feeder to retrieve message results from the server.
	 * @return The MessageResultManager to use.  If this is null then the feeder will not need to wait
	 * after sending commit messages to make sure all documents are committed.
	 */
	@Deprecated
	protected MessageResultManager createMessageResultManager(MessageResultClient client,
			MessageResultListener newListener, boolean stateChangesAreCumulative) throws BradatoException {
		return new DefaultMessageResultManager(client, newListener, messageResultPollingInterval,
				stateChangesAreCumulative);
	}

	/**
	 * Creates the MessageResultManager to use when the ContentFeeder is run in orderedCommit mode.
	 * @param client The MessgeResultClient being used by the feeder to retrieve message results from the server.
	 * @return The MessageResultManager to use.  If this is null then the feeder will not need to wait
	 * after sending commit messages to make sure all documents are committed.
	 */
	protected MessageResultManager createMessageResultManager(MessageResultClient client,
			com.bradato.sdk.client.MessageResultListener newListener) throws BradatoException {
		return new DefaultMessageResultManager(client, newListener, messageResultPollingInterval);
	}

	/**
	 * Creates the MessageResultManager to use when the ContentFeeder is run in orderedCommit mode.
	 * @param client The MessgeResultClient being used by the feeder to retrieve message results from the server.
	 * @return The MessageResultManager to use.  If this is null then the feeder will not need to wait
	 * after sending commit messages to make sure all documents are committed.
	 */
	protected MessageResultManager createMessageResultManager(MessageResultClient client,
			com.bradato.sdk.client.MessageResultListener newListener, boolean stateChangesAreCumulative) throws BradatoException {
		return new DefaultMessageResultManager(client, newListener, messageResultPollingInterval,
				stateChangesAreCumulative);
	}

	/**
	 * Finishes sending any queued document and then close the connection with the DocumentReceiverServer. It will also shutdown the {@link MessageResultManager},
	 * even if sending fails.
	 */
	public void disconnect() throws BradatoException {
		if (connected) {
			log.trace("Disconnecting %s ", getClientId());
			// Queued documents and the Finished message are sent while connected is still true.
			// Set connected to false first and send() would call connect() and open a new
			// connection.
			try {
				dispatchDocumentsInQueue();
				sendFinished();
			} finally {
				if (messageResultManager != null) {
					messageResultManager.shutdown();
				}
				connected = false;
			}
			log.info("Disconnected client %s", getClientId());
		}
	}
	
	/**
	 * Sends the given documents to the document receiver for ingest.  Documents may be
	 * sent in a batch and should not be assumed to be immediately ingested by the server.
	 * To force a batch to be sent, use {@link #flush()}.
	 * @param docs
	 * @throws BradatoException
	 */
	public void feed(BradatoDocument... docs) throws BradatoException {
		for (BradatoDocument doc : docs) {
			internalFeed(doc);
		}
	}
	
	/**
	 * Sends the given documents to the document receiver for ingest.  Documents may be
	 * sent in a batch and should not be assumed to be immediately ingested by the server.
	 * To force a batch to be sent, use {@link #flush()}.
	 * @param docs
	 * @throws BradatoException
	 */
	public void feed(Iterable<BradatoDocument> docs) throws BradatoException {
		for (BradatoDocument doc : docs) {
			internalFeed(doc);
		}
	}
	
	/**
	 * Attaches the given ACL to the document and feeds it.
	 * @param doc the document to feed
	 * @param acl the ACL to attach
	 */
	public void feed(BradatoDocument doc, BradatoAcl acl) throws BradatoException {
		feed(SecurityUtils.attachAcl(doc, acl));
	}

	/**
	 * Converts a security principal into a special bradato document and feeds it to the ContentFeed.
	 * @param principal
	 * @throws BradatoException
	 */
	public void feed(BradatoPrincipal principal) throws BradatoException {
		feed(SecurityUtils.createIngestDocument(principal));
	}

	/**
	 * Feeds a delete document for the principal with the provided key.
	 * @param key The key of the principal to delete.
	 * @throws BradatoException If there was an error sending the delete.
	 */
	public void deletePrincipal(BradatoPrincipalKey key) throws BradatoException {
		feed(SecurityUtils.createDeleteDocument(key));
	}

	/**
	 * Sends the given documents to the document receiver for ingest.
	 * <p>
	 *     Note, do not call this or the {@link #send(com.bradato.model.document.BradatoDocument...)}
	 *     method with large amounts of documents, instead call {@link #feed(com.bradato.model.document.BradatoDocument...)}
	 *     so that the user code doesn't need to handle batches, or if it must call this method please break the documents into
	 *     smaller batches.
	 * </p>
	 * @param docs the documents to send - note larger sets are more efficiently handled using {@link #feed(com.bradato.model.document.BradatoDocument...)} or {@link #send(java.util.Collection)}.
	 * @return the response from the document receiver
	 */
	@Deprecated
	public DocumentReceiverResponse send(BradatoDocument... docs) throws BradatoException {
		// These deprecated sends go straight to the ingest client and bypass the batch queue,
		// commit intervals and ordered commits.
		connect();
		return ingestClient.send(docs);
	}

	/**
	 * Sends a collection of documents to the document receiver for ingest.
	 * <p>
	 *     Note, do not call this or the {@link #send(IndexMessage)} method with large amounts of documents, instead call 
	 *     {@link #feed(com.bradato.model.document.BradatoDocument...)}
	 *     or {@link #feed(Iterable)} so that the user code doesn't need to handle batches, or if it must call this method 
	 *     please break the documents into smaller batches.
	 * </p>
	 * @param docs the documents to send
	 * @return the response from the document receiver
	 * @throws BradatoException 
	 */
	@Deprecated
	public DocumentReceiverResponse send(Collection<BradatoDocument> docs) throws BradatoException {
		connect();
		return ingestClient.send(docs);
	}

	/**
	 * Sends the given documents to the document receiver for ingest.
	 * <p>
	 *     Note, do not call this or the {@link #send(IndexMessage)} method with large amounts of documents, instead call 
	 *     {@link #feed(com.bradato.model.document.BradatoDocument...)}
	 *     or {@link #feed(Iterable)} so that the user code doesn't need to handle batches, or if it must call this method 
	 *     please break the documents into smaller batches.
	 * </p>
	 * @param docs the documents to send
	 * @return the response from the document receiver
	 * @throws BradatoException 
	 */
	@Deprecated
	public DocumentReceiverResponse send(DocumentList docs) throws BradatoException {
		connect();
		return ingestClient.send(docs);
	}

	/**
	 * Sends an index message (commit, optimize,...) to the document receiver for processing.
	 * If there are outstanding individual documents waiting to be sent, this will flush them
	 * before sending the message.  If the message is a commit {@link com.bradato.messages.Commit},
	 * optimize {@link com.bradato.messages.Optimize}, or refresh {@link com.bradato.messages.Refresh},
	 * the behavior is altered if we are in ordered commits mode: the feeder first waits for the
	 * MessageResultManager to report that all sent documents have completed.
	 * <p>
	 *     Note, do not call this or the {@link #send(IndexMessage)} method with large amounts of documents, instead call 
	 *     {@link #feed(com.bradato.model.document.BradatoDocument...)}
	 *     or {@link #feed(Iterable)} so that the user code doesn't need to handle batches, or if it must call this method please break
	 *     the documents into smaller batches.
	 * </p>
	 * @param msg the message to send
	 * @return the response from the document receiver
	 * @throws BradatoException 
	 */
	@Deprecated
	public DocumentReceiverResponse send(IndexMessage msg) throws BradatoException {
		connect();
		// Only Commit, Refresh and Optimize go through the ordered path. Any other message just
		// flushes the queue first and is sent straight away.
		if (msg instanceof Commit || msg instanceof Refresh || msg instanceof Optimize) {
			return (DocumentReceiverResponse) dispatchOrderedCommitCompliantIndexMessage(msg);
		} else {
			dispatchDocumentsInQueue();
			return (DocumentReceiverResponse) ingestClient.sendMessage(msg);
		}	
	}

	/**
	 * Same as {@link #send(IndexMessage)} but returns void.
	 * <b>
	 *     Note the method should be used for emitting small index messages only. Do not call this with large amounts of data, 
	 *     instead call
	 *     {@link #feed(com.bradato.model.document.BradatoDocument...)}
	 *     or {@link #feed(Iterable)} so that the user code doesn't need to handle batches, or if it must call this method 
	 *     please break
	 *     the documents into smaller batches.
	 * </b>
	 * @param msg the message to send
	 * @throws BradatoException 
	 */
	public void sendIndexMessage(IndexMessage msg) throws BradatoException {
		send(msg);
	}

	/**
	 * Tells the destination that this connection has finished sending its documents.
	 */
	protected void sendFinished() throws BradatoException {
		// Goes through send(IndexMessage), so queued documents are dispatched before Finished.
		send(new Finished());
	}

	/**
	 * Feeds delete documents for the provided document IDs.
	 * Deleting a document is an asynchronous operation.  The {@link #waitForCompletion()} method will return when the delete is
	 * detected as complete.
	 * @param ids The id(s) of the document to send the delete message for.
	 * @throws BradatoException If there is an error sending the delete message.
	 */
	public void delete(String... ids) throws BradatoException {
		for(String id : ids) {
			BradatoDocument doc = new BradatoDocument(id);
			// Deletes are queued like documents and count toward commit and optimize intervals.
			doc.setMode(DocumentMode.DELETE);
			internalFeed(doc);
		}
	}

	/**
	 * Feeds delete documents for the provided document IDs.
	 * Deleting a document is an asynchronous operation.  The {@link #waitForCompletion()} method will return when the delete is
	 * detected as complete.
	 * @param ids The id(s) of the document to send the delete message for.
	 * @throws BradatoException If there is an error sending the delete message.
	 */
	public void delete(Collection<String> ids) throws BradatoException {
		delete(ids.toArray(new String[ids.size()]));
	}

	/**
	 * Sends a delete by query message to the server for the provided queue and query.
	 * This will erase all content from the index queue that matches the query.
	 * The deletion of the documents is an asynchronous operation that may take a while
	 * to complete.
	 * @param queryWorkflows The workflow queue to send the delete query to
	 * @param query The query to match against resident documents
	 * @throws BradatoException If there is an error sending the delete by query message.
	 */
	public void deleteByQuery(WorkflowQueue queryWorkflows, Query query) throws BradatoException {
		connect();
		// Queued documents go out before the delete so it is applied after them.
		dispatchDocumentsInQueue();
		ingestClient.deleteByQuery(queryWorkflows, query);		
	}

	/**
	 * Sends a delete by query message to the server for the provided queue and query.
	 * This will erase all content from the index queue that matches the query.
	 * The deletion of the documents is an asynchronous operation that may take a while
	 * to complete.
	 * @param queryWorkflows The workflow queue to send the delete query to
	 * @param queryString The query to match to resident documents
	 * @param queryLanguage The language of the query, this determines the type of query object generated.
	 * @throws BradatoException If there is an error sending the delete by query message.
	 */
	public void deleteByQuery(WorkflowQueue queryWorkflows, String queryString, String queryLanguage) throws BradatoException {
		deleteByQuery(queryWorkflows, new QueryString(queryString, queryLanguage));
	}

	/**
	 * Sends a delete by query message to the server for the provided queue and query.
	 * This will erase all content from the index queue that matches the query.
	 * The deletion of the documents is an asynchronous operation that may take a while
	 * to complete.
	 * @param queryWorkflows The workflow to send the delete query to
	 * @param query The query to match against resident documents
	 * @throws BradatoException If there is an error sending the delete by query message.
	 */
	public void deleteByQuery(String queryWorkflows, Query query, boolean doFastDelete) throws BradatoException {
		connect();
		dispatchDocumentsInQueue();
		ingestClient.deleteByQuery(queryWorkflows, query, doFastDelete);
	}

	/**
	 * Sends a delete by query message to the server for the provided query, without a query workflow.
	 * This will erase all content from the index that matches the query.
	 * The deletion of the documents is an asynchronous operation that may take a while
	 * to complete.
	 * @param query The query to match against resident documents
	 * @throws BradatoException If there is an error sending the delete by query message.
	 */
	public void deleteByQuery(Query query, boolean doFastDelete) throws BradatoException {
		connect();
		dispatchDocumentsInQueue();
		// The cast selects the WorkflowQueue overload for a null workflow.
		ingestClient.deleteByQuery((WorkflowQueue)null, query, doFastDelete);
	}

	/**
	 * Sends the bulk update after the queued documents, with the static fields set on its
	 * template document. Like every BulkUpdate it is sent synchronously.
	 * @param message the update to send
	 * @throws BradatoException If there is an error sending the message.
	 */
	public void bulkUpdate(BulkUpdate message) throws BradatoException {
		connect();
		dispatchDocumentsInQueue();
		if (staticFields != null && !staticFields.isEmpty()) {
			ingestClient.appStaticFields(message.getDocument());
		}
		ingestClient.sendMessage(message);
	}


	/**
	 * Tells the ContentFeeder that subsequent messages should be sent as a message group.
	 * 
	 * All subsequent messages are sent in the same message group until {@link #endMessageGroup()} is called.
	 * @throws BradatoException 
	 */
	public void startMessageGroup() throws BradatoException {
		connect();
		ingestClient.startMessageGroup();
		// Starting a group discards any auto-commit or auto-optimize still flagged from before.
		doAutoCommitAfterMessageGroup = false;
		doAutoOptimizeAfterMessageGroup = false;
	}

	/**
	 * Ends the current message group.  All subsequent messages will not be sent in the message group.
	 * Any automatic commit or optimize scheduled during the group is sent afterwards.
	 */
	public void endMessageGroup() throws BradatoException {
		connect();
		dispatchDocumentsInQueue();
		// Queued documents are dispatched before the group closes so they belong to it. Only then
		// can the auto commit or optimize run, since those are refused inside a group.
		ingestClient.endMessageGroup();
		
		// The flag is cleared in finally, so a failed auto-commit is not retried at the next group
		// end. The commit runs before the optimize.
		if(doAutoCommitAfterMessageGroup) {
			try {
				commit();
			} finally {
				doAutoCommitAfterMessageGroup = false;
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
	 * Returns true if there is a message group in progress
	 * @return true if connected and a message group is in progress
	 */
	public boolean isMessageGroupInProgress() {
		// Not connected means no group, even if the last client had one open.
		if(!isConnected()) {
			return false;
		} else {
			return ingestClient.isMessageGroupInProgress();
		}
	}

	/**
	 * Asynchronously commit all index changes sent from this client, in the given zones, or in all
	 * zones if none are given.
	 * The methods {@link #waitForCompletion()} can be to wait for the commit to complete.
	 */
	public void commit(String... zones) throws BradatoException {
		connect();
		Commit c = new Commit();
		if(zones != null && zones.length > 0)
			c.setZones(zones);
		dispatchOrderedCommitCompliantIndexMessage(c);
	}

	/**
	 * Asynchronously refresh all index changes sent from this client.
	 * The methods {@link #waitForCompletion()} can be to wait for the refresh to complete.
	 */
	public void refresh() throws BradatoException {
		connect();
		dispatchOrderedCommitCompliantIndexMessage(new Refresh());
	}

	/**
	 * Asynchronously optimize all index changes sent from this client.
	 * The methods {@link #waitForCompletion()} can be to wait for the optimize to complete.
	 */
	public void optimize() throws BradatoException {
		connect();
		dispatchOrderedCommitCompliantIndexMessage(new Optimize());
	}

	/**
	 * Sends all queued documents and flushes the ingest client.
	 * @throws BradatoException if a message group is in progress or sending fails
	 */
	public void flush() throws BradatoException {
		connect();
		assertNotInMessageGroup();
		
		dispatchDocumentsInQueue();
		
		ingestClient.flush();
	}

	private void assertNotInMessageGroup() throws BradatoException {
		// This only throws when connected. Before the first connect there is no ingest client and
		// no group.
		if(this.connected && ingestClient.isMessageGroupInProgress()) {
			throw new BradatoException(PlatformError.CODE_ERROR, "Improper call while a message group is in progress.  End the message group before calling this method");
		}
	}

	/**
	 * Stores the given inputstream in the content store client responsible for delivering 
	 * content for this client's index.  Without a content store client, the content is read into memory.
	 * @param id The ID to store the content under, caller is responsible for generating uniqueness
	 * @param input The InputStream builder to use when creating the content.
	 * @return the pointer to the stored content
	 * @throws BradatoException
	 */
	public ContentPointer put(String id, InputStreamBuilder input) throws BradatoException {
		connect();
		// With no content store client, the whole stream is read into memory, and so is content
		// below the threshold. An IOException is rethrown as an BradatoException carrying the id.
		try (InputStream in = input.createInputStream()) {
			byte[] head = IOUtils.readAsBytes(in, contentStoreThresholdBytes);
			InputStream whole = new SequenceInputStream(new ByteArrayInputStream(head), in);
			if (contentStoreClient == null || head.length < contentStoreThresholdBytes) {
				++inmemCnt;
				return new ByteArrayContentPointer(id, whole);
			}
			++contentStoreCnt;
			return contentStoreClient.store(id, new NonRestartableInputStreamBuilder(whole));
		}
		catch (IOException e) {
			throw new BradatoException(ContentStoreError.IO_ERROR, e, "Error streaming bytes into memory for %s", id);
		}
	}

	public long getInMemCnt() {
		return inmemCnt;
	}

	public long getContentStoreCnt() {
		return contentStoreCnt;
	}
	
	/**
	 * Stores the given inputstream in the content store client responsible for delivering 
	 * content for this client's index.
	 * @param id The ID to store the content under, caller is responsible for generating uniqueness
	 * @param input The InputStream to use when creating the content.
	 * @return the pointer to the stored content
	 * @throws BradatoException
	 */
	public ContentPointer put(String id, InputStream input) throws BradatoException {
		// The stream is wrapped as non-restartable, so it can be read only once.
		return put(id, new NonRestartableInputStreamBuilder(input));
	}
	
	/**
	 * Stores the given file in the content store client responsible for delivering 
	 * content for this client's index.
	 * @param id The ID to store the content under, caller is responsible for generating uniqueness
	 * @param f The file to use when creating the content.
	 * @return the pointer to the stored content
	 * @throws BradatoException
	 */
	public ContentPointer put(String id, File f) throws BradatoException {
		return put(id, new FileInputStreamBuilder(f));
	}
	
	/**
	 * Stores the given byte array in the content store client responsible for delivering 
	 * content for this client's index.
	 * @param id The ID to store the content under, caller is responsible for generating uniqueness
	 * @param bytes The bytes to use when creating the content.
	 * @return the pointer to the stored content
	 * @throws BradatoException
	 */
	public ContentPointer put(String id, byte[] bytes) throws BradatoException {
		return put(id, new ByteArrayInputStreamBuilder(bytes));
	}

	/**
	 * Monitors the outstanding documents to wait for their messageResults to be received, using the
	 * configured waitForCompletionTimeout.  On timeout, each outstanding document is logged and counted
	 * as aborted and the message result state is reset.
	 */
	public boolean waitForCompletion() throws BradatoException {
		
		log.trace("waitForCompletion() called with waitForCompletionTimeout=%d", waitForCompletionTimeout);
		boolean finished = waitForCompletion(waitForCompletionTimeout);
		
		// On timeout, each outstanding document is logged and counted once. The state is then
		// reset so a later wait does not block on documents already given up on.
		if(!finished && messageResultManager != null) {
			ReadOnlyMessageResultState state = messageResultManager.getMessageResultState();
			// The state may be null, or may report no outstanding documents. In either case
			// nothing is counted.
			String docs[] = state == null ? null : state.getOutstandingDocs();
			if(docs != null) {
				for(String doc : docs) {
					numAbortedMessageResults++;
					log.error(ConnectorError.FEED_ERROR, "No message result received for %s within the default %d waitForCompletion timeout.  This document may still be processing and might not be indexed.", doc, waitForCompletionTimeout);
				}
			}
			
			// Only AbstractMessageResultManager exposes a reset. Other managers keep their
			// outstanding documents after a timeout.
			if(messageResultManager instanceof AbstractMessageResultManager) {
				((AbstractMessageResultManager)messageResultManager).resetMessageResultState();
			}
		}
		ReadOnlyMessageResultState results = getMessageResultState();
		Severity severity = results == null ? null : getSeverity(results);
		if (severity != null) {
			log.info("%s: results of ingestion for client %s: %s", severity, getClientId(), results);
		}
		return finished;
	}

	/**
	 * The number of message results that this client stopped waiting for during waitForCompletion() because
	 * the default waitForCompletionTimeout was exceeded.
	 */
	public long getNumAbortedMessageResults() {
		return numAbortedMessageResults;
	}
	
	/**
	 * Sends any queued documents and monitors the outstanding documents to wait for their messageResults to be received.
	 * @param milliseconds the number of milliseconds to wait for message results; a value <= 0 waits until all results are received
	 * @return true if all message results were received or if there is no messageResultManager.
	 */
	public boolean waitForCompletion(long milliseconds) throws BradatoException {
		// Nothing can be outstanding without a connection, so this counts as completed.
		if (!isConnected()) {
			// Technically, this is an error.  However, since there are no documents this
			// could value could just be interpreted as success.
			return true;
		}
		
		// Waiting inside an open message group throws. The queue is dispatched before waiting so
		// queued documents are included.
		assertNotInMessageGroup();
		dispatchDocumentsInQueue();			
		boolean ret = true;
		if (messageResultManager != null)
		{
			log.info("client %s waiting for message results, timeout=%d workflows=%s", ingestClient.getClientId(), milliseconds, ingestClient.getClientWorkflow());
			// A timeout of zero or less loops until every outstanding message result is in. There
			// is no upper bound, and the loop only ends when the manager reports completion or
			// throws.
			if(milliseconds <= 0)//retry forever until all outstanding messages return
			{
				//loop timer data
				long loopWaitTime = 5000;
				String loopTimeProp = System.getProperty("bradato.contentfeeder.loop.logging.time");
				// With the default of 120000 ms and a fixed 5000 ms step, the progress line is
				// logged on every 24th unsuccessful wait. A property value that is not a multiple
				// of 5000 logs only at common multiples; for example, 7000 logs at 35000 ms, 70000
				// ms, and so on.
				long loopLoggingTime = loopTimeProp == null ?  1000 * 60 * 2 : Long.parseLong(loopTimeProp);
				long totalTimeSoFar = 0;
				long totalWaitTimeSinceLastFlush = 0;
				long flushInterval = waitFlushInterval;

				// Each pass waits at most 5000 ms, so progress logging and backend flushes can run
				// between waits.
				while( !messageResultManager.waitForCompletion(loopWaitTime))
				{
					totalTimeSoFar += loopWaitTime;
					totalWaitTimeSinceLastFlush += loopWaitTime;

					if(totalTimeSoFar % loopLoggingTime == 0)
					{
						log.info("Still waiting for documents on client:%s, %s", getClientId(), messageResultManager.getMessageResultState());
					}

					// The flush interval doubles after each flush. With the 60000 ms default,
					// flushes happen after 60 s, then 120 s more, then 240 s more of waiting, so
					// at about 60 s, 180 s and 420 s in total. A value of zero or less never
					// flushes here.
					if(flushInterval > 0 && flushInterval <= totalWaitTimeSinceLastFlush)
					{
						//flush backends to push messages through quicker
						ingestClient.flush();
						totalWaitTimeSinceLastFlush = 0L;
						flushInterval *= 2; //double to slow down the flushes
					}
				}
			}
			else
				ret = messageResultManager.waitForCompletion(milliseconds);
		}
		return ret;
	}
	
	/**
	 * Returns true if all message results have been received or there is no messageResultManager. 
	 */
	public boolean isCompleted() {
		// With no manager there are no results to wait for, so this reports completed.
		if (getMessageResultState() == null)
			return true;
		return getMessageResultState().isReceivedAllMessageResults();
	}
	
	/**
	 * Queues the given document and sends the queue once it reaches the batch size.  Also triggers
	 * automatic commits and optimizes, or schedules them until the current message group ends.
	 * @throws BradatoException
	 */
	private void internalFeed(BradatoDocument doc) throws BradatoException {
		connect();
		
		// Batch the document so we can optimize the number of messages sent to aie
		batchDocument(doc);
		documents++;
		boolean doCommitNow = false;
		boolean doOptimizeNow = false;
		
		// The counter starts again at zero on every connect, so intervals count documents fed
		// since the last connect. With commitInterval 100, commits follow the 100th, 200th, 300th
		// document, and so on. Zero or a negative value disables auto-commit.
		if(commitInterval > 0 && documents > 0 && documents % commitInterval == 0) {
			// Inside a message group the commit is only flagged. endMessageGroup sends it, because
			// ordered-commit messages are refused while a group is open.
			if(isMessageGroupInProgress()) {
				doAutoCommitAfterMessageGroup = true;
				log.debug("auto-commit scheduled after end of message group for document %d", documents);
			} else {
				log.debug("auto-commit triggered for document %d", documents); 	
				doCommitNow = true;
			}
		}
		
		// Same counting as auto-commit. With optimizeInterval 1000, optimizes follow the 1000th,
		// 2000th document, and so on.
		if(optimizeInterval > 0 && documents > 0 && documents % optimizeInterval == 0) {
			if(isMessageGroupInProgress()) {
				doAutoOptimizeAfterMessageGroup = true;
				log.debug("auto-optimize scheduled after end of message group for document %d", documents);
			} else {
				log.debug("auto-optimize triggered for document %d", documents); 	
				doOptimizeNow = true;
			}
		}

		// batchDocument sends the queue when it reaches the batch size or bytes; it is sent earlier
		// when a commit or optimize is due, so the command covers this document too. With a batch
		// size of 1 every document is sent at once.
		if(doCommitNow || doOptimizeNow) {
			// get the document list
			dispatchDocumentsInQueue();
		}

		// When both intervals fall on the same document, the commit is sent before the optimize.
		if(doCommitNow) {
			commit();
		}
		
		if(doOptimizeNow) {
			optimize();
		}
	}

	/**
	 * Commit, refresh and optimize all pass through here. The message group check and the queue
	 * dispatch come first, so the command is never sent ahead of documents this feeder still
	 * holds. In ordered commits mode the send is delayed until outstanding results arrive or the
	 * timeout runs out.
	 */
	private PlatformMessage dispatchOrderedCommitCompliantIndexMessage(IndexMessage message) throws BradatoException {
		assertNotInMessageGroup();
		dispatchDocumentsInQueue();
		
		// If we're in ordered commits mode, then we need to wait for the messageResultManager to verify that all fed
		// documents have finished processing before sending the commit/refresh/optimize message.
		if (isOrderedCommits()) {
			if (messageResultManager == null) {
				// Ordered commits depend on message results. Without a messageResultUri there is
				// nothing to wait on, so this fails instead of sending the command early.
				throw new BradatoException(PlatformError.CODE_ERROR, "Can not wait for all unfed documents without a messageResultUri set to have a messageResultManager.  Either disable ordered commits or set a messageResultUri");
			}
			// The timed wait's result is ignored. If the timeout expires, the outstanding
			// documents are logged and counted as aborted, and the command is still sent.
			waitForCompletion();
		}
		
		// The response from the ingest client is returned as is; send(IndexMessage) casts it.
		return ingestClient.sendMessage(message);
	}
	
	/**
	 * Flushes all queued documents that have not yet been sent to the ingest server.
	 */
	public void sendQueuedDocuments() throws BradatoException {
		connect();
		assertNotInMessageGroup();
		
		dispatchDocumentsInQueue();
	}

	protected void dispatchDocumentsInQueue() throws BradatoException {
		connect();
				
		// Initial capacity is capped at 1000. With a batch size of 5000 the list starts at 1000
		// and grows as documents are drained.
		List<BradatoDocument> docs = new ArrayList<>(Math.min(1000, documentBatchSize));
		BradatoDocument doc = null;
		// The whole queue is drained in one list. An empty queue sends nothing.
		while ((doc = documentBatchQueue.poll()) != null) {
			docs.add(doc);
		}
		// The byte tally is reset before sending, so a failed send does not leave the next
		// batch with a stale size.
		batchSizeBytes = 0;
		if(!docs.isEmpty()) {
			ingestClient.send(docs);
		}
		docs = null;
	}

	/**
	 * @param  doc the object for which to determine its approximate size
	 * @return the number of bytes that this document consumes
	 */
	protected long getDocSize(BradatoDocument doc) {
		return doc.getEstimatedSize();
	}

	/**
	 * A batch is flushed before it would exceed maxBatchSizeBytes. With a 5 MB limit, 4 MB queued
	 * and a 2 MB document, the 4 MB batch is sent and a new one starts at 2 MB. A single document
	 * larger than the limit is sent alone. A limit of 0 or less leaves only the count limit.
	 */
	protected void batchDocument(BradatoDocument doc) throws BradatoException {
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

	/**
	 * Look at all the document in a DocumentList and decide what the size of the list is
	 * for the purposes of doing message domain resolution
	 *
	 * @param msg - the message to size
	 *
	 * @return - the size in megabytes as an integer
	 */
	public int determineMessageSize(PlatformMessage msg) {
		return new IngestClient(ingestUri).determineMessageSize(msg);
	}

	/**
	 * Returns a simple display of the client.
	 */
	@Override
	public String toString() {
		return String.format("DocumentFeeder(clientId=%s, receiverUri=%s, documentBatchSize=%d, commitInterval=%d, optimizeInterval=%d)", getClientId(), ingestUri, documentBatchSize, commitInterval, optimizeInterval);
	}

	/**
	 * Allows the ContentFeeder to run in Ordered Commit mode.  This guarantees that every group of documents
	 * between a commit, refresh or optimize command will be processed before the command is sent.
	 * This is achieved by using the MessageResultManager to wait until all documents that have been sent
	 * by this ContentFeeder have completed.
	 * 
	 * Setting this value to false will turn off support for ordered commits.
	 * 
	 * The default setting is true.
	 */
	public void setOrderedCommits(boolean orderedCommits) {
		this.orderedCommits = orderedCommits;
		// Only the log differs. The flag is read each time a commit, refresh or optimize is sent,
		// so it takes effect at once, even while connected.
		if (orderedCommits) {
			log.info("Ordered Commits mode has been enabled");			
		}
		else {
			log.info("Ordered Commits mode has been disabled");
		}
	}
	
	/**
	 *  If ordered Commits is enabled.
	 */
	@ConfigurationOption(displayName = "Ordered Commits", description = "if 'Ordered Commits' is enabled")
	public boolean isOrderedCommits() {
		return orderedCommits;
	}
	
	/**
	 * Set the number of documents in a list that is sent to the ingest backend.
	 */
	public void setDocumentBatchSize(int batchSize) {
		// No check is applied. The queue is sent whenever its size reaches this value, so values
		// of 1 or below send every document on its own.
		this.documentBatchSize = batchSize;
	}

	/**
	 * Number of documents to queue up and send in one DocumentList.
	 */
	@ConfigurationOption(displayName = "Document batch size", description = "the maximum number of documents that will ever be sent as a part of a single DocumentList")
	public int getDocumentBatchSize() {
		return documentBatchSize;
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
	 * The number of documents currently in the queue.
	 */
	@Deprecated
	@ConfigurationOption(hidden = true)
	public int getQueueSize() {
		// Narrowed to int; the queue is drained at the batch size.
		return (int) getDocumentsQueued();
	}
	

	/**
	 * The number of documents currently in the queue.
	 */
	public long getDocumentsQueued() {
		return documentBatchQueue.size();
	}

	/**
	 * Alias for {@link #getDocumentBatchSize()}.
	 */
	@Deprecated
	@ConfigurationOption(hidden = true)
	public int getFlushInterval() {
		return getDocumentBatchSize();
	}
	
	/**
	 * Sets {@link #setDocumentBatchSize(int)}.
	 */
	@Deprecated
	public void setFlushInterval(int flushInterval) {
		setDocumentBatchSize(flushInterval);
	}

	/**
	 * The number of documents that will automatically be sent before a commit command is sent to commit all documents committed so far.  
	 * The default is 0.  Setting this value to 0 disables automatic commits.
	 */
	public void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}
	
	/**
	 * The number of documents to send before automatically sending a commit.
	 */
	@ConfigurationOption(displayName = "Commit Interval", description = "interval (in documents) on which an automatic commit messages will be sent to AIE")
	public int getCommitInterval() {
		return commitInterval;
	}

	/**
	 * The number of documents that will automatically be sent before an optimize message is sent to optimize
	 * the index.  The default is zero which means that no optimizes will occur.
	 */
	public void setOptimizeInterval(int optimizeInterval) {
		this.optimizeInterval = optimizeInterval;
	}
	
	/**
	 * The number of documents to send before automatically sending an optimize.
	 */
	@ConfigurationOption(displayName = "Optimize Interval", description = "interval (in documents) on which an automatic optimize messages will be sent to AIE")
	public int getOptimizeInterval() {
		return optimizeInterval;
	}
	
	/**
	 * The number of milliseconds between requests to the MessageResultService while the ContentFeeder is waiting
	 * for a group of sent documents to have messageResults returned for them.
	 */
	@ConfigurationOption(displayName = "Result Polling Interval", description = "interval (in milliseconds) on in which MessageResults are retrieved from the AIE server")
	public long getMessageResultPollingInterval() {
		return messageResultPollingInterval;
	}

	/**
	 * The number of milliseconds between requests to the MessageResultService while the ContentFeeder is waiting
	 * for group of sent documents to have messageResults returned for them.
	 * Takes effect for message result managers created on the next connect.
	 */
	public void setMessageResultPollingInterval(long messageResultPollingInterval) {
		// Managers receive the interval when created, so a change only applies after the next
		// connect.
		this.messageResultPollingInterval = messageResultPollingInterval;
	}
	
	public IngestClient getIngestClient() {
		return ingestClient;
	}

	public WorkflowQueue getIngestWorkflow() {
		return ingestWorkflow;
	}

	/**
	 * Sets the workflow used when ingesting documents via the DocumentReceiver.
	 * @param ingestWorkflow The workflow queue
	 * @throws IllegalStateException if the ContentFeeder is in a connected state.
	 */
	public void setIngestWorkflow(WorkflowQueue ingestWorkflow) {
		// Identity comparison: passing the same WorkflowQueue instance is a no-op even while
		// connected.
		if(ingestWorkflow == this.ingestWorkflow) {
			return;
		}
		
		if (isConnected()) {
			throw new IllegalStateException("Ingest Workflow cannot be updated while connected");
		}
		this.ingestWorkflow = ingestWorkflow;
	}
	
	/**
	 * Sets the workflow name used when ingesting documents via the DocumentReceiver.
	 * Only works on single element workflows.
	 * 
	 * @param value Name of the workflow
	 * @throws IllegalStateException if the ContentFeeder is in a connected state.
	 */
	public void setIngestWorkflowName(String value) {
		// Only the first workflow element is compared. A matching first name returns early, even
		// while connected and even when the current workflow has more elements.
		if(ObjectUtils.equals(ingestWorkflow.getFirst(), value)) {
			return;
		}
		
		if (isConnected()) {
			throw new IllegalStateException("Ingest Workflow cannot be updated while connected");
		}
		this.ingestWorkflow = new WorkflowQueue(value);
	}
	

	/**
	 * Name of the first workflow that this client is configured to write their documents to.
	 */
	@ConfigurationOption(displayName = "Ingest Workflow", description = "Ingest workflow", formEntryClass="com.bradato.adminui.client.workflows.forms.WorkflowNameEntry")
	public String getIngestWorkflowName() {
		return ingestWorkflow.getFirst();
	}

	/**
	 * Returns a live read-only view of the MessageResultState, if there is no messageResultManager then 
	 * this will return null as there is no means to receive message results.
	 */
	public ReadOnlyMessageResultState getMessageResultState() {
		if (messageResultManager == null) {
			return null;
		}
		else {
			return messageResultManager.getMessageResultState();
		}
	}

	/**
	 * The URI of the document receiver - note if the feed client is connected, this URI can not be modified
	 */
	@ConfigurationOption(displayName = "Ingest URI", description = "Document Receiver")
	public String getIngestUri() {
		return ingestUri;
	}

	public void setIngestUri(String value) {
		if(ObjectUtils.equals(ingestUri, value)) {
			return;
		}
		
		if(isConnected()) {
			throw new IllegalStateException("Ingest URI cannot be updated while connected");
		}
		
		this.ingestUri = value;
	}

	/**
	 * The URI of the message result receiver - note if the feed client is connected, this URI can not be modified
	 */
	@ConfigurationOption(displayName = "Message Result URI", description = "Message Results Receiver")
	public String getMessageResultUri() {
		return messageResultUri;
	}

	/** 
	 * Sets {@link #messageResultUri}.
	 */
	public void setMessageResultUri(String value) {
		if(ObjectUtils.equals(messageResultUri, value)) {
			return;
		}
		
		if(isConnected()) {
			throw new IllegalStateException("Message Result URI cannot be updated while connected");
		}
		
		this.messageResultUri = value;
	}
	
	/** 
	 * Sets {@link #contentStoreUri}.
	 */
	public void setContentStoreUri(String value) {
		if(ObjectUtils.equals(contentStoreUri, value)) {
			return;
		}
		
		if(isConnected()) {
			throw new IllegalStateException("Content Store URI cannot be updated while connected");
		}
		
		this.contentStoreUri = value;
	}
	
	/**
	 * The timeout in milliseconds to wait for Ordered Commits
	 */
	@ConfigurationOption(displayName = "Wait for completion timeout", description = "Maximum number of milliseconds when wait for \"Wait for completion\" is set to true..")
	public long getWaitForCompletionTimeout() {
		return waitForCompletionTimeout;
	}

	/**
	 * The timeout in milliseconds to wait for orderedCommits
	 */
	public void setWaitForCompletionTimeout(long waitForCompletionTimeout) {
		// Used by waitForCompletion() and ordered commits. It is passed to the timed wait as is,
		// and zero or less waits until all results arrive.
		this.waitForCompletionTimeout = waitForCompletionTimeout;
	}
	
	@Override
	public void setConnectionCredentials(String username, String password) {
		if (username != null && password != null) {
			// If either URI starts with "https", the credentials go to the transport from
			// instance(true). Otherwise they go to instance(). A null username or password leaves
			// the credentials unchanged.
			if (ingestUri.startsWith("https") || (messageResultUri != null && messageResultUri.startsWith("https"))) {
				HttpClientTransport.instance(true).setCredentialsProvider(new HttpClientTransport.BradatoDefaultCredentialsProvider(username, password));
            } else {
                HttpClientTransport.instance().setCredentialsProvider(new HttpClientTransport.BradatoDefaultCredentialsProvider(username, password));
            }
        }
    }
	
	/**
	 * Return true if and only if this client was able to connect to the AIE server to store
	 * content into the ContentStore.
	 */
	public boolean hasContentStoreClient() {
		return contentStoreClient != null;
	}
	
	public boolean isConnected() {
		return this.connected;
	}
	
	/**
	 * Logs an error if the feeder is garbage collected while still connected.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Only logs; it does not disconnect or send queued documents.
		try {
			if (connected) {
				log.error(PlatformError.CODE_ERROR, "disconnect() was never called on ContentFeeder with clientId %s", getClientId());
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * The number of milliseconds to wait in between flushes when waiting for documents to complete.  By default, it is 60 seconds.
	 * This time is doubled after each flush.
	 * Setting this to <= 0 disables this feature. 
	 */
	@ConfigurationOption(displayName = "Flush Interval", description = "The number of milliseconds to wait in between flushes")
	public long getWaitFlushInterval() {
		return waitFlushInterval;
	}

	/**
	 * The number of milliseconds to wait in between flushes when waiting for documents to complete.  By default, it is 60 seconds.
	 * This time is doubled after each flush.
	 * Setting this to <= 0 disables this feature. 
	 */
	public void setWaitFlushInterval(long interval) {
		// Read when a wait with no timeout begins, so a change affects later waits, not one in
		// progress.
		waitFlushInterval = interval;		
	}

	/**
	 * Alias for {@link #getWaitFlushInterval()}.
	 */
	@Deprecated
	@ConfigurationOption(hidden = true)
	public long getOrderedCommitsFlushInterval() {
		return getWaitFlushInterval();
	}
	
	/**
	 * Alias for {@link #setWaitFlushInterval(long)}.
	 */
	@Deprecated
	public void setOrderedCommitsFlushInterval(long orderedCommitsFlushInterval) {
		setWaitFlushInterval(orderedCommitsFlushInterval);
	}
	
	/**
	 * If true, messages are sent synchronously to the ingest server.  
	 * If false, the sending client will serialize, buffer and then send (on a background thread) documents. 
	 * When false, the client returns messages back to the caller before they are fully sent, documents 
	 * can be rejected by the document receiver, and there is no feedback when these messages are send.
	 * It is highly recommended to register at min a {@link MessageResultListener} to have visibility into rejected
	 * documents.
	 */
	@ConfigurationOption(displayName = "Send Synchronously", description = "Determines if messages sent to the ingest service are sent synchronously" +
			" and errors are immediately discovered or asynchronously and errors comes back in a message result.")
	public boolean isSendSynchronously() {
		return sendSynchronously;
	}

	/**
	 * If true, messages are sent synchronously to the ingest server.  
	 * If false, the sending client will serialize, buffer and then send (on a background thread) documents. 
	 * When false, the client returns messages back to the caller before they are fully sent, documents 
	 * can be rejected by the document receiver, and there is no feedback when these messages are send.
	 * It is highly recommended to register at min a {@link MessageResultListener} to have visibility into rejected
	 * documents.
	 * @throws IllegalStateException if an ingest is in progress
	 */
	public void setSendSynchronously(boolean sendSynchronously) {
		if(sendSynchronously ==this.sendSynchronously) {
			return;
		}
		
		if (isConnected()) {
			throw new IllegalStateException("Send synchronous cannot be updated while connected");
		}
		
		this.sendSynchronously = sendSynchronously;
		// Only reached while disconnected. It updates the client from the previous connection;
		// connect() applies the value again to a new client.
		if(ingestClient != null) {
			ingestClient.setSendSynchronously(sendSynchronously);
		}
	}
	

	/**
	 * Sends a delete by query message to the server for the provided queue and query.
	 * This will erase all content from the index queue that matches the query.
	 * The deletion of the documents is an asynchronous operation that may take a while
	 * to complete.
	 * @param queryWorkflow the workflow to send the delete to
	 * @param query The query to match against resident documents
	 * @throws BradatoException If there is an error sending the delete by query message.
	 */
	public void deleteByQuery(String queryWorkflow, Query query) throws BradatoException {
		deleteByQuery(new WorkflowQueue(queryWorkflow), query);
	}
	
	/**
	 * Sends a delete by query message to the server for the provided query workflow.
	 * This will erase all content from the index queue that matches the query.
	 * The deletion of the documents is an asynchronous operation that may take a while
	 * to complete.
	 * @param queryWorkflow the workflow to send the delete to
	 * @param query The query string to match against resident documents
	 * @param language The query language
	 * @throws BradatoException If there is an error sending the delete by query message.
	 */
	@Deprecated
	public void deleteByQuery(String queryWorkflow, String query, String language) throws BradatoException {
		deleteByQuery(new WorkflowQueue(queryWorkflow), query, language);
	}
	
	public String getDefaultMessageDomain() {
		return defaultMessageDomain;
	}

	/**
	 * Sets the domain of the messages that the size to domain map selects no domain for.
	 */
	public void setDefaultMessageDomain(String defaultDomain) {
		this.defaultMessageDomain = defaultDomain;
	}

	/**
	 * How bad the results of this client's ingestion are: any lost document (one whose result
	 * was given up on) is fatal on its own. Otherwise failures and drops give a warning, warnings
	 * alone give info, and each is raised one level when the problem counts add up to more than
	 * the completed count. For example, 10 completed and 12 failed is fatal, while 10 completed
	 * and 3 failed is a warning.
	 * @return the severity, or null when there is nothing to report
	 */
	protected Severity getSeverity(ReadOnlyMessageResultState state) {
		long lost = numAbortedMessageResults;
		if (lost > 0) {
			return Severity.SYS_FATAL;
		}

		long sum = state.getWarningCount() + state.getDropCount() + lost + state.getFailureCount();
		boolean moreThanExpect = state.getCompletedCount() < sum;

		if (state.getFailureCount() > 0 || state.getDropCount() > 0) {
			return moreThanExpect ? Severity.SYS_FATAL : Severity.SYS_WARN;
		} else if (state.getWarningCount() > 0) {
			return moreThanExpect ? Severity.SYS_WARN : Severity.SYS_INFO;
		} else {  // no fails, no warnings, no lost, nothing dropped.
			return moreThanExpect ? Severity.SYS_INFO : null;
		}
	}

	/**
	 * The severity of an ingestion's results.
	 */
	public enum Severity {
		SYS_INFO, SYS_WARN, SYS_FATAL
	}

	/**
	 * Marks the current client as inactive: heartbeats stop and the connection is ended as by
	 * {@link #disconnect()}.
	 * @throws BradatoException if an error occurs
	 */
	protected void makeInactive() throws BradatoException {
		synchronized (inactiveMutex) {
			active = false;
		}
		disconnect();
	}

	/**
	 * Checks in for the current client, as long as it has not been made inactive: a fatal error
	 * that the message results reported for it is thrown.
	 * @throws BradatoException if an error occurs
	 */
	public void clientHeartbeat() throws BradatoException {
		synchronized (inactiveMutex) {
			if (active && messageResultManager != null) {
				messageResultManager.checkFatalClientException();
			}
		}
	}

	public com.bradato.sdk.client.MessageResultListener getMsgResultListener() {
		return this.sdkListener;
	}
	
	public void close() throws IOException {
		try {
			// An BradatoException from disconnect is wrapped in an IOException to fit close().
			disconnect();
		} catch (BradatoException e) {
			throw new IOException("Error closing content feeder", e);
		}
	}


	@ConfigurationOption(displayName= "Size To Domain Map", description="Minimum size of document batch to domain mapping. Megabytes are used as the unit for the size", formEntryClass = "com.bradato.gwt.model.form.client.entries.String2StringMapEntry")
	public Map<String, String> getSizeToDomain() {
		return sizeToDomain;
	}
	
	public void setSizeToDomain(Map<String, String> sizeToDomain) {
		// An equal map returns early, even while connected.
		if(ObjectUtils.equals(this.sizeToDomain, sizeToDomain)) {
			return;
		}
		if (isConnected()) {
			throw new IllegalStateException("Size to domain map cannot be updated while connected");
		}
		this.sizeToDomain = sizeToDomain;
		// As with sendSynchronously, this updates the client left from the last connection.
		// connect() passes the map to each new client.
		if(ingestClient != null) {
			ingestClient.setSizeToDomainMap(sizeToDomain);
		}
	}	
}
