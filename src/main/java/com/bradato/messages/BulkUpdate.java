package com.bradato.messages;

import com.bradato.model.WorkflowQueue;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.query.Query;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Applies one document change to many documents: those a query finds (run through the query
 * workflows) and those listed by id, per zone. The change is the fields and mode of the message's
 * document.
 */
public class BulkUpdate extends IndexMessage {

    /** The metadata property that asks for a fast delete. */
    private static final String FAST_DELETE_PROPERTY = "fastDelete";

    private Query query = null;
    private WorkflowQueue queryWorkflowQueue = null;
    private final Map<String, Set<String>> documentMap = new LinkedHashMap<String, Set<String>>();
    private String schemaName = null;
    private final BradatoDocument document = new BradatoDocument("");

    public BulkUpdate() {
        super();
    }

    /**
     * @param clientId the id of the sending client, may be null
     */
    public BulkUpdate(String clientId) {
        super(clientId);
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * @return the workflows the query runs through, or null for the default
     */
    public WorkflowQueue getQueryWorkflowQueue() {
        return queryWorkflowQueue;
    }

    public void setQueryWorkflowQueue(WorkflowQueue queryWorkflowQueue) {
        this.queryWorkflowQueue = queryWorkflowQueue;
    }

    /**
     * Sets the workflows the query runs through by name, in order.
     * @param workflows the workflow names
     */
    public void setQueryWorkflowQueue(String[] workflows) {
        this.queryWorkflowQueue = new WorkflowQueue(workflows);
    }

    /**
     * @return the ids of the documents to change by zone; the zone may be null
     */
    public Map<String, Set<String>> getDocumentMap() {
        return documentMap;
    }

    /**
     * @param zone the zone of the document, may be null
     * @param id the id of a document to change
     */
    public void addDocumentId(String zone, String id) {
        Set<String> ids = documentMap.get(zone);
        if (ids == null) {
            ids = new LinkedHashSet<String>();
            documentMap.put(zone, ids);
        }
        ids.add(id);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * @return the document whose fields and mode are applied to every document changed; never null
     */
    public BradatoDocument getDocument() {
        return document;
    }

    /**
     * Sets the mode of the change, such as DELETE.
     * @param mode the mode of the message's document
     */
    public void setDocumentMode(DocumentMode mode) {
        document.setMode(mode);
    }

    /**
     * Asks for a fast delete. The flag travels as a metadata property of the message.
     * @param fastDelete true for a fast delete
     */
    public void setFastDelete(boolean fastDelete) {
        setProperty(FAST_DELETE_PROPERTY, fastDelete);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(query, schemaName, documentMap);
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        BulkUpdate o = (BulkUpdate) other;
        return Objects.equals(query, o.query)
            && Objects.equals(queryWorkflowQueue, o.queryWorkflowQueue)
            && documentMap.equals(o.documentMap)
            && Objects.equals(schemaName, o.schemaName)
            && document.equals(o.document);
    }
}
