/*
 * Points to content at a remote uri and asks a shared HTTP transport for its timestamp, size and
 * bytes on every call, keeping only the id, uri and store name itself.
 */
package com.bradato.model;

import com.bradato.model.error.ContentStoreError;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;

public class RemoteContentPointer implements ContentPointer {
    
    private final String id;
    private final String uri;
    private final String storeName;
    

    public RemoteContentPointer(String id, String uri, String storeName) {
        super();
        this.id = id;
        this.uri = uri;
        this.storeName = storeName;
    }

    public String getId() {
        return id;
    }

    public String getStoreName() {
        return storeName;
    }

    public long getLastModified() {
        // An IOException is swallowed and 0 returned, so a caller cannot tell a failed lookup from
        // a zero timestamp.
        try {
            return HttpClientTransport.instance().getLastModified(uri);
        } catch (IOException ioe) {
            return 0;
        }
    }

    public long getSize() {
        // As with the timestamp, a failed request gives 0, the same value as empty content.
        try {
            return HttpClientTransport.instance().getContentLength(uri);
        } catch (IOException ioe) {
            return 0;
        }
    }

    public InputStream getStream() throws BradatoException {
        // Unlike the size and timestamp getters, a failure here is not hidden but wrapped in a
        // BradatoException naming the id and uri.
        try {
            return HttpClientTransport.instance().getAsStream(uri);
        } catch (IOException ioe) {
            throw new BradatoException(ContentStoreError.REMOTE_ERROR, ioe, "error getting object in store for %s from uri: %s", id, uri);
        }
    }

    public String getExternalUri() {
        return uri;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof RemoteContentPointer) {
            RemoteContentPointer o = (RemoteContentPointer) other;
            return ObjectUtils.equals(id, o.id)
                && ObjectUtils.equals(storeName, o.storeName)
                && ObjectUtils.equals(uri, o.uri);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, each null counting as 0, using the
        // usual multiply-by-31 scheme.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((storeName == null) ? 0 : storeName.hashCode());
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        return result;
    }
}
