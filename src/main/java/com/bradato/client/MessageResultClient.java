/*
 * Fetches result lists from a receiver by sending a callback request, and unregisters from
 * callbacks on disconnect. The shutdown flag ties the two: disconnect sends the unregister only
 * while the flag is false, and each fetch clears it again, so fetches and disconnects can
 * alternate.
 */
package com.bradato.client;

import com.bradato.messages.CallbackRequest;
import com.bradato.messages.MessageResultList;
import com.bradato.messages.UnregisterForCallbacks;
import com.bradato.model.BradatoException;

public class MessageResultClient extends AbstractReceiverClient {

	/**
	 * Set by disconnect and cleared by every fetch; both methods are synchronized on this client.
	 */
	protected boolean shutdown = false;

	public MessageResultClient(String clientId, String receiverUri) throws BradatoException {
		super(clientId, receiverUri);
	}

	public synchronized MessageResultList fetchDocumentServiceResults()
			throws BradatoException {
		this.shutdown = false;
		// The reply is cast to MessageResultList, so any other reply type fails here with a
		// ClassCastException.
		return (MessageResultList) this.sendMessage(new CallbackRequest());
	}

	private void unregisterForCallbacks() throws BradatoException {
		final UnregisterForCallbacks unregister = new UnregisterForCallbacks();
		log.trace("Starting unregister %s for callbacks", super.getClientId());
		this.sendAsyncMessage(unregister);
		log.info("Unregistered %s for callbacks", super.getClientId());
	}

	public synchronized void disconnect() throws BradatoException {
		if (!this.shutdown) {
			this.unregisterForCallbacks();
			this.shutdown = true;
			log.debug("Unregistered for callbacks");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Finalization also runs disconnect, which does nothing if an unregister has already
			// been sent since the last fetch.
			this.disconnect();
		} finally {
			super.finalize();
		}
	}

}
