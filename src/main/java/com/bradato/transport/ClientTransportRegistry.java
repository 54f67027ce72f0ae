package com.bradato.transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client transports by URI scheme. "http" and "https" are carried by
 * {@link HttpClientTransport}; other schemes, such as the in-process "avm" and "node", have a
 * transport only when one is registered.
 */
public final class ClientTransportRegistry {

    private static final Map<String, ClientTransport<?>> transports = new ConcurrentHashMap<String, ClientTransport<?>>();

    static {
        transports.put("http", HttpClientTransport.instance(false));
        transports.put("https", HttpClientTransport.instance(true));
    }

    private ClientTransportRegistry() {
    }

    /** The transport for the scheme, or null if none is registered. */
    public static ClientTransport<?> getClientTransport(String scheme) {
        return scheme == null ? null : transports.get(scheme);
    }

    /** Registers the transport for the scheme, replacing any that was registered. */
    public static void registerClientTransport(String scheme, ClientTransport<?> transport) {
        transports.put(scheme, transport);
    }
}
