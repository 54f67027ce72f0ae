package com.bradato.model;

/**
 * The platform's default endpoints. A node's ports are offsets from its baseport (17000 unless
 * configured). A remote endpoint's URI is <code>http(s)://host:port/&lt;endpointName&gt;</code>.
 */
public class DefaultEndpoints {

    public static final String QUERY_RECEIVER = "queryReceiver";
    public static final String MESSAGE_RECEIVER = "messageReceiver";
    public static final String DOCUMENT_RECEIVER = "documentReceiver";
    public static final String MESSAGE_RESULT_RECEIVER = "documentResultReceiver";
    public static final String CONTENT_STORE = "contentStore";

    /**
     * The ports of a node, as offsets from its baseport.
     */
    public enum Ports {
        /** The control port: 17001 with the default baseport. */
        CONTROL(1);

        private final int offset;

        Ports(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }

    /** The URI of an endpoint on the given port of a host, over HTTPS where useSSL is set, else plain HTTP. */
    public static String getRemoteEndpointUri(String host, int port, String endpointName, boolean useSSL) {
        return (useSSL ? "https" : "http") + "://" + host + ":" + port + "/" + endpointName;
    }

    /** The URI of an endpoint on the control port of the node with the given baseport. */
    public static String getRemoteEndpointUriFromBaseport(String host, int baseport, String endpointName, boolean useSSL) {
        return getRemoteEndpointUri(host, baseport + Ports.CONTROL.getOffset(), endpointName, useSSL);
    }

    public static String getRemoteQueryReceiver(String host, int port) {
        return getRemoteEndpointUri(host, port, QUERY_RECEIVER, false);
    }

    public static String getRemoteMessageReceiver(String host, int port) {
        return getRemoteEndpointUri(host, port, MESSAGE_RECEIVER, false);
    }

    public static String getRemoteDocumentReceiver(String host, int port) {
        return getRemoteEndpointUri(host, port, DOCUMENT_RECEIVER, false);
    }

    public static String getRemoteMessageResultReceiver(String host, int port) {
        return getRemoteEndpointUri(host, port, MESSAGE_RESULT_RECEIVER, false);
    }

    public static String getRemoteContentStore(String host, int port) {
        return getRemoteEndpointUri(host, port, CONTENT_STORE, false);
    }
}
