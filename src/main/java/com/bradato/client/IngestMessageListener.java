package com.bradato.client;

import com.bradato.messages.PlatformMessage;
import com.bradato.model.BradatoException;

/**
 * Interface to be implemented by classes wishing to listen to 
 * platform messages sent via the IngestClient. 
 *
 * @see DefaultMessageResultManager
 */
public interface IngestMessageListener {
    
    /**
     * Server reset detected.
     */
    void handleServerReset();

    /**
     * Handle a bad message failure, the message could not be sent.
     * @param failedMessage Platform message that failed to be sent.
     * @param reason The cause of the failure.
     */
    void handleSendFailure(PlatformMessage failedMessage, BradatoException reason);
    
    /**
     * Before a message is sent.
     * @param msg Platform message about to be sent.
     * @throws BradatoException to abort sending the message
     */
    void handleSend(PlatformMessage msg) throws BradatoException;
    
}
