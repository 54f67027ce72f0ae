package com.bradato.util;

import com.bradato.messages.ExceptionResponse;
import com.bradato.messages.MessageDomainManager;
import com.bradato.messages.MessageHistory;
import com.bradato.messages.PlatformMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.TransportException;
import com.bradato.model.error.KernelError;
import com.bradato.model.error.PlatformError;
import com.bradato.model.error.TransportError;
import com.bradato.sysstate.SystemState;
import com.bradato.sysstate.SystemStateMonitor;
import com.bradato.transport.ClientTransport;
import com.bradato.transport.ClientTransportRegistry;

import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * Utilities for sending messages between kernel components.
 * 
 */
public class MessageUtils {
	/**
	 * Still written by rawSend on every synchronous reply.
	 */
	@Deprecated
	public final static String MESSAGE_SEND_TIME_PROP = "msgSendTime";
	public final static String ENDPOINT_RETRY_MAX_PROPNAME = "bradato.endpoint.retry.max"; 
	public final static String ENDPOINT_RETRY_WAIT_TIME_PROPNAME = "bradato.endpoint.retry.waitTime"; 
	public static final long DEFAULT_ENDPOINT_RETRY_WAIT_TIME = 1000;
	public static final int DEFAULT_ENDPOINT_RETRY_MAX = -1;
	/*
	 * By default we will retry connection attempts forever, can be overridden via
	 * ENDPOINT_RETRY_MAX_PROPNAME system property. NB: setting this to 0 will disable 
	 * retries.
	 */
	private volatile static Integer defaultMaxRetries = null;
	/**
	 * null means the system property has not been read yet.
	 */
	private volatile static Long defaultRetryWaitTime = null;
	
	private static final BradatoLogger log = BradatoLogger.getLogger(MessageUtils.class);
	private static AtomicLong numRetries = new AtomicLong(0);
	
	private static String defaultTransportProtocol = "avm";
	private static String defaultTransportPrefix = "avm://";
	private static String nodeTransportProtocol = "node";
	
	/**
	 * Stays null until setMessagingLifecycleState is called. Until then, no safe-shutdown history
	 * is added.
	 */
	private static MessageLifecycleState msgLifecycle = null;
	
	/**
	 * Sends a message asynchronously to an endpoint; no return value message is received. This is equivalent to calling
	 * <code>rawSend(msg, endpointName, false)</code>.
	 * 
	 * @param msg The message to send.
	 * @param endpointName The URI of the message recipient. If the URI is not fully qualified, it is assumed to be
	 *            relative to the default transport protocol.
	 * @throws BradatoException If any exception occurs within the kernel or in the client transport implementation. You
	 *             should always catch and handle {@link BradatoException}s when using this method since you will be
	 *             accessing code outside of your system boundary.
	 * @see MessageUtils#send(PlatformMessage, String, boolean)
	 */
	public static void dispatch(PlatformMessage msg, String endpointName) throws BradatoException {
		// Asynchronous and single-attempt. A connection failure is not retried here.
		rawSend(msg, endpointName, false);
	}

	/**
	 * Sends a message to an endpoint, possibly blocking to receive the return value message. This will block the caller
	 * thread until the return value is received or an exception is thrown. Note that in the case of in-process message
	 * sending in a single kernel JVM, the return value message instance will be the same instance as that sent to the
	 * endpoint.
	 * 
	 * @param msg The message to send.
	 * @param endpointName The URI of the message recipient. If the URI is not fully qualified, it is assumed to be
	 *            relative to the default transport protocol.
	 * @return The result of calling the endpoint's <code>handleMessage()</code> method.
	 * @throws BradatoException If any exception occurs within the kernel or in the client transport implementation. You
	 *             should always catch and handle {@link BradatoException}s when using this method since you will be
	 *             accessing code outside of your system boundary.
	 * @see MessageUtils#send(PlatformMessage, String, boolean)
	 */
	public static PlatformMessage send(PlatformMessage msg, String endpointName) throws BradatoException {
		// This and the three-argument form make a single attempt. Only the overloads taking
		// maxRetries retry.
		return send(msg, endpointName, false);
	}

