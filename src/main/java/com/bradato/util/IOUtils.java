package com.bradato.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Stream, byte and platform helpers.
 */
public final class IOUtils {

	private static final int BUFFER_SIZE = 8192;

	private IOUtils() {
	}

	/** The UTF-8 bytes of the string. */
	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The lower-cased operating system name, such as "linux" or "sunos". */
	public static String getOSFamily() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	/** The id of this process. */
	public static String getPID() {
		return String.valueOf(ProcessHandle.current().pid());
	}

	/** The IP address of this host; the loopback address if the host's name does not resolve. */
	public static String getIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/** An IOException carrying the cause's message and the cause itself. */
	public static IOException newIOException(Throwable cause) {
		return new IOException(cause.getMessage(), cause);
	}

	/** Copies the whole input to the output; neither is closed. */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/** Reads the whole stream into bytes and closes it. */
	public static byte[] readAsBytes(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(is, out);
			return out.toByteArray();
		}
	}

	/** Reads at most limit bytes of the stream, fewer only at its end; the stream stays open. */
	public static byte[] readAsBytes(InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, BUFFER_SIZE));
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while (out.size() < limit && (n = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Closes quietly: returns the exception that closing threw, or null when it closed (or there
	 * was nothing to close).
	 */
	public static Exception close(Closeable c) {
		if (c == null) {
			return null;
		}
		try {
			c.close();
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	/** Reads the whole stream as text in the charset (UTF-8 when null) and closes it. */
	public static String readAsText(InputStream in, String charset) throws IOException {
		return new String(readAsBytes(in), charset == null ? "UTF-8" : charset);
	}
}
