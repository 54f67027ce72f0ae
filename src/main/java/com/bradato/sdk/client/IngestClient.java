package com.bradato.sdk.client;

import com.bradato.model.BradatoException;
import com.bradato.model.ContentPointer;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;

/**
 * Feeds documents for ingestion, stores their content, and waits until what it sent has been
 * processed. Closing it sends what is still queued and ends its connection.
 */
public interface IngestClient extends DocumentOutputClient, Closeable {

    ContentPointer put(String id, InputStreamBuilder input) throws BradatoException;

    ContentPointer put(String id, InputStream input) throws BradatoException;

    ContentPointer put(String id, File f) throws BradatoException;

    ContentPointer put(String id, byte[] bytes) throws BradatoException;

    /** Sends the documents still queued. */
    void sendQueuedDocuments() throws BradatoException;

    /** Waits until every document and message sent has its result; false on a timeout. */
    boolean waitForCompletion() throws BradatoException;
}
