package com.bradato.messages;

import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe data structure that manages grouped messages queued in memory, kept sorted
 * by their {@link GroupedMessageId}.
 */
public class GroupedMessageQueue {
    
    private static final BradatoLogger log = BradatoLogger.getLogger(GroupedMessageQueue.class);
    private final LinkedList<GroupedMessage> list = new LinkedList<GroupedMessage>();
    // the queued PlatformMessages by id, returned by copyContents()
    private final ConcurrentHashMap<GroupedMessageId, PlatformMessage> queuedPlatformMessages = new ConcurrentHashMap<>();
    private final AtomicInteger size = new AtomicInteger(0);
    private static MessageComparator messageComparator = new MessageComparator();

    public GroupedMessageQueue() {
        super();
    }

    /**
     * Inserts the specified {@link GroupedMessage} into the {@link GroupedMessageQueue}.
     * 
     * This is done in a sorted order, so that group hierarchies are easier to evaluate.
     * A message whose id is already enqueued is logged and not added again.
     * 
     * @param msg The {@link GroupedMessage} being added to the groups list.
     * 
     * @return Whether or not all of the messages of the group have been received, and are therefore free to process.
     * 
     * @throws BradatoException 
     */
    public synchronized boolean insert(GroupedMessage msg) throws BradatoException {
        GroupedMessageId msgGroupId = msg.getGroupedMessageId();
        
        if (msgGroupId == null) {
            throw new IllegalArgumentException(String.format("Message has no grouped message id"));
        }
        
        // Every message must share the group id of the head; since all entries agree, checking the
        // head alone is enough to keep the queue to one group.
        if (!list.isEmpty() && !list.getFirst().getGroupedMessageId().getGroupId().equals( msgGroupId.getGroupId()) ) {
            throw new IllegalArgumentException(String.format("Group Id (%s) for message does not match this group (%s)", msgGroupId.getGroupId(), list.getFirst().getGroupedMessageId().getGroupId()));
        }
        
        // binarySearch needs the list sorted by messageComparator, which this method keeps by
        // inserting at the insertion point. On a LinkedList the search walks the list node by
        // node, so each insert is linear in queue length.
        int index = Collections.binarySearch(list, msg, messageComparator );
        
        // A non-negative index means an equal id is already queued. The new message is dropped, so
        // the map and size stay unchanged.
        if(index >=0 ) {
            log.warn(PlatformError.DUPLICATE_MESSAGE_ID, "duplicate grouped message (%s) received; this id is already enqueued.  This is expected during recovery when fault tolerance is enabled.", msg.getGroupedMessageId());
        } else {
            // binarySearch returns -(insertionPoint) - 1 when the id is absent; e.g. -3 gives
            // index 2, keeping the list in id order.
            list.add( -index -1, msg );
            
            if ( msg instanceof PlatformMessage) {
                queuedPlatformMessages.put(msg.getGroupedMessageId(), (PlatformMessage) msg);
            }
            
            // The counter mirrors the list length so size() can be read without taking the lock.
            size.incrementAndGet();        
        }

        return allPresent();
    }
    

    /**
     * Returns the number of messages in the queue.
     * 
     * @return The number of messages.
     */
    public int size() {
        // Not synchronized; the value can trail an insert or next() running in another thread.
        return size.get();
    }
    
    /**
     * Validates whether or not all of the messages in the queue that are part of a group come from
     * a complete parent message.  Note that depth first iteration is used.
     * 
     * @return <code>true</code> if all of the messages in the queue have a complete parent / sibling context.
     */
    public synchronized boolean allPresent() {
       if(list.isEmpty()) {
           return true;
       }
       
       GroupedMessage first = list.getFirst();
       // The head must be the root id built from the group id alone; any other head means the root
       // has not arrived yet.
       GroupedMessageId expectedFirst = new GroupedMessageId(first.getGroupedMessageId().getGroupId());
       
       if(!first.getGroupedMessageId().equals(expectedFirst)) {
           return false;
       }
       
       Iterator<GroupedMessage> iter = list.iterator();
       GroupedMessageId root = iter.next().getGroupedMessageId();
       
       // The recursion consumes one shared iterator, so the sorted order must put each message's
       // descendants directly after it, ahead of its next sibling.
       return allPresent(iter, root);
    }
    
    private boolean allPresent(Iterator<GroupedMessage> iter, GroupedMessageId parent) {
        
        // Returns false when the iterator runs out before this parent's declared number of
        // children has been seen.
        int expectedChildren = parent.getNumberOfChildren();
        
        while(expectedChildren > 0 && iter.hasNext()) {
            GroupedMessageId childId = iter.next().getGroupedMessageId();
            
            // the expected additional child, should match
            if(!parent.isParentOf(childId)) {
                // Finding a message outside this parent where the next child was expected means
                // that child is missing.
                return false;
            }
            
            // is this child expected to have children?
            if(childId.getNumberOfChildren() > 0) {
                // dive into the child...
                if(!allPresent(iter, childId)) {
                    return false;
                }
            }
            
            expectedChildren--;
        }
        
        return expectedChildren == 0;
    }

    /**
     * Returns the next {@link GroupedMessage} ready to process.
     * 
     * @return The next {@link GroupedMessage} ready to process.
     */
    public synchronized GroupedMessage next() {
        // Takes the head, which has the lowest id. LinkedList.remove() throws
        // NoSuchElementException on an empty queue, so callers check isEmpty() first.
        GroupedMessage msg = list.remove();
        size.decrementAndGet();        
        queuedPlatformMessages.remove(msg.getGroupedMessageId());
        return msg;
    }

    /**
     * Returns whether or not this {@link GroupedMessageQueue} is empty or not.
     * 
     * @return a boolean value indicating if there are messages waiting
     */
    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }
    
    /**
     * Free up all resources associated with this {@link GroupedMessageQueue}.
     * 
     */
    public synchronized void dispose() {
    }

    /**
     * Informational method used for stats, instrumentation and job reporting purposes.  Returns a view of the
     * queued platform messages.
     */
    public Collection<PlatformMessage> copyContents() {
        // This is a live, weakly consistent view of the map values, not a snapshot. It can be
        // iterated without the queue lock and reflects later inserts and removals.
        return queuedPlatformMessages.values();
    }
    
    /**
     * Simple comparator that compares messages based on their {@link GroupedMessageId}'s.
     */
    protected static class MessageComparator implements Comparator<GroupedMessage>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(GroupedMessage lhs, GroupedMessage rhs) {
            return lhs.getGroupedMessageId().compareTo(rhs.getGroupedMessageId());
        }
        
    }
}
