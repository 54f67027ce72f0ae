package com.bradato.client;

import com.bradato.messages.MessageResultList;
import com.bradato.model.BradatoException;
import com.bradato.model.MessageResult;
import com.bradato.model.error.KernelError;
import com.bradato.model.error.PlatformError;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for polling the ingest aspect of the platform for results of previously-sent
 * messages on a background thread.
 */
public class DefaultMessageResultManager extends AbstractMessageResultManager {

    
    /** Background worker */
    private ScheduledThreadPoolExecutor scheduler = null;
    
    /** Message result polling task */
    private MessageResultRunnable mrt = null;

    /** The scheduled polling of {@link #mrt}, cancelled when polling is scheduled again */
    private ScheduledFuture<?> polling = null;
    
    /** Possible error encountered when polling results */
    private BradatoException messageResultException = null;
    
    /** Low-level message result data client */
    private MessageResultClient client = null;
    
    /** Default update polling interval: 1 second */
    public static final long DEFAULT_POLLING_INTERVAL = 1000L;
    
    /** Amount of time to sleep between receiving each batch of message results. */
    private long sleepInterval = DEFAULT_POLLING_INTERVAL;
        
    /**
     * Constructs a new manager which will delegate receipt of warnings and failures to the
     * given object (on background threads).
     * 
     * @param client Client for sending ingest-tree-specific messages and receiving replies.
     * @param handler Handler that will be notified of warnings and failures during batches.
     */
    @Deprecated
    public DefaultMessageResultManager(MessageResultClient client, MessageResultListener handler) {
        this(client, handler, DEFAULT_POLLING_INTERVAL);
    }
    
    /**
     * Constructs a new manager which will delegate receipt of warnings and failures to the
     * given object (on background threads).
     * 
     * @param client Client for sending ingest-tree-specific messages and receiving replies.
     * @param handler Handler that will be notified of warnings and failures during batches.
     * @param messageResultPollingInterval Interval (in milliseconds) between update polls.
     */
    @Deprecated
    public DefaultMessageResultManager(MessageResultClient client, MessageResultListener handler, 
        long messageResultPollingInterval) {
        this(client, handler, messageResultPollingInterval, true);
    }
    
    /**
     * Constructs a new manager which will delegate receipt of warnings and failures to the
     * given object (on background threads).
     * 
     * @param client Client for sending ingest-tree-specific messages and receiving replies.
     * @param handler Handler that will be notified of warnings and failures during batches.
     * @param messageResultPollingInterval Interval (in milliseconds) between update polls.
     * @param stateChangesAreCumulative Set to false if state messages should replace the previous
     *        polled result, true if they are additive over time (e.g. are relative rather than
     *        absolute messages).
     */
    @Deprecated
    public DefaultMessageResultManager(MessageResultClient client, MessageResultListener handler, 
                    long messageResultPollingInterval, boolean stateChangesAreCumulative) {
        this(client, handler, null, messageResultPollingInterval, stateChangesAreCumulative);
    }
        
    /**
     * Constructs a new manager which will delegate receipt of warnings and failures to the
     * given object (on background threads).
     * 
     * @param client Client for sending ingest-tree-specific messages and receiving replies.
     * @param listener Listener that will be notified of results as polled.
     * @param messageResultPollingInterval Interval (in milliseconds) between update poles.
     */
    public DefaultMessageResultManager(MessageResultClient client, com.bradato.sdk.client.MessageResultListener listener, 
        long messageResultPollingInterval) {
        this(client, null, listener, messageResultPollingInterval, true);
    }
    
    /**
     * Constructs a new manager which will delegate receipt of warnings and failures to the
     * given object (on background threads).
     * 
     * @param client Client for sending ingest-tree-specific messages and receiving replies.
     * @param listener Listener that will be notified of results as polled.
     * @param messageResultPollingInterval Interval (in milliseconds) between update poles.
     * @param stateChangesAreCumulative Set to false if state messages should replace the previous
     *        polled result, true if they are additive over time (e.g. are relative rather than
     *        absolute messages).  
     */
    public DefaultMessageResultManager(MessageResultClient client, com.bradato.sdk.client.MessageResultListener listener, 
                    long messageResultPollingInterval, boolean stateChangesAreCumulative) {
        this(client, null, listener, messageResultPollingInterval, stateChangesAreCumulative);
    }
    
