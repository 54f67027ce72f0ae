package com.bradato.client;

import com.bradato.messages.Finished;
import com.bradato.messages.IndexMessage;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;
import com.bradato.model.BradatoException;
import com.bradato.model.DocumentListResult;
import com.bradato.model.MessageResult;
import com.bradato.model.ReadOnlyDocumentResult;
import com.bradato.model.SdkReadOnlyDocumentResult;
import com.bradato.model.SdkReadOnlyMessageResult;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;

/**
 * Tracks outstanding messages and documents for one client. Callers can block until every sent
 * message and all of its downstream results have been handled.
 */
public abstract class AbstractMessageResultManager implements MessageResultManager {
    private static final long MINIMUM_TIMEOUT_MILLIS = 1;
    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());
    protected final MessageResultState state;
    protected MessageResultListener resultHandler = new LoggingResultListener();
    protected com.bradato.sdk.client.MessageResultListener sdkResultHandler;
    public static final String OUTSTANDING_DOCS_TO_SHOW_PROP = "bradato.messageResult.outstanding.docs.to.show";
    /**
     * Read from the system property once per instance and defaults to 10. It caps how many
     * outstanding documents the timeout log lists.
     */
    private final int maxDocsToShow = Integer.getInteger(OUTSTANDING_DOCS_TO_SHOW_PROP, 10);
    private final String clientId;
    private final boolean stateChangesAreCumulative;
    // first fatal client error seen in a message result; rethrown while waiting for completion.
    private volatile BradatoException fatalClientException = null;

    /**
     * Constructor.
     * @param clientId the client id to use.
     * @param stateChangesAreCumulative if changes to the message result state are cumulative or not.
     */
    protected AbstractMessageResultManager(String clientId, boolean stateChangesAreCumulative) {
        this.clientId = clientId;
        this.stateChangesAreCumulative = stateChangesAreCumulative;
        // createState is overridable and runs inside the constructor, so an override sees subclass
        // fields unassigned. clientId and stateChangesAreCumulative are set first because the
        // default state needs them.
        this.state = createState();
    }
    
    protected MessageResultState createState() {
        return new MessageResultState(clientId, stateChangesAreCumulative);
    }
    
    public boolean stateChangesAreCumulative() {
        return stateChangesAreCumulative;
    }

    @Override
    public ReadOnlyMessageResultState getMessageResultState() {
        return state;
    }
    
    /**
     * Acknowledges sending of a message and updates message tracking.
     */
    @Override
    public void handleSend(PlatformMessage message) {
        handleSend(message, true);
    }
    
    public void handleSend(PlatformMessage message, boolean createdByClient) {
        // Finished markers are never counted as outstanding messages.
        if (message instanceof Finished) {
            return;
        }
        
        state.handleMessage(message, createdByClient);
    }
    
    @Override
    public void handleSendFailure(PlatformMessage message, BradatoException ae) {
        state.handleMessageFailure(message);
        log.warn(PlatformError.MESSAGE_TRACKING_EXCEPTION, ae, "Error processing message: %s for client: %s", message.toMessageString(), clientId);
    }
    
    /**
     * Check if all sent messages have had all their results received and all of their downstream results.
     * This will only return true once all messages have been added and all results received.
     */
    boolean isFinished(){
        return state.isReceivedAllMessageResults();
    }
    
    /**
     * Blocks the calling thread waiting for the sent messages to have all their results, and all of their results' downstream results, to be handled
     * by result listeners/handlers of this class.
     * @param timeout milliseconds to wait for completion; less than 1 waits until finished.
     * @return true if all message results were received.
     * @throws BradatoException if any errors happened while waiting.
     */
    @Override
    public synchronized boolean waitForCompletion(long timeout) throws BradatoException {
        // An unbounded wait (timeout below 1) or trace logging always gets start and end summaries
        // at info level.
        boolean logExtraInfo = (timeout < MINIMUM_TIMEOUT_MILLIS || log.isTraceEnabled());
        
        if (logExtraInfo) {
            log.info("Waiting for completion with timeout=%d for client=%s", timeout, getClientId());
        }
        if (!isFinished()) {
            log.debug("%s for client %s", state, getClientId());
            try {
                if (timeout < MINIMUM_TIMEOUT_MILLIS) {
                    //Wake up every second to log the state and check for a fatal client error.
                    while (!isFinished()) {
                        this.wait(1000);
                        log.debug("%s for client %s", state, getClientId());
                        checkFatalClientException();
                    }
                } else {
                    // One bounded wait. It can end on notifyAll, on timeout or spuriously, so
                    // completion is re-read below rather than assumed.
                    wait(timeout);
                }
            } catch (InterruptedException e) {
                throw new BradatoException(PlatformError.INTERRUPTED_ERROR, e, "Interrupted waiting for completion for client %s",clientId);
            }
        }
        
        boolean finished = isFinished();
        // Logs when extra info was asked for, or when a bounded wait ended with results still
        // outstanding.
        if (logExtraInfo || (!finished && timeout > 0)){
            if(!finished){
                if (timeout > 0) {
                    log.debug("Outstanding message results still exist after waiting for completion for (%dms). client:%s, %s", timeout, getClientId(), state.toString(maxDocsToShow));
                } else {
                    log.info("Interrupted, waiting for completion.  client:%s, %s", getClientId(), state);
                }
            }
            log.info(state.getFeedStatistics() + " for client %s", getClientId());
        }
        
        // The subclass error hook is checked before the fatal client error, so it takes precedence
        // when both are set.
        if (getException() != null) {
            throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, getException(), "Unhandled exception in message result processing for client %s", getClientId());
        }
        
        if (finished) {
            log.debug("Successfully waited for completion for client %s", getClientId());
        }

        // Checked even after a successful finish, so a fatal client error always reaches the
        // caller.
        checkFatalClientException();
        
        return finished;
    }
    
    /**
     * Checks message results for outstanding messages to wait for.
     * This method handles adding and removing outstanding messages and outstanding documents
     * as well as notifying any waiting threads when completion status is attained.
     * @param result the PlatformMessage result to handle.
     */
    protected void handleMessageResult(MessageResult result) {
        if (result.getStageName() != null) {
            state.addStage(result.getStageName());
        }
        
        //These are any messages that the processing stage sent to the next stage. If there are
        //messages here make sure they are in the outstanding list before the outstandingMessageId
        //is removed.
        if (result.getNewMessages() != null) {
            // These are registered before this result's own message is decremented below.
            // Otherwise isFinished could turn true in between and wake a waiter too early.
            for (PlatformMessage msg : result.getNewMessages()) {
                log.trace("new %s, stage(%s), id(%s) for client %s", msg.getClass().getName(), result.getStageName(), msg.getMessageId(), getClientId());
                //New messages were created downstream, not by the client.
                handleSend(msg, false);
            }
        }
        
        //This is a result with document ids so track new documents and remove finished ones
        if(result instanceof DocumentListResult) {
            DocumentListResult dlr = (DocumentListResult)result;
            
            if (dlr.getNewDocumentIds() != null) {
                log.trace("%d new documents, stage(%s) for client %s", dlr.getNewDocumentIds().size(), dlr.getStageName(), getClientId());
                for (String s : dlr.getNewDocumentIds()) {
                    state.addOutstandingDocument(s, false);
                }
            }
            
            for (DocumentListResult.Holder h : dlr.getHolders()) {
                // Holders without a document id are skipped entirely: no statistics, no removal
                // and no listener callbacks.
                if (h.getDocId() != null) {
                    state.recordCodeStatistics(h.getCode());
                    // Only COMPLETED and DROP end tracking for a document. Any other code leaves
                    // it outstanding.
                    if (h.getCode() == ProcessingResult.Code.COMPLETED || h.getCode() == ProcessingResult.Code.DROP) {
                        log.trace("Removing outstanding document: %s with code: %s for client %s", h.getDocId(), h.getCode(), getClientId());
                        state.removeOutstandingDocument(h.getDocId());
                    }
                    if (sdkResultHandler != null) {
                        sdkResultHandler.handleDocumentResult(new SdkReadOnlyDocumentResult(dlr, h));
                    }
                    if (resultHandler != null) {
                        resultHandler.handleDocumentResult(new ReadOnlyDocumentResult(dlr, h));
                    }
                }
            }
        } else {
            // As with documents, only COMPLETED and DROP reduce the outstanding count for this
            // message type.
            if(result.getCode() == ProcessingResult.Code.COMPLETED || result.getCode() == ProcessingResult.Code.DROP) {
                log.trace("done with %s, stage(%s), code(%s), status msg(%s) from %s for client %s", result.getMessageClass().getName(), 
                        result.getStageName(), result.getCode(), result.getStatusMessage(), result.getStageName(), getClientId());
                state.decrement(result.getMessageClass());
            }
            
            if(result.getCause() != null && result.getCause() instanceof BradatoException) {
                BradatoException ae = (BradatoException) result.getCause();
                // Only the first fatal client error is kept; later ones are not recorded.
                if (ae.getErrorCode().equals(ClientError.FATAL_CLIENT_ERROR) && fatalClientException == null) {
                    fatalClientException = ae;
                }
            }
            if (sdkResultHandler != null) {
                sdkResultHandler.handleMessageResult(new SdkReadOnlyMessageResult(result));
            }
            if (resultHandler != null) {
                resultHandler.handleMessageResult(result);
            }
        }
        
        // notifyAll needs the monitor that the synchronized waitForCompletion waits on. Waking on
        // a fatal error lets a bounded wait return early and throw it.
        if (isFinished() || fatalClientException != null) {
            synchronized (this) {
                this.notifyAll();
            }
        }
    }    
    
    /**
     * Returns an exception encountered in message result processing, or null. If non-null it is thrown, wrapped, when waiting for completion.
     * @return an exception encountered in message result processing, or null.
     */
    protected Throwable getException(){
        // Returns null by default, so waitForCompletion throws nothing from this hook unless a
        // subclass overrides it.
        return null;
    }

    /**
     * The number of outstanding messages of a particular type.  
     * @param clazz the message type for which the number is desired.
     * @return the number of messages for which results haven't yet been seen.
     * @throws BradatoException 
     */
    @Override
    public long getOutstandingCount(Class<? extends IndexMessage> clazz) throws BradatoException {
        return state.getCount(clazz).get();
    }
    
    /**
     * The client ID of this manager.
     */
    public final String getClientId(){
        return clientId;
    }

    @Override
    public void checkFatalClientException() throws BradatoException {
        if (fatalClientException != null) {
            throw fatalClientException;
        }
    }
    
    /**
     * Resets the message result state.
     */
    public void resetMessageResultState() {
        state.reset();
    }    
}
