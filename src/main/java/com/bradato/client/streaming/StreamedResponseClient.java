/*
 * Reads a framed binary result stream from a streaming HTTP connection or a plain InputStream. It
 * hands the stream out as once-only iterators over documents, ids, facet buckets or raw records,
 * and then as a final QueryResponse. Each frame begins with a one-byte type. receive() consumes
 * frames, skips pings and moves the State machine between sections, and close() ends it in DONE.
 * initStream() runs at the start of every accessor, so the first section header is consumed before
 * anything is handed out. The static factories send the query and then open the returned stream
 * URI, retrying bind failures with backoff.
 */
package com.bradato.client.streaming;

import com.bradato.client.SearchClient;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.model.BradatoException;
import com.bradato.model.BradatoIOException;
import com.bradato.model.BradatoRuntimeException;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.error.SearchClientError;
import com.bradato.model.request.FacetBucket;
import com.bradato.sdk.client.streaming.StreamingQueryResponse;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;
import com.bradato.util.stream.HttpResponseStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URI;

/**
 * Performs a streamed query against Aie server. The implementation is a pull only streaming response.
 * The most basic usage of this class would be to iterate over the streamed result and
 * process them one at a time, this allows the consumer to process the data incrementally.
 * See {@link StreamRequestInfo} for more details of additional stream request configuration.
 */
public class StreamedResponseClient implements StreamingQueryResponse {

	/**
	 * Upper bound for the doubling retry delay in connectWithRetry.
	 */
	private static final int FIFTEEN_SECONDS_IN_MILLIS = 15000;

	/** Initial sleep time between connection retries */
	private static final int START_SLEEP_TIME_MILLIS = 8;

	/** 5 minutes in milliseconds which is the max amount of time we will wait to reestablish a connection */
	private static final int FIVE_MIN_IN_MILLIS = 5 * 60 * 1000;

	/** Logger. */
	private static final BradatoLogger log = BradatoLogger.getLogger(StreamedResponseClient.class);

	/**
	 * Shared handler that is used whenever no handler, or null, has been set.
	 */
	private static final PingHandler DEFAULT_PING_HANDLER = new DefaultPingHandler();

	/**
	 * Size in bytes of the BufferedInputStream wrapped around the HTTP connection.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * One-byte frame type codes. Both receive() and StreamingRecordIterator switch on these
	 * values.
	 */
	public static final int OBJECT_FRAME = 1;
	public static final int DOCUMENT_START_FRAME = 2;
	public static final int FACET_START_FRAME = 3;
	public static final int QUERY_RESPONSE_FRAME = 4;
	public static final int EXCEPTION_FRAME = 5;
	public static final int PING_FRAME = 6;
	public static final int DOCUMENT_END_FRAME = 7;
	
	private final HttpResponseStream con;
	private final InputStream input;
	private final StreamingObjectSerializer ser = ObjectOutputSerializer.getInstance();
	private final StreamRequestInfo streamConfig;
	private final StreamResponse streamResponse;
	
	/**
	 * Set by a QUERY_RESPONSE_FRAME. It stays null if the stream ends, or an exception frame
	 * arrives, before that.
	 */
	private QueryResponse response = null;
	/**
	 * Set by an EXCEPTION_FRAME. initStream() rethrows it on every later call.
	 */
	private BradatoException exception = null;
	private PingHandler pingHandler = DEFAULT_PING_HANDLER;
	/**
	 * Makes close() do its work only once. cancel() and finalize() do not set it.
	 */
	private volatile boolean closed = false;

	/**
	 * INIT means no section header has been read yet, or a document section has just ended.
	 * DOCUMENT and FACET mean a header was read and no iterator has been handed out. The _ITER
	 * states mean the iterator was handed out. DONE is set only by close().
	 */
	private enum State {
		INIT,
		DOCUMENT,
		DOCUMENT_ITER,
		FACET,
		FACET_ITER,
		DONE
	}
	
