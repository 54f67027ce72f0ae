/*
 * Keeps an older name over MessageResultClient, passing the client id and result receiver URI
 * straight to its constructor.
 */
package com.bradato.client;

import com.bradato.model.BradatoException;

@Deprecated
public class BradatoMessageResultClient extends MessageResultClient {
    
    public BradatoMessageResultClient(String clientId, String resultReceiverUri) throws BradatoException {
        super(clientId, resultReceiverUri);
    }
    
    @Deprecated
    public BradatoMessageResultClient(AbstractReceiverClient senderClient, String resultReceiverUri) throws BradatoException {
       // Takes the id from the sending client, so both clients share one client id.
       this(senderClient.getClientId(), resultReceiverUri);
    }
    
}
