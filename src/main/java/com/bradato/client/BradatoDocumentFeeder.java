package com.bradato.client;

import com.bradato.model.BradatoException;
import com.bradato.model.WorkflowQueue;
import com.bradato.model.query.QueryString;

/**
 * Class to handle sending documents to the index.
 * <p><b>Note</b>: Some methods in this class are deprecated.  Please use the non-deprecated method 
 * equivalents.
 */
@Deprecated
public class BradatoDocumentFeeder extends ContentFeeder {
    
    /**
     * Constructor.
     * @throws BradatoException 
     */
    public BradatoDocumentFeeder() throws BradatoException {
        super();
    }

    /**
     * Constructor.
     * @param host of the server.
     * @param port of the server.
     * @throws BradatoException 
     */
    public BradatoDocumentFeeder(String host, int port) throws BradatoException {
        super(host, port);
    }

    /**
     * Constructor.
     * @param ingestUri the URI to send documents to.
     * @param callbackUri the URI that can receive callbacks.
     * @param contentStoreUri the URI for the attached content store.
     * @throws BradatoException
     */
    public BradatoDocumentFeeder(String ingestUri, String callbackUri, String contentStoreUri) throws BradatoException {
        super(ingestUri, callbackUri, contentStoreUri);
    }
    
    /**
     * Constructor, no content store.
     * @param ingestUri the URI to send documents to.
     * @param callbackUri the URI that can receive callbacks.
     * @throws BradatoException
     */
    public BradatoDocumentFeeder(String ingestUri, String callbackUri) throws BradatoException {
        super(ingestUri, callbackUri, null);
    }

    /**
     * Constructor, no callback uri, no content store.
     * @param ingestUri the URI to send documents to.
     * @throws BradatoException
     */
    public BradatoDocumentFeeder(String ingestUri) throws BradatoException {
        // Delegates to the three-argument constructor with no callback URI and no content store.
        this(ingestUri, null, null);
    }

    /**
     * Sets the handler that receives message results.
     * @param callbackHandler the handler to use.
     */
    @Deprecated
    public void setHandler(MessageResultHandler callbackHandler) {
        super.setMessageResultListener (callbackHandler);
    }

    @Override
    @Deprecated
    public void deleteByQuery(WorkflowQueue workflowQueue, String queryString, String queryLanguage) throws BradatoException {
        // Wraps the raw query text and language into a QueryString before delegating.
        super.deleteByQuery(workflowQueue, new QueryString(queryString, queryLanguage));
    }

    @Deprecated
    public void setClientWorkflow(String... workflows) {
        // The legacy client-workflow setters and getter read and write the ingest workflow
        // instead.
        super.setIngestWorkflow(new WorkflowQueue(workflows));
    }

    @Deprecated
    public void setClientWorkflow(WorkflowQueue wfq) {
        super.setIngestWorkflow(wfq);
    }

    @Deprecated
    public WorkflowQueue getClientWorkflow() {
        return super.getIngestWorkflow();
    }
    

    @Override
    @Deprecated
    public void deleteByQuery(String wf, String queryString, String queryLanguage) throws BradatoException {
        // The single workflow name becomes a one-stage WorkflowQueue, then goes through the
        // query-text overload above.
        deleteByQuery(new WorkflowQueue(new String[]{wf}), queryString, queryLanguage);
    }
}
