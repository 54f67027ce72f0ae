/*
 * Writes and reads objects on a byte stream, putting a one-byte type header before each so the
 * reader can pick the matching decoder. Response documents go through a DocumentSerializer and
 * short strings through writeUTF. Anything else is written as XStream XML, with each char packed
 * as a 7-bit variable-length integer and a zero byte after the object. getRecordIterator hands
 * this serializer to a StreamingRecordIterator, which decodes records from the same stream.
 */
package com.bradato.client.streaming;

import com.bradato.model.document.ResponseDocument;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;
import com.thoughtworks.xstream.io.StreamException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Technical class used to Serialize a "Object" to an OutputStream.
 * <br>
 */
public class ObjectOutputSerializer implements StreamingObjectSerializer {


	private static final XMLSerializer XS = XMLSerializer.getInstance();
	private static final BradatoLogger log = BradatoLogger.getLogger(ObjectOutputSerializer.class);


	/**
	 * Header byte values; deserialize must accept exactly the values serialize writes, so changing
	 * one makes data written with the old value unreadable.
	 */
	protected static final int XSTREAM_OBJECT=1;
	protected static final int RESPONSE_DOCUMENT=2;
	protected static final int STRING_OBJECT=3;

	private final DocumentSerializer ds = new DocumentSerializer();

	@Override
	public RecordIterator<RecordAccess> getRecordIterator(InputStream in) {
		return new StreamingRecordIterator<RecordAccess>(in, this);
	}

	@Override
	public void serialize(Object obj, OutputStream out) throws IOException
	{
		if (obj instanceof ResponseDocument) {
			out.write(RESPONSE_DOCUMENT);
			ds.writeSearchDocument(out, (ResponseDocument)obj);

		} else if (obj instanceof String && ((String)obj).length() <= 65535 / 3) {
			// writeUTF takes up to 65535 bytes, at most 3 a char; longer strings go as an XStream object
			out.write(STRING_OBJECT);
			new DataOutputStream(out).writeUTF((String)obj);

		} else {
			out.write(XSTREAM_OBJECT);
			try {
				XS.serialize(obj, new VCharWriter(out), true);
			} catch(StreamException e) {
				if(e.getCause() instanceof IOException) {
					throw (IOException)e.getCause();
				} else {
					throw e;
				}
			}
			// VCharReader treats a decoded zero as end of input, so the XML read stops here
			// instead of running into the next header.
			out.write(0); // end of object marker
		}
	}

	@Override
	public Object deserialize(InputStream in) throws IOException {
		int header = in.read();
		// A negative read means the stream ended between objects, so the caller gets null rather
		// than an exception.
		if (header < 0)
			return null;  // end of stream
		if(header == RESPONSE_DOCUMENT) {
			return ds.readSearchDocument(in);
		} else if(header == STRING_OBJECT) {
			return new DataInputStream(in).readUTF();
		} else if(header == XSTREAM_OBJECT) {
			return ObjectOutputSerializer.readObject(in);
		} else {
			throw new IOException("Unknown Object Header: " + header);
		}
	}


	public static ObjectOutputSerializer getInstance() {
		return new ObjectOutputSerializer();
	}

	protected static Object readObject(InputStream in) throws IOException {
		try {
			return XS.deserialize(new VCharReader(in));
		} catch(ClassNotFoundException e) {
			throw new IOException("Serialization Error", e);
		} catch(StreamException e) {
			// An EOF inside XStream is reported as null, the same as an end of stream in
			// deserialize.
			if(e.getCause() instanceof EOFException) {
				return null;
			} else if(e.getCause() instanceof IOException) {
				throw (IOException)e.getCause();
			} else {
				throw e;
			}
		}
	}


	private static final class VCharWriter extends Writer {

		private final OutputStream out;
		private int size = 0;

		public VCharWriter(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int c) throws IOException {
			// Emits 7 bits per byte, low bits first, with the high bit set while more bytes
			// follow; e.g. char 937 (0x3A9) becomes 0xA9 then 0x07, and ASCII chars stay one byte.
			while((c & ~0x7f) != 0) {
				size++;
				out.write(((c & 0x7f) | 0x80));
				c >>>= 7;
			}
			out.write(c);
			size++;
		}

		@Override
		public void write(final char[] cbuf, final int off, final int len) throws IOException {
			for(int i = 0; i < len; i++) {
				write(cbuf[off + i]);
			}
		}

		@Override
		public void write(final String str, final int off, final int len) throws IOException {
			for(int i = 0; i < len; i++) {
				write(str.charAt(off + i));
			}
		}

		@Override
		public void flush() throws IOException {
		}

		@Override
		public void close() {
		}
	}

	private static final class VCharReader extends Reader {

		private final InputStream in;
		private boolean eos = false;

		public VCharReader(InputStream in) throws IOException {
			this.in = in;
		}

		private int internalRead() throws IOException {
			int b = in.read();
			int c = b & 0x7f;
			int shift = 7;
			// Reassembles the value VCharWriter wrote; the b > -1 test ends the loop if the stream
			// stops mid-character.
			while((b & 0x80) != 0 && b > -1) {
				b = in.read();
				c |= (b & 0x7f) << shift;
				shift += 7;
			}
			// Both a truncated stream and the zero end marker set eos, so later reads return -1
			// without touching the stream.
			if(b < 0 || c == 0) {
				eos = true;
				return -1;
			}
			return c;
		}

		@Override
		public int read() throws IOException {
			if(eos) {
				return -1;
			}
			return internalRead();
		}

		@Override
		public int read(final char[] cbuf, final int off, final int len) throws IOException {
			if(eos) {
				return -1;
			}
			for(int i = 0; i < len; i++) {
				int c = internalRead();
				if(c < 0) {
					// Returns the count of chars filled before the end, or -1 if there were none,
					// as Reader requires.
					return i == 0 ? -1 : i;
				}
				cbuf[off + i] = (char)c;
			}
			return len;
		}

		@Override
		public void close() throws IOException {
		}
	}

}
