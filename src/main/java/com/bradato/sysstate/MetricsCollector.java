package com.bradato.sysstate;

import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;
import com.bradato.model.BaseTypesMap;
import com.bradato.model.document.BradatoDocument;

/**
 * A metrics collector is used by a {@link SystemStateMonitor} - one is found for our current component and, as this
 * component works on {@link BradatoDocument}s, the collector gets
 * {@link #startProcessingDocument(PlatformMessage, BradatoDocument)} and
 * {@link #stopProcessingDocument(PlatformMessage, BradatoDocument, ProcessingResult, long)} calls and can react
 * accordingly, augmenting the per-component metrics that are available through the component monitor.
 *
 */
public interface MetricsCollector {

  /**
   * Called to trigger the start of metrics being collected around the processing of a document.
   */
  public void startProcessingDocument(PlatformMessage msg, BradatoDocument doc);
  
  /**
   * Called to trigger the end of metrics being collected around the processing of a document.
   */
  public void stopProcessingDocument(PlatformMessage msg, BradatoDocument doc, ProcessingResult result, long processingTime);
  
  /**
   * Gets the metrics that have been collected so far.
   * 
   * @return - never null
   */
  public BaseTypesMap<String, Object> getCollectedMetrics();
  
  /**
   * This method is called by the system after having gotten all metrics, and can be used to start metrics gathering
   * over again.
   */
  public void clearCollectedMetrics();
}
