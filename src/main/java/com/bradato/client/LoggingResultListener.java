/*
 * Logs each document and message result at a level chosen from its error code, and counts warnings
 * and errors per error code so that shutdown can print a summary. handleDocumentResult first fills
 * in a status text and an error code when the result lacks them. It then logs INFO codes at info,
 * DEBUG or missing codes at debug, and any other code at warn, where the code is also counted. The
 * counts live in one map for the listener's lifetime and are read only by shutdown.
 */
package com.bradato.client;

import com.bradato.messages.ProcessingResult;
import com.bradato.model.BradatoThrowable;
import com.bradato.model.ReadOnlyDocumentResult;
import com.bradato.model.ReadOnlyMessageResult;
import com.bradato.model.error.ErrorCode;
import com.bradato.model.error.IndexEngineError;
import com.bradato.model.error.IndexWorkflowError;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default message result listener that just logs responses and counts warnings and errors.
 */
public class LoggingResultListener implements MessageResultListener {
  private final BradatoLogger log = BradatoLogger.getLogger(LoggingResultListener.class);

  /**
   * Counts per error code; entries are added only by the warn branch of handleDocumentResult.
   */
  private final HashMap<ErrorCode, AtomicInteger> errorCounts = new HashMap<ErrorCode, AtomicInteger>();

  @Override
  public void handleDocumentResult(final ReadOnlyDocumentResult docResult) {
    String status = docResult.getStatusMessage();
    // An empty status is replaced by a fallback text that depends on whether an exception is
    // attached.
    if (StringUtils.isEmpty(status)) {
      if (docResult.getException() != null) {
        status = "due to exception";
      } else {
        status = "cause unknown";
      }
    }
    ErrorCode errorCode = docResult.getErrorCode();
    // Example: a result with no error code and code FAIL is treated as DOCUMENT_ERROR, so it is
    // logged at warn and counted; code WARN becomes DOCUMENT_WARNING; any other code leaves it
    // null, which goes to debug.
    if (errorCode == null) {
      if (docResult.getCode() == ProcessingResult.Code.FAIL) {
        errorCode = IndexWorkflowError.DOCUMENT_ERROR;
      } else if (docResult.getCode() == ProcessingResult.Code.WARN) {
        errorCode = IndexWorkflowError.DOCUMENT_WARNING;
      }
    }
    if (errorCode == IndexWorkflowError.INFO) {
      log.info("Stage[%s] Action[%s] Msg[%s] Document[%s]", docResult.getStageName(),
               docResult.getMode(), status, docResult.getDocId());
    } else if (errorCode == null || errorCode == IndexWorkflowError.DEBUG) {
      log.debug("%s, stage: %s, doc: %s, status: %s", docResult.getCode(), docResult.getStageName(),
                docResult.getDocId(), status);
    } else {
      Exception exc = docResult.getException();
      // When the attached exception carries the engine-offline code, only its message, or "Engine
      // offline" when that is null, is logged instead of the exception itself.
      if (exc instanceof BradatoThrowable && ((BradatoThrowable)exc).getErrorCode() == IndexEngineError.OFFLINE_ERROR) {
        String message = exc.getMessage() != null ? exc.getMessage() : "Engine offline";
        log.warn(errorCode, "%s Stage[%s] Action[%s] Msg[%s] Document[%s]: %s", docResult.getCode(), docResult.getStageName(),
                 docResult.getMode(), status, docResult.getDocId(), message);
      } else {
        log.warn(errorCode, docResult.getException(), "%s Stage[%s] Action[%s] Msg[%s] Document[%s]", docResult.getCode(), docResult.getStageName(),
                 docResult.getMode(), status, docResult.getDocId());
      }
      // The first result with a given code creates its counter at zero; that result and each later
      // one increment it.
      AtomicInteger cnt = this.errorCounts.get(errorCode);
      if (cnt == null) {
        cnt = new AtomicInteger(0);
        this.errorCounts.put(errorCode, cnt);
      }
      cnt.incrementAndGet();
    }
  }

  @Override
  public void handleMessageResult(ReadOnlyMessageResult mres) {
    // The guard skips building the arguments, including the message class's simple name, when
    // trace logging is off.
    if (log.isTraceEnabled()) {
      log.trace("%s, stage: %s, message: %s, status: %s",
                mres.getCode(), mres.getStageName(),
                mres.getMessageClass().getSimpleName(),
                mres.getStatusMessage());
    }
    if (mres.getCause() != null) {
      log.error(PlatformError.UNHANDLED_EXCEPTION, mres.getCause(),
                "Exception processing message of type %s for client %s",
                mres.getMessageClass(), mres.getClientId());
    }

  }

  @Override
  public void init() {
    log.trace("Initialized");
  }

  @Override
  public void shutdown() {
    if (this.errorCounts.size() > 0) {
      log.info("Warnings and errors encountered:");
    }
    for (Map.Entry<ErrorCode, AtomicInteger> entry : this.errorCounts.entrySet()) {
      // The count is right-aligned in five columns after two spaces, so a count of 12 prints as
      // five spaces and then 12, followed by the code's category and number.
      log.info("  %5d %s-%d", entry.getValue().get(), entry.getKey().getCategory(), entry.getKey().getCode());
    }
    log.trace("Shutdown");
  }

}
