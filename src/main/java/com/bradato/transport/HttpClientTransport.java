package com.bradato.transport;

import com.bradato.messages.PlatformMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.TransportException;
import com.bradato.model.error.KernelError;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.util.HTTPUtils;
import com.bradato.util.XMLSerializer;
import com.bradato.util.stream.HttpResponseStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * HTTP access to the platform's receivers and stores, over HTTPUtils, with an HttpClient of its
 * own on the shared connection pool. As a {@link ClientTransport} it carries a message as its
 * {@link XMLSerializer} XML in a POST to the endpoint's URI; the reply body is the XML of the
 * reply message. One instance serves "http", another "https", each with its own credentials.
 */
public class HttpClientTransport implements ClientTransport<String> {

    private static final HttpClientTransport INSTANCE = new HttpClientTransport();
    private static final HttpClientTransport SSL_INSTANCE = new HttpClientTransport();

    private static volatile BradatoDefaultCredentialsProvider lastCredentials = null;

    private final HttpClient client = HTTPUtils.getHttpClient();

    /** The process-wide transport. */
    public static HttpClientTransport instance() {
        return INSTANCE;
    }

    /** The process-wide transport for https, or for http when ssl is false. */
    public static HttpClientTransport instance(boolean ssl) {
        return ssl ? SSL_INSTANCE : INSTANCE;
    }

    /** The user name of the credentials set last, or null. */
    public static String getUsername() {
        BradatoDefaultCredentialsProvider c = lastCredentials;
        return c == null ? null : c.credentials.getUserName();
    }

    /** The password of the credentials set last, or null. */
    public static String getPassword() {
        BradatoDefaultCredentialsProvider c = lastCredentials;
        return c == null ? null : c.credentials.getPassword();
    }

    /**
     * Sets the credentials for this transport's requests, sent preemptively as Basic
     * authentication; null clears them.
     */
    public void setCredentialsProvider(CredentialsProvider provider) {
        synchronized (client) {
            client.getParams().setParameter(CredentialsProvider.PROVIDER, provider);
            client.getParams().setAuthenticationPreemptive(provider != null);
            client.getState().clearCredentials();
            if (provider instanceof BradatoDefaultCredentialsProvider) {
                client.getState().setCredentials(AuthScope.ANY, ((BradatoDefaultCredentialsProvider) provider).credentials);
            }
        }
        lastCredentials = provider instanceof BradatoDefaultCredentialsProvider ? (BradatoDefaultCredentialsProvider) provider : null;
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

    /** The resource's content as text. */
    public String getAsText(String uri) throws IOException {
        return HTTPUtils.getAsText(uri, client);
    }

    /** Posts the input and returns the response as text. */
    public String post(InputStreamBuilder in, String uri) throws IOException {
        return HTTPUtils.post(in, uri, client);
    }

    /** The response to a GET of the URI as a stream that counts the bytes read. */
    public HttpResponseStream stream(String uri) throws IOException {
        return HTTPUtils.stream(uri, client);
    }

    @Override
    public String createSender(URI uri, boolean synchronous) {
        return uri.toString();
    }

    @Override
    public String getSender(URI uri) {
        return uri.toString();
    }

    @Override
    public PlatformMessage sendMessage(PlatformMessage msg, String sender) throws BradatoException {
        String reply;
        try {
            StringRequestEntity body = new StringRequestEntity(XMLSerializer.getInstance().serialize(msg), "text/xml", "UTF-8");
            reply = HTTPUtils.post(body, sender, client);
        } catch (IOException e) {
            // The code of a failure the server reported (such as UNAUTHORIZED) is kept.
            throw new TransportException(e.getCause() instanceof BradatoException
                    ? ((BradatoException) e.getCause()).getErrorCode() : KernelError.NETWORK_ERROR,
                    e, "Could not send %s to %s", msg.getClass().getName(), sender);
        }
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        try {
            return (PlatformMessage) XMLSerializer.getInstance().deserialize(reply);
        } catch (ClassNotFoundException | RuntimeException e) {
            throw new BradatoException(KernelError.DESERIALIZATION_ERROR, e, "Could not read the reply from %s", sender);
        }
    }

    @Override
    public void dispatchMessage(PlatformMessage msg, String sender) throws BradatoException {
        sendMessage(msg, sender);
    }

    /**
     * Hands out one user name and password for every authentication request.
     */
    public static class BradatoDefaultCredentialsProvider implements CredentialsProvider {
        private final UsernamePasswordCredentials credentials;

        public BradatoDefaultCredentialsProvider(String username, String password) {
            this.credentials = new UsernamePasswordCredentials(username, password);
        }

        @Override
        public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy) {
            return credentials;
        }
    }
}
