package com.bradato.util.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Builds streams over a byte array, as often as asked.
 */
public class ByteArrayInputStreamBuilder extends InputStreamBuilder {

	private final byte[] bytes;

	public ByteArrayInputStreamBuilder(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public InputStream createInputStream() {
		return new ByteArrayInputStream(bytes);
	}
}
