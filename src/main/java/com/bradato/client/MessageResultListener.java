package com.bradato.client;

import com.bradato.model.ReadOnlyDocumentResult;
import com.bradato.model.ReadOnlyMessageResult;

/**
 * Handles document and message results as they are received.
 */
@Deprecated
public interface MessageResultListener {

  /**
   * Called once prior to any results being handled, to allow for any initialization needed.
   */
  void init();

  /**
   * Called upon receipt of a document result.
   *
   * @param documentResult the document result
   */
  void handleDocumentResult(ReadOnlyDocumentResult documentResult);

  /**
   * Called upon receipt of a message result.
   * 
   * @param messageResult the message result
   */
  void handleMessageResult(ReadOnlyMessageResult messageResult);

  /**
   * Called once after all results have been handled, to allow for any cleanup required.
   */
  void shutdown();
}
