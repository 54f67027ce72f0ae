/*
 * Records what one thread is doing: a stack of component runtime states with the events that
 * pushed them, plus package-visible fields for the current message, document id, URI, last event
 * and thread type. The list's last element is the top of the stack. pushInstanceState adds a
 * holder only when the component differs from the one on top. popInstanceState removes the top
 * holder and calls returnCounter on its runtime state. toString shows the top component's name, or
 * "?" when the stack is empty.
 */
package com.bradato.sysstate;

import com.bradato.messages.PlatformMessage;

import java.util.LinkedList;
import java.util.NoSuchElementException;

class ThreadState {

  public enum ThreadEvent {
    HoldingForSkew,
    Processing,
    ProcessingDocument,
    Sending,
    Idle
  }
  
  /**
   * A helper class to hold a ComponentRuntimeState instance and the ComponentEvent that started this "stack" of run state
   * <p>
   * This class is immutable
   */
  public static class ComponentStateHolder {
    private final ComponentRuntimeState cstate;
    private final SystemStateMonitor.ComponentEvent startingEvent;
    
    public ComponentStateHolder(ComponentRuntimeState cstate, SystemStateMonitor.ComponentEvent event) {
      this.cstate = cstate;
      this.startingEvent = event;
    }
    
    public ComponentRuntimeState getComponentRuntimeState() {
      return cstate;
    }
    
    public String getName() {
      return cstate.getComponentName();
    }
    
    public SystemStateMonitor.ComponentEvent getStartingEvent() {
      return startingEvent;
    }

    @Override
    public String toString() {
      return "ComponentStateHolder [cstate=" + cstate
          + ", startingEvent=" + startingEvent + "]";
    }
  }

  /**
   * Used as a stack: entries are added and removed only at the end, and getLast is the top.
   */
  private final LinkedList<ComponentStateHolder> componentStates = new LinkedList<ComponentStateHolder>();
  PlatformMessage msgBeingProcessed;
  PlatformMessage msgBeingSent = null;
  String docId;
  String fromOrToUri;
  ThreadEvent lastEvent;
  DocumentState.ThreadType threadType = DocumentState.ThreadType.Unknown;
  String name;
  boolean haveProcessedADocument = false;

  public ThreadState() {
  }
  
  @Override
  public String toString() {
    ComponentStateHolder instanceState = peekInstanceState();
    // An empty stack shows "?" instead of a component name.
    String componentName = instanceState != null ? instanceState.getName() : "?"; 
    return String.format("msgId: %s, docId: %s, component: %s, uri: %s, lastEvent: %s, threadType: %s, threadName: %s",
        msgBeingProcessed != null ? msgBeingProcessed.getMessageId() : null,   
        docId, componentName, 
        fromOrToUri, 
        lastEvent, 
        threadType, 
        name);
  }
  
  public int instanceStateStackSize() {
    return componentStates.size();
  }
  
  /**
   * Returns the topmost component state on the stack
   **/
  public ComponentStateHolder peekInstanceState() {
    if (componentStates.isEmpty()) return null;
    // The isEmpty check above already covers the empty case, so the catch only returns null if
    // getLast still finds no element.
    try {
      return componentStates.getLast(); 
    } catch (NoSuchElementException ex) {
      return null;
    }
  }
  
  /**
   * Pushes the given {@link ComponentRuntimeState} onto the "stack" of component states, unless a state with the
   * same component name is already on top.
   * 
   * @return - the topmost instance state
   */
  public ComponentStateHolder pushInstanceState(ComponentRuntimeState cstate, SystemStateMonitor.ComponentEvent event) {
    // With [A] on the stack, pushing A adds nothing and returns the existing holder, keeping its
    // original starting event; pushing B gives [A, B]. A null cstate is ignored and the current
    // top is returned.
    if (cstate != null && 
        (componentStates.isEmpty() ||
        !componentStates.getLast().getName().equals(cstate.getComponentName()))) {
      componentStates.add(new ComponentStateHolder(cstate, event));
    }
    return peekInstanceState();
  }
  
  public ComponentStateHolder popInstanceState() {
    ComponentStateHolder instanceState = null;
    if (!componentStates.isEmpty()) {
      // Because a repeated push adds no holder, a matching pop removes the holder beneath it. An
      // empty stack returns null and calls nothing.
      instanceState = componentStates.removeLast();
      instanceState.cstate.returnCounter();
    }
    return instanceState;
  }
  
}
