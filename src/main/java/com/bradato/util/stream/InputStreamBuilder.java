package com.bradato.util.stream;

import java.io.IOException;

/**
 * Base of the stream builders of this library; closing does nothing unless a builder holds
 * something to release.
 */
public abstract class InputStreamBuilder implements com.bradato.sdk.client.InputStreamBuilder {

	@Override
	public void close() throws IOException {
	}
}
