package com.bradato.sysstate;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The run state of a component: its name and how many threads are running in it. A thread
 * counts itself in when it enters the component and returns its count when it leaves.
 */
public class ComponentRuntimeState {
  private final String componentName;
  private final AtomicInteger activeCount = new AtomicInteger();

  public ComponentRuntimeState(String componentName) {
    this.componentName = componentName;
  }

  public String getComponentName() {
    return componentName;
  }

  /**
   * Counts a thread out of the component.
   */
  public void returnCounter() {
    activeCount.decrementAndGet();
  }

  @Override
  public String toString() {
    return componentName + " (" + activeCount.get() + " active)";
  }
}
