package com.bradato.client;

import com.bradato.client.streaming.StreamMode;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.messages.SchemaRequest;
import com.bradato.messages.SchemaResponse;
import com.bradato.messages.StreamingQueryRequest;
import com.bradato.model.BradatoException;
import com.bradato.model.BradatoRuntimeException;
import com.bradato.model.ConfigurationOption;
import com.bradato.model.DefaultEndpoints;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.ResponseDocumentList;
import com.bradato.model.error.PlatformError;
import com.bradato.model.error.SearchClientError;
import com.bradato.model.error.SearchEngineError;
import com.bradato.model.query.PhraseQuery;
import com.bradato.model.schema.Schema;
import com.bradato.sdk.client.streaming.StreamingQueryResponse;
import com.bradato.util.XMLSerializer;

import java.io.IOException;

import org.apache.commons.lang.Validate;

/**
 * Client for running searches against the platform. Implements
 * <code>com.bradato.sdk.client.SearchClient</code> and adds non-interface methods.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("Nm")
public class SearchClient extends AbstractReceiverClient implements com.bradato.sdk.client.SearchClient, HasSecurityCredentials{

    /**
     * Read only by the streaming search, where it is OR'ed with the receiver's own SSL setting.
     */
    private boolean useSSL = false;

    /**
     * Create a new SearchClient from a receiver URI and no connection credentials. To connect to a server requiring
     * credentials instead call <code>setConnectionCredentials(username, password)</code>.
     *
     * @param receiverUri the receiver URI
     * @throws BradatoException if there is a problem creating the client
     */
    public SearchClient(String receiverUri) throws BradatoException {
        super(receiverUri);
        // Default workflow, so search(QueryRequest) passes its workflow check unless the client
        // workflow is later set to null.
        super.setClientWorkflow("search");
    }

    /**
     * Create a new SearchClient against <code>queryReceiver</code> and with no connection credentials.
     *
     * @throws BradatoException if there is a problem creating the client
     */
    public SearchClient() throws BradatoException {
        this("queryReceiver");
    }

    /**
     * Create a new SearchClient with no connection credentials.
     *
     * @param host the host to connect to
     * @param port the port to connect to
     * @throws BradatoException if there is a problem creating the client
     */
    public SearchClient(final String host, final int port) throws BradatoException {
        this(DefaultEndpoints.getRemoteQueryReceiver(host, port));
    }

    /**
     * Runs a query message and returns the response.
     *
     * @param query the QueryRequest to execute
     * @return a QueryResponse
     * @throws BradatoException if the query cannot be executed
     */
    public QueryResponse search(QueryRequest query) throws BradatoException {
        // A workflow must come from either the request or the client; requests that have neither
        // are rejected before sending.
        if (query.getWorkflowQueue() == null && super.getClientWorkflow() == null) {
            throw new BradatoException(SearchClientError.SEARCH_CLIENT_MALFORMED_QUERY_REQUEST, "Please specify at least one workflow for this query request");
        }
        // The cast throws ClassCastException if the receiver answers with another message type.
        final QueryResponse response = (QueryResponse) sendMessage(query);
        // Checked here so callers such as getDocumentById can use the response without their own
        // null check.
        if (response == null) {
            throw new BradatoException(SearchEngineError.ENGINE_ERROR, "Null returned from Bradato engine");
        }
        return response;
    }

    /**
     * Get a document in a query by its '.id' field.
     *
     * @param documentId the id of the document to get
     * @return the document, or <code>null</code> if not found
     * @throws BradatoException if there is a problem executing the search
     */
    public BradatoDocument getDocumentById(String documentId) throws BradatoException {
        QueryRequest req = new QueryRequest();
        // One row is enough; if several documents share the id, only the first one returned is
        // given back.
        req.setRows(1);
        req.setQuery(new PhraseQuery(".id", documentId));
        ResponseDocumentList rslt = search(req).getDocuments();

        if (rslt.size() > 0) {
            return rslt.get(0);
        }

        return null;
    }

    /**
     * Search using simple query syntax.
     * @param query the query in simple syntax
     * @return the query response
     * @throws BradatoException if the query cannot be executed
     */
    public QueryResponse search(String query) throws BradatoException {
        // Uses the "simple" query language, unlike the command-line runner, which defaults to
        // "advanced".
        return search(new QueryRequest(query, "simple"));
    }

    /**
     * Get the schema currently being used without specifying a schema name.
     *
     * @return schema response
     * @throws BradatoException if there is an issue fetching the schema
     */
    public SchemaResponse fetchSchema() throws BradatoException {
        return (SchemaResponse) sendMessage(new SchemaRequest());
    }

    /**
     * Runnable utility class to make it easy to call the search service from the command line.
     */
    @ConfigurationOption(description = "Run a search and get results in XML")
    public static class SearchClientRunnable implements Runnable {
        /**
         * Defaults to a query receiver on the local host; --query-uri overrides it.
         */
        private String queryUri = DefaultEndpoints.getRemoteQueryReceiver("localhost", 17001);
        private String queryString = null;
        private String queryLanguage = "advanced";
        private String username = null;
        private String password = null;
        private String workflow = "search";

        /**
         * Overridable so a subclass can supply a differently built client.
         */
        protected SearchClient createSearchClient() throws BradatoException {
            return new SearchClient(queryUri);
        }

        @Override
        public void run() {
            try {
                SearchClient client = createSearchClient();
                // Credentials are applied only when both the username and the password are given.
                if (username != null && password!=null) {
                    client.setConnectionCredentials(username, password);
                }
                // Replaces the "search" workflow set by the constructor.
                client.setClientWorkflow(workflow);

                XMLSerializer ser = XMLSerializer.getInstance();
                QueryRequest req = new QueryRequest();
                req.setQuery(queryString, queryLanguage);
                ser.serialize(client.search(req), System.out);
            } catch (Exception e) {
                // run() cannot throw checked exceptions, so every failure, including serialization
                // errors, is rethrown unchecked.
                throw new BradatoRuntimeException(PlatformError.UNHANDLED_EXCEPTION, e, "Unhandled exception trying to run search");
            }
        }

        /**
         * @return the queryUri
         */
        @ConfigurationOption(shortOpt = "u", longOpt = "query-uri", description = "The query service URI")
        public String getQueryUri() {
            return queryUri;
        }

        /**
         * @param queryUri the queryUri to set
         */
        public void setQueryUri(String queryUri) {
            this.queryUri = queryUri;
        }

        /**
         * @return the queryString
         */
        @ConfigurationOption(shortOpt = "q", longOpt = "query", description = "The query string", required = true)
        public String getQueryString() {
            return queryString;
        }

        /**
         * @param queryString the queryString to set
         */
        public void setQueryString(String queryString) {
            this.queryString = queryString;
        }

        /**
         * @see #setQueryLanguage
         * @return the queryLanguage
         */
        @ConfigurationOption(shortOpt = "l", longOpt = "query-language", description = "The query language")
        public String getQueryLanguage() {
            return queryLanguage;
        }

        /**
         * @param queryLanguage the queryLanguage to set
         */
        public void setQueryLanguage(String queryLanguage) {
            this.queryLanguage = queryLanguage;
        }

        /**
         * @return the username
         */
        @ConfigurationOption(longOpt = "username", description = "The username for authenticated endpoints")
        public String getUsername() {
            return username;
        }

        /**
         * @param username the username to set
         */
        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * @return the password
         */
        @ConfigurationOption(longOpt = "password", description = "The password for authenticated endpoints")
        public String getPassword() {
            return password;
        }

        /**
         * @param password the password to set
         */
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * @return the workflow
         */
        @ConfigurationOption(shortOpt = "W", longOpt = "workflow", description = "The query workflow")
        public String getWorkflow() {
            return workflow;
        }

        /**
         * Set the workflow to use for this query
         *
         * @param workflow the workflow
         */
        public void setWorkflow(String workflow) {
            this.workflow = workflow;
        }

    }

    @Deprecated
    public void disconnect() throws BradatoException {
        // nothing to do. No connection created.
    }

    /**
     * Get a schema.
     *
     * @param schemaName the name of the schema to get
     * @return a schema object
     * @throws BradatoException if there is an issue getting the schema
     */
    public SchemaResponse fetchSchema(String schemaName) throws BradatoException {
        return (SchemaResponse) sendMessage(new SchemaRequest(schemaName));
    }

    /**
     * Set the client workflow for this SearchClient. All search requests sent
     * by this client will use the supplied workflow queue. If a specific
     * workflow queue is also set directly on the QueryRequest object that
     * workflow will be used instead.
     * @param workflow the workflow queue to use
     */
    @Override
    public void setClientWorkflow(String workflow) {
        super.setClientWorkflow(workflow);
    }

    public Schema getDefaultSchema() throws BradatoException {
        return fetchSchema().getSchema();
    }

    public Schema getSchema(String schemaName) throws BradatoException {
        return fetchSchema(schemaName).getSchema();
    }

    public StreamingQueryResponse search(StreamingQueryRequest req) throws BradatoException, IOException {
        // Validate throws IllegalArgumentException when a check fails; zero passes all three
        // numeric checks.
        Validate.notNull(req.getQueryRequest(), "QueryRequest not specified on the StreamingQueryRequest");
        Validate.isTrue(req.getConnectTimeout() >= 0, "Timeout needs to be non-negative, but was: ", req.getConnectTimeout());
        Validate.isTrue(req.getBufferSize() >= 0, "Size needs to be non-negative, but was: ", req.getBufferSize());
        Validate.isTrue(req.getKeepAlivePingFrequency() >= 0, "Keep alive frequency needs to be non-negative, but was: ", req.getKeepAlivePingFrequency());
        StreamRequestInfo streamConfig = new StreamRequestInfo();
        streamConfig.setBufferSize(req.getBufferSize());
        streamConfig.setConnectTimeout(req.getConnectTimeout());
        streamConfig.setKeepAliveFrequency(req.getKeepAlivePingFrequency());
        streamConfig.setStreamFacets(req.isStreamFacets());
        // SSL is used if either this client asks for it or isReceiverSSL() is true, so
        // setUseSSL(false) cannot turn it off.
        streamConfig.setSSL(useSSL || isReceiverSSL());
        // Any mode other than the two named ones streams no documents; a null mode throws
        // NullPointerException from the switch.
        switch (req.getDocumentStreamingMode()) {
            case DOCUMENT_IDS_ONLY:
                streamConfig.setDocumentMode(StreamMode.ID);
                break;
            case FULL_DOCUMENTS:
                streamConfig.setDocumentMode(StreamMode.FULL);
                break;
            default:
                streamConfig.setDocumentMode(StreamMode.NONE);
                break;
        }

        // create the streaming client that will process the stream and manage the streaming resource
        StreamedResponseClient client = StreamedResponseClient.createStreamedResponseClient(this, req.getQueryRequest(), streamConfig);

        // get the streaming sources and process
        client.initStream();
        // Returned only after initStream has run, so the caller receives a response whose stream
        // is already set up.
        return client;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    @Override
    public void setConnectionCredentials(String username, String password) {
        super.setConnectionCredentials(username, password);
    }
}
