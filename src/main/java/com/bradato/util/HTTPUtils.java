package com.bradato.util;

import com.bradato.model.BradatoException;
import com.bradato.model.error.KernelError;
import com.bradato.sdk.client.InputStreamBuilder;

import com.bradato.util.stream.HttpResponseStream;
import com.bradato.util.stream.ResettableInputStreamRequestEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

/**
 * Utility methods for simple HTTP calls based on Apache's httpclient.
 *
 */
public class HTTPUtils {
	/** Property for total number of default allowed connections. */
	public static final String DEFAULT_CONNECTIONS_TOTAL_PROPERTY = "bradato.defaultHttpMaxConnections";
	/** Property for total number of default connections per host. */
	public static final String DEFAULT_CONNECTIONS_PER_HOST_PROPERTY = "bradato.defaultHttpMaxConnectionsPerHost";
	/** Property for defaulth HTTP SoTimeout. */
	public static final String HTTP_SO_TIMEOUT_PROPERTY = "bradato.defaultHttpSoTimeout";
	/** Property for default HTTP Connection Timeout. */
	public static final String HTTP_CONNECTION_TIMEOUT_PROPERTY = "bradato.defaultHttpConnectionTimeout";
	/** Property for how long until we close a HTTP connection on a thread. */
	public static final String HTTP_IDLE_TIMEOUT_PROPERTY = "bradato.defaultHttpIdleTimeout";
	/** Default idle timeout value in milliseconds ({@value}). */
	public static final long DEFAULT_HTTP_IDLE_TIMEOUT = 30000;

	/**
	 * The default multi-threaded manager for this JVM, configuring it to allow connections
	 * to be shared amongst the application, to limit the number of connections
	 * per host, and to limit the total number of connections across
	 * all hosts.
	 */
	private static final MultiThreadedHttpConnectionManager connectionManager = createConnectionManager();

	/**
	 * The commons-httpclient HttpClient representing the default HTTP client for Bradato clients.
	 */
	private static HttpClient client = null;

	/**
	 * The retry handler we use.
	 */
	private static final DefaultHttpMethodRetryHandler RETRY_HANDLER 
		= new DefaultHttpMethodRetryHandler(2, true);

	static {
		// Registers the https protocol and builds the default client on the shared connection manager.
		// Registers the https protocol for the whole JVM, so every HttpClient that looks it up
		// gets this socket factory on port 443.
		Protocol.registerProtocol("https", new Protocol("https", new SSLProtocolSocketFactory(), 443));
		// Stale checking is turned off in the shared params, so this wrapper does the check when a
		// connection is checked out. Only clients built on the wrapper get that check.
		client = new HttpClient(new StaleCheckingConnectionManager(connectionManager));
		
		// A missing or non-numeric property falls back to 30000 ms.
		long idleTimeout = Long.getLong(HTTP_IDLE_TIMEOUT_PROPERTY, DEFAULT_HTTP_IDLE_TIMEOUT);
		// Daemon thread, so it does not keep the JVM alive; it runs until interrupted.
		final Thread idleThread = new IdleTimeoutThread(connectionManager, idleTimeout);
		idleThread.setDaemon(true);
		idleThread.start();
	}

	private static MultiThreadedHttpConnectionManager createConnectionManager() {
		final HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		configure(params);
		final MultiThreadedHttpConnectionManager result = new MultiThreadedHttpConnectionManager();
		result.setParams(params);
		return result;
	}

	private static void configure(HttpConnectionManagerParams params) {
		// Integer.getInteger returns the default when the property is missing or not a number.
		int totalCon = Integer.getInteger(DEFAULT_CONNECTIONS_TOTAL_PROPERTY, 1024);
		int perHostCon = Integer.getInteger(DEFAULT_CONNECTIONS_PER_HOST_PROPERTY, 64);
		// Per-host limit is kept within 1..totalCon: 1024 and 64 give 64, 16 and 64 give 16, and a
		// total of 0 still gives 1. The total itself is not clamped.
		params.setDefaultMaxConnectionsPerHost(Math.max(1, Math.min(totalCon, perHostCon)));
		params.setMaxTotalConnections(totalCon);
		// 0 means reads wait indefinitely.
		params.setSoTimeout(Integer.getInteger(HTTP_SO_TIMEOUT_PROPERTY, 0));
		
		// Stale connections are checked by StaleCheckingConnectionManager instead.
		params.setStaleCheckingEnabled(false);
		// 0 means connection attempts wait indefinitely.
		params.setConnectionTimeout(Integer.getInteger(HTTP_CONNECTION_TIMEOUT_PROPERTY, 0));
	}

