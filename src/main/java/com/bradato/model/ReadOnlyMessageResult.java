package com.bradato.model;

import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;

/**
 * A read-only view of the result of processing a message, as handed to message result listeners.
 */
public interface ReadOnlyMessageResult {

    /**
     * @return the id of the client that sent the message
     */
    String getClientId();

    /**
     * @return the workflow stage that reported the result
     */
    String getStageName();

    /**
     * @return the type of the message
     */
    Class<? extends PlatformMessage> getMessageClass();

    ProcessingResult.Code getCode();

    String getStatusMessage();

    /**
     * @return the failure, or null
     */
    Throwable getCause();
}