	/**
	 * Sends a message to an endpoint, possibly blocking to receive the return value message. This will block the caller
	 * thread until the return value is received or an exception is thrown. Note that in the case of in-process message
	 * sending in a single kernel JVM, the return value message instance will be the same instance as that sent to the
	 * endpoint.
	 * <p>
	 * If the return value message is an instace of {@link ExceptionResponse}, it will be thrown as an
	 * {@link BradatoException}.
	 * 
	 * @param msg The message to send.
	 * @param endpointName The URI of the message recipient. If the URI is not fully qualified, it is assumed to be
	 *            relative to the default transport protocol.
	 * @param allowNullResponse If <code>true</code>, no exception will be thrown if the
	 *            {@link PlatformMessageHandler#handleMessage} method returns <code>null</code>. If <code>false</code>,
	 *            an {@link BradatoException} will be thrown if the resulting message is <code>null</code>.
	 * @return The result of calling the endpoint's <code>handleMessage()</code> method.
	 * @throws BradatoException If any exception occurs within the kernel or in the client transport implementation. You
	 *             should always catch and handle {@link BradatoException}s when using this method since you will be
	 *             accessing code outside of your system boundary.
	 */
	public static PlatformMessage send(PlatformMessage msg, String endpointName, boolean allowNullResponse)
			throws BradatoException {
		PlatformMessage res = rawSend(msg, endpointName, true);
		// The null check comes first. With allowNullResponse true, a null reply is returned, since
		// instanceof is false for null.
		if ( !allowNullResponse && res == null) {
			throw new BradatoException(PlatformError.NULL_MSG_ERROR, "Null message returned from workflow %s", endpointName);
		}
		if (res instanceof ExceptionResponse) {
			// An error reply from the endpoint is turned into a thrown exception, so callers never
			// receive an ExceptionResponse from this method.
			throw ((ExceptionResponse)res).getCause("Unhandled exception on server for %s, client: %s, id: %s, type: %s", endpointName, msg.getClientId(), msg.getMessageId(), msg.getClass());
		}
		return res;
	}
	
	/**
	 * Sends a message to an endpoint, possibly blocking to receive the return value message. This will block the caller
	 * thread until the return value is received or an exception is thrown. Note that in the case of in-process message
	 * sending in a single kernel JVM, the return value message instance will be the same instance as that sent to the
	 * endpoint.  
	 * 
	 * @param msg the message to send
	 * @param endpointName the endpoint name to send the message to
	 * @param maxRetries maximum number of retries, use negative value for indefinite retries
	 * @param retryWaitTime the amount of time to wait between retries in milliseconds.
	 * @return PlatformMessage response from the endpoint.
	 * @throws BradatoException If any exception occurs within the kernel or in the client transport implementation. You
	 *             should always catch and handle {@link BradatoException}s when using this method since you will be
	 *             accessing code outside of your system boundary.
	 * @throws TransportException is the failure is transport related
	 */
	public static PlatformMessage send(PlatformMessage msg, String endpointName, int maxRetries, long retryWaitTime )
			throws BradatoException {
		// allowNullResponse is false here, so a null reply throws.
		return send(msg, endpointName, false, maxRetries, retryWaitTime);
	}

