/*
 * STAND-IN, part of the platform stand-in (see PlatformServer): the platform's messageReceiver,
 * which hands a message on to a named component of the node.
 */
package com.bradato.stub;

import com.bradato.messages.MessageList;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.PropertiesMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.error.KernelError;

import java.util.Iterator;
import java.util.Map;

/**
 * Answers a MessageList of a PropertiesMessage, whose property "componentName" names the
 * component, and the message for it, with the component's reply.
 */
public class MessageReceiver implements PlatformServer.Receiver {

    private final Map<String, PlatformServer.Receiver> components;

    /** @param components the components by name */
    public MessageReceiver(Map<String, PlatformServer.Receiver> components) {
        this.components = components;
    }

    @Override
    public PlatformMessage receive(PlatformMessage msg) throws BradatoException {
        Iterator<PlatformMessage> messages = msg instanceof MessageList ? ((MessageList) msg).iterator() : null;
        PlatformMessage props = messages != null && messages.hasNext() ? messages.next() : null;
        if (!(props instanceof PropertiesMessage) || !messages.hasNext()) {
            throw PlatformServer.unsupported(msg);
        }
        String name = props.getMetadata().getProperty("componentName", (String) null);
        PlatformServer.Receiver component = components.get(String.valueOf(name));
        if (component == null) {
            throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, "No component %s on this node", name);
        }
        return component.receive(messages.next());
    }
}
