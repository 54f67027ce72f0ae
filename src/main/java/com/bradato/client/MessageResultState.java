package com.bradato.client;

import com.bradato.messages.Commit;
import com.bradato.messages.DocumentList;
import com.bradato.messages.FlushDocuments;
import com.bradato.messages.Optimize;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;
import com.bradato.model.document.BradatoDocument;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ValueCounter;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MessageResultState is a tally of messages sent to the platform and the results statuses
 * of the messages that have occurred since the last time <code>reset()</code> was called
 * In addition it keeps track of the result statistics such as the number of failed, ok, dropped, warning
 * completed messages.
 */
class MessageResultState implements ReadOnlyMessageResultState {

    protected static final BradatoLogger log = BradatoLogger.getLogger(MessageResultState.class);

    /**
     * Per-id balance of ADDs minus COMPLETEs: positive means a result is still awaited, negative
     * means a result arrived before its ADD.
     */
    private final ValueCounter<String> outstandingDocs = new ValueCounter<>();
    private final AtomicLong serverAddCount = new AtomicLong();
    private final AtomicLong completedCount = new AtomicLong();
    private final AtomicLong okCount = new AtomicLong();
    private final AtomicLong warningCount = new AtomicLong();
    private final AtomicLong failureCount = new AtomicLong();
    private final AtomicLong dropCount = new AtomicLong();
    private final AtomicLong commitCount = new AtomicLong();
    private final AtomicLong optimizeCount = new AtomicLong();
    private final AtomicLong flushCount = new AtomicLong();

    private final String clientId;
    /**
     * When true, every ADD and COMPLETE moves the balance, so repeats stack; when false, repeats
     * are dropped with the help of completedDocs.
     */
    private final boolean stateChangesAreCumulative;

    // needed if stateChangesAreCumulative==false so that double messages won't be factored
    // into the state. Typically only used when dups are to be ignored
    private final HashSet<String> completedDocs = new HashSet<>();

    // the stage names (queue names) that created the results being tracked
    private final Set<String> messageResultStages = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Outstanding count per non-document message class; entries are stored by change and can go
     * negative when failures outnumber sends.
     */
    private final Map<Class<? extends PlatformMessage>, AtomicLong> messageCounts =
            new ConcurrentHashMap<>();

    public MessageResultState(String clientId) {
        // Defaults to cumulative tracking, so duplicate ADDs or COMPLETEs are all counted.
        this(clientId, true);
    }

    public MessageResultState(String clientId, boolean stateChangesAreCumulative) {
        this.clientId = clientId;
        this.stateChangesAreCumulative = stateChangesAreCumulative;
    }

    /**
     * Not synchronized as a whole; each id is added under the lock on its own, so a reader can see
     * a partly added list.
     */
    public void addDocuments(DocumentList docs, boolean createdByClient) {
        for (BradatoDocument doc : docs) {
            addOutstandingDocument(doc.getId(), createdByClient);
        }
    }

    public void addStage(String stage) {
        messageResultStages.add(stage);
    }

    /**
     * True only when no document balance remains and no message class has a positive count.
     */
    public boolean isReceivedAllMessageResults() {
        return (outstandingDocs.isEmpty() && isEmpty());
    }

    public String[] getOutstandingDocs() {
        return outstandingDocs.toArray(new String[0]);
    }

    public long getOutstandingDocCount() {
        return outstandingDocs.keyCount();
    }

    public long getOkCount() {
        return okCount.get();
    }

    public long getWarningCount() {
        return warningCount.get();
    }

    public long getFailureCount() {
        return failureCount.get();
    }

    public long getDropCount() {
        return dropCount.get();
    }

    public long getCompletedCount() {
        return completedCount.get();
    }

    public long getCommitCount() {
        return commitCount.get();
    }

    public long getOptimizeCount() {
        return optimizeCount.get();
    }

    public long getFlushCount() {
        return flushCount.get();
    }

    /**
     * Keep track of document completion statistics.
     *
     * @param code the Code that the backend indicated for this document's processing
     */
    public void recordCodeStatistics(ProcessingResult.Code code) {
        // Codes other than these five are ignored; a null code throws NullPointerException from
        // the switch.
        switch (code) {
            case OK:
                okCount.getAndIncrement();
                break;
            case FAIL:
                failureCount.getAndIncrement();
                break;
            case WARN:
                warningCount.getAndIncrement();
                break;
            case DROP:
                dropCount.getAndIncrement();
                break;
            case COMPLETED:
                completedCount.getAndIncrement();
                break;
            default:
                break;
        }
    }