	/**
	 * Sends a message to an endpoint, possibly blocking to receive the return value message. This will block the caller
	 * thread until the return value is received or an exception is thrown. Note that in the case of in-process message
	 * sending in a single kernel JVM, the return value message instance will be the same instance as that sent to the
	 * endpoint.
	 * <p>
	 * If the return value message is an instance of {@link ExceptionResponse}, it will be thrown as an
	 * {@link BradatoException}.
	 * 
	 * @param msg the message to send
	 * @param endpointName the endpoint name to send the message to
	 * @param allowNullResponse returns null if the endpoint returns a null message if this is true
	 * @param maxRetries maximum number of retries, use negative value for indefinite retries
	 * @param retryWaitTime the amount of time to wait between retries in milliseconds.
	 * @return PlatformMessage response from the endpoint.
	 * @throws BradatoException If any exception occurs within the kernel or in the client transport implementation. You
	 *             should always catch and handle {@link BradatoException}s when using this method since you will be
	 *             accessing code outside of your system boundary.
	 * @throws TransportException is the failure is transport related
	 */
	public static PlatformMessage send(PlatformMessage msg, String endpointName, boolean allowNullResponse, int maxRetries, long retryWaitTime )
			throws BradatoException {
		PlatformMessage response = rawSendWithRetry(msg, endpointName, true, maxRetries, retryWaitTime);
		if ( !allowNullResponse && response == null) {
			throw new BradatoException(PlatformError.NULL_MSG_ERROR, "Null message returned from workflow %s", endpointName);
		}
		if (response instanceof ExceptionResponse) {
			// As in the non-retrying form, the retry loop only sees thrown exceptions. An
			// ExceptionResponse reply is not retried.
			throw ((ExceptionResponse)response).getCause("Unhandled exception on server for %s, client: %s, id: %s, type: %s", endpointName, msg.getClientId(), msg.getMessageId(), msg.getClass());
		}		
		return response;
	}
	
	/**
	 * Sends a message to an endpoint using a client transport.
	 * <p>
	 * If <code>synchronous</code> is true, the caller thread will block until a reply message is received. This will
	 * generally be the same message instance as that sent in.
	 * <p>
	 * This method should be used only when the kernel is unavailable, such as very early in startup or very late in
	 * shutdown. All other cases should use the {@link #send(PlatformMessage, String, boolean)} and
	 * {@link #dispatch(PlatformMessage, String)} methods.
	 * 
	 * @param msg The message to send
	 * @param endpointName The URI of the endpoint to send to
	 * @param synchronous If true, sends the message synchronously, waits for the response, and returns the result
	 * @return Null for asynch sends, the message returned by the endpoint for synchronous sends
	 * @throws BradatoException If the send fails
	 * @throws TransportException is the failure is transport related
	 */
	@SuppressWarnings("unchecked")
	public static PlatformMessage rawSend(PlatformMessage msg, String endpointName, boolean synchronous)
			throws BradatoException {

		if (endpointName == null) {
			throw new BradatoException(PlatformError.CODE_ERROR,
			"Endpoint must be non-null");
		}		
		// Use the kernel's domain for this tenant's endpoint uris
		PlatformMessage res = null;
		URI uri = null;
		try {
			// The domain transform is applied before the default prefix, so the name the domain
			// manager returns is what gets qualified.
			uri = new URI( getQueueURI(MessageDomainManager.instance.transformForDomain(msg, endpointName) ));
		} catch (URISyntaxException e) {
			throw new BradatoException( KernelError.UNDELIVERED_MESSAGE, "Error parsing URI: %s", endpointName);
		} 

		ClientTransport<Object> transport = (ClientTransport<Object>) ClientTransportRegistry
				.getClientTransport(uri.getScheme());
		if (transport == null) {
			throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, "Client transport not found for URI: %s",
					endpointName);
		}
		// A message sent while the lifecycle reports safe shutdown is stamped only when it has no
		// history yet. Messages that have already been through components are left as they are.
		// The port is -1 when bradato.baseport is not set.
		if (msgLifecycle != null && msgLifecycle.isInSafeShutdown()
				&& (msg.getMessageHistory() == null || msg.getMessageHistory().size() == 0)) {
			int bp = Integer.getInteger("bradato.baseport", -1);
			msg.addMessageHistory(new MessageHistory(IOUtils.getIpAddress(), bp, "MessageUtils.send() - " +
					"message sent during safe shutdown", -1, -1));
		}
		
