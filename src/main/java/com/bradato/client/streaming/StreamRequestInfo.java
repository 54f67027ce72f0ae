package com.bradato.client.streaming;

import com.bradato.messages.PlatformMessage;

/**
 * Represents a request to fetch the results as a stream.
 *
 */
public class StreamRequestInfo implements Cloneable {

    // Constants shared generally

    /** The default connection timeout value for streams.  Set to 60 seconds. */
    public static final long DEFAULT_CONNECT_TIMEOUT=60*1000;

    public static final long DEFAULT_MIN_KEEPALIVE_PING_FREQUENCE_MILLIS=0;

    /** The prefix used in property names for these parameters. */
    public static final String PROP_PREFIX = "streamRequestInfo";

    /** The default buffer size to use for streaming. */
    public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;


    /**
     * Returns true if the given message is asking to be streamed.
     * @param msg the message to look at
     * @return true if the stream request property is set
     */
    public static boolean messageContainsStreamRequest(PlatformMessage msg) {
        return msg.getMetadata().getProperty(PROP_PREFIX, false);
    }


    // Variables written and read from the message data

    private int bufferSize = DEFAULT_BUFFER_SIZE;
    private long connectTimeout=DEFAULT_CONNECT_TIMEOUT;
    private long keepAliveFrequency = DEFAULT_MIN_KEEPALIVE_PING_FREQUENCE_MILLIS;
    private int routingDepth = 0;
    private boolean ssl = false;

    protected StreamMode documentMode = StreamMode.NONE;

    protected boolean facets = false;
    /**
     * Create a new StreamRequestInfo.
     */
    public StreamRequestInfo() {
    }

    /**
     * Create a new StreamRequestInfo from a platform message (using the properties for this class in the message's metadata).
     * @param msg The message to parse
     */
    public StreamRequestInfo(PlatformMessage msg) {
        setDocumentMode(msg.getMetadata().getProperty(PROP_PREFIX + ".docs", (String)null));
        setStreamFacets(msg.getMetadata().getProperty(PROP_PREFIX + ".facets", isStreamFacets()));
        setSSL(msg.getMetadata().getProperty(PROP_PREFIX + ".ssl", isSSL()));
        setBufferSize(msg.getMetadata().getProperty(PROP_PREFIX + ".buffersize", bufferSize));
        setRoutingDepth(msg.getMetadata().getProperty(PROP_PREFIX + ".routingdepth", routingDepth));
        setConnectTimeout(msg.getMetadata().getProperty(PROP_PREFIX + ".timeout", connectTimeout));
        setKeepAliveFrequency(msg.getMetadata().getProperty(PROP_PREFIX+".keepAliveFrequency", keepAliveFrequency));
    }

    /**
     * Serialize this information into the properties of a message so it can be sent over the wire.
     * @param msg the message to add the properties to
     */
    public void serializeIntoMessage(PlatformMessage msg) {
        msg.setProperty(PROP_PREFIX + ".ssl", ssl);
        msg.setProperty(PROP_PREFIX + ".docs", documentMode.toString());
        msg.setProperty(PROP_PREFIX + ".facets", isStreamFacets());
        msg.setProperty(PROP_PREFIX + ".buffersize", bufferSize);
        msg.setProperty(PROP_PREFIX + ".timeout", connectTimeout);
        msg.setProperty(PROP_PREFIX + ".keepAliveFrequency", keepAliveFrequency);
        
        // the routing depth is only written when it differs from the default (0)
        if (routingDepth != 0){
            msg.setProperty(PROP_PREFIX + ".routingdepth", getRoutingDepth());
        }
        msg.setProperty(PROP_PREFIX, true);
    }

    /**
     * Get the connection timeout value for streaming.  The default is 60 seconds.
     * @return The connection timeout, in milliseconds
     */
    public long getConnectTimeout() {
    	return this.connectTimeout;
    }

    /**
     * Set the connection timeout value for streaming.
     *
     * @param value The new connection timeout value, in milliseconds
     */
    public void setConnectTimeout(long value) {
        this.connectTimeout=value;
    }

    /**
     * Get the current routing depth.  0 indicates that only the top level node is routed to.
     * Larger numbers indicate deeper routing.  -1 indicates no depth limit routing to complete depth.
     * @return the routing depth
     */
    public int getRoutingDepth() {
    	return this.routingDepth;
    }

    /**
     * Return whether SSL should be used when connecting the stream.
     * @return true if the client should use SSL
     */
    public boolean isSSL() {
    	return this.ssl;
    }

    /** Set whether SSL should be used when connecting the stream.
     * @param value The new value
     */
    public void setSSL(boolean value) {
    	this.ssl=value;
    }

    /**
     * Set the routing depth to use.  0  indicates that only the top level node is routed to.
     * Larger numbers indicate deeper routing.  -1 indicates no depth limit and will route to the complete depth.
     *
     * @param value The new routing depth value
     */
    public void setRoutingDepth(int value) {
        this.routingDepth=value;
    }

    // Getters/Setters
    public int getBufferSize() {
        return bufferSize;
    }
    public void setBufferSize(int value) {
        this.bufferSize=value;
    }
    public StreamMode getDocumentMode() {
        return documentMode;
    }
    public void setDocumentMode(StreamMode value) {
        this.documentMode=value;
    }
    protected void setDocumentMode(String value) {
    	if (value != null) {
            this.documentMode = StreamMode.valueOf(value.toUpperCase());
        }
    }
    public boolean isStreamDocuments() {
        return this.documentMode == StreamMode.FULL;
    }
    public boolean isStreamDocumentIds() {
        return this.documentMode == StreamMode.ID;
    }

    @Deprecated
    public void setStreamDocumentIds(boolean value){
        if (value) {
			setDocumentMode(StreamMode.ID);
        } else if (getDocumentMode() == StreamMode.ID) {
            setDocumentMode(StreamMode.NONE);
        }
    }
    @Deprecated
    public void setStreamDocuments(boolean value) {
    	// only change if true or a document mode is already set
    	// that way include facets doesn't override the include docs setting
    	if (value) {
            setDocumentMode(StreamMode.FULL);
        } else if (getDocumentMode() == StreamMode.FULL) {
            setDocumentMode(StreamMode.NONE);
        }
    }
    public boolean isStreamFacets() {
        return facets;
    }
    public void setStreamFacets(boolean value) {
        this.facets=value;
    }

    public long getKeepAlivePingFrequency() {
        return keepAliveFrequency;
    }
    public void setKeepAliveFrequency(long keepAliveFrequency) {
        this.keepAliveFrequency = keepAliveFrequency;
    }

    // Object parent methods

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (documentMode.hashCode());
        result = prime * result + ((facets) ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof StreamRequestInfo) {
            StreamRequestInfo other = (StreamRequestInfo) obj;
            return ssl==other.ssl && documentMode==other.documentMode && facets==other.facets
                    && bufferSize==other.bufferSize && routingDepth==other.routingDepth && connectTimeout==other.connectTimeout ;
        }
        return false;
    }

    @Override
    public StreamRequestInfo clone() {
        try {
            return (StreamRequestInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // can't happen
        }
    }


}
