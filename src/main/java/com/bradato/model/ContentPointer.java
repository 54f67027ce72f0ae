package com.bradato.model;

import java.io.InputStream;

/**
 * Points to content (the bytes of a file or other binary) held in memory or in a content store,
 * by id.
 */
public interface ContentPointer {

    /**
     * @return the id of the content
     */
    String getId();

    /**
     * @return the name of the content store that holds the content, or null when it is held
     *         elsewhere
     */
    String getStoreName();

    /**
     * @return the URI the content can be fetched from, or null when it has none
     */
    String getExternalUri();

    /**
     * @return when the content was last modified, in milliseconds since the epoch, 0 when unknown
     */
    long getLastModified();

    /**
     * @return the size of the content in bytes
     */
    long getSize();

    /**
     * @return a new stream over the content
     * @throws BradatoException if the content cannot be read
     */
    InputStream getStream() throws BradatoException;
}
