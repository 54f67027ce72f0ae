/*
 * Extends the result listener with callbacks for concrete results and raw or failed messages, plus
 * a finished flag that callers can reset and then await with a timeout.
 */
package com.bradato.client;

import com.bradato.messages.PlatformMessage;
import com.bradato.model.MessageResult;

/**
 * Handles document and message results as they are received.
 */
@Deprecated
public interface MessageResultHandler extends MessageResultListener {
  void handleMessageResult(MessageResult messageResult);

  void handleMessage(PlatformMessage message);

  void handleFailedMessage(PlatformMessage message);

  boolean isFinished();

  void resetFinished();

  boolean waitForCompletion(long timeout, boolean waitForAllDocs);

}
