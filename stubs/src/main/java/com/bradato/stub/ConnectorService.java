/*
 * STAND-IN, part of the platform stand-in (see PlatformServer): the platform's connector service,
 * reached through the messageReceiver as the component "connectorService". It runs no crawler;
 * a connector "crawls" from start until stop or reset, and what it feeds is whatever reaches the
 * documentReceiver under the client id it crawls for.
 */
package com.bradato.stub;

import com.bradato.messages.DocumentList;
import com.bradato.messages.PlatformMessage;
import com.bradato.messages.connector.ConnectorDebugMessage;
import com.bradato.messages.connector.ConnectorErrorMessage;
import com.bradato.messages.connector.ConnectorMessage;
import com.bradato.messages.connector.ConnectorPauseMessage;
import com.bradato.messages.connector.ConnectorResetMessage;
import com.bradato.messages.connector.ConnectorResumeMessage;
import com.bradato.messages.connector.ConnectorStartMessage;
import com.bradato.messages.connector.ConnectorStatusMessage;
import com.bradato.messages.connector.ConnectorStopMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.ConnectorStatus;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.error.ConnectorError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The status of each connector by name, and the documents its current (or last) crawl fed.
 */
public class ConnectorService {

    private final Map<String, ConnectorStatus> statuses = new HashMap<String, ConnectorStatus>();
    private final Map<String, List<BradatoDocument>> fed = new HashMap<String, List<BradatoDocument>>();
    private final PlatformServer.Receiver documentReceiver;

    /** @param documentReceiver the receiver that stores fed documents */
    public ConnectorService(PlatformServer.Receiver documentReceiver) {
        this.documentReceiver = documentReceiver;
    }

    /** The documentReceiver: counts the documents of a crawl as its connector's, then stores them. */
    public PlatformMessage receiveDocuments(PlatformMessage msg) throws BradatoException {
        if (msg instanceof DocumentList) {
            synchronized (this) {
                for (Map.Entry<String, ConnectorStatus> e : statuses.entrySet()) {
                    if (e.getValue().isCrawlingMyClient(msg.getClientId())) {
                        fed.get(e.getKey()).addAll((DocumentList) msg);
                        e.getValue().setNumberOfDocumentsProduced(fed.get(e.getKey()).size());
                    }
                }
            }
        }
        return documentReceiver.receive(msg);
    }

    /** The component: changes or reports the named connector's status, or answers a debug request. */
    public synchronized PlatformMessage receive(PlatformMessage msg) throws BradatoException {
        if (!(msg instanceof ConnectorMessage)) {
            throw PlatformServer.unsupported(msg);
        }
        String name = ((ConnectorMessage) msg).getName();
        if (!(msg instanceof ConnectorStartMessage || msg instanceof ConnectorStopMessage
                || msg instanceof ConnectorPauseMessage || msg instanceof ConnectorResumeMessage
                || msg instanceof ConnectorResetMessage || msg instanceof ConnectorStatusMessage
                || msg instanceof ConnectorDebugMessage)) {
            return reply(new ConnectorErrorMessage(ConnectorError.UNKNOWN_CONNECTOR_ERROR,
                    "The connector service has no operation " + msg.getClass().getSimpleName()), name, msg);
        }
        ConnectorStatus status = statuses.get(name);
        if (status == null || msg instanceof ConnectorResetMessage) {
            status = new ConnectorStatus();
            statuses.put(name, status);
            fed.put(name, new ArrayList<BradatoDocument>());
        }
        if (msg instanceof ConnectorDebugMessage) {
            List<BradatoDocument> docs = fed.get(name);
            DocumentList list = new DocumentList();
            list.addAll(docs.subList(0, Math.min(docs.size(), ((ConnectorDebugMessage) msg).getDocumentCount())));
            list.setClientId(msg.getClientId());
            return list;
        } else if (msg instanceof ConnectorStartMessage) {
            status.setStatus(ConnectorStatus.Status.RUNNING);
            status.setCurrentClientId(msg.getClientId());
            status.setNumberOfDocumentsProduced(0);
            fed.get(name).clear();
        } else if (msg instanceof ConnectorStopMessage && status.isCrawlingAnyClient()) {
            status.setStatus(ConnectorStatus.Status.STOPPED);
            status.setNumberOfDocumentsLastRun(status.getNumberOfDocumentsProduced());
            status.setNumberOfDocumentsProduced(0);
        } else if (msg instanceof ConnectorPauseMessage && status.isRunning()) {
            status.setStatus(ConnectorStatus.Status.PAUSED);
        } else if (msg instanceof ConnectorResumeMessage && status.isPaused()) {
            status.setStatus(ConnectorStatus.Status.RUNNING);
        }
        // a copy, as the reply is written after this call returns
        ConnectorStatus copy = new ConnectorStatus();
        copy.setStatus(status.getStatus());
        copy.setCurrentClientId(status.getCurrentClientId());
        copy.setNumberOfDocumentsProduced(status.getNumberOfDocumentsProduced());
        copy.setNumberOfDocumentsLastRun(status.getNumberOfDocumentsLastRun());
        ConnectorStatusMessage reply = new ConnectorStatusMessage();
        reply.setConnectorStatus(copy);
        return reply(reply, name, msg);
    }

    private static ConnectorMessage reply(ConnectorMessage reply, String name, PlatformMessage request) {
        reply.setName(name);
        reply.setClientId(request.getClientId());
        return reply;
    }
}
