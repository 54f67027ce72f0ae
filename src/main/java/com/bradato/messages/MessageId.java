package com.bradato.messages;

import java.util.Arrays;

/**
 * The id of a message: a sequence of numbers, written as text with the numbers separated by dots
 * ("3" or "3.1.2"), and the number of child messages that follow from it. Ids compare by their
 * numbers, in order, a shorter id before the longer ids it is a prefix of; the number of
 * children is not part of an id's value.
 */
public class MessageId implements Comparable<MessageId> {

    private static final String SEPARATOR = ".";

    private final int[] parts;
    private int numberOfChildren = 0;

    /**
     * @param parts the numbers of the id; the array is copied
     */
    public MessageId(int[] parts) {
        this.parts = parts.clone();
    }

    /**
     * Creates an id of one number.
     * @param id the number
     */
    public MessageId(int id) {
        this(new int[] { id });
    }

    /**
     * Reads an id written by {@link #stringValue()}.
     * @param value the text of the id; an empty text gives an id without numbers
     * @return the id
     * @throws NumberFormatException if a part is not a number
     */
    public static MessageId valueOf(String value) {
        if (value.isEmpty()) {
            return new MessageId(new int[0]);
        }
        String[] tokens = value.split("\\" + SEPARATOR);
        int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            parts[i] = Integer.parseInt(tokens[i]);
        }
        return new MessageId(parts);
    }

    /**
     * @return the numbers of the id separated by dots, such as "3.1.2"
     */
    public String stringValue() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * @return a copy of the numbers of the id
     */
    public int[] getParts() {
        return parts.clone();
    }

    public int getNumberOfChildren() {
        return numberOfChildren;
    }

    public void setNumberOfChildren(int numberOfChildren) {
        this.numberOfChildren = numberOfChildren;
    }

    @Override
    public int compareTo(MessageId other) {
        int n = Math.min(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(parts[i], other.parts[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(parts.length, other.parts.length);
    }

    /** The parts, for subclasses that compare them without copying. */
    int[] parts() {
        return parts;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return Arrays.equals(parts, ((MessageId) other).parts);
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
