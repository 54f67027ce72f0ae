/*
 * STAND-IN, part of the platform stand-in (see PlatformServer): the documents it was fed, in
 * memory, and plain term matching over them in place of the platform's search engine.
 */
package com.bradato.stub;

import com.bradato.messages.BulkUpdate;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.messages.SchemaRequest;
import com.bradato.messages.SchemaResponse;
import com.bradato.model.BradatoException;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.document.Field;
import com.bradato.model.document.FieldValue;
import com.bradato.model.document.ResponseDocument;
import com.bradato.model.document.ResponseDocumentList;
import com.bradato.model.geometry.Point;
import com.bradato.model.query.PhraseQuery;
import com.bradato.model.query.Query;
import com.bradato.model.query.QueryString;
import com.bradato.model.query.phrase.Term;
import com.bradato.model.schema.Schema;
import com.bradato.model.schema.SchemaField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stored documents by id, in the order they were first added, and the fields seen.
 */
public class DocumentIndex {

    private final Map<String, BradatoDocument> documents = new LinkedHashMap<String, BradatoDocument>();
    private final Map<String, SchemaField.Type> fieldTypes = new LinkedHashMap<String, SchemaField.Type>();

    /** The queryReceiver: answers QueryRequests and SchemaRequests. */
    public PlatformMessage receiveQuery(PlatformMessage msg) throws BradatoException {
        if (msg instanceof QueryRequest) {
            return search((QueryRequest) msg);
        } else if (msg instanceof SchemaRequest) {
            return schema((SchemaRequest) msg);
        }
        throw PlatformServer.unsupported(msg);
    }

    /**
     * Adds, updates or deletes the document as its mode says. It cannot be applied without an
     * id, as a partial update of a document that is not stored, or as a creation of one that is.
     *
     * @return true if it was applied
     */
    public synchronized boolean apply(BradatoDocument doc) {
        BradatoDocument stored = documents.get(doc.getId());
        if (!BradatoDocument.containsId(doc) || (doc.getMode() == DocumentMode.PARTIAL && stored == null)
                || (doc.getMode() == DocumentMode.CREATE && stored != null)) {
            return false;
        } else if (doc.getMode() == DocumentMode.DELETE) {
            documents.remove(doc.getId());
            return true;
        } else if (doc.getMode() == DocumentMode.PARTIAL) {
            for (Field<?> field : doc) {
                stored.setField(field);
            }
        } else {
            documents.put(doc.getId(), doc);
        }
        for (Field<?> field : doc) {
            fieldTypes.put(field.getName(), typeOf(field.getFieldType()));
        }
        return true;
    }

    /**
     * Applies the template document of a bulk update to each stored document that its query
     * matches or its id lists: deletes them in DELETE mode, else sets the template's fields on them.
     *
     * @return how many documents it changed
     */
    public synchronized int apply(BulkUpdate update) throws BradatoException {
        Set<String> ids = new LinkedHashSet<String>();
        if (update.getQuery() != null) {
            for (BradatoDocument doc : find(update.getQuery())) {
                ids.add(doc.getId());
            }
        }
        for (Set<String> zone : update.getDocumentMap().values()) {
            ids.addAll(zone);
        }
        ids.retainAll(documents.keySet());
        for (String id : ids) {
            BradatoDocument doc = new BradatoDocument(id);
            doc.setMode(update.getDocument().getMode() == DocumentMode.DELETE ? DocumentMode.DELETE : DocumentMode.PARTIAL);
            for (Field<?> field : update.getDocument()) {
                doc.setField(field);
            }
            apply(doc);
        }
        return ids.size();
    }

    /** The documents that match the request's query, from its offset, at most its rows. */
    public synchronized QueryResponse search(QueryRequest request) throws BradatoException {
        List<BradatoDocument> found = find(request.getQuery());
        ResponseDocumentList list = new ResponseDocumentList();
        list.setNumberFound(found.size());
        list.setOffset(request.getOffset());
        for (int i = request.getOffset(); i < found.size() && list.size() < request.getRows(); i++) {
            list.add(toResponse(found.get(i)));
        }
        QueryResponse response = new QueryResponse(request);
        response.setClientId(request.getClientId());
        response.setDocuments(list);
        return response;
    }

