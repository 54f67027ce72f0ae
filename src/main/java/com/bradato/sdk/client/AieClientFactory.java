package com.bradato.sdk.client;

import com.bradato.model.BradatoException;

import java.io.File;

/**
 * Creates the clients of a platform node: from its host and baseport, from the URIs of its
 * receivers, or, with no arguments, for the receivers inside the node itself.
 */
public interface AieClientFactory {

    IngestClient createIngestClient(String host, int baseport) throws BradatoException;

    IngestClient createIngestClient(String ingestServiceUri, String messageResultsUri, String contentStoreUri);

    IngestClient createIngestClient();

    SearchClient createSearchClient(String host, int baseport) throws BradatoException;

    SearchClient createSearchClient(String queryReceiverUri) throws BradatoException;

    SearchClient createSearchClient() throws BradatoException;

    ContentStoreClient createContentStoreClient(String host, int baseport) throws BradatoException;

    ContentStoreClient createContentStoreClient(String contentStoreUri) throws BradatoException;

    ContentStoreClient createStoreClient() throws BradatoException;

    InputStreamBuilder createInputStreamBuilder(byte[] byteArray);

    InputStreamBuilder createInputStreamBuilder(File file, boolean deleteOnCleanup);

    /** Sets the credentials of the clients it creates from then on. */
    void setConnectionCredentials(String username, String password);

    ConnectorClient createConnectorClient(String host, int baseport) throws BradatoException;

    ConnectorClient createConnectorClient(String receiverUri) throws BradatoException;

    ConnectorClient createConnectorClient() throws BradatoException;
}
