package com.bradato.client;

import com.bradato.messages.IndexMessage;
import com.bradato.model.BradatoException;

/**
 * Tracks the results of sent messages and provides a listener method for response handling.
 */
public interface MessageResultManager extends IngestMessageListener {

  /**
   * Shutdown the manager.
   *
   * @throws BradatoException if an error occurs during shutdown
   */
  void shutdown() throws BradatoException;

  /**
   * Wait for results from every message sent prior to this call up to timeout milliseconds.
   *
   * @param timeout the timeout
   * @return true if all of the results were received prior to the timeout
   * @throws BradatoException if there is an exception or error that occurs
   */
  boolean waitForCompletion(long timeout) throws BradatoException;

  /**
   * Retrieves the outstanding count for a particular message type class
   *
   * @param messageClass - the class of the message of interest
   * @return the outstanding count for messages of that type
   * @throws BradatoException if there is an exception or error that occurs
   */
  long getOutstandingCount(Class<? extends IndexMessage> messageClass) throws BradatoException;

  /**
   * Gets the message result state object.
   *
   * @return the state object
   */
  ReadOnlyMessageResultState getMessageResultState();
  
  /**
   * Checks to see whether a fatal client error occurred and throw an exception if it did.
   *
   * @throws BradatoException if a fatal client error occurred
   */
  void checkFatalClientException() throws BradatoException;

}
