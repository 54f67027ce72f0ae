/*
 * Builds ingest, search, connector and content-store clients in one of three ways: from a host and
 * base port, from explicit URIs, or from defaults. Host and base port are turned into endpoint
 * URIs through DefaultEndpoints, using the factory's SSL flag to pick the scheme. Ingest, search
 * and connector clients go through applySecurity, which copies the credentials held in this
 * factory onto each new client at creation time. setConnectionCredentials and setUseSSL must
 * therefore be called before the create methods for their values to reach the new clients.
 * Connector clients are wrapped in a nested adapter that maps the SDK connector interface onto
 * this package's own ConnectorClient.
 */
package com.bradato.client;

import com.bradato.model.BradatoException;
import com.bradato.model.ConnectorStatus;
import com.bradato.model.DefaultEndpoints;
import com.bradato.model.document.BradatoDocument;
import com.bradato.sdk.client.AieClientFactory;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.stream.ByteArrayInputStreamBuilder;
import com.bradato.util.stream.FileInputStreamBuilder;

import java.io.File;
import java.util.List;

/**
 * Implementation of the AieClientFactory that creates Java-based clients.
 */
public class JavaAieClientFactory implements AieClientFactory {

	/**
	 * Username handed to every client built through applySecurity; it stays null until
	 * setConnectionCredentials is called.
	 */
	private String user;
	/**
	 * Password paired with user, with the same lifetime and null default.
	 */
	private String pass;
	/**
	 * Chooses the scheme of URIs derived from a host and base port, and is also passed to
	 * connector and no-argument search clients.
	 */
	private boolean useSSL = false;

	/**
	 * @param <T> an implementation of HasSecurityCredentials
	 * @param object the object to apply the security to
	 * @return The same object passed in as an argument
	 */
	protected <T extends HasSecurityCredentials> T applySecurity(final T object) {
		// The credentials are read at this moment, so a client created before
		// setConnectionCredentials receives null values.
		object.setConnectionCredentials(this.user, this.pass);
		return object;
	}

	@Override
	public com.bradato.sdk.client.IngestClient createIngestClient(String host, int baseport) throws BradatoException {
		// The three endpoints share one host and base port and differ only in service name, giving
		// the feeder its document, result and content-store URIs.
		final String docUri = DefaultEndpoints.getRemoteEndpointUriFromBaseport(host, baseport,
				"documentReceiver", useSSL);
		final String resUri = DefaultEndpoints.getRemoteEndpointUriFromBaseport(host, baseport,
				"documentResultReceiver", useSSL);
		final String storeUri = DefaultEndpoints.getRemoteEndpointUriFromBaseport(host, baseport,
				"contentStore", useSSL);

		return applySecurity(new ContentFeeder(docUri, resUri, storeUri));
	}

	@Override
	public com.bradato.sdk.client.IngestClient createIngestClient(String ingestServiceUri, String messageResultsUri,
			String contentStoreUri) {
		return applySecurity(new ContentFeeder(ingestServiceUri, messageResultsUri,
				contentStoreUri));
	}

	@Override
	public com.bradato.sdk.client.IngestClient createIngestClient() {
		return applySecurity(new ContentFeeder());
	}

	@Override
	public com.bradato.sdk.client.SearchClient createSearchClient(String host, int baseport) throws BradatoException {
		return applySecurity(new SearchClient(
				DefaultEndpoints.getRemoteEndpointUriFromBaseport(host, baseport,
						"queryReceiver", useSSL)));
	}

	@Override
	public com.bradato.sdk.client.SearchClient createSearchClient(String queryReceiverUri) throws BradatoException {
		return applySecurity(new SearchClient(queryReceiverUri));
	}

	@Override
	public com.bradato.sdk.client.SearchClient createSearchClient() throws BradatoException {
		// The SSL flag is passed on here because no URI is built for this client, and it is set
		// before credentials are applied.
		final SearchClient client = new SearchClient();
		client.setUseSSL(this.useSSL);
		client.setConnectionCredentials(this.user, this.pass);
		return applySecurity(client);
	}

	@Override
	public com.bradato.sdk.client.ContentStoreClient createContentStoreClient(String host, int baseport)
			throws BradatoException {
		// Content-store clients come from ContentStoreClientFactory and are returned without
		// passing through applySecurity.
		return ContentStoreClientFactory.createContentStoreClient(
				DefaultEndpoints.getRemoteEndpointUriFromBaseport(host, baseport,
						"contentStore", useSSL));
	}

	@Override
	public com.bradato.sdk.client.ContentStoreClient createContentStoreClient(String contentStoreUri)
			throws BradatoException {
		return ContentStoreClientFactory.createContentStoreClient(contentStoreUri);
	}

	@Override
	public com.bradato.sdk.client.ContentStoreClient createStoreClient() throws BradatoException {
		return ContentStoreClientFactory
				.createContentStoreClient("contentStore");
	}

