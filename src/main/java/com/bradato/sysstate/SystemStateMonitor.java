package com.bradato.sysstate;

import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;
import com.bradato.model.BaseTypesMap;
import com.bradato.model.document.BradatoDocument;

import java.util.Collection;
import java.util.List;

/**
 * A system state monitor monitors Bradato Component(s) at runtime so that administrative consoles can
 * do things like show users what is currently happening, which documents are being processed, what
 * component currently handling a given document is, etc.
 * <p>
 * In order for the state monitor to provide tracking of documents and components as they are processed by
 * the basic processing mechanism in a worker container, {@link #startEvent(ComponentEvent, PlatformMessage, String, String)}
 * and {@link #stopEvent(ComponentEvent)} must be called by the individual workers. 
 * <p>
 * See {@link ComponentEvent} for definitions of the various "component events" that can be handled. 
 * <p>
 * All implementations of this class must be thread-safe.
 *
 */
public interface SystemStateMonitor {
  
  /**
   * These are the events passed to startEvent. stopEvent receives only the event, with no message
   * or component name, so a stop call relies on the start made earlier on the same thread with the
   * same event. Each constant's comment says what the componentName argument of startEvent holds
   * for that event. For example, SystemProcessingMessage is given the originating component name,
   * while InstanceProcessingMessage is given the instance that is doing the processing.
   */
  public enum ComponentEvent {
    /** this is the component name being started, also the component name string will be the originating component name */
    SystemProcessingMessage, 
    /** this is the instance name that is doing the processing, also the component name string will be the "system" component name */
    InstanceProcessingMessage, 
    /** this is the instance name of the outbox */
    SendingMessage,
    /** this is the component name sending the message to the next queue's address */
    TransferringToComponent
  }
  
  /**
   * Mark the given message as needing to push its info out to the administrative GUI.
   * 
   * @param msg - the PlatformMessage to mark for state updates.
   */
  public void markMessageAsNeedingAccounting(PlatformMessage msg);
  
  /**
   * At runtime, registers (on the given thread) that an event has started on behalf of the component.
   * 
   * @param event       - the event
   * @param msg         - the message being processed, if any
   * @param componentName - the unique component name for this component instance
   * @param docIdOrUri  - the doc id or uri being processed, or null if none
   */
  public void startEvent(ComponentEvent event, PlatformMessage msg,
      String componentName, String docIdOrUri);
  
  /**
   * At runtime, registers (on the given thread) that an event has stopped on behalf of the component.
   * 
   * @param event                 - the event
   */
  public void stopEvent(ComponentEvent event);

  /**
   * Registers that a particular document is being processed by the given component.
   * 
   * @param msg          - the message being processed
   * @param componentName - the unique component name for this component instance
   * @param doc          - the document
   */
  public void startDocumentEvent(PlatformMessage msg, String componentName, BradatoDocument doc);

  /**
   * Registers that a particular document is no longer being processed by the given component.
   * 
   * @param msg           - the message being processed
   * @param componentName - the unique component name being stopped. This should be the value that was passed to {@link #startDocumentEvent(PlatformMessage, String, BradatoDocument)}
   * @param doc           - the document that was being processed
   * @param res           - the processing result
   * @param processingTime - how long it took to process the document
   */
  public void stopDocumentEvent(PlatformMessage msg, String componentName, BradatoDocument doc, ProcessingResult res, long processingTime);
  
  /**
   * Gets the component states.
   */
  public Collection<ComponentRuntimeState> getComponentStates();
  
  /**
   * Gets a single component from the set of component runtime states, if present
   * 
   * @param componentIdentifier - the full component name
   * 
   * @return - may be null
   */
  public ComponentRuntimeState getComponentState(String componentIdentifier);
  /**
   * Gets the document states.
   */
  public Collection<DocumentState> getDocumentStates();
  
  /**
   * Used to register an {@link MetricsCollector} instance for the named component.
   * 
   * @param componentName  - cannot be null, should be a full component name.
   * @param metricsCollector - cannot be null
   */
  public void registerMetricsCollectorForComponent(String componentName, MetricsCollector metricsCollector);
  
  /**
   * Provides a way to obtain the metrics collected for the component indicated, as long as it
   * supports a {@link MetricsCollector}.
   * 
   * @param fullyQualifiedComponentName  - cannot be null or empty
   * @param metricsCollectorClass        - cannot be null
   * @return - maybe null
   */
  public BaseTypesMap<String, Object> getCollectedMetricsForComponent(String fullyQualifiedComponentName, Class<? extends MetricsCollector> metricsCollectorClass);
  
  /**
   * Returns all registered metric components.
   * 
   * @return - may or may not be null
   */
  public List<String> getRegisteredMetricComponents();
  
  /**
   * Clears any metrics previously collected for the component, as returned by {@link #getCollectedMetricsForComponent(String, Class)}
   * 
   * @param fullyQualifiedComponentName  - cannot be null or empty
   * @param metricsCollectorClass        - cannot be null
   */
  public void clearCollectedMetricsForComponent(String fullyQualifiedComponentName, Class<? extends MetricsCollector> metricsCollectorClass);
}
