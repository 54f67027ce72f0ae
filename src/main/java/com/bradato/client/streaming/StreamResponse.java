package com.bradato.client.streaming;

import com.bradato.messages.AbstractPlatformMessage;
import com.bradato.util.ObjectUtils;

import java.net.URI;

/**
 * A message sent in response to a stream request.  The client will read from the
 * provided data store using the specified URI and the guid.
 *
 */
public class StreamResponse extends AbstractPlatformMessage {

	private String guid = null;
	private URI uri = null;
	
	/**
	 * Create a new StreamResponse.
	 */
	public StreamResponse() {
		super();
	}

	/**
	 * @return the guid
	 */
	public String getGuid() {
		return this.guid;
	}

	/**
	 * @param guid the guid to set
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * @return the URI
	 */
	public URI getConnectUri() {
		return this.uri;
	}

	/**
	 * @param value the URI to set
	 */
	public void setConnectUri(URI value) {
		this.uri = value;
	}

	@Override
    public String toString() {
        return String.format("StreamResponse [guid=%s,uri=%s]", guid, uri);
    }


	@Override
    public int hashCode() {
        return (guid == null) ? 0 : guid.hashCode();
    }

	@Override
    public boolean equals(Object other) {
        if (other instanceof StreamResponse && super.equals(other)) {
            StreamResponse o = (StreamResponse) other;
            return ObjectUtils.equals(guid, o.guid) &&
            		   ObjectUtils.equals(uri, o.uri);
        }
        return false;
    }

}
