/*
 * Starts a JDK HttpServer on localhost with fixed replies for text, bytes, echo, 404, 401 and
 * gzip, and runs HTTPUtils' GET, POST and HEAD helpers against it. Where the JDK server cannot
 * produce the needed reply, a test opens a raw ServerSocket and writes the HTTP response by hand.
 * Two tests limit a connection pool to one connection per host, so a connection that is not
 * returned makes the next request wait and fail; the last test also changes a system property and
 * resets HTTPUtils' shared connection manager, undoing both in finally.
 */
package com.bradato.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradato.util.stream.ByteArrayInputStreamBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HTTPUtilsTest {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/text", ex -> reply(ex, 200, "hello".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/bytes", ex -> reply(ex, 200, new byte[] { 1, 2, (byte) 255 }));
		// The echo context sends back the request body, so the POST tests see exactly what was
		// sent.
		server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestBody().readAllBytes()));
		server.createContext("/missing", ex -> reply(ex, 404, "no such thing".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/locked", ex -> reply(ex, 401, "denied".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/gzip", ex -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write("packed".getBytes(StandardCharsets.UTF_8));
			}
			// The header has to be added before reply, because sendResponseHeaders sends the
			// headers.
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			reply(ex, 200, zipped.toByteArray());
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		// The status and exact body length go out first; closing the body stream ends the
		// exchange.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getsTextAndBytes() throws IOException {
		assertEquals("hello", HTTPUtils.getAsText(base + "/text"));
		assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, HTTPUtils.getAsBytes(base + "/bytes"));
	}

	@Test
	public void postsStringAndBuilder() throws IOException {
		assertEquals("<a/>", HTTPUtils.postAndGetText("<a/>", base + "/echo", "text/xml"));
		byte[] body = "from a builder".getBytes(StandardCharsets.UTF_8);
		assertEquals("from a builder", HTTPUtils.post(new ByteArrayInputStreamBuilder(body), base + "/echo"));
	}

	@Test
	public void headGivesLengthAndLastModified() throws Exception {
		// The JDK server rewrites header names as "Last-modified", so this reply is written raw.
		try (ServerSocket raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				// Two connections are answered, one for each HTTPUtils call below; each reads only
				// the request line, then replies and closes.
				for (int i = 0; i < 2; i++) {
					try (Socket s = raw.accept()) {
						new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1234\r\n"
								+ "Last-Modified: Tue, 15 Nov 1994 08:12:31 GMT\r\nConnection: close\r\n\r\n")
								.getBytes(StandardCharsets.US_ASCII));
					} catch (IOException e) {
						return;
					}
				}
			});
			answer.start();
			String url = "http://localhost:" + raw.getLocalPort() + "/head";
			// getContentLength returns the raw reply's Content-Length of 1234.
			assertEquals(1234L, HTTPUtils.getContentLength(url, HTTPUtils.getHttpClient()));
			assertEquals(784887151000L, HTTPUtils.lastModified(url, HTTPUtils.getHttpClient()));
			// The join is bounded, so a thread left waiting in accept cannot hang the test.
			answer.join(5000);
		}
	}

	@Test
	public void decodesGzipReply() throws IOException {
		// The reply is gzip-encoded, and getAsText returns the unpacked text.
		assertEquals("packed", HTTPUtils.getAsText(base + "/gzip"));
	}

	@Test
	public void non200StatusIsAnIOException() {
		try {
			HTTPUtils.getAsText(base + "/missing");
			fail("a 404 must fail");
		} catch (IOException e) {
			// The message carries both the status and the reply body.
			assertTrue(e.getMessage(), e.getMessage().contains("Status: 404, Response: no such thing"));
		}
	}

	@Test
	public void refusedStreamsReleaseTheirConnection() throws IOException {
		// One connection per host, and a checkout that waits 2 s at most, so a connection kept
		// by a refused request makes the last GET fail.
		MultiThreadedHttpConnectionManager pool = new MultiThreadedHttpConnectionManager();
		pool.getParams().setDefaultMaxConnectionsPerHost(1);
		HttpClient limited = new HttpClient(pool);
		limited.getParams().setConnectionManagerTimeout(2000);
		try {
			try {
				// getAsStream and stream both turn the 401 into an IOException.
				HTTPUtils.getAsStream(base + "/locked", limited);
				fail("a 401 must fail");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Unauthorized to access"));
			}
			try {
				HTTPUtils.stream(base + "/locked", limited);
				fail("a 401 must fail");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Unauthorized to access"));
			}
			// This GET gets the only connection only if both refused requests gave theirs back;
			// otherwise the 2000 ms checkout limit runs out.
			assertEquals("hello", HTTPUtils.getAsText(base + "/text", limited));
		} finally {
			pool.shutdown();
		}
	}

	@Test(timeout = 5000)
	public void staleConnectionGoesBackToThePool() throws Exception {
		// The server closes each connection after its reply without saying so, so the pooled
		// connection is stale at the next request; one connection per host makes a lost one block.
		System.setProperty(HTTPUtils.DEFAULT_CONNECTIONS_PER_HOST_PROPERTY, "1");
		HTTPUtils.resetConnectionManager();
		try (ServerSocket raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Semaphore closed = new Semaphore(0);
			Thread answer = new Thread(() -> {
				while (true) {
					try (Socket s = raw.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						String line;
						// Reads up to the blank line that ends the request headers.
						while ((line = in.readLine()) != null && !line.isEmpty()) {
							// skip the request headers
						}
						// The reply has a Content-Length but no Connection: close, so the client
						// keeps the connection, and the socket is then closed when the try block
						// exits.
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"
								.getBytes(StandardCharsets.US_ASCII));
					} catch (IOException e) {
						return;
					}
					// Released only after the socket has closed, so the loop's acquire keeps the
					// next request from starting before the connection is stale.
					closed.release();
				}
			});
			answer.start();
			String url = "http://localhost:" + raw.getLocalPort() + "/stale";
			for (int i = 0; i < 2; i++) {
				// The second GET finds a stale pooled connection; if it were never returned, the
				// request would block until the 5000 ms timeout.
				assertEquals("ok", HTTPUtils.getAsText(url));
				closed.acquire();
			}
		} finally {
			// The property is cleared and the manager reset again, so later tests get the default
			// pool.
			System.clearProperty(HTTPUtils.DEFAULT_CONNECTIONS_PER_HOST_PROPERTY);
			HTTPUtils.resetConnectionManager();
		}
	}
}
