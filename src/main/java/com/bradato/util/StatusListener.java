package com.bradato.util;

import com.bradato.model.error.ErrorCode;

/**
 * Receives coded errors and warnings, and information messages, formatted from a format string
 * and its arguments.
 */
public interface StatusListener {

	void error(ErrorCode code, Throwable t, String msg, Object... params);

	void warn(ErrorCode code, String msg, Object... params);

	void info(String msg, Object... params);
}