	private State state = State.INIT;
	/**
	 * Creates a client reading directly from the given stream, without an HTTP connection.
	 */
	public StreamedResponseClient(final StreamRequestInfo config, final InputStream input) {
		this.streamConfig = config;
		this.streamResponse = null;
		this.input = input;
		this.con = null;
	}

	/**
	 * Reached only through connect(). Reads go through a 16 KB buffer over the connection.
	 */
	private StreamedResponseClient(final StreamRequestInfo config, final StreamResponse response, final HttpResponseStream con) {
		this.streamConfig = config;
		this.streamResponse = response;
		this.con = con;
		this.input  = new BufferedInputStream(con, BUFFER_SIZE);
	}
	
	@Override
	public long bytesRead() {
		return (con != null ? con.bytesRead() : -1);
	}
	
	public PingHandler getPingHandler() {
		return pingHandler;
	}
	
	public void setPingHandler(final PingHandler value) {
		// A null value restores the default, so pingHandler is never null.
		this.pingHandler = (null != value ? value : DEFAULT_PING_HANDLER);
	}
	
	public StreamResponse getStreamResponse() {
		return streamResponse;
	}
	
	public StreamRequestInfo getStreamConfig() {
		return streamConfig;
	}

	/**
	 * The raw record iterator reads input directly, bypassing receive(). A BradatoException from
	 * initStream, including one sent by the server, is logged and wrapped as a BradatoIOException.
	 */
	public synchronized RecordIterator<RecordAccess> getRecordIterator() throws IOException {
		try {
			initStream();
			// Only the first request made in DOCUMENT state succeeds. That request moves the state
			// to DOCUMENT_ITER, so a second request through this method, getDocuments or
			// getDocumentIds fails.
			if (state == State.DOCUMENT) {
				state = State.DOCUMENT_ITER;
				return ser.getRecordIterator(input);
			} else if (state == State.DOCUMENT_ITER) {
				throw new IOException(
						"Document Stream iterator cannot be requested twice");
			} else {
				throw new IOException("Document Stream not available: state=" + state);
			}
			
		} catch (BradatoException e) {
			log.error(e);
			throw new BradatoIOException(
					SearchClientError.SEARCH_FAILED, e,
					"Streaming request failed");
		}
	}
	/* (non-Javadoc)
	 * @see com.bradato.sdk.client.streaming.StreamingQueryResponse#getDocuments()
	 */
	@Override
	public synchronized Iterable<ResponseDocument> getDocuments() throws IOException {
		try {
			initStream();
			// Follows the same once-only rule as getRecordIterator: whichever of the three
			// document accessors is called first wins.
			if (state == State.DOCUMENT) {
				state = State.DOCUMENT_ITER;
				return new StreamingIterator<ResponseDocument>(this);
			} else if (state == State.DOCUMENT_ITER) {
				throw new IOException(
						"Document Stream iterator cannot be requested twice");
			} else {
				throw new IOException("Document Stream not available: state=" + state);
			}
		} catch (BradatoException e) {
			throw new BradatoIOException(
					SearchClientError.SEARCH_FAILED, e,
					"Streaming request failed");
		}
	}

	@Override
	public synchronized Iterable<String> getDocumentIds() throws IOException {
		try {
			initStream();
			if (state == State.DOCUMENT) {
				state = State.DOCUMENT_ITER;
				return new StreamingIterator<String>(this);
			} else if (state == State.DOCUMENT_ITER) {
				throw new IOException(
						"Document Stream iterator cannot be requested twice");
			} else {
				throw new IOException("Document Stream not available: state=" + state);
			}
		} catch (BradatoException e) {
			throw new BradatoIOException(
					SearchClientError.SEARCH_FAILED, e,
					"Streaming request failed");
		}

	}

	/* (non-Javadoc)
	 * @see com.bradato.sdk.client.streaming.StreamingQueryResponse#getFacetBuckets()
	 */
	@Override
	public synchronized Iterable<FacetBucket> getFacetBuckets() throws IOException {
		try {
			initStream();
			// Facets have their own section state. This works only when the header just read was
			// FACET_START_FRAME.
			if (state == State.FACET) {
				state = State.FACET_ITER;
				return new StreamingIterator<FacetBucket>(this);
			} else if (state == State.FACET_ITER) {
				throw new IOException(
						"Facet Stream iterator cannot be requested twice");
			} else {
				throw new IOException("Facet Stream not available: state=" + state);
			}
		} catch (BradatoException e) {
			throw new BradatoIOException(
					SearchClientError.SEARCH_FAILED, e,
					"Streaming request failed");
		}
	}


