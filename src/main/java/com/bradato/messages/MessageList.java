package com.bradato.messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A message carrying other messages, in order.
 */
public class MessageList extends PlatformMessage implements Iterable<PlatformMessage> {

    private List<PlatformMessage> messages = new ArrayList<PlatformMessage>();

    /**
     * @param clientId the id of the sending client, may be null
     */
    public MessageList(String clientId) {
        super(clientId);
    }

    /**
     * @param clientId the id of the sending client, may be null
     * @param messages the messages carried, in order
     */
    public MessageList(String clientId, PlatformMessage[] messages) {
        super(clientId);
        this.messages.addAll(Arrays.asList(messages));
    }

    public void add(PlatformMessage message) {
        messages.add(message);
    }

    @Override
    public Iterator<PlatformMessage> iterator() {
        return messages.iterator();
    }

    /** The copy has its own list of the same messages. */
    @Override
    public MessageList clone() {
        MessageList copy = (MessageList) super.clone();
        copy.messages = new ArrayList<PlatformMessage>(messages);
        return copy;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + messages.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && messages.equals(((MessageList) other).messages);
    }
}
