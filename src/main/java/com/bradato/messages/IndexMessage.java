package com.bradato.messages;

import java.util.Arrays;
import java.util.Objects;

/**
 * The base of the messages that change an index: documents, bulk updates, commits and the like.
 * The ingest clients number these messages in sending order, and they can be sent as a group.
 */
public abstract class IndexMessage extends PlatformMessage implements GroupedMessage {

    private GroupedMessageId groupedMessageId = null;

    protected IndexMessage() {
        super();
    }

    protected IndexMessage(String clientId) {
        super(clientId);
    }

    @Override
    public GroupedMessageId getGroupedMessageId() {
        return groupedMessageId;
    }

    @Override
    public void setGroupedMessageId(GroupedMessageId groupedMessageId) {
        this.groupedMessageId = groupedMessageId;
    }

    @Override
    public void addMessageToGroup(GroupedMessage msg) {
        int children = groupedMessageId.getNumberOfChildren() + 1;
        int[] parts = groupedMessageId.getParts();
        int[] childParts = Arrays.copyOf(parts, parts.length + 1);
        childParts[parts.length] = children;
        groupedMessageId.setNumberOfChildren(children);
        msg.setGroupedMessageId(new GroupedMessageId(groupedMessageId.getGroupId(), childParts));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(groupedMessageId, ((IndexMessage) other).groupedMessageId);
    }
}