	/* (non-Javadoc)
	 * @see com.bradato.sdk.client.streaming.StreamingQueryResponse#getQueryResponse()
	 */
	@Override
	public synchronized QueryResponse getQueryResponse() throws IOException, BradatoException {
		initStream();
		// DONE follows a query response frame or end of stream. After a plain end of stream (-1),
		// response is still null and is returned as null. After an exception frame, initStream has
		// already thrown.
		if (state == State.DONE) {
			return response;
		} else {
			throw new IOException("Query Response not available: state=" + state);
		}
 	}


	/**
	 * Reads the starting frame of the stream if not done yet and rethrows any exception received from the server.
	 */
	public synchronized void initStream() throws BradatoException, IOException {
		// In INIT the next non-ping frame must be a section or end frame, which makes receive()
		// return null. An OBJECT_FRAME payload at this point is a protocol error.
		if (state == State.INIT) {
			final Object result = receive();
			if (null != result) {
				throw new BradatoIOException(
						SearchClientError.STREAM_PROTOCOL_ERROR,
						"Received invalid starting frame: %s", result);
	
			}
		}
		// This is checked on every call, so once the server has sent an exception, every accessor
		// keeps rethrowing it.
		if (null != exception) {
			throw exception;
		}
	}
	
	/**
	 * Reads frames until one ends the call. An OBJECT_FRAME returns its deserialized payload, a
	 * PING_FRAME loops on, and every other known frame updates state or fields and returns null.
	 * IOExceptions are turned into unchecked BradatoRuntimeException.
	 */
	protected Object receive() {
		try {
			for (;;) {
				final int frameType = input.read();
	
				switch (frameType) {
					case OBJECT_FRAME:
						return ser.deserialize(input);
					case DOCUMENT_START_FRAME:
						state = State.DOCUMENT;
						return null;
					case FACET_START_FRAME:
						state = State.FACET;
						return null;
					// Going back to INIT lets the next initStream() read the following section
					// header.
					case DOCUMENT_END_FRAME:
						state = State.INIT;
						return null;
					case QUERY_RESPONSE_FRAME:
						// Feedback is added before close(), which moves the state to DONE.
						response = (QueryResponse) ser.deserialize(input);
						addFeedback(response);
						close();
						return null;
					case PING_FRAME:
						pingHandler.handlePing();
						break;
					case EXCEPTION_FRAME:
						exception = (BradatoException) ser.deserialize(input);
						close();
						return null;
					// read() returns -1 at end of stream. The client closes with no response
					// stored.
					case -1:
						close();
						return null;
					default:
						throw new BradatoRuntimeException(
								SearchClientError.STREAM_PROTOCOL_ERROR,
								"Received invalid frame header: %d", frameType);
				}
			}
		} catch (IOException e) {
			//Catch this and throw Runtime
			throw new BradatoRuntimeException(SearchClientError.SEARCH_FAILED, e, "IO Error while streaming");
		}
	}
	
