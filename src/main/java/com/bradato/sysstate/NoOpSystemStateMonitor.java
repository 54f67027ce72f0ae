/*
 * Implements every SystemStateMonitor call as an empty action or a fixed answer, so no thread,
 * document or component is ever tracked. Event and document start/stop calls, message marking and
 * metrics registration or clearing have no effect, and there is no state and no required call
 * order. Collection getters return new empty sets. Single-component lookups, collected metrics and
 * the registered component list return null, so callers must check for null rather than expect an
 * empty result. Because it holds no fields, one instance can be shared between threads.
 */
package com.bradato.sysstate;

import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;
import com.bradato.model.BaseTypesMap;
import com.bradato.model.document.BradatoDocument;

import java.util.HashSet;
import java.util.List;

/**
 * A SystemStateMonitor that does nothing.
 *
 */
public class NoOpSystemStateMonitor implements SystemStateMonitor {

  /**
   * No fields are set up, so every instance behaves the same.
   */
  public NoOpSystemStateMonitor() {
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#startEvent(com.bradato.sysstate.SystemStateMonitor.ComponentEvent, com.bradato.messages.PlatformMessage, java.lang.String, java.lang.String)
   */
  public void startEvent(ComponentEvent event, PlatformMessage msg,
      String componentName, String docIdOrUri) {
    // NO-OP
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#stopEvent(com.bradato.sysstate.SystemStateMonitor.ComponentEvent)
   */
  public void stopEvent(ComponentEvent event) {
    // NO-OP
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#markMessageAsNeedingAccounting(com.bradato.messages.PlatformMessage)
   */
  public void markMessageAsNeedingAccounting(PlatformMessage msg) {
    // NO-OP
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#startDocumentEvent(com.bradato.messages.PlatformMessage, java.lang.String, com.bradato.model.document.BradatoDocument)
   */
  public void startDocumentEvent(PlatformMessage msg, String componentName,
      BradatoDocument doc) {
    // NO-OP
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#stopDocumentEvent(com.bradato.messages.PlatformMessage, java.lang.String, com.bradato.model.document.BradatoDocument, com.bradato.messages.ProcessingResult, long)
   */
  public void stopDocumentEvent(PlatformMessage msg, String componentName,
      BradatoDocument doc, ProcessingResult res, long processingTime) {
    // NO-OP
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#getComponentStates()
   */
  public HashSet<ComponentRuntimeState> getComponentStates() {
    // A new empty set is built on each call, so a caller that adds to it affects nothing else.
    return new HashSet<ComponentRuntimeState>();
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#getComponentState(java.lang.String)
   */
  public ComponentRuntimeState getComponentState(String componentName) {
    // Returns null for every name, the same answer the interface gives for a component that is not
    // present.
    return null;
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#getDocumentStates()
   */
  public HashSet<DocumentState> getDocumentStates() {
    // As with component states, a new empty set is returned each time rather than a shared
    // instance.
    return new HashSet<DocumentState>();
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#registerMetricsCollectorForComponent(java.lang.String, com.bradato.sysstate.MetricsCollector)
   */
  public void registerMetricsCollectorForComponent(String componentName,
      MetricsCollector metricsCollector) {
    // NO-OP
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#getCollectedMetricsForComponent(java.lang.String, java.lang.Class)
   */
  public BaseTypesMap<String, Object> getCollectedMetricsForComponent(
      String fullyQualifiedComponentName,
      Class<? extends MetricsCollector> metricsCollectorClass) {
    // Null for every component and collector class, because registerMetricsCollectorForComponent
    // never stores a collector.
    return null;
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#getRegisteredMetricComponents()
   */
  public List<String> getRegisteredMetricComponents() {
    // Returns null rather than an empty list, which the interface contract allows, so a caller
    // must check for null before iterating.
    return null;
  }

  /* (non-Javadoc)
   * @see com.bradato.sysstate.SystemStateMonitor#clearCollectedMetricsForComponent(java.lang.String, java.lang.Class)
   */
  public void clearCollectedMetricsForComponent(
      String fullyQualifiedComponentName,
      Class<? extends MetricsCollector> metricsCollectorClass) {
    // NO-OP
  }
}
