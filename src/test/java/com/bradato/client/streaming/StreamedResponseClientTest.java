/*
 * Starts a PlatformServer and sends it three documents through its document receiver, then builds
 * a SearchClient on its query receiver and runs streamed searches against that data. The server
 * and client are static, made once in start and closed once in stop, so every test searches the
 * same three documents. The tests cover full-document and id-only streaming, facet buckets read
 * after the ids, the RecordIterator's field-by-field reading with value types, and a failed query
 * that comes back as a thrown BradatoException.
 */
package com.bradato.client.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.client.SearchClient;
import com.bradato.messages.DocumentList;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.StreamingQueryRequest;
import com.bradato.messages.StreamingQueryRequest.DocumentStreamingMode;
import com.bradato.model.BradatoException;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.error.PlatformError;
import com.bradato.model.query.BooleanAndQuery;
import com.bradato.model.request.FacetBucket;
import com.bradato.model.request.FacetRequest;
import com.bradato.sdk.client.streaming.StreamingQueryResponse;
import com.bradato.stub.PlatformServer;
import com.bradato.util.MessageUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Streamed searches against the platform stand-in, which is first fed through the transport.
 */
public class StreamedResponseClientTest {

    private static PlatformServer server;
    private static SearchClient client;

    @BeforeClass
    public static void start() throws Exception {
        server = new PlatformServer(0);
        DocumentList docs = new DocumentList();
        // Each pair is an id and a title; color takes the title's first word, so a and c are red
        // and b is green.
        for (String[] d : new String[][] {{"a", "red apple"}, {"b", "green apple"}, {"c", "red cherry"}}) {
            BradatoDocument doc = new BradatoDocument(d[0]);
            doc.setField("title", d[1]);
            doc.setField("color", d[1].split(" ")[0]);
            // A char minus 'a' gives an int offset: a=0, b=1, c=2, which the record test later
            // reads back as size=2/Integer for c.
            doc.setField("size", d[0].charAt(0) - 'a');
            docs.add(doc);
        }
        // The documents are sent before the client is built, and the expected ids, titles, counts
        // and buckets below all come from these three.
        MessageUtils.send(docs, server.uri("documentReceiver"));
        client = new SearchClient(server.uri("queryReceiver"));
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Each call builds a fresh request, so a test can add facets or swap the query without
     * touching other tests.
     */
    private static StreamingQueryRequest request(String query, DocumentStreamingMode mode) {
        StreamingQueryRequest request = new StreamingQueryRequest(new QueryRequest(query));
        request.setDocumentStreamingMode(mode);
        return request;
    }

    @Test
    public void streamsTheMatchingDocumentsOrTheirIds() throws Exception {
        // "apple" is in the titles of a and b only; title was set first, so the first field of
        // each streamed document is its title.
        try (StreamingQueryResponse response = client.search(request("apple", DocumentStreamingMode.FULL_DOCUMENTS))) {
            StringBuilder titles = new StringBuilder();
            for (ResponseDocument doc : response.getDocuments()) {
                titles.append(doc.getId()).append('=').append(doc.iterator().next().getFirstValue()).append(' ');
            }
            assertEquals("a=red apple b=green apple ", titles.toString());
            // The total is read after the documents have been iterated, and it counts the two
            // apples.
            assertEquals(2, response.getQueryResponse().getDocuments().getNumberFound());
        }
        // "red" matches a and c; in ids-only mode the ids come from getDocumentIds instead of
        // getDocuments.
        try (StreamingQueryResponse response = client.search(request("red", DocumentStreamingMode.DOCUMENT_IDS_ONLY))) {
            assertEquals("[a, c]", join(response.getDocumentIds()));
        }
    }

    /**
     * Builds the same text as a List's toString, e.g. a, c gives "[a, c]"; with no items the loop
     * never runs and the result is just "]".
     */
    private static String join(Iterable<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object item : items) {
            s.append(s.length() == 0 ? "[" : ", ").append(item);
        }
        return s.append(']').toString();
    }

    @Test
    public void streamsTheFacetsAfterTheDocuments() throws Exception {
        StreamingQueryRequest request = request("*:*", DocumentStreamingMode.DOCUMENT_IDS_ONLY);
        request.getQueryRequest().addFacet(new FacetRequest("color"));
        // With facet streaming on, the buckets are read from the same response after its ids have
        // been consumed.
        request.setStreamFacets(true);
        try (StreamingQueryResponse response = client.search(request)) {
            assertEquals("[a, b, c]", join(response.getDocumentIds()));
            StringBuilder buckets = new StringBuilder();
            for (FacetBucket bucket : response.getFacetBuckets()) {
                buckets.append(bucket.getField()).append(':').append(bucket.getLabel()).append('=').append(bucket.getCount()).append(' ');
            }
            // red counts a and c (2), green counts b (1).
            assertEquals("color:red=2 color:green=1 ", buckets.toString());
            assertEquals(3, response.getQueryResponse().getDocuments().getNumberFound());
        }
    }

    @Test
    public void recordIteratorReadsEachFieldByNameAndType() throws Exception {
        // The cast is needed because getRecordIterator belongs to StreamedResponseClient, not to
        // the returned interface.
        StreamedResponseClient response = (StreamedResponseClient) client.search(request("cherry", DocumentStreamingMode.FULL_DOCUMENTS));
        RecordIterator<RecordAccess> records = response.getRecordIterator();
        StringBuilder fields = new StringBuilder();
        // nextRecord moves to the next document and nextField to its next field, whose value
        // nextValue returns; a field the document lacks gives null.
        while (records.nextRecord()) {
            assertNull(records.getFirstValueAsString("aie.sql.table"));
            fields.append(records.getId()).append(':');
            while (records.nextField()) {
                Object value = records.nextValue();
                fields.append(' ').append(records.getFieldname()).append('=').append(value).append('/').append(value.getClass().getSimpleName());
            }
        }
        // The values keep their types: size comes back as an Integer, title and color as Strings,
        // in the order they were set.
        assertEquals("c: title=red cherry/String color=red/String size=2/Integer", fields.toString());
        assertEquals(1, records.getQueryResponse().getDocuments().getNumberFound());
    }

    @Test
    public void anExceptionFrameEndsTheStreamWithItsException() throws Exception {
        StreamingQueryRequest request = request("*:*", DocumentStreamingMode.FULL_DOCUMENTS);
        // An empty BooleanAndQuery replaces the match-all query, and the platform's failure ends
        // the stream; search itself throws, so fail runs only if it returns.
        request.getQueryRequest().setQuery(new BooleanAndQuery());
        try {
            client.search(request);
            fail("a failed search streamed");
        } catch (BradatoException e) {
            // The exception keeps the platform's error code, and its message names the failing
            // query class.
            assertSame(PlatformError.CODE_ERROR, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("BooleanAndQuery"));
        }
    }
}