	/**
	 * Gets a commons-httpclient HttpClient to use. This simply returns a freshly
	 * constructed HTTP client that uses the shared connection manager. Callers of
	 * this method may safely set per-method configuration options and HTTP credentials
	 * on this without polluting the default HttpClient instance.
	 * 
	 * @return a HttpClient to use.
	 */
	public static HttpClient getHttpClient() {
		// This client uses the shared pool directly, without the stale-check wrapper the default
		// client uses. Params and credentials set on it stay on this instance.
		return new HttpClient(connectionManager);
	}

	/**
	 * Resets or sets connection manager parameters to their default values.
	 */
	public static void resetConnectionManager() {
	    // Closes every idle pooled connection; connections in use are left alone. The system
	    // properties are then read again into the existing params object, so changes made since
	    // startup take effect.
	    connectionManager.closeIdleConnections(0);
		configure(connectionManager.getParams());
	}

	/**
	 * Sets the credential provider on the default HTTP Client instance.
	 *
	 * @param provider the credential provider to use for authentication.
	 */
	public static void setCredentialsProvider(CredentialsProvider provider) {
	    // Locks the shared default client, whose settings apply to every call made through it.
	    // Preemptive authentication is on only while a provider is set.
	    synchronized (client) {
            client.getParams().setParameter(CredentialsProvider.PROVIDER, provider);
            client.getParams().setAuthenticationPreemptive(provider != null);
        }
	}

	/**
	 * Does a HTTP POST from the given input.
	 *
	 * @param in the input.
	 * @param url the post url
	 * @param httpClient
	 *            the httpClient to use
	 * @return The response from the server as a String
	 * @throws IOException if there is an error communicating with the server,
	 *             along with the body of the error response if it was a 500
	 *             error (i.e. server side error)
	 */
	public static String post(InputStreamBuilder in, String url, HttpClient httpClient) throws IOException {
		ResettableInputStreamRequestEntity re = null;
		try {
			re = new ResettableInputStreamRequestEntity(in, null);
			return post(re, url, httpClient);
		} finally {
			if (re != null && re.isSuccessful()) {
				re.close();
			}
		}

	}

	/**
	 * Does a HTTP POST from the given RequestEntity.
	 *
	 * @param re
	 *            the RequestEntity to use
	 * @param url
	 *            the post url
	 * @param httpClient
	 *            the httpClient to use
	 * @return The response from the server as a String
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static String post(RequestEntity re, String url, HttpClient httpClient) throws IOException {
		return post(re, url, httpClient, false);
	}

	/**
	 * Does a HTTP POST from the given RequestEntity.
	 *
	 * @param re
	 *            the RequestEntity to use
	 * @param url
	 *            the post url
	 * @param httpClient
	 *            the httpClient to use
	 * @param close true if we should force the connection to close rather than being reused.
	 * @return The response from the server as a String
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static String post(RequestEntity re, String url, HttpClient httpClient, boolean close) throws IOException {
		final PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(re);
			// Chunked encoding sends the body without a Content-Length, so entities of unknown
			// length can be streamed.
			post.setContentChunked(true);
			if (close) {
				// Asks the server to close the connection after this response, so it is not reused
				// from the pool.
				post.setRequestHeader("Connection", "close");
			}

			HTTPUtils.execute(httpClient, post);
			return getResponseString(post);
		}
		finally {
			// Returns the connection to the pool even on failure. The body must be fully read
			// before this point, as getResponseString does above.
			post.releaseConnection();
		}
	}

	/**
	 * Does a HTTP POST from the given RequestEntity using the default HTTP Client.
	 * 
	 * @param re the RequestEntity to POST.
	 * @param url the post url.
	 *
	 * @return The response from the server as a String.
	 * @throws IOException if there is an error communicating with the server, along
	 * with the body of the error response if it was a 500 error (i.e. server
	 * side error)
	 */
	public static String post(RequestEntity re, String url) throws IOException {
		return post(re, url, client);
	}

