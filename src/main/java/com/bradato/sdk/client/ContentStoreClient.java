package com.bradato.sdk.client;

/**
 * Stores content by id and hands out pointers to it; see
 * {@link com.bradato.client.ContentStoreClient} for its operations.
 */
public interface ContentStoreClient {
}
