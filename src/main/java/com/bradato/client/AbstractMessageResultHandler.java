/*
 * Adapts the MessageResultHandler interface onto a replaceable MessageResultListener, which the
 * constructor sets to a LoggingResultListener. Result, init and shutdown calls go straight to that
 * listener, while message callbacks do nothing and the completion checks report finished without
 * waiting.
 */
package com.bradato.client;

import com.bradato.messages.PlatformMessage;
import com.bradato.model.MessageResult;
import com.bradato.model.ReadOnlyDocumentResult;
import com.bradato.model.ReadOnlyMessageResult;

@Deprecated
public abstract class AbstractMessageResultHandler implements MessageResultHandler {
    
    /**
     * Read on each call by the forwarding methods, so a listener swapped in later receives every
     * later call.
     */
    protected MessageResultListener listener;
    
    public AbstractMessageResultHandler(){
        this.listener = new LoggingResultListener();
    }
    
    
    @Override
    public void handleDocumentResult(ReadOnlyDocumentResult docResult){
        listener.handleDocumentResult(docResult);
    }

    @Override
    public void handleMessageResult(ReadOnlyMessageResult mres){
        listener.handleMessageResult(mres);
    }

    @Override
    public void init(){
        listener.init();
    }

    @Override
    public void shutdown(){
        listener.shutdown();
    }

    public MessageResultListener getMessageResultListener() {
        return listener;
    }

    /**
     * There is no null check, so setting null makes every forwarding method throw a
     * NullPointerException.
     */
    public void setMessageResultListener(MessageResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleFailedMessage(PlatformMessage message) {
        // no op
    }

    @Override
    public void handleMessage(PlatformMessage message) {
        // no op
    }

    @Override
    public void handleMessageResult(MessageResult result) {
        listener.handleMessageResult(result);
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public void resetFinished() {
        // no op
    }

    /**
     * Returns true at once whatever the timeout, just as isFinished always reports true, so a
     * caller waiting on this handler never blocks.
     */
    @Override
    public boolean waitForCompletion(long timeout, boolean waitForAllDocs) {
        return true;
    }    
}