    /**
     * Constructs a new manager which will delegate receipt of warnings and failures to the
     * given object (on background threads).
     * 
     * @param client Client for sending ingest-tree-specific messages and receiving replies.
     * @param handler Handler that will be notified of warnings and failures during batches.
     * @param sdkHandler Optional {@link com.bradato.sdk.client.MessageResultListener}
     * @param messageResultPollingInterval Interval (in milliseconds) between update poles.
     * @param stateChangesAreCumulative Set to false if state messages should replace the previous
     *        polled result, true if they are additive over time (e.g. are relative rather than
     *        absolute messages).  
     */
    private DefaultMessageResultManager(MessageResultClient client, MessageResultListener handler, 
                    com.bradato.sdk.client.MessageResultListener sdkHandler, long messageResultPollingInterval, boolean stateChangesAreCumulative) {
        // The client must not be null: its id is read here before anything else runs.
        super(client.getClientId(), stateChangesAreCumulative);
        
        this.client = client;

        // Zero or negative intervals are ignored and the 1000 ms default stays. The interval also
        // bounds the shutdown wait, at 100 times its value.
        if (messageResultPollingInterval > 0) {
            sleepInterval = messageResultPollingInterval;
        }
        
        log.debug("Starting background message result polling");
        // The task must exist before scheduling, because scheduling polls at once on this thread.
        mrt = new MessageResultRunnable();
        // Handlers are set up and initialized before the first poll, which runs on this thread
        // during construction.
        if (handler != null) {            
            this.resultHandler = handler;
            this.resultHandler.init();
        }
        
        if (sdkHandler != null) {
            this.sdkResultHandler = sdkHandler;
            this.sdkResultHandler.init();
        }
        
        // A single worker thread, so two polls never run at the same time.
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.setThreadFactory(new MessageResultThreadFactory());
        
        // The constructor polls once synchronously. A fatal polling error leaves the constructor
        // as a RuntimeException.
        scheduleMessageResultPolling();
    }
    
    
    /** Schedules background message result polling */
    private void scheduleMessageResultPolling() {
        
        log.debug("Scheduling message result polling for %s",client.getClientId());
        // Force immediate shutdown of the old message result polling task
        if (polling != null) {
            polling.cancel(false);
        }
        // purge drops cancelled tasks still sitting in the work queue.
        scheduler.purge();
        // Run the first one on this thread just to get things synchronously set up.
        mrt.poll();
        // A fixed delay is counted from the end of each run. Each run drains batches until one
        // comes back empty, so the delay only starts once nothing is left.
        polling = scheduler.scheduleWithFixedDelay(mrt, 0, sleepInterval, TimeUnit.MILLISECONDS);          
    }
    
    /**
     * Background polling task used to continuously retrieve message results,
     * if available.
     */
    private class MessageResultRunnable implements Runnable {
        
        /**
         * Volatile so that shutdown, on another thread, is seen by the polling thread at its next
         * poll.
         */
        public volatile boolean running = true;
        
        @Override
        public void run() {
            // A RuntimeException escaping here makes the scheduled executor suppress all later
            // runs of this task, which is how polling is stopped.
            while(poll()) {
                log.trace("Getting more message results");
            }
        }
        