    /** The stored documents that match the query, in the order they were added. */
    public synchronized List<BradatoDocument> find(Query query) throws BradatoException {
        List<BradatoDocument> found = new ArrayList<BradatoDocument>();
        for (BradatoDocument doc : documents.values()) {
            if (matches(doc, query)) {
                found.add(doc);
            }
        }
        return found;
    }

    /** A schema of the requested name (else "default") with the fields seen so far. */
    public synchronized SchemaResponse schema(SchemaRequest request) {
        Schema schema = new Schema(request.getSchemaName() != null ? request.getSchemaName() : "default");
        for (Map.Entry<String, SchemaField.Type> e : fieldTypes.entrySet()) {
            schema.addField(new SchemaField(e.getKey(), e.getValue()));
        }
        SchemaResponse response = new SchemaResponse(schema);
        response.setClientId(request.getClientId());
        return response;
    }

    static ResponseDocument toResponse(BradatoDocument doc) {
        ResponseDocument result = new ResponseDocument(doc.getId());
        result.setMode(DocumentMode.RESULT);
        result.setLocale(doc.getLocale());
        result.setCorrelationId(doc.getCorrelationId());
        for (Field<?> field : doc) {
            result.setField(field);
        }
        return result;
    }

    /**
     * A query string matches when every term does ("*:*" matches all); a term is "value" (any
     * field or the id) or "field:value". A phrase query matches its term in its field.
     */
    static boolean matches(BradatoDocument doc, Query query) throws BradatoException {
        if (query instanceof QueryString) {
            String text = ((QueryString) query).getQueryString();
            if (text == null || text.trim().isEmpty() || text.trim().equals("*:*")) {
                return true;
            }
            for (String term : text.trim().split("\\s+")) {
                int colon = term.indexOf(':');
                if (!term.equals("AND") && !matches(doc, colon > 0 ? term.substring(0, colon) : null,
                        term.substring(colon + 1).replace("\"", ""))) {
                    return false;
                }
            }
            return true;
        } else if (query instanceof PhraseQuery && ((PhraseQuery) query).getPhrase() instanceof Term) {
            return matches(doc, ((PhraseQuery) query).getField(), ((Term) ((PhraseQuery) query).getPhrase()).getText());
        } else if (query == null) {
            return true;
        }
        throw new BradatoException(com.bradato.model.error.PlatformError.CODE_ERROR,
                "The stand-in does not search with %s", query.getClass().getName());
    }

    /** True if the field (any field when null; ".id" or "id" for the id) has the value or word. */
    private static boolean matches(BradatoDocument doc, String fieldName, String value) {
        if (fieldName == null || fieldName.equals(".id") || fieldName.equals("id")) {
            if (value.equals(doc.getId()) || value.equals("*")) {
                return true;
            } else if (fieldName != null) {
                return false;
            }
        }
        for (Field<?> field : doc) {
            if (fieldName != null && !fieldName.equals(field.getName())) {
                continue;
            }
            for (FieldValue<?> fv : field) {
                String text = String.valueOf(fv.getValue());
                if (value.equals("*") || text.equalsIgnoreCase(value)) {
                    return true;
                }
                for (String word : text.split("[^\\p{L}\\p{N}]+")) {
                    if (word.equalsIgnoreCase(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static SchemaField.Type typeOf(Class<?> type) {
        if (type == Integer.class) {
            return SchemaField.Type.INTEGER;
        } else if (type == Long.class) {
            return SchemaField.Type.LONG;
        } else if (type == Double.class) {
            return SchemaField.Type.DOUBLE;
        } else if (type == Float.class) {
            return SchemaField.Type.FLOAT;
        } else if (Date.class.isAssignableFrom(type)) {
            return SchemaField.Type.DATE;
        } else if (type == Point.class) {
            return SchemaField.Type.POINT;
        } else if (type == BigDecimal.class) {
            return SchemaField.Type.DECIMAL;
        }
        return SchemaField.Type.STRING;
    }
}
