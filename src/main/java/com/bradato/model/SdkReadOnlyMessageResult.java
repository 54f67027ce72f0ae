/*
 * Wraps another read-only message result and forwards each of the six getters to it, exposing no
 * setters. The wrapped object is held, not copied, so later changes to it show through.
 */
package com.bradato.model;

import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;

/**
 * The result of a message, as handed to a {@link com.bradato.sdk.client.MessageResultListener}:
 * a read-only view of the result.
 */
public class SdkReadOnlyMessageResult implements ReadOnlyMessageResult {

    private final ReadOnlyMessageResult result;

    /**
     * A null result is stored as is and makes every getter throw NullPointerException.
     */
    public SdkReadOnlyMessageResult(ReadOnlyMessageResult result) {
        this.result = result;
    }

    @Override
    public String getClientId() {
        return result.getClientId();
    }

    @Override
    public String getStageName() {
        return result.getStageName();
    }

    @Override
    public Class<? extends PlatformMessage> getMessageClass() {
        return result.getMessageClass();
    }

    @Override
    public ProcessingResult.Code getCode() {
        return result.getCode();
    }

    @Override
    public String getStatusMessage() {
        return result.getStatusMessage();
    }

    @Override
    public Throwable getCause() {
        return result.getCause();
    }
}
