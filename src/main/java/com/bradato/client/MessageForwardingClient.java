/*
 * Sends a platform message to a named component through a receiver. The message is wrapped in a
 * two-element message list whose first element is a properties message naming the component and
 * saying whether the call is synchronous. sendMessage returns a reply message, while
 * sendAsyncMessage returns nothing.
 */
package com.bradato.client;

import com.bradato.messages.MessageList;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.PropertiesMessage;
import com.bradato.model.BradatoException;

/**
 * Client that forwards messages to a named component through a receiver. Offers both
 * synchronous and asynchronous APIs.
 */
public class MessageForwardingClient extends AbstractReceiverClient {
	public static final String PROP_SYNCHRONOUS = "synchronous";
	public static final String PROP_COMPONENT_NAME = "componentName";

	public MessageForwardingClient(String receiverUri) throws BradatoException {
		super(receiverUri);
		log.debug("started client %s, talking to %s", super.getClientId(), receiverUri);
	}

	/**
	 * @deprecated This method does nothing.
	 */
	@Deprecated
	public void disconnect() throws BradatoException {
		// nothing to do
	}

	public void sendAsyncMessage(String componentName, PlatformMessage msg) throws BradatoException {

		// The list is built with the synchronous property set to false, matching the asynchronous
		// send.
		super.sendAsyncMessage(prepareMessageForTransmission(componentName, msg, false));
	}

	public PlatformMessage sendMessage(String componentName, PlatformMessage msg) throws BradatoException {

		return super.sendMessage(prepareMessageForTransmission(componentName, msg, true), true);
	}

	public MessageList prepareMessageForTransmission(String componentName, PlatformMessage msg, boolean synchronous) {
		// The properties message always comes before the payload in the list, carrying the
		// component name and "true" or "false" for the synchronous flag.
		final PropertiesMessage props = new PropertiesMessage(super.getClientId());
		props.setProperty(PROP_COMPONENT_NAME, componentName);
		props.setProperty(PROP_SYNCHRONOUS, (synchronous == true ? "true" : "false"));
		// The caller's message is changed in place, with its client id overwritten by this
		// client's id.
		msg.setClientId(super.getClientId());

		return new MessageList(super.getClientId(), new PlatformMessage[] { props, msg });

	}

}
