package com.bradato.client.streaming;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the objects of one part of a stream (documents, ids or facet buckets) as the client
 * receives them, up to the frame that ends the part. It can be iterated once.
 */
class StreamingIterator<T> implements Iterable<T>, Iterator<T> {

	private final StreamedResponseClient client;
	private Object next = null;
	private boolean done = false;

	StreamingIterator(final StreamedResponseClient client) {
		this.client = client;
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		if (next == null && !done) {
			next = client.receive();
			done = (next == null);
		}
		return next != null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final Object result = next;
		next = null;
		return (T) result;
	}
}
