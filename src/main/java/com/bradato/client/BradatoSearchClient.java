/*
 * Keeps an older name over SearchClient, passing a receiver URI through to its constructor.
 */
package com.bradato.client;

import com.bradato.model.BradatoException;
import com.bradato.model.DefaultEndpoints;

@Deprecated
public class BradatoSearchClient extends SearchClient {

    public BradatoSearchClient(String receiverUri) throws BradatoException {
        super(receiverUri);
    }
    
    public BradatoSearchClient() throws BradatoException {
        // With no arguments the receiver URI is the literal "queryReceiver".
        this("queryReceiver");
    }
    
    public BradatoSearchClient(String host, int port) throws BradatoException {
        // DefaultEndpoints.getRemoteQueryReceiver builds the URI from host and port before
        // delegating.
        this(DefaultEndpoints.getRemoteQueryReceiver(host, port));
    }
}