		// stopEvent must pair with a started event. If createSender throws, startEvent never ran,
		// so the finally block must not stop it.
		boolean startedEvent = false;
		try {
			Object sender = transport.createSender(uri, synchronous);
			SystemState.instance().startEvent(SystemStateMonitor.ComponentEvent.SendingMessage, msg, null, endpointName);
			startedEvent= true;
			if (synchronous) {
				long start = System.currentTimeMillis();
				try {
					res = transport.sendMessage(msg, sender);
				} catch (TransportException ae) {
					// The original exception is kept as the cause. This lets the ConnectException
					// search in rawSendWithRetry still see through this wrapper.
					throw new TransportException(TransportError.SEND_ERROR,ae, "Failed to send message %s [%s] from client [%s] to %s",
							msg.getClass().getName(),msg.getMessageId(),msg.getClientId(),uri);
				}
				if (res != null) {
					long stop = System.currentTimeMillis();
					// The time in milliseconds covers sendMessage alone, not sender creation. It
					// is set only on a non-null synchronous reply, which in-process may be msg
					// itself.
					res.setProperty(MessageUtils.MESSAGE_SEND_TIME_PROP, stop - start);
				}
			}
			else {
				transport.dispatchMessage(msg, sender);
			}
		}
		catch (BradatoException e) {
			// BradatoExceptions, including the rewrapped TransportException, pass through
			// unchanged. Only other exceptions are wrapped as UNDELIVERED_MESSAGE below.
			throw e;
		}
		catch (Exception e) {
			throw new BradatoException( KernelError.UNDELIVERED_MESSAGE, e, "Client transport failed to send msg %s to %s", msg.toMessageString(), endpointName);
		} finally {
			if(startedEvent) {
				SystemState.instance().stopEvent(SystemStateMonitor.ComponentEvent.SendingMessage);
			}
		}
		return res;
	}
	
	/* number of connection retries performed so far */
	public static long getNumberOfRetries() {
		return numRetries.get();
	}
	
	public static long getRetryWaitTime() {
		// The property is read once and cached. Later changes to it are ignored. Concurrent first
		// calls may each parse it, but they store the same value. An unparseable value falls back
		// to 1000 ms. A negative one is returned as is.
		if (defaultRetryWaitTime == null) {
			String value = System.getProperty(ENDPOINT_RETRY_WAIT_TIME_PROPNAME);
			try {
				defaultRetryWaitTime = (value == null ? DEFAULT_ENDPOINT_RETRY_WAIT_TIME : Long.parseLong(value));
			}
			catch (NumberFormatException e) {
				log.warn(KernelError.UNHANDLED_EXCEPTION, "Invalid value for property %s: %s, using default", ENDPOINT_RETRY_WAIT_TIME_PROPNAME, value );
				defaultRetryWaitTime = DEFAULT_ENDPOINT_RETRY_WAIT_TIME;
			}			
		}
		return defaultRetryWaitTime;
	}
	
	public static int getMaxRetries() {
		// The property is read once and cached. -1, the default, means retry forever, and 0 means
		// a single attempt. An unparseable value falls back to -1.
		if (defaultMaxRetries == null) {
			String value = System.getProperty(ENDPOINT_RETRY_MAX_PROPNAME);
			try {
				defaultMaxRetries = (value == null ? DEFAULT_ENDPOINT_RETRY_MAX : Integer.parseInt(value));
			}
			catch (NumberFormatException e) {
				log.warn(KernelError.UNHANDLED_EXCEPTION, "Invalid value for property %s: %s, using default", ENDPOINT_RETRY_MAX_PROPNAME, value );
				defaultMaxRetries = DEFAULT_ENDPOINT_RETRY_MAX;
			}			
		}
		return defaultMaxRetries;		
	}
	
	public static PlatformMessage rawSendWithRetry(PlatformMessage msg, String endpointName, boolean synchronous)
			throws BradatoException {
		return rawSendWithRetry(msg, endpointName, synchronous, 
				getMaxRetries(),
				getRetryWaitTime());
	}
	
	public static PlatformMessage rawSendWithRetry(PlatformMessage msg, String endpointName, boolean synchronous, 
			int maxRetries, long retryWaitTime)
			throws BradatoException {
		// The attempt budget is maxRetries plus the first try, so maxRetries 2 gives 3 sends and
		// at most 2 sleeps. A negative value selects Long.MAX_VALUE, which is never decremented
		// (see below), so the loop keeps retrying.
		long retry = (maxRetries >=0 ? maxRetries+1 : Long.MAX_VALUE );
		BradatoException lastSendException = null;
		while (retry > 0) {
			// if maxRetries == 0 then we attempt to send the message once and return result. 
			if (maxRetries >= 0) --retry;
			try {
				return rawSend(msg, endpointName, synchronous);
			} catch (BradatoException ae) {
				lastSendException = ae;
				Throwable cause = ae.getCause();
				boolean tryAgain = false;
				// The whole cause chain is searched, because rawSend wraps transport failures one
				// or more levels deep. A ConnectException at any depth makes the failure
				// retryable. Any other failure is rethrown at once without retrying.
				while (cause != null) {
					if (cause instanceof ConnectException) {
						tryAgain = true;
					}
					cause = cause.getCause();
				}
				
				if (tryAgain) {
					// The last permitted attempt has failed. Leave the loop without sleeping, so
					// the caller isn't delayed by a wait that no send will follow.
					if (retry == 0)
						break;
					else {
						log.warn(KernelError.NETWORK_ERROR, "Could not connect to %s for msg %s, will retry in %dms", 
								endpointName, msg.getMessageId() != null ? msg.getMessageId() : msg.toMessageString(), retryWaitTime);
						try {
							Thread.sleep(retryWaitTime);
						} catch (InterruptedException ie) {
							// An interrupt only cuts the wait short, and the next attempt goes
							// ahead.
							log.ignoreException(ie, "interrupted while sleeping on a retry");
						}
						// This count is shared by every caller and thread, and it only grows.
						numRetries.incrementAndGet();
					}
				} else {
					throw ae;
				}
			}
		}
		
		// retries exhausted: rethrow the last connection failure
		if (lastSendException != null) {
			log.warn(KernelError.NETWORK_ERROR,
					"Could not connect to %s, retries exhausted", endpointName);
			throw lastSendException;
		} else {
			throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, "Could not send message to %s, retries exhausted, shouldn't get here!",
					endpointName);
		}
	}

	/**
	 * Determines whether a message has previously visited a named component. The message history contains references to
	 * each component that has previously handled the message.
	 * 
	 * @param msg The message to search.
	 * @param componentName The fully qualified name of the registered message handler (workflow, stage, etc.).
	 * @return <code>true</code> if the message has been pushed on to a message queue for an event handler.
	 * @see com.bradato.messages.MessageHistory
	 */
	public static boolean hasVisitedComponent(PlatformMessage msg, String componentName) {
		for (MessageHistory hist : msg.getMessageHistory()) {
			if (hist.getComponentName().equals(componentName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Formats a string so that it is fully-qualified URI. If the passed-in string already is fully qualified,
	 * no processing will be performed. If it is not, the configured default endpoint-style transport protocol
	 * will be prefixed.
	 * 
	 * @param name The possibly not-fully-qualified endpoint name.
	 * @return A fully-qualified endpoint URI using the default endpoint-style transport protocol.
	 * @see #setDefaultTransportProtocol(String)
	 * @see #getDefaultTransportProtocol()
	 */
	public static String getQueueURI(String name) {
		if (name == null)
			return null;
		if (name.startsWith(defaultTransportPrefix))
			return name;
		if (name.contains("://") == false)
			return defaultTransportPrefix + name;
		return name;
	}
	
	public static String getNodeURI(String name) {
		if (name.startsWith(nodeTransportProtocol + "://")) {
			return name;
		}
		if (name.contains("://") == false) {
			return nodeTransportProtocol + "://" + name;
		}
		
		return name;
	}
	
	/**
	 * Determines whether a message queue with the fully-qualified form of the provided endpoint name has
	 * been registered. Used to find out if a component endpoint happens to be in the same process on the same
	 * kernel host. Note that if the provided <code>endpointName</code> does not appear to be a workflow
	 * (input queue to a handler) then an {@link IllegalArgumentException} is thrown.
	 * 
	 * @param endpointName The fully or partially qualified endpoint name.
	 * @return <code>true</code> if a message queue for this endpoint has been registered.
	 * @throws IllegalArgumentException if <code>endpointName</code> is not for a local processor.
	 * @see #getQueueURI(String)
	 * @see #usesDefaultTransport(String)
	 */
	public static boolean isDefaultTransportQueuePresent(String endpointName) {
		if (!usesDefaultTransport(endpointName)) {
			throw new IllegalArgumentException("URI " + endpointName + " is not a local endpoint");
		}
		URI uri = URI.create(getQueueURI(endpointName));
		ClientTransport<?> transport = ClientTransportRegistry.getClientTransport(uri.getScheme());
		if (transport == null) {
			throw new IllegalStateException("Default client transport not registered");
		}
		try {
			// A TransportException from the lookup is reported as no queue, not as an error.
			return transport.getSender(uri) != null;
		} catch (TransportException e) {
			return false;
		}
	}
	
	/**
	 * Determines whether the URI uses the default client transport's protocol or whether no
	 * scheme has been specified.
	 * 
	 * @param uri The URI to check.
	 * @return <code>true</code> if the URI represents a local transport.
	 * @see #isDefaultTransportQueuePresent(String)
	 */
	public static boolean usesDefaultTransport(String uri) {
		// A name with no scheme counts as default transport, because getQueueURI would add the
		// default prefix to it.
		return uri.startsWith(defaultTransportPrefix) || uri.contains("://") == false;
	}
	
	/**
	 * Sets the transport protocol to use if the endpoint name does not specify one. This defaults to "avm".
	 * 
	 * @param protocol The transport protocol name, such as "avm" (the default).
	 */
	public static void setDefaultTransportProtocol(String protocol) {
		// The prefix must be rebuilt with the protocol. getQueueURI and usesDefaultTransport match
		// on the prefix, while getDefaultTransportProtocol returns the protocol.
		defaultTransportProtocol = protocol;
		defaultTransportPrefix = defaultTransportProtocol + "://";
	}
	
	/**
	 * @return The transport protocol used if an endpoint name does not specify one.
	 */
	public static String getDefaultTransportProtocol() {
		return defaultTransportProtocol;
	}
	
	/**
	 * Constructs a log specific to a workflow and component, and sets optimal logging parameters for platform
	 * message logging.  By default, the logger is also set to indicate that no component name should
	 * be included in log messages as a performance optimization.
	 *  
	 * @param workflowName The name of the workflow if the component is in a workflow
	 * @param componentName The name of the specific component
	 * @return The message logging log facility
	 */
	public static BradatoLogger getMessageLogger(String workflowName, String componentName) {
	   if (workflowName != null) {
	      // Within a workflow the logger name becomes workflow-component, so components with the
	      // same name in different workflows log separately.
	      componentName = workflowName + "-" + componentName;
	   }
	   // convert . to - because BradatoLogger tries to use 2 logs if . is used (ugh)
	   BradatoLogger mlog = BradatoLogger.getLogger("com.bradato.platform.MessageLogging.MessageLog-" + componentName.replace('.', '-'));
	   mlog.setAppendComponentName(false);

	   // default to 1024 max platform message length, 
	   // can be overridden via the log.platformMessage.length.max system property
	   final Long maxlen = java.lang.Long.getLong("log.platformMessage.length.max", 1024l);
	   if (maxlen != null) {
	      mlog.setMaxMessageLength(maxlen);
	   }

	   return mlog;
	}


	/**
	 * Broadcasts the same message to a list of endpoints. This is done in a sequential fashion.
	 * 
	 * @param msg the message to send
	 * @param allowNullResponse if true, a null respose is ok
	 * @param maxRetries the maximum number of retries, use negative value for indefinite retries
	 * @param retryWaitTime the time to wait before retrying
	 * @param uris the list of endpoint names
	 * @return array of PlatformMessage responses primarily used for intra-process sends.
	 * @throws BradatoException
	 */
	public static PlatformMessage[] broadcast(PlatformMessage msg, boolean allowNullResponse, int maxRetries, long retryWaitTime, String... uris) throws BradatoException {
		PlatformMessage[] resp = new PlatformMessage[uris.length];
		for (int i=0; i<uris.length; i++) {
			// Each endpoint gets its own clone. An in-process reply can be the very instance sent,
			// so sharing one message would let endpoints see each other's changes. The first
			// failing send throws, and the later endpoints are not sent to.
			resp[i] = send(msg.clone(), uris[i], allowNullResponse, maxRetries, retryWaitTime);
		}
		return resp;
	}
	
	/**
	 * Broadcasts a message to multiple endpoints using the executor.  Note this is a synchronous method, so this method 
	 * blocks until it has a response from all the components.  This method skips the thread pool if there is at most one
	 * endpoint.
	 * 
	 * @param msg the message to broadcast
	 * @param allowNullResponse allow null responses
	 * @param maxRetries the maximum number of retries
	 * @param retryWaitTime the time to wait before a retry
	 * @param uris the endpoints to send to
	 * @return the array of responses
	 * @throws BradatoException
	 */
	public static PlatformMessage[] broadcastInParallel(final PlatformMessage msg, final boolean allowNullResponse, final int maxRetries, final long retryWaitTime, final String... uris) throws BradatoException {
		// An empty list returns an empty array, and a single endpoint is sent on the caller's
		// thread, avoiding a pool for one task.
		if (uris.length <= 1) {
			return broadcast(msg, allowNullResponse, maxRetries, retryWaitTime, uris);
		} else {

			ExecutorService execs = null;
			try {
				// A new pool with one thread per endpoint is made on every call and shut down in
				// the finally block. shutdown lets tasks already submitted run to completion.
				execs = Executors.newFixedThreadPool(uris.length);
				final PlatformMessage[] resp = new PlatformMessage[uris.length];
				List<Future<PlatformMessage>> futures = new ArrayList<Future<PlatformMessage>>();
				for (int i=0; i<uris.length; i++) {
					final PlatformMessage copy = msg.clone();
					final int pos = i;
					Future<PlatformMessage> future = execs.submit(new Callable<PlatformMessage>() {
						public PlatformMessage call() throws Exception {
							return send(copy, uris[pos], allowNullResponse, maxRetries, retryWaitTime);
						}
					});
					futures.add(future);
				}

				// Futures are read in submission order, so resp[i] always answers uris[i],
				// whatever order the sends finish in.
				for (int i=0; i<futures.size(); i++) {
					try {
						resp[i] = futures.get(i).get();
					} catch (ExecutionException e) {
						log.error(TransportError.SEND_ERROR, e, "Worker thread threw an exception when sending message to %s", uris[i]);
						if (e.getCause() instanceof BradatoException) {
							resp[i] = new ExceptionResponse(e);
						} else {
							BradatoException ae = new BradatoException(TransportError.SEND_ERROR, e, "Worker thread threw an exception when sending message to %s", uris[i]);
							resp[i] = new ExceptionResponse(ae);
						}
					} catch (InterruptedException e) {
						log.error(TransportError.SEND_ERROR, e, "Worker thread threw an exception when sending message to %s", uris[i]);
						throw new BradatoException(TransportError.SEND_ERROR, e, "Worker thread threw an exception when sending message to %s", uris[i]);
					}
				}

				return resp;
			} finally {
				if (execs != null) {
					execs.shutdown();
				}
			}
		}
	}

	/**
	 * Sets the message lifecycle state.
	 *
	 * @param state
	 */
	public static void setMessagingLifecycleState(MessageLifecycleState state) {
		msgLifecycle = state;
	}
}
