package com.bradato.messages;

import java.util.Objects;

/**
 * The id of a message within a group of messages that must be handled together. The group's
 * first message has the id without numbers; each later message gets the id of the message before
 * it with one more number, so it is that message's child. Grouped ids compare by group id and
 * then as message ids.
 */
public class GroupedMessageId extends MessageId {

    private final String groupId;

    /**
     * Creates the id of the first message of a group.
     * @param groupId the id of the group
     */
    public GroupedMessageId(String groupId) {
        this(groupId, new int[0]);
    }

    /**
     * @param groupId the id of the group
     * @param parts the numbers of the id; the array is copied
     */
    public GroupedMessageId(String groupId, int[] parts) {
        super(parts);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * @param child another id
     * @return true if child is in the same group and its numbers are this id's numbers and one more
     */
    public boolean isParentOf(GroupedMessageId child) {
        int[] mine = parts();
        int[] theirs = child.parts();
        if (!Objects.equals(groupId, child.groupId) || theirs.length != mine.length + 1) {
            return false;
        }
        for (int i = 0; i < mine.length; i++) {
            if (mine[i] != theirs[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int compareTo(MessageId other) {
        if (other instanceof GroupedMessageId) {
            String otherGroup = ((GroupedMessageId) other).groupId;
            if (!Objects.equals(groupId, otherGroup)) {
                if (groupId == null) {
                    return -1;
                }
                if (otherGroup == null) {
                    return 1;
                }
                return groupId.compareTo(otherGroup);
            }
        }
        return super.compareTo(other);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(groupId);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(groupId, ((GroupedMessageId) other).groupId);
    }

    @Override
    public String toString() {
        return groupId + ":" + stringValue();
    }
}
