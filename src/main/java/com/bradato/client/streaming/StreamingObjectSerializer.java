package com.bradato.client.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A generic unmarshalling mechanism for streamed messages.
 */
public interface StreamingObjectSerializer {
	/**
	 * Write all of the fields and parts of the message
	 * 
	 * @param request
	 * @param out
	 * @throws IOException
	 */
	void serialize(Object request,OutputStream out) throws IOException;
	/**
	 * Unmarshal a message from the stream
	 * 
	 * @param in
	 * @return the deserialized object
	 * @throws IOException
	 */
	Object deserialize(InputStream in) throws IOException;

	/**
	 * Creates an iterator over the records read from the stream.
	 */
	RecordIterator<RecordAccess> getRecordIterator (InputStream in) throws IOException;
}
