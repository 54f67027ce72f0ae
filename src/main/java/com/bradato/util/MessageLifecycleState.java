package com.bradato.util;

/**
 * The messaging lifecycle of the process, as far as sending messages needs it.
 */
public interface MessageLifecycleState {

	/** True while the process is shutting down safely, finishing the messages it holds. */
	boolean isInSafeShutdown();
}