        /**
         * Receives a batch of document service messages
         * @return True if at least one message was retrieved and handled, false otherwise.
         */
        public boolean poll() {
            // After shutdown, any further poll throws instead of using the disconnected client.
            if (!running) {
               throw new RuntimeException("Shutdown");
            }
            try {
                log.trace("Polling for message results %s ", client.getClientId());
                MessageResultList list = fetchDocumentServiceResults();

                boolean somethingHandled = false;
                if (list != null) {
                    for (MessageResult result : list) {
                         handleMessageResult(result);
                         somethingHandled=true;
                    }
                }
                
                return somethingHandled;
            }
            catch (BradatoException e) {
                log.error(e);
                boolean shutdown=false;
                // The fatal codes are checked on the wrapped cause when it is an BradatoException,
                // otherwise on the exception itself. Any other code returns false, and polling
                // resumes after the next delay.
                if (e.getCause() instanceof BradatoException) {
                    BradatoException ae = (BradatoException)e.getCause();
                    if (ae.getErrorCode()==PlatformError.AVM_MSG_RECEIVER_ERROR ||
                        ae.getErrorCode()==KernelError.NETWORK_ERROR ||
                        ae.getErrorCode()==KernelError.UNAUTHORIZED) {
                        shutdown=true;
                    }
                } else if (e.getErrorCode()==KernelError.NETWORK_ERROR ||
                    e.getErrorCode()==KernelError.UNAUTHORIZED ||
                    e.getErrorCode()==PlatformError.AVM_MSG_RECEIVER_ERROR) {
                    shutdown=true;
                } else {
                    e.printStackTrace();
                }
                if (shutdown) {
                    log.warn(ClientError.MESSAGE_RESULT_POLLING_ERROR, e, 
                    "Shutting down MessageResult polling due to network error");
                    // Thrown, not returned, so the scheduler stops running the task.
                    throw new RuntimeException("Low-level network error encountered.  Shutting down.");                     
                }
                else {
                    return false;
                }

            }
            catch (Exception ex) {
                // Only unexpected non-Bradato failures are recorded for getException before
                // polling ends.
                messageResultException = new BradatoException(KernelError.NETWORK_ERROR, ex, 
                        "Unexpected low-level receiver error encountered.  Shutting down.");
                log.warn(messageResultException);                
                throw new RuntimeException(messageResultException);
            }
        }
    }
    
    /**
     * Nice thread names to assist in debugging.
     */
    private class MessageResultThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("MessageResultManager-"+getClientId());
            return t;
        }
    }
    
    /**
     * Stops the background message result polling thread.
     */
    @Override
    public void shutdown()  throws BradatoException {
        log.debug("Shutting down");

        // Cleared first, so a poll that starts after this point throws rather than fetching while
        // the client is being disconnected.
        mrt.running = false;
        if (scheduler != null) {
            scheduler.remove(mrt);
            scheduler.purge();
            scheduler.shutdown();
            try {
                // The wait is bounded at 100 times the interval, e.g. 1000 ms gives 100000 ms. A
                // false result means the worker had not ended by then.
                boolean terminated = scheduler.awaitTermination(100*sleepInterval, TimeUnit.MILLISECONDS);
                if (!terminated) {
                    log.info("Timeout waiting for termination of client thread: %s", getClientId());
                }
            }catch (InterruptedException ie) {
                throw new BradatoException(PlatformError.INTERRUPTED_ERROR, ie, "Interrupted waiting for termination of client thread: %s", getClientId());
            }
        }
        // A later shutdown call skips the scheduler block but still disconnects the client and
        // shuts the handlers down again.
        scheduler = null;
        client.disconnect();

        if (resultHandler != null) {
            resultHandler.shutdown();
        }
        if (sdkResultHandler != null) {
            sdkResultHandler.shutdown();
        }
    }

    /**
     * Remote call to get message results.
     * @return MessageResultList of the latest messages
     * @throws BradatoException if an error occurs getting message results.
     */
    public MessageResultList fetchDocumentServiceResults() throws BradatoException {
        return client.fetchDocumentServiceResults();
    }

    @Override
    public Throwable getException() {
        // Null unless polling ended on an unexpected non-Bradato exception.
        return messageResultException;
    }

    @Override
    public void handleServerReset() {
        // Reschedules polling, including one synchronous poll on the caller's thread.
        scheduleMessageResultPolling();
    }

}