	/**
	 * Does a HTTP GET from the given URL and streams the response using the default HTTP Client.
	 * 
	 * @param url the url to GET
	 * @return An InputStream that reflects the response
	 * @throws IOException if there is an error communicating with the server,
	 *             along with the body of the error response if it was a 500
	 *             error (i.e. server side error)
	 */
	public static InputStream getAsStream(String url) throws IOException {
		return getAsStream(url, client);
	}

	/**
	 * Does a HTTP GET from the given URL and streams the response using the default HTTP Client.
	 *
	 * @param url the url to GET
	 * @param close true if we should force the connection to close rather than being reused.
	 * @return An InputStream that reflects the response
	 * @throws IOException if there is an error communicating with the server,
	 *             along with the body of the error response if it was a 500
	 *             error (i.e. server side error)
	 */
	public static InputStream getAsStream(String url, boolean close) throws IOException {
		return getAsStream(url, client, close);
	}

	/**
	 * Does a HTTP GET from the given URL and streams the response using the provided HTTP Client.
	 *
	 * @param url the url to GET
	 * @param httpClient
	 *            the httpClient to use
	 * @return An InputStream that reflects the response
	 * @throws IOException if there is an error communicating with the server,
	 *             along with the body of the error response if it was a 500
	 *             error (i.e. server side error)
	 */
	public static InputStream getAsStream(String url, HttpClient httpClient) throws IOException {
		return getAsStream(url, httpClient, false);
	}

	/**
	 * Does a HTTP GET from the given URL and streams the response using the provided HTTP Client.
	 *
	 * @param url the url to GET
	 * @param httpClient
	 *            the httpClient to use
	 * @param close true if we should force the connection to close rather than being reused.
	 * @return An InputStream that reflects the response
	 * @throws IOException if there is an error communicating with the server,
	 *             along with the body of the error response if it was a 500
	 *             error (i.e. server side error)
	 */
	public static InputStream getAsStream(String url, HttpClient httpClient, boolean close) throws IOException {
		final GetMethod get = new GetMethod(url);
		if (close) {
			// HTTP/1.0 does not keep the connection alive by default, which keeps it from being
			// reused.
			get.getParams().setVersion(HttpVersion.HTTP_1_0);
		}

		try {
			HTTPUtils.execute(httpClient, get);
			// The connection stays checked out until the returned stream is closed or finalized.
			return HTTPUtils.getConnectionClosingStream(get);
		} catch (IOException e) {
			// No stream is handed out, so the connection is returned to the pool here.
			get.releaseConnection();
			throw e;
		}
	}

	/**
	 * Get the response as a stream.
	 * 
	 * @param url the URL to make the request against.
	 * @param httpClient the HttpClient to use.
	 * @return the HTTPStream.
	 * @throws IOException if an error occurs.
	 */
	public static HttpResponseStream stream(String url, HttpClient httpClient) throws IOException {
		final GetMethod get = new GetMethod(url);
		try {
			execute(httpClient, get);
			// The method is not released here; HttpResponseStream receives it along with its body
			// stream.
			return new HttpResponseStream(get, getStream(get));
		} catch (IOException e) {
			get.releaseConnection();
			throw e;
		}
	}

	/**
	 * Returns an InputStream based on the response of the provided HttpMethodBase.
	 * The underlying HTTP connection will be released to the connection manager when
	 * the stream is closed.
	 * 
	 * @param m the HttpMethodBase to base the InputStream on.
	 * @return an InputStream based on m.
	 * @throws IOException if an error occurs.
	 */
	public static InputStream getConnectionClosingStream(HttpMethodBase m) throws IOException {
		return new ConnectionHoldingStream(m);
	}

	/**
	 * Private class for wrapping the stream returned from the HTTPMethod so we can
	 * free the HTTP connection up when someone closes the stream or it is finalized.
	 */
	private static final class ConnectionHoldingStream extends InputStream {
		private InputStream is = null;
		private HttpMethodBase method = null;