	@Override
	public InputStreamBuilder createInputStreamBuilder(byte[] byteArray) {
		return new ByteArrayInputStreamBuilder(byteArray);
	}

	@Override
	public InputStreamBuilder createInputStreamBuilder(File file, boolean deleteOnCleanup) {
		return new FileInputStreamBuilder(file, deleteOnCleanup);
	}

	@Override
	public void setConnectionCredentials(String username, String password) {
		// Besides storing the values for clients created later, this installs a credentials
		// provider on the transport returned by HttpClientTransport.instance(), so the change is
		// not limited to clients made by this factory.
		this.user = username;
		this.pass = password;
		HttpClientTransport.instance()
		.setCredentialsProvider(new HttpClientTransport.BradatoDefaultCredentialsProvider(this.user, this.pass));
	}

	@Override
	public com.bradato.sdk.client.ConnectorClient createConnectorClient(String host, int baseport)
			throws BradatoException {
		// The host, base port and SSL flag go to the connector client as they are, rather than
		// being turned into a URI here.
		return applySecurity(new ConnectorSdkClient(host, baseport, useSSL));
	}

	@Override
	public com.bradato.sdk.client.ConnectorClient createConnectorClient(String receiverUri) throws BradatoException {
		return applySecurity(new ConnectorSdkClient(receiverUri));
	}

	@Override
	public com.bradato.sdk.client.ConnectorClient createConnectorClient() throws BradatoException {
		return applySecurity(new ConnectorSdkClient());
	}

	/**
	 * Builds upon the com.bradato.client.ConnectorClient.
	 *
	 */
	private static class ConnectorSdkClient implements com.bradato.sdk.client.ConnectorClient, HasSecurityCredentials {
		/**
		 * Every operation of the adapter delegates to this wrapped client, which is fixed once a
		 * constructor has run.
		 */
		private final com.bradato.client.ConnectorClient client;

		/**
		 * Constructor that uses the default connector client settings.
		 *
		 * @throws BradatoException
		 *           if connection failures occur
		 */
		public ConnectorSdkClient() throws BradatoException {
			client = new com.bradato.client.ConnectorClient();
		}

		/**
		 * Specify the host and baseport.
		 *
		 * @param host
		 *          the host to connect to
		 * @param baseport
		 *          the baseport
		 * @param useSSL
		 *          true to use SSL
		 * @throws BradatoException
		 *           if connection failures occur
		 */
		public ConnectorSdkClient(String host, int baseport, boolean useSSL) throws BradatoException {
			client = new com.bradato.client.ConnectorClient(host, baseport, useSSL);
		}

		/**
		 * Constructor for connecting to the receiver URI.
		 *
		 * @param receiverUri
		 *          the receiver URI
		 * @throws BradatoException
		 *           if connection failures occur
		 */
		public ConnectorSdkClient(String receiverUri) throws BradatoException {
			client = new com.bradato.client.ConnectorClient(receiverUri);
		}

		@Override
		public void start(String connectorName) throws BradatoException {
			client.startCrawling(connectorName);
		}

		@Override
		public boolean startAndWait(String connectorName, long timeout) throws BradatoException {
			// A true result only means that startCrawling, called with true and the timeout,
			// returned non-null; the returned value is otherwise discarded.
			return (client.startCrawling(connectorName, true, timeout) != null);
		}

		@Override
		public ConnectorStatus stop(String connectorName) throws BradatoException {
			// The status is read from the object that stopCrawling returns; getStatus below
			// unwraps its result the same way.
			return client.stopCrawling(connectorName).getConnectorStatus();
		}

		@Override
		public ConnectorStatus getStatus(String connectorName) throws BradatoException {
			return client.getStatus(connectorName).getConnectorStatus();
		}

		@Override
		public boolean waitForCompletion(long timeout) {
			return client.waitForCompletion(timeout);
		}

		@Override
		public List<BradatoDocument> debugConnector(String connectorName, int numDocs)
				throws BradatoException {
			return client.debugConnector(connectorName, numDocs);
		}

		@Override
		public void pause(String connectorName) throws BradatoException {
			client.pause(connectorName);
		}

		@Override
		public void resume(String connectorName) throws BradatoException {
			client.resume(connectorName);
		}

		@Override
		public void reset(String connectorName) throws BradatoException {
			client.reset(connectorName);
		}

		@Override
		public void setConnectionCredentials(String username, String password) {
			// Forwarding here is what lets applySecurity on the wrapper reach the wrapped client.
			client.setConnectionCredentials(username, password);
		}
	}

	/**
	 * @param useSSL
	 *          true to use SSL for connections
	 */
	public void setUseSSL(boolean useSSL) {
		// Only clients created after this call see the new value, since each create method reads
		// the field when it runs.
		this.useSSL = useSSL;
	}

	/**
	 * @return true if SSL should be used for connections
	 */
	protected boolean isUseSSL() {
		return useSSL;
	}

}
