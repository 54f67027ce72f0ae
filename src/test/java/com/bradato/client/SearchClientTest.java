/*
 * Tests SearchClient against one PlatformServer that is fed three documents before any test runs:
 * a "red apple", b "green apple" and c "red cherry", with sizes 0, 1 and 2. The tests cover plain
 * and advanced queries with offset and rows, lookup by id, schemas, credentials, and requests that
 * fail before or at sending. They also run the command-line runnable and capture its printed
 * output.
 */
package com.bradato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.messages.DocumentList;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.messages.StreamingQueryRequest;
import com.bradato.model.BradatoException;
import com.bradato.model.error.KernelError;
import com.bradato.model.error.SearchClientError;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.schema.Schema;
import com.bradato.stub.PlatformServer;
import com.bradato.util.MessageUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searches against the platform stand-in, which is first fed through the transport.
 */
public class SearchClientTest {

    private static PlatformServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new PlatformServer(0);
        DocumentList docs = new DocumentList();
        for (String[] d : new String[][] {{"a", "red apple"}, {"b", "green apple"}, {"c", "red cherry"}}) {
            BradatoDocument doc = new BradatoDocument(d[0]);
            doc.setField("title", d[1]);
            // size is the id letter's distance from a, so 0, 1 and 2, and the schema test expects
            // this field to be typed integer.
            doc.setField("size", d[0].charAt(0) - 'a');
            docs.add(doc);
        }
        MessageUtils.send(docs, server.uri("documentReceiver"));
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Joins the ids of the hits in response order, so "ac" means a then c.
     */
    private static String ids(QueryResponse response) {
        StringBuilder ids = new StringBuilder();
        for (ResponseDocument doc : response.getDocuments()) {
            ids.append(doc.getId());
        }
        return ids.toString();
    }

    @Test
    public void searchReturnsTheMatchingDocumentsWithinRowsAndOffset() throws Exception {
        SearchClient client = new SearchClient(server.uri("queryReceiver"));
        // red matches a and c, while title:green apple yields only b.
        assertEquals("ac", ids(client.search("red")));
        assertEquals("b", ids(client.search("title:green apple")));

        // A match-all query with offset 1 and rows 1 returns the second of a, b and c, which is b.
        // The number found still counts all 3.
        QueryRequest request = new QueryRequest("*:*", "advanced");
        request.setOffset(1);
        request.setRows(1);
        QueryResponse response = client.search(request);
        assertEquals("b", ids(response));
        assertEquals(3, response.getDocuments().getNumberFound());

        // The cast picks the WorkflowQueue overload. Without a workflow, the client rejects the
        // request with SEARCH_CLIENT_MALFORMED_QUERY_REQUEST.
        client.setClientWorkflow((com.bradato.model.WorkflowQueue) null);
        try {
            client.search(new QueryRequest("red"));
            fail("a request with no workflow was sent");
        } catch (BradatoException e) {
            assertSame(SearchClientError.SEARCH_CLIENT_MALFORMED_QUERY_REQUEST, e.getErrorCode());
        }
    }

    @Test
    public void getDocumentByIdReturnsTheDocumentOrNull() throws Exception {
        // This uses the host-and-port constructor, and an id that is not in the index gives null
        // rather than an exception.
        SearchClient client = new SearchClient("localhost", server.getPort());
        BradatoDocument doc = client.getDocumentById("c");
        // The first field of c holds its title.
        assertEquals("red cherry", doc.iterator().next().getFirstValue());
        assertNull(client.getDocumentById("z"));
    }

    @Test
    public void schemasListTheFieldsSeen() throws Exception {
        SearchClient client = new SearchClient(server.uri("queryReceiver"));
        Schema schema = client.getDefaultSchema();
        assertEquals("default", schema.getName());
        assertNotNull(schema.getField("title"));
        // size was fed as an int, so the default schema reports its type as integer.
        assertEquals("integer", schema.getField("size").getType().toString());
        // getSchema returns a schema that carries the requested name products.
        assertEquals("products", client.getSchema("products").getName());
        assertEquals("default", client.fetchSchema().getSchema().getName());
    }

    @Test
    public void credentialsAreSentToAServerThatRequiresThem() throws Exception {
        // A second server requires a user name and password, so the first search fails with
        // UNAUTHORIZED as the cause of the thrown exception.
        try (PlatformServer secured = new PlatformServer(0, "user", "secret")) {
            SearchClient client = new SearchClient(secured.uri("queryReceiver"));
            try {
                client.search("*:*");
                fail("the server took a request without credentials");
            } catch (BradatoException e) {
                assertSame(KernelError.UNAUTHORIZED, ((BradatoException) e.getCause()).getErrorCode());
            }
            client.setConnectionCredentials("user", "secret");
            try {
                // With credentials set the search succeeds, and it finds 0 hits because the
                // secured server was fed nothing. clearConnectionCredentials in finally keeps the
                // credentials out of other tests.
                assertEquals(0, client.search("*:*").getDocuments().size());
            } finally {
                client.clearConnectionCredentials();
            }
        }
    }

    @Test
    public void aSchemeWithoutTransportFails() throws Exception {
        try {
            new SearchClient().search("red");
            fail("sent to avm://queryReceiver");
        } catch (BradatoException e) {
            assertSame(KernelError.UNDELIVERED_MESSAGE, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("queryReceiver"));
        }
    }

    @Test
    public void aStreamingSearchWithANegativeSettingIsRefusedBeforeSending() throws Exception {
        // The client has no transport: a request that got as far as sending would fail otherwise.
        SearchClient client = new SearchClient();
        StreamingQueryRequest[] requests = new StreamingQueryRequest[3];
        for (int i = 0; i < 3; i++) {
            requests[i] = new StreamingQueryRequest(new QueryRequest("red"));
        }
        // Each request has exactly one negative setting: the connect timeout, the buffer size or
        // the keep-alive ping frequency.
        requests[0].setConnectTimeout(-1);
        requests[1].setBufferSize(-1);
        requests[2].setKeepAlivePingFrequency(-1);
        for (StreamingQueryRequest request : requests) {
            try {
                client.search(request);
                fail("sent with a negative setting");
            } catch (IllegalArgumentException e) {
                // Each request is refused with an IllegalArgumentException, even though a request
                // that reached sending would fail without a transport anyway.
                assertTrue(e.getMessage(), e.getMessage().endsWith("non-negative, but was: -1"));
            }
        }
    }

    @Test
    public void runnerPrintsTheResponseOrTheUsage() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            System.setErr(new PrintStream(printed, true, "UTF-8"));
            // Exit code 0, with the response printed as XML that starts with queryResponse and
            // contains the cherry hit.
            assertEquals(0, Runner.run(SearchClient.SearchClientRunnable.class.getName(),
                    "-u", server.uri("queryReceiver"), "-q", "cherry"));
            assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("red cherry"));
            assertTrue(printed.toString("UTF-8").startsWith("<queryResponse"));

            printed.reset();
            // Without -q the runnable exits with 1 and prints usage that mentions --query.
            assertEquals(1, Runner.run(SearchClient.SearchClientRunnable.class.getName(), "-u", server.uri("queryReceiver")));
            assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("--query"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
