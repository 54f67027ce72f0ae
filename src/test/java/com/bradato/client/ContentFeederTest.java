/*
 * Tests the ContentFeeder against a new PlatformServer for each test. Each test checks what
 * becomes searchable through a SearchClient and how many requests reached each receiver path. The
 * tests cover batching, deletes, message groups, bulk updates, result listening, content storage
 * by size threshold, routing a large batch to another domain, and failure on a closed port. Result
 * polling every 20 ms keeps waitForCompletion short, and @After closes the feeder before the
 * server.
 */
package com.bradato.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.messages.BulkUpdate;
import com.bradato.model.BradatoException;
import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ContentPointer;
import com.bradato.model.RemoteContentPointer;
import com.bradato.model.SdkReadOnlyDocumentResult;
import com.bradato.model.SdkReadOnlyMessageResult;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.error.TransportError;
import com.bradato.model.query.QueryString;
import com.bradato.stub.PlatformServer;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.IOUtils;
import com.bradato.util.stream.ByteArrayInputStreamBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Feeding through the ContentFeeder to the platform stand-in, and searching what it holds.
 */
public class ContentFeederTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PlatformServer server;
    private ContentFeeder feeder;

    @Before
    public void start() throws Exception {
        // A new server for each test keeps one test's stored documents and request counts out of
        // the next.
        server = new PlatformServer(0);
        feeder = new ContentFeeder("localhost", server.getPort());
        feeder.setMessageResultPollingInterval(20);
    }

    @After
    public void stop() throws Exception {
        feeder.close();
        server.close();
    }

    private static BradatoDocument doc(String id, String title) {
        BradatoDocument doc = new BradatoDocument(id);
        doc.setField("title", title);
        return doc;
    }

    /**
     * Joins the ids of the hits in the order they are returned, so "abc" means a, b and c in that
     * order.
     */
    private String search(String query) throws BradatoException {
        StringBuilder ids = new StringBuilder();
        for (ResponseDocument doc : new SearchClient(server.uri("queryReceiver")).search(query).getDocuments()) {
            ids.append(doc.getId());
        }
        return ids.toString();
    }

    /**
     * Counts how often the server was asked for one path, for example 3 for documentReceiver after
     * the first feed and commit.
     */
    private int requests(String path) {
        return Collections.frequency(server.getRequestedPaths(), path);
    }

    @Test
    public void fedDocumentsAreFoundAndDeletedDocumentsAreGone() throws Exception {
        // With a batch size of 2, three documents fill one batch of a and b and leave c queued,
        // hence 1 queued. After commit, three requests in all have reached documentReceiver.
        feeder.setDocumentBatchSize(2);
        feeder.feed(doc("a", "red apple"), doc("b", "green apple"), doc("c", "red cherry"));
        assertEquals(1, feeder.getDocumentsQueued());
        feeder.commit();
        assertEquals("abc", search("*:*"));
        assertEquals(3, requests("/documentReceiver"));

        feeder.delete("a");
        // The delete by id and the delete by query both take effect at the next commit: a goes by
        // id and c by the query for cherry, leaving only b.
        feeder.deleteByQuery("search", new QueryString("cherry"));
        feeder.commit();
        assertEquals("b", search("*:*"));
        assertEquals(1, feeder.getDeleteByQuerySent());
    }

    @Test
    public void waitForCompletionCountsDropsAndTellsTheListener() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // The listener records "id:code" for each document result and "SimpleClassName:code" for
        // each message result, so the order of callbacks can be compared as one list.
        feeder.setMessageResultListener(new com.bradato.sdk.client.MessageResultListener() {
            public void init() {
            }

            public void handleDocumentResult(SdkReadOnlyDocumentResult result) {
                heard.add(result.getDocId() + ":" + result.getCode());
            }

            public void handleMessageResult(SdkReadOnlyMessageResult result) {
                heard.add(result.getMessageClass().getSimpleName() + ":" + result.getCode());
            }

            public void shutdown() {
            }
        });
        BradatoDocument unknown = doc("z", "not stored");
        // A partial update of a document the server does not hold is dropped, so the listener
        // hears z:DROP and the drop count is 1.
        unknown.setMode(DocumentMode.PARTIAL);
        feeder.feed(doc("a", "red apple"), unknown);
        // flush sends the queued documents and a FlushDocuments message, whose COMPLETED result is
        // heard last.
        feeder.flush();
        assertTrue(feeder.waitForCompletion(10000));
        assertTrue(feeder.isCompleted());
        assertEquals(1, feeder.getMessageResultState().getDropCount());
        assertEquals(1, feeder.getMessageResultState().getCompletedCount());
        assertEquals(Arrays.asList("a:COMPLETED", "z:DROP", "FlushDocuments:COMPLETED"), heard);
        // With one drop among the results, the severity is SYS_WARN.
        assertSame(ContentFeeder.Severity.SYS_WARN, feeder.getSeverity(feeder.getMessageResultState()));
    }

    @Test
    public void aMessageGroupHoldsItsLastMessageUntilItEnds() throws Exception {
        // Inside a message group the feeder holds back its last message, so only a is searchable
        // until endMessageGroup lets b through.
        feeder.startMessageGroup();
        feeder.feed(doc("a", "red apple"), doc("b", "green apple"));
        assertTrue(feeder.isMessageGroupInProgress());
        assertEquals("a", search("*:*"));
        feeder.endMessageGroup();
        assertFalse(feeder.isMessageGroupInProgress());
        assertTrue(feeder.waitForCompletion(10000));
        assertEquals("ab", search("*:*"));
    }

    @Test
    public void bulkUpdateChangesTheMatchingDocuments() throws Exception {
        feeder.feed(doc("a", "red apple"), doc("b", "green apple"), doc("c", "red cherry"));
        BulkUpdate update = new BulkUpdate();
        // A partial bulk update sets color=red on each document matching the query red, here a and
        // c.
        update.setDocumentMode(DocumentMode.PARTIAL);
        update.getDocument().setField("color", "red");
        update.setQuery(new QueryString("red"));
        feeder.bulkUpdate(update);
        assertTrue(feeder.waitForCompletion(10000));
        assertEquals("ac", search("color:red"));
    }

    @Test
    public void contentBelowTheThresholdStaysInMemoryAndAboveItIsStored() throws Exception {
        byte[] small = "small".getBytes("UTF-8");
        // Below the threshold, put keeps the bytes in memory and returns them in a
        // ByteArrayContentPointer.
        assertArrayEquals(small, ((ByteArrayContentPointer) feeder.put("s", small)).getBytes());

        // With a 1 KB threshold, the 3000-byte payload goes to the content store whether it is
        // given as bytes, a stream, a file or a stream builder.
        feeder.setContentStoreThresholdKB(1);
        byte[] large = new byte[3000];
        Arrays.fill(large, (byte) 'x');
        File file = folder.newFile();
        Files.write(file.toPath(), large);
        List<ContentPointer> stored = Arrays.asList(feeder.put("bytes", large),
                feeder.put("stream", new ByteArrayInputStream(large)), feeder.put("file", file),
                feeder.put("builder", new ByteArrayInputStreamBuilder(large)));
        for (ContentPointer pointer : stored) {
            assertTrue(pointer instanceof RemoteContentPointer);
            assertEquals(3000, pointer.getSize());
            assertArrayEquals(large, IOUtils.readAsBytes(pointer.getStream()));
        }
        // One in-memory put from the first step and four stored puts from the list.
        assertEquals(1, feeder.getInMemCnt());
        assertEquals(4, feeder.getContentStoreCnt());
    }

    @Test
    public void contentStoreClientStoresRetrievesAndDeletes() throws Exception {
        // Storing accepts both a stream builder and a plain stream.
        ContentStoreClient store = ContentStoreClientFactory.createContentStoreClient(server.uri("contentStore"));
        store.store("one", new ByteArrayInputStreamBuilder("first".getBytes("UTF-8")));
        store.store("two", new ByteArrayInputStream("second".getBytes("UTF-8")));
        assertEquals("first", IOUtils.readAsText(store.retrieve("one").getStream(), "UTF-8"));
        assertEquals(2, store.getTotalRecords());
        store.delete("one");
        assertFalse(store.contains("one"));
        // Retrieving a deleted key returns null rather than throwing.
        assertNull(store.retrieve("one"));
        assertTrue(store.contains("two"));
        store.deleteAll();
        assertEquals(0, store.getTotalRecords());
    }

    @Test
    public void aLargeBatchGoesToItsSizesDomain() throws Exception {
        // Maps "1" to the domain large. The batch holding the 1200 × 1024-character title goes to
        // documentReceiver--large, and the small one goes to documentReceiver. Both documents end
        // up searchable.
        feeder.setSizeToDomain(Collections.singletonMap("1", "large"));
        char[] text = new char[1200 * 1024];
        Arrays.fill(text, 'y');
        feeder.feed(doc("big", new String(text)), doc("small", "small"));
        assertTrue(feeder.waitForCompletion(10000));
        assertEquals(1, requests("/documentReceiver--large"));
        assertEquals(1, requests("/documentReceiver"));
        assertEquals("bigsmall", search("*:*"));
    }

    @Test(timeout = 20000)
    public void anUnreachableReceiverFails() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // feed has nowhere to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The full receiver URL is given with null as the second argument, and the 20 s test
        // timeout bounds any retrying.
        ContentFeeder unreachable = new ContentFeeder("http://localhost:" + port + "/documentReceiver", null);
        try {
            unreachable.setConnectionCredentials("user", "secret");
            unreachable.feed(doc("a", "red apple"));
            fail("fed to a closed port");
        } catch (BradatoException e) {
            assertSame(TransportError.SEND_ERROR, e.getErrorCode());
        } finally {
            // Clears the credentials provider on the shared HttpClientTransport instance so the
            // credentials set above do not carry into other tests.
            HttpClientTransport.instance().setCredentialsProvider(null);
        }
    }
}
