/*
 * STAND-IN, part of the platform stand-in (see PlatformServer): the ingest side of a platform
 * node. It applies what the documentReceiver is sent to the in-memory DocumentIndex and keeps,
 * per client, a message result for each document and message, which the documentResultReceiver
 * hands out.
 */
package com.bradato.stub;

import com.bradato.messages.BulkUpdate;
import com.bradato.messages.CallbackRequest;
import com.bradato.messages.DocumentList;
import com.bradato.messages.DocumentReceiverResponse;
import com.bradato.messages.Finished;
import com.bradato.messages.IndexMessage;
import com.bradato.messages.MessageResultList;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.ProcessingResult;
import com.bradato.messages.UnregisterForCallbacks;
import com.bradato.model.BradatoException;
import com.bradato.model.DocumentListResult;
import com.bradato.model.MessageResult;
import com.bradato.model.document.BradatoDocument;

import java.util.HashMap;
import java.util.Map;

/**
 * The documentReceiver and the documentResultReceiver. DocumentLists and BulkUpdates change the
 * index; Commit, Optimize, Refresh and FlushDocuments have nothing to do in memory. Each is
 * answered with a DocumentReceiverResponse, and each but Finished gets a result: COMPLETED, or
 * DROP for a document that could not be applied.
 */
public class IngestService {

    private static final String STAGE = "indexer";

    private final DocumentIndex index;
    private final Map<String, MessageResultList> results = new HashMap<String, MessageResultList>();

    public IngestService(DocumentIndex index) {
        this.index = index;
    }

    /** The documentReceiver. */
    public PlatformMessage receiveDocuments(PlatformMessage msg) throws BradatoException {
        if (!(msg instanceof IndexMessage)) {
            throw PlatformServer.unsupported(msg);
        }
        DocumentReceiverResponse response = new DocumentReceiverResponse(msg.getClientId());
        MessageResult result;
        if (msg instanceof DocumentList) {
            DocumentListResult listResult = new DocumentListResult();
            for (BradatoDocument doc : (DocumentList) msg) {
                DocumentListResult.Holder holder = new DocumentListResult.Holder();
                holder.setDocId(doc.getId());
                holder.setMode(doc.getMode());
                holder.setCorrelationId(doc.getCorrelationId());
                holder.setCode(index.apply(doc) ? ProcessingResult.Code.COMPLETED : ProcessingResult.Code.DROP);
                listResult.addDocumentResult(holder);
            }
            response.setDocumentsReceived(((DocumentList) msg).size());
            result = listResult;
        } else {
            if (msg instanceof BulkUpdate) {
                response.setDocumentsReceived(index.apply((BulkUpdate) msg));
            }
            result = new MessageResult();
        }
        if (!(msg instanceof Finished)) {
            result.setClientId(msg.getClientId());
            result.setStageName(STAGE);
            result.setMessageClass(msg.getClass());
            result.setWorkflowQueue(msg.getWorkflowQueue());
            result.setCode(result.getCode() != null ? result.getCode() : ProcessingResult.Code.COMPLETED);
            synchronized (results) {
                pending(msg.getClientId()).add(result);
            }
        }
        return response;
    }

    /**
     * The documentResultReceiver: a CallbackRequest takes the results kept for its client so
     * far; UnregisterForCallbacks drops them.
     */
    public PlatformMessage receiveResultRequest(PlatformMessage msg) throws BradatoException {
        synchronized (results) {
            if (msg instanceof CallbackRequest) {
                MessageResultList list = pending(msg.getClientId());
                results.remove(msg.getClientId());
                return list;
            } else if (msg instanceof UnregisterForCallbacks) {
                results.remove(msg.getClientId());
                return null;
            }
        }
        throw PlatformServer.unsupported(msg);
    }

    private MessageResultList pending(String clientId) {
        MessageResultList list = results.get(clientId);
        if (list == null) {
            list = new MessageResultList(clientId);
            results.put(clientId, list);
        }
        return list;
    }
}
