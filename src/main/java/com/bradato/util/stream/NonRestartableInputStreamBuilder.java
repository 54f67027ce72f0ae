package com.bradato.util.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands on a stream that can be read only once: a second request fails.
 */
public class NonRestartableInputStreamBuilder extends InputStreamBuilder {

	private InputStream in;

	public NonRestartableInputStreamBuilder(InputStream in) {
		this.in = in;
	}

	@Override
	public synchronized InputStream createInputStream() throws IOException {
		if (in == null) {
			throw new IOException("The stream can be read only once");
		}
		InputStream result = in;
		in = null;
		return result;
	}

	@Override
	public synchronized void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}
}
