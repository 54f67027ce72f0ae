package com.bradato.messages;

import com.bradato.client.streaming.StreamRequestInfo;

/**
 * A {@link QueryRequest} whose results are to be streamed, with the settings of the stream: what
 * documents are streamed, whether facets are, the connect timeout, buffer size and keep-alive
 * frequency.
 */
public class StreamingQueryRequest {

    /** What is streamed of each document found. */
    public enum DocumentStreamingMode {
        NONE, DOCUMENT_IDS_ONLY, FULL_DOCUMENTS
    }

    private QueryRequest queryRequest;
    private DocumentStreamingMode documentStreamingMode = DocumentStreamingMode.FULL_DOCUMENTS;
    private boolean streamFacets = false;
    // The defaults of the stream settings, as in StreamRequestInfo.
    private long connectTimeout = StreamRequestInfo.DEFAULT_CONNECT_TIMEOUT;
    private int bufferSize = StreamRequestInfo.DEFAULT_BUFFER_SIZE;
    private long keepAlivePingFrequency = StreamRequestInfo.DEFAULT_MIN_KEEPALIVE_PING_FREQUENCE_MILLIS;

    /**
     * @param queryRequest the search whose results are streamed
     */
    public StreamingQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public void setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    /**
     * @return what is streamed of each document; FULL_DOCUMENTS by default
     */
    public DocumentStreamingMode getDocumentStreamingMode() {
        return documentStreamingMode;
    }

    public void setDocumentStreamingMode(DocumentStreamingMode documentStreamingMode) {
        this.documentStreamingMode = documentStreamingMode;
    }

    public boolean isStreamFacets() {
        return streamFacets;
    }

    public void setStreamFacets(boolean streamFacets) {
        this.streamFacets = streamFacets;
    }

    /**
     * @return the connect timeout of the stream, in milliseconds; 60 seconds by default
     */
    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * @return the buffer size of the stream, in bytes; 16 KiB by default
     */
    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * @return how often the stream is kept alive, in milliseconds; 0 for never
     */
    public long getKeepAlivePingFrequency() {
        return keepAlivePingFrequency;
    }

    public void setKeepAlivePingFrequency(long keepAlivePingFrequency) {
        this.keepAlivePingFrequency = keepAlivePingFrequency;
    }
}
