/*
 * STAND-IN for the platform server (a host program that is not rebuilt here). It lets the SDK's
 * clients run against something real on this machine: one small HTTP server that decodes each
 * request with the project's own XMLSerializer and computes every answer from what it was sent.
 */
package com.bradato.stub;

import com.bradato.messages.ExceptionResponse;
import com.bradato.messages.PlatformMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLSerializer;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in platform node: the receivers answer at <code>http://localhost:port/&lt;name&gt;</code>
 * (a "--&lt;domain&gt;" suffix on the name reaches the same receiver). A message arrives as the
 * XML of a PlatformMessage in a POST; the reply body is the XML of the reply message, or of an
 * ExceptionResponse when handling failed.
 * <ul>
 * <li>documentReceiver: applies DocumentLists and BulkUpdates to the stored documents, and
 * acknowledges commits, optimizes, refreshes, flushes and Finished;</li>
 * <li>documentResultReceiver: answers a client's CallbackRequest with a result for each document
 * and message it sent since its last request (see {@link IngestService});</li>
 * <li>contentStore: a content store (see {@link ContentStoreService});</li>
 * <li>queryReceiver: answers QueryRequests from the stored documents, and SchemaRequests with
 * the fields it has seen; a QueryRequest that asks to be streamed gets a StreamResponse whose
 * uri, under "stream", serves the results as frames (see StreamService).</li>
 * <li>messageReceiver: hands the message of a MessageList to the named component; the
 * "connectorService" keeps a status per connector name (see {@link ConnectorService}).</li>
 * </ul>
 * Run it with <code>main [port [user password]]</code>: the port defaults to 17001; with a user
 * and password every request must carry them as Basic credentials.
 */
public class PlatformServer implements Closeable {

    /** Handles one message sent to a receiver and returns the reply, which may be null. */
    public interface Receiver {
        PlatformMessage receive(PlatformMessage msg) throws BradatoException;
    }

    public static final int DEFAULT_PORT = 17001;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Receiver> receivers = new ConcurrentHashMap<String, Receiver>();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<String, HttpHandler>();
    private final DocumentIndex index = new DocumentIndex();
    private final List<String> requestedPaths = new CopyOnWriteArrayList<String>();

    /** Starts a server on the port (0 for any free port) that asks for no credentials. */
    public PlatformServer(int port) throws IOException {
        this(port, null, null);
    }

    /** Starts a server on the port; with a user, every request must carry these credentials. */
    public PlatformServer(int port, final String user, final String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpContext context = server.createContext("/", this::handle);
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("platform") {
                @Override
                public boolean checkCredentials(String u, String p) {
                    return user.equals(u) && password.equals(p);
                }
            });
        }
        IngestService ingest = new IngestService(index);
        ConnectorService connectors = new ConnectorService(ingest::receiveDocuments);
        receivers.put("documentReceiver", connectors::receiveDocuments);
        receivers.put("documentResultReceiver", ingest::receiveResultRequest);
        receivers.put("messageReceiver", new MessageReceiver(Map.of("connectorService", connectors::receive)));
        handlers.put("contentStore", new ContentStoreService("contentStore"));
        StreamService streams = new StreamService(index, this);
        receivers.put("queryReceiver", streams::receiveQuery);
        handlers.put("stream", streams);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PlatformServer server = args.length > 2 ? new PlatformServer(port, args[1], args[2]) : new PlatformServer(port);
        System.out.println("Platform stand-in listening on http://localhost:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URI of the named receiver on this server. */
    public String uri(String receiverName) {
        return "http://localhost:" + getPort() + "/" + receiverName;
    }

    /** The stored documents and the searches over them. */
    public DocumentIndex getIndex() {
        return index;
    }

    /** Makes the receiver answer the messages sent to the name. */
    public void addReceiver(String name, Receiver receiver) {
        receivers.put(name, receiver);
    }

    /** Lets the handler answer the plain HTTP requests (such as "?cmd=" calls) to the name. */
    public void addHandler(String name, HttpHandler handler) {
        handlers.put(name, handler);
    }

    /** The paths of the requests so far, such as "/documentReceiver--large", in order. */
    public List<String> getRequestedPaths() {
        return requestedPaths;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            requestedPaths.add(exchange.getRequestURI().getPath());
            String name = exchange.getRequestURI().getPath().substring(1);
            int domain = name.indexOf("--");
            if (domain >= 0) {
                name = name.substring(0, domain);
            }
            HttpHandler handler = handlers.get(name);
            Receiver receiver = receivers.get(name);
            if (handler != null) {
                handler.handle(exchange);
            } else if (receiver == null || !"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 404, "text/plain", IOUtils.getBytes("No receiver " + name));
            } else {
                String body = IOUtils.readAsText(exchange.getRequestBody(), "UTF-8");
                PlatformMessage answer;
                try {
                    answer = receiver.receive((PlatformMessage) XMLSerializer.getInstance().deserialize(body));
                } catch (BradatoException | RuntimeException | ClassNotFoundException e) {
                    answer = new ExceptionResponse(e);
                }
                String xml = answer == null ? "" : XMLSerializer.getInstance().serialize(answer);
                reply(exchange, 200, "text/xml", IOUtils.getBytes(xml));
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the whole body with the status; text is always UTF-8. */
    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The failure for a message that a receiver does not handle. */
    static BradatoException unsupported(PlatformMessage msg) {
        return new BradatoException(PlatformError.CODE_ERROR, "The stand-in does not handle %s", msg.getClass().getName());
    }
}
