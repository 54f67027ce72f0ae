/*
 * Holds content wholly in memory as a byte array and serves it as a content pointer with no
 * external uri or store name; its last-modified time stays 0 until set.
 */
package com.bradato.model;

import com.bradato.util.IOUtils;
import com.bradato.util.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ByteArrayContentPointer implements ContentPointer {

    private final String id;
    private final byte[] bytes;
    private long lastModified = 0;
    
    public ByteArrayContentPointer(String id, byte[] b) {
        this.id = id;
        this.bytes = b;
    }
    
    /**
     * Reads the whole stream into memory and passes it to the array constructor; an IOException
     * from the read propagates, so no pointer is built.
     */
    public ByteArrayContentPointer(String id, InputStream in) throws IOException {
        this(id, IOUtils.readAsBytes(in));
    }
    public String getExternalUri() {
        return null;
    }

    public String getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return bytes.length;
    }

    public String getStoreName() {
        return null;
    }

    /**
     * Each call wraps the held bytes in a new stream, so the content can be read any number of
     * times.
     */
    public InputStream getStream() throws BradatoException {
        return new ByteArrayInputStream(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    @Override
    public int hashCode() {
        // Hashes only the id, which agrees with equals because equal pointers must also have equal
        // ids.
        return ObjectUtils.hashCode(id);
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof ByteArrayContentPointer) {
            ByteArrayContentPointer o = (ByteArrayContentPointer) other;
            // Bytes are compared element by element, not by array identity, so two pointers built
            // from equal copies of the same content are equal.
            return lastModified == o.lastModified
                && ObjectUtils.equals(id, o.id)
                && Arrays.equals(bytes, o.bytes);
        }
        return false;
    }
}
