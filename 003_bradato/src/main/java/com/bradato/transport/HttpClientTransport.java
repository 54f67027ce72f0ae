package com.bradato.transport;

import com.bradato.util.HTTPUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;

/**
 * HTTP access to the platform's receivers and stores, over HTTPUtils, with an HttpClient of its
 * own on the shared connection pool.
 */
public class HttpClientTransport {

    private static final HttpClientTransport INSTANCE = new HttpClientTransport();

    private final HttpClient client = HTTPUtils.getHttpClient();

    /** The process-wide transport. */
    public static HttpClientTransport instance() {
        return INSTANCE;
    }

    /** When the resource was last modified, in milliseconds since 1970; 0 if unknown. */
    public long getLastModified(String uri) throws IOException {
        return HTTPUtils.lastModified(uri, client);
    }

    /** The resource's length; -1 if unknown. */
    public long getContentLength(String uri) throws IOException {
        return HTTPUtils.getContentLength(uri, client);
    }

    /** The resource's content; closing the stream releases the connection. */
    public InputStream getAsStream(String uri) throws IOException {
        return HTTPUtils.getAsStream(uri, client);
    }
}