	private void addFeedback(final QueryResponse response) {
		// Record the number of bytes read for this request
		long bytesRead = bytesRead();
		if (bytesRead != -1) {
			response.addFeedback("SearchClient", "streaming.bytes.read",
					Long.toString(bytesRead));
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Closeable#close()
	 */
	@Override
	public synchronized void close() throws IOException {
		// This guard makes repeated calls harmless. DONE is set even when there is no connection.
		if (!closed) {
			state = State.DONE;
			if (con != null) { // null when reading directly from a stream
				con.close();
			}
			closed = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Runs at garbage collection and closes the connection even if close() already did.
			if (con != null) {
				con.close();
			}
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * This method is not synchronized, so it does not wait for the lock held by a reading thread,
	 * and it leaves state and closed unchanged.
	 */
	public void cancel() throws IOException {
		log.trace("Cancel Client");
		if (con != null) {
			con.close();
		}
	}

	/**
	 * Stamps the request with the client id, the workflow queue and the stream settings, then
	 * sends it to the receiver URI. The reply must be a StreamResponse; any other type fails the
	 * cast.
	 */
	public static final StreamedResponseClient createStreamedResponseClient(final SearchClient client, final QueryRequest request, final StreamRequestInfo streamConfig) throws BradatoException {
    	request.setClientId(client.getClientId());
    	request.setWorkflowQueue(client.getClientWorkflow());
    	
		streamConfig.serializeIntoMessage(request);

    	final StreamResponse response = (StreamResponse) MessageUtils.send(request,	client.getReceiverUri(), false);
		return connect(client, streamConfig, response);
	}
	
	public static final StreamedResponseClient connect(SearchClient client, final StreamRequestInfo streamConfig, final StreamResponse response) throws BradatoException {
		final HttpResponseStream con = connectWithRetry(client,response.getConnectUri());
		return new StreamedResponseClient(streamConfig, response, con);
	}
	
	/**
	 * Retries only on BindException, sleeping 8, 16, 32 ms and so on. Elapsed time is measured
	 * before each sleep, so once it reaches five minutes there is one more sleep, then a throw.
	 * Any other IOException, or an interrupt during a sleep, fails at once with the last exception
	 * as the cause.
	 */
	private static HttpResponseStream connectWithRetry(final SearchClient client, final URI uri) throws BradatoException {
		long sleepTimeMillis = START_SLEEP_TIME_MILLIS;
		long startTimeMillis = System.currentTimeMillis();
		long elapsedMillis = 0;
		IOException lastException = null;
		final HttpClientTransport transport = getTransport(client);
		for(;;) {
			try {
				return transport.stream(uri.toString());
			} catch (IOException e) {
				lastException = e;
				if (e instanceof BindException) {
					elapsedMillis = System.currentTimeMillis() - startTimeMillis;
					try {
						Thread.sleep(sleepTimeMillis);
						log.debug("Could not allocate connection for known reasons sleeping : " + sleepTimeMillis + " elapsed millis : " + elapsedMillis);
						// Doubling runs 8, 16, ... 8192, then 8192*2=16384 is cut to 15000, which
						// then repeats.
						sleepTimeMillis = Math.min(sleepTimeMillis*2, FIFTEEN_SECONDS_IN_MILLIS);
						if(elapsedMillis < FIVE_MIN_IN_MILLIS) {
							continue;
						}	
					} catch(InterruptedException iex) {
						// Restores the interrupt flag before falling through to the throw below.
						Thread.currentThread().interrupt();
					}
					log.debug("Timed out wating for connection, throwing the original exception");
				} else {
					log.debug("Unknown Excepetion while allocating connection");
				}
				throw new BradatoException(
						SearchClientError.SEARCH_FAILED, lastException,
						"IO Error while establishing streaming connection");
			}
		}
	}
	
	private static HttpClientTransport getTransport(final SearchClient client) {
		// The scheme is taken from the client's receiver URI, not from the stream URI being
		// opened.
		return client.getReceiverUri().startsWith("https") ? HttpClientTransport.instance(true) : HttpClientTransport.instance();
	}
	
	/**
	 * receive() calls this for each PING_FRAME and wraps any IOException it throws as a
	 * BradatoRuntimeException.
	 */
	public static interface PingHandler {
		/**
		 * Handles a ping
		 * 
		 * @throws IOException
		 */
		public void handlePing() throws IOException;
	}
	
	/**
	 * Only logs the heartbeat. receive() then goes on to the next frame.
	 */
	private static final class DefaultPingHandler implements PingHandler {
		/* (non-Javadoc)
		 * @see com.bradato.client.streaming.StreamedResponseClient.PingHandler#handlePing()
		 */
		@Override
		public void handlePing() {
			/* We heard a heart beat, just keep listening */
			log.debug("heard a heart beat just continue listening");
		}
		
	}
	
}
