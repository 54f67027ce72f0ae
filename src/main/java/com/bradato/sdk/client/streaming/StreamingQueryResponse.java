package com.bradato.sdk.client.streaming;

import com.bradato.messages.QueryResponse;
import com.bradato.model.BradatoException;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.request.FacetBucket;

import java.io.Closeable;
import java.io.IOException;

/**
 * The response to a streamed query, read as it arrives: first the documents (or their ids), then
 * the facet buckets, then the closing query response. Each part can be iterated once.
 */
public interface StreamingQueryResponse extends Closeable {

    /** The number of bytes read from the stream so far; -1 when not read over a connection. */
    long bytesRead();

    Iterable<ResponseDocument> getDocuments() throws IOException;

    Iterable<String> getDocumentIds() throws IOException;

    Iterable<FacetBucket> getFacetBuckets() throws IOException;

    /** The query response that closes the stream. */
    QueryResponse getQueryResponse() throws IOException, BradatoException;
}