    public synchronized void addOutstandingDocument(String docId, boolean createdByClient) {
        log.trace("Adding document %s for client: %s", docId, clientId);

        if (!createdByClient) {
            this.serverAddCount.incrementAndGet();
        }

        if (this.stateChangesAreCumulative) {
            this.outstandingDocs.increment(docId);
        } else {
            // In non-cumulative mode, an id that is already balanced, or whose ADD is still
            // pending, is not counted again.
            if (this.completedDocs.contains(docId) || (this.outstandingDocs.getCount(docId) > 0)) {
                log.info("Ignoring double ADD of %s", docId);
                return;
            }

            // A zero result means this ADD matched an earlier COMPLETE, so the id is marked done
            // and later repeats are dropped.
            if (this.outstandingDocs.increment(docId) == 0) {
                this.completedDocs.add(docId);
            }
        }
    }

    public synchronized void removeOutstandingDocument(String docId) {
        log.trace("saw complete for document %s for client: %s", docId, clientId);

        if (this.stateChangesAreCumulative) {
            this.outstandingDocs.decrement(docId);
        } else {
            // A negative balance means a COMPLETE is already waiting for its ADD, so a second one
            // is dropped.
            if (this.completedDocs.contains(docId) || (this.outstandingDocs.getCount(docId) < 0)) {
                log.info("Ignoring double COMPLETE of %s", docId);
                return;
            }

            // Zero here means a pending ADD is now matched; a COMPLETE for an unknown id leaves a
            // balance of -1 and is not marked done.
            if (this.outstandingDocs.decrement(docId) == 0) {
                this.completedDocs.add(docId);
            }
        }
    }

    /**
     * Documents are tracked per id; every other message type is tracked only by its class.
     */
    public void handleMessage(PlatformMessage msg, boolean createdByClient) {
        if (msg instanceof DocumentList) {
            addDocuments((DocumentList) msg, createdByClient);
        } else {
            log.trace("Saw a new %s with msg id: %s for client: %s", msg.getClass().getName(), msg.getMessageId(), clientId);
            increment(msg.getClass());
        }
    }

    /**
     * Reverses handleMessage: document ids are completed and other classes decremented, so a
     * failed Commit, Optimize or FlushDocuments still raises its tally in change.
     */
    public void handleMessageFailure(PlatformMessage msg) {
        if (msg instanceof DocumentList) {
            for (BradatoDocument doc : (DocumentList) msg) {
                removeOutstandingDocument(doc.getId());
            }
        } else {
            log.trace("Message failed type:%s with msg id: %s for client: %s", msg.getClass().getName(), msg.getMessageId(), clientId);
            decrement(msg.getClass());
        }
    }

    public boolean isOutstanding(String docId) {
        return this.outstandingDocs.getCount(docId) > 0;
    }

    public boolean isUnseen(String docId) {
        return this.outstandingDocs.getCount(docId) < 0;
    }

    public int getNumberOfUnfinishedDocs() {
        return this.outstandingDocs.keyCount();
    }

    /**
     * Reset the object to its initial state.
     */
    public synchronized void reset() {
        outstandingDocs.clear();
        serverAddCount.set(0);
        completedCount.set(0);
        okCount.set(0);
        warningCount.set(0);
        failureCount.set(0);
        dropCount.set(0);
        commitCount.set(0);
        optimizeCount.set(0);
        flushCount.set(0);
        completedDocs.clear();
        messageResultStages.clear();
        messageCounts.clear();
    }

    /**
     * Reset only the counters tracking documents.
     */
    public synchronized void resetDocumentCounters() {
        // Clears document tracking only; result code counters, stages and message counts keep
        // their values.
        this.outstandingDocs.clear();
        this.completedDocs.clear();
    }

    /**
     * Update the value of the outstanding message count for the given class by the specified delta.
     *
     * @param clazz the class of the message
     * @param delta the delta (positive to increment, negative to decrement)
     */
    private synchronized void change(Class<? extends PlatformMessage> clazz, int delta) {
        // getCount hands back a new counter for an unseen class without storing it, so the put
        // below is what registers it.
        AtomicLong counter = getCount(clazz);
        counter.addAndGet(delta);
        if (counter.get() < 0) {
            log.debug("Counter went negative for message of type %s for client %s ", clazz.getName(), clientId);
        }
        messageCounts.put(clazz, counter);

        // Only decrements feed these tallies; isAssignableFrom counts subclasses too, and the
        // first matching type wins.
        if (delta < 0) {
            if (Commit.class.isAssignableFrom(clazz)) {
                commitCount.getAndIncrement();
            } else if (Optimize.class.isAssignableFrom(clazz)) {
                optimizeCount.getAndIncrement();
            } else if (FlushDocuments.class.isAssignableFrom(clazz)) {
                flushCount.getAndIncrement();
            }
        }
    }

