package com.bradato.transport;

import com.bradato.messages.PlatformMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.TransportException;

import java.net.URI;

/**
 * Carries messages to the endpoints of one URI scheme. A sender, made once per URI, addresses
 * the endpoint.
 *
 * @param <T> the type of the senders
 */
public interface ClientTransport<T> {

    /**
     * The sender for the endpoint at the URI.
     *
     * @param uri the endpoint's URI
     * @param synchronous true if replies will be awaited
     */
    T createSender(URI uri, boolean synchronous) throws BradatoException;

    /**
     * The sender for the endpoint at the URI, or null when there is no such endpoint.
     */
    T getSender(URI uri) throws TransportException;

    /** Sends the message and returns the reply, which may be null. */
    PlatformMessage sendMessage(PlatformMessage msg, T sender) throws BradatoException;

    /** Sends the message without waiting for a reply. */
    void dispatchMessage(PlatformMessage msg, T sender) throws BradatoException;
}