		/**
		 * The body stream is fetched before the method is stored, so a failing getStream leaves no
		 * object holding the method.
		 */
		public ConnectionHoldingStream(HttpMethodBase m) throws IOException {
			is = getStream(m);
			method = m;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read() throws IOException {
			return is.read();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		public int available() throws IOException {
			return is.available();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		public void close() throws IOException {
			// Releases the connection even when closing the body stream throws.
			try {
				is.close();
			} finally {
				method.releaseConnection();
			}
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#finalize()
		 */
		protected void finalize() throws Throwable {
			// Returns the connection for streams that were dropped without being closed.
			try {
				method.releaseConnection();
			} finally {
				super.finalize();
			}
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#mark(int)
		 */
		public synchronized void mark(int readlimit) {
			is.mark(readlimit);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		public boolean markSupported() {
			return is.markSupported();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			return is.read(b, off, len);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[])
		 */
		public int read(byte[] b) throws IOException {
			return is.read(b);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#reset()
		 */
		public synchronized void reset() throws IOException {
			is.reset();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#skip(long)
		 */
		public long skip(long n) throws IOException {
			return is.skip(n);
		}
	}


	/**
	 * Does a HTTP HEAD from the given URL and gets the Content-Length value.
	 *
	 * @param url
	 *            the url to GET
	 * @param httpClient
	 *            the httpClient to use
	 * @return the content-length that was in the response headers or -1 if not
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static long getContentLength(String url, HttpClient httpClient) throws IOException {
		final HeadMethod head = new HeadMethod(url);
		try {
			HTTPUtils.execute(httpClient, head);
			// -1 when the response has no Content-Length.
			return head.getResponseContentLength();
		} finally {
			head.releaseConnection();
		}
	}

	/**
	 * Does a HTTP HEAD from the given URL and gets the Last-Modified value.
	 *
	 * @param url
	 *            the url to GET
	 * @param httpClient
	 *            the httpClient to use
	 * @return the milliseconds since 1/1/1970 that the remote source was
	 *         last modified, or 0 if unknown
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static long lastModified(String url, HttpClient httpClient) throws IOException {
		final HeadMethod head = new HeadMethod(url);
		try {
			HTTPUtils.execute(httpClient, head);
			for (final Header h : head.getResponseHeaders()) {
				// The header name is compared case-sensitively, and the first match decides the
				// result.
				if (h.getName().equals("Last-Modified")) {
					// A new SimpleDateFormat is built per call because the class is not
					// thread-safe. Locale.US makes day and month names parse the same under any
					// default locale.
					final SimpleDateFormat sdf = new SimpleDateFormat(
							"EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
					try {
						return sdf.parse(h.getValue()).getTime();
					} catch (final ParseException e) {
						// unable to parse, so just return 0
						return 0;
					}
				}
			}
			// A missing header gives 0, the same as an unparsable one.
			return 0;
		} finally {
			head.releaseConnection();
		}
	}

	/**
	 * Does a HTTP POST from the given InputStream to the given url with the default HTTP Client.
	 * 
	 * @param in the InputStream to POST.
	 * @param url the post url
	 * 
	 * @return The response from the server as a String
	 * @throws IOException if there is an error communicating with the server,
	 * along with the body of the error response if it was a 500 error
	 * (i.e. server side error)
	 */
	public static String post(com.bradato.util.stream.InputStreamBuilder in, String url) throws IOException {
		return post(in, url, client);
	}

	/**
	 * Returns the response of a HTTP method as a String, using the response's stated charset.
	 * 
	 * @param method a HTTP method.
	 * @return the response body as a String.
	 * @throws IOException if an error occurs.
	 */
	private static String getResponseString(HttpMethodBase method) throws IOException {
		// The body is decoded from gzip if needed, then read as text in the response charset.
		return IOUtils.readAsText(getStream(method), method.getResponseCharSet());
	}

	/**
	 * Does a HTTP POST from the given string as content
	 * 
	 * @param request
	 *            the content to post to the uri
	 * @param uri
	 *            the URI to POST to
	 * @param contentType
	 *            the content type the entity should have
	 * @return The response returned by the POST as text
	 * @throws IOException
	 *             if any errors occur making the post
	 */
	public static String postAndGetText(String request, String uri, String contentType) throws IOException {
		final PostMethod post = new PostMethod(uri);
		try {
			// The request string is encoded as UTF-8.
			post.setRequestEntity(new StringRequestEntity(request,
					contentType, "UTF-8"));
			post.setContentChunked(true);

			execute(client, post);
			return getResponseString(post);
		}
		finally {
			post.releaseConnection();
		}
	}

	/**
	 * Does a HTTP GET from the given URI and directs the response to the given
	 * OutputStream under the default HTTP Client.
	 *
	 * @param uri  the URI to GET
	 * @param out  the OutputStream to which the results should go
	 *
	 * @throws IOException  if anything goes wrong
	 */
	public static void getToStream(String uri, OutputStream out) throws IOException {
		final GetMethod get = new GetMethod(uri);
		try {
			HTTPUtils.execute(client, get);
			// The copied bytes are the decoded body, not the gzip bytes on the wire.
			IOUtils.copyStream(getStream(get), out);
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Does a HTTP GET from the given URL and returns the GetMethod object, which can be probed in
	 * various ways.  You must close the method using the method's releaseConnection method.
	 *
	 * @param url
	 *            the url to GET
	 * @return the GetMethod
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static GetMethod get(String url) throws IOException {
		// The caller owns the method and must call releaseConnection; its body is still unread.
		final GetMethod get = new GetMethod(url);
		try {
			HTTPUtils.execute(client, get);
		} catch (IOException e) {
			// The caller gets no method to release when the request fails.
			get.releaseConnection();
			throw e;
		}
		return get;
	}

	/**
	 * Does a HTTP GET from the given URL and returns the response
	 *
	 * @param url
	 *            the url to GET
	 * @param httpClient
	 *            the httpClient to use
	 * @return The response from the server as a String
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static String getAsText(String url, HttpClient httpClient) throws IOException {
		final GetMethod get = new GetMethod(url);
		try {
			HTTPUtils.execute(httpClient, get);
			return getResponseString(get);
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Does a HTTP GET from the given URL and returns the response under the given client
	 *
	 * @param url
	 *            the url to GET
	 * @param httpClient
	 *            the httpClient to use
	 * @return The response from the server as a byte[]
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static byte[] getAsBytes(String url, HttpClient httpClient) throws IOException {
		final GetMethod get = new GetMethod(url);
		try {
			HTTPUtils.execute(httpClient, get);
			return IOUtils.readAsBytes(getStream(get));
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Does a HTTP GET from the given URL and returns the response under the default client
	 *
	 * @param uri  the URI to GET from
	 *
	 * @return The response from the server as a String
	 *
	 * @throws IOException if anything goes wrong
	 */
	public static String getAsText(String uri) throws IOException {
		return getAsText(uri, client);
	}

	/**
	 * Does a HTTP GET from the given URL and returns the response under the default client
	 *
	 * @param uri  the URI to GET from
	 *
	 * @return The response from the server as a byte[]
	 *
	 * @throws IOException if anything goes wrong
	 */
	public static byte[] getAsBytes(String uri) throws IOException {
		final GetMethod get = new GetMethod(uri);
		try {
			HTTPUtils.execute(client, get);
			return IOUtils.readAsBytes(getStream(get));
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Does a HTTP GET from the given URL and reads the response into the given buffer under the default client
	 *
	 * @param uri  the URI to GET from
	 * @param bytes the buffer to read into
	 * @return The number of bytes read.
	 *
	 * @throws IOException if anything goes wrong
	 */
	public static int getAsBytes(String uri, byte[] bytes) throws IOException {
		final GetMethod get = new GetMethod(uri);
		try {
			HTTPUtils.execute(client, get);
			// Reads until the buffer is full or the body ends; any bytes past the buffer's length
			// are dropped.
			return org.apache.commons.io.IOUtils.read(getStream(get), bytes);
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Does a HTTP GET from the given URL and returns the response length
	 *
	 * @param uri
	 *            the url to GET
	 * @return the size of the response in bytes
	 * @throws IOException
	 *             if there is an error communicating with the server, along
	 *             with the body of the error response if it was a 500 error
	 *             (i.e. server side error)
	 */
	public static int getSizeReturned(String uri) throws IOException {
		final GetMethod get = new GetMethod(uri);
		try {
			HTTPUtils.execute(client, get);
			final InputStream is = HTTPUtils.getStream(get);
			// Counts decoded bytes, not bytes on the wire. len is an int, so a body over
			// Integer.MAX_VALUE bytes wraps around.
			final byte[] buf = new byte[1000];
			int len = 0;
			int i;
			while ((i = is.read(buf)) != -1) {
				len += i;
			}
			return len;
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Executes a HttpMethodBase with the given HttpClient and returns the resulting
	 * status code. If the method was not able to succeed an IOException with the relevant
	 * information will be thrown.
	 * 
	 * @param httpClient
	 *            the HttpClient to return the execution on
	 * @param m
	 *            the HttpMethod to execute
	 * @return the HTTP response status code
	 * @throws IOException
	 *             if an exception occurs
	 */
	protected static int execute(HttpClient httpClient, HttpMethodBase m) throws IOException {
		// Up to two retries, and requestSentRetryEnabled is true, so a request whose body was
		// already sent, including a POST, can be sent again. Entities passed to the post methods
		// must therefore be able to write their content more than once.
		m.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, RETRY_HANDLER);

		// Turn on compression...
		m.addRequestHeader("Accept-Encoding", "gzip");

		final int retCode = httpClient.executeMethod(m);

		// A 401 is reported with the URI only; the body is not read.
		if (retCode == HttpStatus.SC_UNAUTHORIZED) {
			throw IOUtils.newIOException(new BradatoException(KernelError.UNAUTHORIZED,
			        "Unauthorized to access: %s",
			        new Object[] { m.getURI().toString() }));
		}

		// Any status other than 200 is an error here, including 201, 204 and redirects. At most
		// 1024 * 1024 = 1048576 characters of the error body go into the message.
		if (retCode != HttpStatus.SC_OK) {
			throw IOUtils.newIOException(new BradatoException(KernelError.UNAUTHORIZED,
			        "Error trying to access: %s Status: %d, Response: %s",
			        new Object[] { m.getURI().toString(),
				                          retCode,
				                          m.getResponseBodyAsString(1024 * 1024) }));
		}

		return retCode;
	}

	/**
	 * Executes a HttpMethod with the given HttpClient and returns the resulting
	 * status code.  This just sets defaults on the HTTP Method before executing it.  Errors
	 * are handled by the caller.
	 * 
	 * @param httpClient the HttpClient to execute the method on.
	 * @param m the HttpMethod to execute.
	 * @return the HTTP status code returned from the call.
	 * @throws IOException if an error occurs.
	 */
	public static final int executeMethod(HttpClient httpClient, HttpMethod m) throws IOException {
		// Same defaults as execute, but the status code is not checked; the caller handles errors.
		m.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, RETRY_HANDLER);
		// Turn on compression...
		m.addRequestHeader("Accept-Encoding", "gzip");
		return httpClient.executeMethod(m);
	}

	/**
	 * Gets the response body of a HTTP method as an InputStream, using GZIP
	 * decoding if necessary.
	 * 
	 * @param m
	 *            a HTTP method.
	 * @return an InputStream representing the response.
	 * @throws IOException
	 *             if an error occurs.
	 */
	public static final InputStream getStream(HttpMethod m) throws IOException {
		final Header h = m.getResponseHeader("Content-Encoding");
		// Only an exact, case-sensitive "gzip" is decoded; any other encoding is returned as
		// received.
		if (h != null && StringUtils.equals("gzip", h.getValue())) {
			return new GZIPInputStream(m.getResponseBodyAsStream());
		} else {
			return m.getResponseBodyAsStream();
		}
	}

	/**
	 * Thread to close any idle HTTP connections.
	 */
	private static final class IdleTimeoutThread extends Thread {
		private final MultiThreadedHttpConnectionManager manager;
		private final long idleTimeout;
		private final long sleepTimeout;

		/**
		 * Constructs an IDLE HTTP connection thread to close any idle connections
		 * that are older than the configured timeout.
		 *
		 * @param m the connection manager for connections.
		 * @param idleTimeout the timeout.
		 */
		public IdleTimeoutThread(MultiThreadedHttpConnectionManager m, long idleTimeout) {
			super("HttpIdleTimeoutThread");
			manager = m;
			this.idleTimeout = idleTimeout;
			// Sleeps half the idle timeout, but never less than one second: 30000 ms gives 15000
			// ms, 1500 ms gives 1000 ms. So an idle connection can stay open for up to about
			// idleTimeout + sleepTimeout, 45 seconds with the defaults.
			sleepTimeout = Math.max(1000, idleTimeout / 2);
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Closes pooled connections idle for longer than idleTimeout.
					manager.closeIdleConnections(idleTimeout);
					Thread.sleep(sleepTimeout);
				}
			} catch (InterruptedException e) {
				// Interrupting the thread is the only way out of the loop.
				BradatoLogger.getLogger(HTTPUtils.class).info("HTTP Idle Timeout Thread Interrupted");
			} finally {
				BradatoLogger.getLogger(HTTPUtils.class).info("HTTP Idle Timeout Thread Shutting Down...");
			}
		}

	}

	/**
	 * A HttpConnectionManager that checks for Stale connections before returning them.  
	 */
	private static final class StaleCheckingConnectionManager implements HttpConnectionManager {
		private final MultiThreadedHttpConnectionManager manager;

		public StaleCheckingConnectionManager(MultiThreadedHttpConnectionManager manager) {
			this.manager = manager;
		}
		
		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.HttpConnectionManager#getConnection(org.apache.commons.httpclient.HostConfiguration)
		 */
		@Override
		public HttpConnection getConnection(HostConfiguration hostConfiguration)
		{
		  // Waits with no limit; a pool timeout only starts another wait, so this call never
		  // throws.
		  do
		  {					
				try {
					return getConnectionWithTimeout(hostConfiguration, 0);
				} catch (ConnectionPoolTimeoutException e) {
					// try again.
				}

		  } while (true);
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.HttpConnectionManager#getConnection(org.apache.commons.httpclient.HostConfiguration, long)
		 */
		@Override
		public HttpConnection getConnection(HostConfiguration hostConfiguration,
				long timeout) throws HttpException {

			try {
				return getConnectionWithTimeout(hostConfiguration, timeout);
			} catch (ConnectionPoolTimeoutException e) {
				// The interface only allows HttpException here; the message is kept but the
				// original exception is not attached as the cause.
				throw new HttpException(e.getMessage());
			}
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.HttpConnectionManager#getConnectionWithTimeout(org.apache.commons.httpclient.HostConfiguration, long)
		 */
		@Override
		public HttpConnection getConnectionWithTimeout(
				HostConfiguration hostConfiguration, long timeout)
		throws ConnectionPoolTimeoutException {

			while (true) {
				// Keeps checking out connections until one is not stale. Each checkout may wait
				// the full timeout, so the total wait can be several timeouts long. A stale
				// connection, or one that fails the check with an IOException, is closed and
				// released to the pool before another is tried.
				HttpConnection con = manager.getConnectionWithTimeout(hostConfiguration, timeout);
				try {
					if (!con.closeIfStale()) {
						return con;
					}
				} catch (IOException e) {
					con.close();
				}
				manager.releaseConnection(con);
			}
		}

		/* (non-Javadoc)
		 * @see org.apache.commons.httpclient.HttpConnectionManager#releaseConnection(org.apache.commons.httpclient.HttpConnection)
		 */
		@Override
		public void releaseConnection(final HttpConnection conn) {
			manager.releaseConnection(conn);
		}

		/**
		 * Delegates to the shared pool, so the idle thread and this wrapper act on the same
		 * connections.
		 */
		@Override
		public void closeIdleConnections(long idleTimeout) {
		    manager.closeIdleConnections(idleTimeout);
		}

		@Override
		public HttpConnectionManagerParams getParams() {
			return manager.getParams();
		}

		@Override
		public void setParams(HttpConnectionManagerParams value) {
		    manager.setParams(value);
		}
	}
}
