package com.bradato.sdk.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the input stream of some content, once or each time it is asked, so that the content
 * can be sent again; closing it releases what it holds.
 */
public interface InputStreamBuilder extends Closeable {

	/** A stream over the content, from its start. */
	InputStream createInputStream() throws IOException;
}
