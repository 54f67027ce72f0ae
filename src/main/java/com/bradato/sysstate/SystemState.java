package com.bradato.sysstate;

/**
 * Hands out the process's {@link SystemStateMonitor}: a {@link NoOpSystemStateMonitor} unless
 * another monitor has been installed.
 */
public final class SystemState {

  private static volatile SystemStateMonitor monitor = new NoOpSystemStateMonitor();

  private SystemState() {
  }

  public static SystemStateMonitor instance() {
    return monitor;
  }

  /**
   * Installs the monitor; null restores the no-op monitor.
   */
  public static void install(SystemStateMonitor newMonitor) {
    monitor = newMonitor != null ? newMonitor : new NoOpSystemStateMonitor();
  }
}