    /**
     * Increment the outstanding message count for the given class.
     *
     * @param messageClass the class of message
     */
    public void increment(Class<? extends PlatformMessage> messageClass) {
        change(messageClass, 1);
    }

    /**
     * Decrement the outstanding message count for the given class.
     *
     * @param clazz the class of message
     */
    public void decrement(Class<? extends PlatformMessage> clazz) {
        change(clazz, -1);
    }

    /**
     * For an unseen class this returns a fresh counter that is not held in the map, so changing it
     * has no lasting effect.
     */
    public AtomicLong getCount(Class<? extends PlatformMessage> clazz) {
        AtomicLong counter = messageCounts.get(clazz);
        if (counter == null) {
            counter = new AtomicLong();
        }
        return counter;
    }

    /**
     * Check if there are any outstanding messages.
     *
     * @return true if there are no messages, false if there are some
     */
    public synchronized boolean isEmpty() {
        // Only positive counters count as outstanding; counters driven negative by failures are
        // treated as empty.
        for (AtomicLong counter : messageCounts.values()) {
            if (counter.get() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get a one-line summary of the object state for reporting purposes.
     *
     * @param maxMsgsDocs max number of message classes and documents to show in each list
     * @return the summary string
     */
    public String toString(int maxMsgsDocs) {
        StringBuilder sb = new StringBuilder();

        // The total sums every counter, negatives included, while the list shows only positive
        // ones: {Commit:2, Optimize:-1} prints "Msgs(1): [Commit:2".
        long msgCount = 0;
        int cnt = 0;
        for (AtomicLong val : messageCounts.values()) {
            msgCount += val.get();
        }

        sb.append(String.format("Msgs(%d): [", msgCount));
        for (Map.Entry<Class<? extends PlatformMessage>, AtomicLong> entry : messageCounts.entrySet()) {
            if (entry.getValue().get() <= 0) {
                continue;
            }
            if (cnt > 0) {
                sb.append(", ");
            }
            sb.append(entry.getKey().getName());
            sb.append(":");
            sb.append(entry.getValue().get());
            // '.....' is appended as soon as the limit is reached, even if no more entries follow.
            if (++cnt == maxMsgsDocs) {
                sb.append(".....");
                break;
            }
        }

        cnt = 0;
        int unmatchedAdd = 0;
        for (final String docid : this.outstandingDocs.keySet()) {
            if (this.outstandingDocs.getCount(docid) > 0) {
                unmatchedAdd++;
            }
        }

        sb.append(String.format("] Unmatched ADD(%d): [", unmatchedAdd));
        for (final String docid : this.outstandingDocs.keySet()) {
            if (this.outstandingDocs.getCount(docid) > 0 && cnt < maxMsgsDocs) {
                if (cnt > 0) {
                    sb.append(", ");
                }
                sb.append(docid);
                if (++cnt == maxMsgsDocs) {
                    sb.append(".....");
                }
            }
        }

        cnt = 0;
        // Every tracked id that is not a pending ADD is counted here as an unmatched COMPLETE.
        sb.append(String.format("] Unmatched COMPLETE(%d): [", this.outstandingDocs.size() - unmatchedAdd));
        for (final String docid : this.outstandingDocs.keySet()) {
            if (this.outstandingDocs.getCount(docid) < 0) {
                if (cnt > 0) {
                    sb.append(", ");
                }
                sb.append(docid);
                if (++cnt == maxMsgsDocs) {
                    sb.append(".....");
                    break;
                }
            }
        }

        sb.append("] Received:");
        sb.append(getFeedStatistics());

        return sb.toString();
    }

    /**
     * Get a one-line summary of the object state for reporting purposes.
     *
     * @return the summary string
     */
    public String toString() {
        // Integer.MAX_VALUE leaves every list effectively uncapped.
        return toString(Integer.MAX_VALUE);
    }

    /**
     * Get some feed statistics with the number of different result codes so far
     *
     * @return the statistics
     */
    public String getFeedStatistics() {
        return String.format("COMPLETED:%d OK:%d WARN:%d FAIL:%d DROP:%d COMMIT:%d OPTIMIZE:%d SERVERADD:%d from %s",
                completedCount.get(), okCount.get(), warningCount.get(), failureCount.get(), dropCount.get(),
                commitCount.get(), optimizeCount.get(), serverAddCount.get(), this.messageResultStages);
    }

    /**
     * Returns the live synchronized set, not a copy; callers iterating it must synchronize on the
     * set.
     */
    public Set<String> getStages() {
        return this.messageResultStages;
    }
}
