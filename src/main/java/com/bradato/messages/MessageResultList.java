package com.bradato.messages;

import com.bradato.model.MessageResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The message results the platform returns to a client that asked for them.
 */
public class MessageResultList extends PlatformMessage implements Iterable<MessageResult> {

    private List<MessageResult> results = new ArrayList<MessageResult>();

    /**
     * @param clientId the id of the client the results are for, may be null
     */
    public MessageResultList(String clientId) {
        super(clientId);
    }

    public void add(MessageResult result) {
        results.add(result);
    }

    @Override
    public Iterator<MessageResult> iterator() {
        return results.iterator();
    }

    /** The copy has its own list of the same results. */
    @Override
    public MessageResultList clone() {
        MessageResultList copy = (MessageResultList) super.clone();
        copy.results = new ArrayList<MessageResult>(results);
        return copy;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + results.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && results.equals(((MessageResultList) other).results);
    }
}
