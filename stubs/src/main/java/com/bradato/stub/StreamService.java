/*
 * STAND-IN, part of the platform stand-in (see PlatformServer): streamed search results, computed
 * from the stored documents and written in the frames the SDK's StreamedResponseClient reads.
 */
package com.bradato.stub;

import com.bradato.client.streaming.ObjectOutputSerializer;
import com.bradato.client.streaming.StreamMode;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamResponse;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.model.BradatoException;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.Field;
import com.bradato.model.document.FieldValue;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.document.ResponseDocumentList;
import com.bradato.model.error.PlatformError;
import com.bradato.model.request.FacetBucket;
import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.StringBucket;
import com.bradato.util.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers a QueryRequest that asks to be streamed with a StreamResponse whose uri, on the same
 * server, serves the stream once: DOCUMENT_START, the documents found (whole or their ids, as the
 * request's mode says; none and no start frame for NONE), DOCUMENT_END, then FACET_START and the
 * facet buckets if facets were asked, then the closing QueryResponse; or an EXCEPTION frame when
 * the search fails. A facet has a bucket for each value of its field among all the documents
 * found, by count (most first, then by value), at most its maximum buckets.
 */
public class StreamService implements HttpHandler {

    private final DocumentIndex index;
    private final PlatformServer server;
    private final Map<String, QueryRequest> pending = new ConcurrentHashMap<String, QueryRequest>();

    public StreamService(DocumentIndex index, PlatformServer server) {
        this.index = index;
        this.server = server;
    }

    /** The queryReceiver: a StreamResponse for a streamed QueryRequest, else the index answers. */
    public PlatformMessage receiveQuery(PlatformMessage msg) throws BradatoException {
        if (!(msg instanceof QueryRequest) || !StreamRequestInfo.messageContainsStreamRequest(msg)) {
            return index.receiveQuery(msg);
        }
        String guid = UUID.randomUUID().toString();
        pending.put(guid, (QueryRequest) msg);
        StreamResponse response = new StreamResponse();
        response.setClientId(msg.getClientId());
        response.setGuid(guid);
        response.setConnectUri(URI.create(server.uri("stream") + "?guid=" + guid));
        return response;
    }

    /** Serves the stream of the guid in the query, once. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        QueryRequest request = query == null ? null : pending.remove(query.substring(query.indexOf('=') + 1));
        if (request == null) {
            PlatformServer.reply(exchange, 404, "text/plain", IOUtils.getBytes("No stream " + query));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = new BufferedOutputStream(exchange.getResponseBody())) {
            write(request, out);
        }
    }

    private void write(QueryRequest request, OutputStream out) throws IOException {
        ObjectOutputSerializer ser = ObjectOutputSerializer.getInstance();
        StreamRequestInfo info = new StreamRequestInfo(request);
        QueryResponse response;
        List<FacetBucket> buckets;
        try {
            response = index.search(request);
            buckets = info.isStreamFacets() ? facets(request) : null;
        } catch (BradatoException e) {
            out.write(StreamedResponseClient.EXCEPTION_FRAME);
            ser.serialize(e, out);
            return;
        }
        ResponseDocumentList found = response.getDocuments();
        if (info.getDocumentMode() != StreamMode.NONE) {
            out.write(StreamedResponseClient.DOCUMENT_START_FRAME);
            for (ResponseDocument doc : found) {
                out.write(StreamedResponseClient.OBJECT_FRAME);
                ser.serialize(info.isStreamDocuments() ? doc : doc.getId(), out);
            }
            out.write(StreamedResponseClient.DOCUMENT_END_FRAME);
        }
        if (buckets != null) {
            out.write(StreamedResponseClient.FACET_START_FRAME);
            for (FacetBucket bucket : buckets) {
                out.write(StreamedResponseClient.OBJECT_FRAME);
                ser.serialize(bucket, out);
            }
        }
        // The documents were streamed; the closing response keeps only their count and offset.
        ResponseDocumentList counts = new ResponseDocumentList();
        counts.setNumberFound(found.getNumberFound());
        counts.setOffset(found.getOffset());
        response.setDocuments(counts);
        out.write(StreamedResponseClient.QUERY_RESPONSE_FRAME);
        ser.serialize(response, out);
    }

    /** The buckets of each facet of the request over all the documents its query finds. */
    private List<FacetBucket> facets(QueryRequest request) throws BradatoException {
        List<BradatoDocument> found = index.find(request.getQuery());
        List<FacetBucket> buckets = new ArrayList<FacetBucket>();
        for (FacetRequest facet : request.getFacets()) {
            if (facet.getClass() != FacetRequest.class) {
                throw new BradatoException(PlatformError.CODE_ERROR, "The stand-in does not compute %s", facet.getClass().getName());
            }
            Map<String, Long> counts = new TreeMap<String, Long>();
            for (BradatoDocument doc : found) {
                Set<String> values = new HashSet<String>();
                for (Field<?> field : doc) {
                    if (field.getName().equals(facet.getField())) {
                        for (FieldValue<?> value : field) {
                            values.add(String.valueOf(value.getValue()));
                        }
                    }
                }
                for (String value : values) {
                    counts.merge(value, 1L, Long::sum);
                }
            }
            List<Map.Entry<String, Long>> sorted = new ArrayList<Map.Entry<String, Long>>(counts.entrySet());
            sorted.sort(Map.Entry.<String, Long>comparingByValue().reversed());
            int max = facet.getRawMaxBuckets() != null ? Math.min(facet.getRawMaxBuckets(), sorted.size()) : sorted.size();
            for (Map.Entry<String, Long> e : sorted.subList(0, max)) {
                buckets.add(new StringBucket(facet.getField(), e.getKey(), e.getValue()));
            }
        }
        return buckets;
    }
}
