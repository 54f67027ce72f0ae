package com.bradato.sdk.client;

import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.model.BradatoException;

/**
 * Runs searches against the platform.
 */
public interface SearchClient {

    /** Runs the query request and returns its response. */
    QueryResponse search(QueryRequest query) throws BradatoException;

    /** Runs a query in simple query syntax. */
    QueryResponse search(String query) throws BradatoException;

    /** Sets the workflow that requests without a workflow of their own are run by. */
    void setClientWorkflow(String workflow);
}
