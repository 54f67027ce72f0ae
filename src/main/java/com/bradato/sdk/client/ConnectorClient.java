package com.bradato.sdk.client;

import com.bradato.model.BradatoException;
import com.bradato.model.ConnectorStatus;
import com.bradato.model.document.BradatoDocument;

import java.util.List;

/**
 * Controls the connectors of the platform, each named.
 */
public interface ConnectorClient {

    /** Starts the connector. */
    void start(String connectorName) throws BradatoException;

    /** Starts the connector and waits at most the timeout (ms) for it to finish; true if it did. */
    boolean startAndWait(String connectorName, long timeout) throws BradatoException;

    /** Stops the connector and returns its status. */
    ConnectorStatus stop(String connectorName) throws BradatoException;

    /** Returns the status of the connector. */
    ConnectorStatus getStatus(String connectorName) throws BradatoException;

    /** Waits at most the timeout (ms) for the connectors started by this client; true if they finished. */
    boolean waitForCompletion(long timeout);

    /** Returns at most the given number of documents from the connector. */
    List<BradatoDocument> debugConnector(String connectorName, int numDocs) throws BradatoException;

    /** Pauses the connector. */
    void pause(String connectorName) throws BradatoException;

    /** Resumes the paused connector. */
    void resume(String connectorName) throws BradatoException;

    /** Resets the connector. */
    void reset(String connectorName) throws BradatoException;
}
