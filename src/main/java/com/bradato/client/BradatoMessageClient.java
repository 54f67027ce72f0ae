/*
 * Keeps an older client name over MessageForwardingClient, giving the receiver URI to its
 * constructor; the one-argument constructor delegates with a null client id.
 */
package com.bradato.client;

import com.bradato.model.BradatoException;

@Deprecated
public class BradatoMessageClient extends MessageForwardingClient {
    
    public BradatoMessageClient(String receiverUri) throws BradatoException {
        this(receiverUri,null);
    }
    
    public BradatoMessageClient(String receiverUri, String myClientId) throws BradatoException {
        super(receiverUri);
    }

    @Deprecated
    public void setMessageResultHandler(SmartMessageResultHandler smartMessageResultHandler) {
    }
}
