package com.bradato.util.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The body of an HTTP response as a stream that counts the bytes read; closing it also
 * releases the connection of the method that fetched it.
 */
public class HttpResponseStream extends FilterInputStream {

	private final HttpMethod method;
	private long bytesRead;

	public HttpResponseStream(HttpMethod method, InputStream body) {
		super(body);
		this.method = method;
	}

	/** The number of bytes read so far. */
	public long bytesRead() {
		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			bytesRead++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			bytesRead += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		bytesRead += skipped;
		return skipped;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			method.releaseConnection();
		}
	}
}
