package com.bradato.model;

/**
 * A named class of messages (such as large messages) whose handling is limited separately, see
 * {@link com.bradato.messages.MessageDomainManager}.
 */
public class MessageDomain {

    private final String name;
    private final MaxMessagesInFlight maxMessagesInFlight;

    /**
     * @param name the name of the domain
     * @param maxMessagesInFlight the limit on its messages in flight
     */
    public MessageDomain(String name, MaxMessagesInFlight maxMessagesInFlight) {
        this.name = name;
        this.maxMessagesInFlight = maxMessagesInFlight;
    }

    public String getName() {
        return name;
    }

    public MaxMessagesInFlight getMaxMessagesInFlight() {
        return maxMessagesInFlight;
    }
}
