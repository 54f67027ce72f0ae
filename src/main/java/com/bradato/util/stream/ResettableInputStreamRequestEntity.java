package com.bradato.util.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.util.IOUtils;

/**
 * A request body read from an InputStreamBuilder, which builds a new stream each time the body
 * is written, so that a retried request sends it again.
 */
public class ResettableInputStreamRequestEntity implements RequestEntity {

	private final InputStreamBuilder builder;
	private final String contentType;
	private boolean successful;

	public ResettableInputStreamRequestEntity(InputStreamBuilder builder, String contentType) {
		this.builder = builder;
		this.contentType = contentType;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		successful = false;
		try (InputStream in = builder.createInputStream()) {
			IOUtils.copyStream(in, out);
		}
		successful = true;
	}

	/** Unknown in advance: the body is sent chunked. */
	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	/** Whether the whole body was written the last time it was sent. */
	public boolean isSuccessful() {
		return successful;
	}

	/** Releases the builder. */
	public void close() throws IOException {
		builder.close();
	}
}
