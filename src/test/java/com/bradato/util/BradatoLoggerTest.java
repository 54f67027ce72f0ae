/*
 * Checks how BradatoLogger builds a coded line: the error code, the message exactly as given, and
 * each exception in the cause chain on its own indented line. It also checks that error and warn
 * bump global counters, that a per-logger maximum length cuts the line and ends it with "...",
 * that formatLogMessage fills in format arguments, and that getLogger(Object) keeps the object it
 * was made for.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import com.bradato.model.error.KernelError;

public class BradatoLoggerTest {

	private final BradatoLogger log = BradatoLogger.getLogger(BradatoLoggerTest.class);

	@Test
	public void codedLineCarriesCodeMessageAndCauses() {
		// No format arguments are passed, so "%s" stays in the line as written; the IOException
		// comes first, then its cause.
		String line = log.generateMsg(KernelError.UNAUTHORIZED, "denied for %s",
				new IOException("outer", new IllegalStateException("inner")));
		assertEquals("BRADATO-KERNEL-2 : denied for %s \n  java.io.IOException - outer"
				+ "\n  java.lang.IllegalStateException - inner", line);
	}

	@Test
	public void errorsAndWarningsAreCounted() {
		// The counters are static and shared, so the test checks the change from their starting
		// values, not absolute numbers.
		int errors = BradatoLogger.getErrorCount();
		int warnings = BradatoLogger.getWarningCount();
		log.error(KernelError.CODE_ERROR, "an error %d", 1);
		log.warn(KernelError.CODE_ERROR, "a warning");
		log.warn(KernelError.CODE_ERROR, "another");
		assertEquals(errors + 1, BradatoLogger.getErrorCount());
		assertEquals(warnings + 2, BradatoLogger.getWarningCount());
	}

	@Test
	public void longMessagesAreTruncated() {
		BradatoLogger small = BradatoLogger.getLogger("truncating");
		// With a maximum of 20, the whole line, code and "..." included, is exactly 20 characters
		// long.
		small.setMaxMessageLength(20);
		String line = small.generateMsg(KernelError.CODE_ERROR, "a rather long message", null);
		assertEquals(20, line.length());
		assertTrue(line, line.startsWith("BRADATO-KERNEL-1") && line.endsWith("..."));
		assertEquals("value 7", BradatoLogger.formatLogMessage("value %d", 7));
	}

	@Test
	public void eachObjectGetsItsOwnLogger() {
		Object first = new Object();
		Object second = new Object();
		BradatoLogger firstLog = BradatoLogger.getLogger(first);
		BradatoLogger secondLog = BradatoLogger.getLogger(second);
		assertSame(first, firstLog.getLoggedObject());
		assertSame(second, secondLog.getLoggedObject());
	}
}
