package com.bradato.messages;

/**
 * A message that can be sent as part of a group of messages handled together (see
 * {@link GroupedMessageQueue}).
 */
public interface GroupedMessage {

    /**
     * @return the id of this message within its group, or null when it is in no group
     */
    GroupedMessageId getGroupedMessageId();

    void setGroupedMessageId(GroupedMessageId groupedMessageId);

    /**
     * Makes the given message the next message of this message's group: it gets a child of this
     * message's grouped id, and this id counts one more child.
     * @param msg the next message of the group
     */
    void addMessageToGroup(GroupedMessage msg);
}
