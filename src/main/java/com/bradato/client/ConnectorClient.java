package com.bradato.client;

import com.bradato.messages.DocumentList;
import com.bradato.messages.ExceptionResponse;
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
import com.bradato.model.ConfigurationOption;
import com.bradato.model.DefaultEndpoints;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.error.ConnectorError;
import com.bradato.util.BradatoLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client class to call connector commands on the connector service.
 */
public class ConnectorClient implements HasSecurityCredentials {

    private final MessageForwardingClient msgClient;

    public static final BradatoLogger log = BradatoLogger.getLogger(ConnectorClient.class);

    private static final long DEFAULT_POLLING_INTERVAL = 1000L;
    private long pollingInterval = DEFAULT_POLLING_INTERVAL;
    private final Map<String, String> startedConnectors = new ConcurrentHashMap<String, String>();

    public ConnectorClient(final String receiverUri) throws BradatoException {
        msgClient = new MessageForwardingClient(receiverUri);
        log.debug("Creating connector client %s", msgClient.getClientId());
    }

    /**
     * Creates a ConnectorClient that sends messages through the default message receiver.
     *
     * @throws BradatoException
     */
    public ConnectorClient() throws BradatoException {
        this("messageReceiver");
    }

    /**
     * @param host remote host name
     * @param port the AIE control port (17001)
     * @throws BradatoException
     */
    public ConnectorClient(final String host, final int port) throws BradatoException {
        this(DefaultEndpoints.getRemoteMessageReceiver(host, port));
    }

    /**
     * @param host remote host name
     * @param baseport the AIE baseport
     * @param useSSL true to use HTTPS
     * @throws BradatoException
     */
    public ConnectorClient(final String host, final int baseport, boolean useSSL) throws BradatoException {
        this(DefaultEndpoints.getRemoteEndpointUriFromBaseport(host, baseport, "messageReceiver", useSSL));
    }

    /**
     * Starts the named connector
     *
     * @param connectorName
     * @return guid the client GUID for this connector's process
     * @throws BradatoException
     */
    public String startCrawling(final String connectorName) throws BradatoException {
        return startCrawling(connectorName, false, -1);
    }

    /**
     * Starts the named connector, and possibly waits for it to be complete before returning
     *
     * @param connectorName
     * @param waitForCompletion
     * @return guid the client GUID for this connector's process, or {@code null} if the
     * connector was blocked or the wait did not finish
     * @throws BradatoException
     */
    public String startCrawling(final String connectorName, final boolean waitForCompletion)
            throws BradatoException {
        return startCrawling(connectorName, waitForCompletion, -1);
    }

    /**
     * Starts the named connector, and possibly waits for it to be complete before returning, with a specified timeout
     *
     * @param connectorName
     * @param waitForCompletion
     * @param timeout
     * @return guid the client GUID for this connector's process, or {@code null} if the
     * connector was blocked or the wait did not finish
     * @throws BradatoException
     */
    public String startCrawling(final String connectorName, final boolean waitForCompletion, final long timeout)
            throws BradatoException {
        log.debug("Attempting to start crawl run by connector '%s'", connectorName);
        ConnectorStatusMessage ret =
                this.sendConnectorMessage(connectorName, new ConnectorStartMessage(), "Unknown error when trying to start crawl");
        String id = ret.getConnectorStatus().getCurrentClientId();
        // Without a wait, this counts as finished from the start, so the id is returned. Otherwise
        // the result depends on the wait below.
        boolean finished = !waitForCompletion || timeout < 0;
        if (id != null) {
            // if the id is null this means the connector was blocked
            // if the status is null then it returned after being blocked, so we can't check anything
            startedConnectors.put(connectorName, id);
            if (waitForCompletion && ret != null) {
                // This waits on every connector started through this client, not only the one just
                // started.
                finished = waitForCompletion(timeout);
            }
        }
        if (finished) {
            return id;
        }
        return null;
    }

    /**
     * Stops the named connector
     *
     * @param connectorName
     * @return the ConnectorStatus for the connector
     * @throws BradatoException
     */
    public ConnectorStatusMessage stopCrawling(final String connectorName) throws BradatoException {
        log.debug("Attempting to stop crawl run by connector '%s'", connectorName);
        return this.sendConnectorMessage(connectorName, new ConnectorStopMessage(), "Unknown error when trying to stop crawl");
    }

    /**
     * @param connectorName
     * @return the status message for the named connector
     * @throws BradatoException
     */
    public ConnectorStatusMessage getStatus(final String connectorName) throws BradatoException {
        log.debug("Attempting to get information about crawl run by connector '%s'", connectorName);
        return this.sendConnectorMessage(connectorName, new ConnectorStatusMessage(), "Unknown error when trying to get crawl status");
    }

    /**
     * Send a message to the internal ConnectorService running
     * in an AIE node.  This could be used to send a new
     * {@link com.bradato.messages.connector.ConnectorResetMessage}
     * {@link com.bradato.messages.connector.ConnectorPauseMessage}
     * {@link com.bradato.messages.connector.ConnectorResumeMessage}
     * or any other message that needs to be sent to the connector service.
     * @param connectorName
     * @param msg
     * @return the ConnectorStatus for the indicated connector
     * @throws BradatoException
     */
    protected ConnectorStatusMessage sendConnectorMessage(final String connectorName, final ConnectorMessage msg) throws BradatoException {
        return sendConnectorMessage(connectorName, msg, "Unknown error when sending " + msg.getClass().getName()  + " to connector");
    }

    /**
     * Send a message to the internal ConnectorService running
     * in an AIE node.  This could be used to send a new
     * {@link com.bradato.messages.connector.ConnectorResetMessage}
     * {@link com.bradato.messages.connector.ConnectorPauseMessage}
     * {@link com.bradato.messages.connector.ConnectorResumeMessage}
     * or any other message that needs to be sent to the connector service.
     * @param connectorName
     * @param msg
     * @param errMsg
     * @return the ConnectorStatus for the indicated connector
     * @throws BradatoException
     */
    protected ConnectorStatusMessage sendConnectorMessage(final String connectorName, final ConnectorMessage msg, final String errMsg) throws BradatoException {
        // The connector name is written into the message passed in, so the caller's message is
        // changed by this call.
        msg.setName(connectorName);
        PlatformMessage ret = msgClient.sendMessage("connectorService", msg);
        // A null response fails every instanceof test and ends in the last branch, as does any
        // other response type.
        if (ret instanceof ConnectorStatusMessage) {
           return (ConnectorStatusMessage)ret;
        } else if (ret instanceof ConnectorErrorMessage) {
            // convert to an bradato exception
            ConnectorErrorMessage cem = (ConnectorErrorMessage) ret;
            // The service's own error code and text are carried over, so callers see the
            // connector's error, not a generic one.
            throw new BradatoException(cem.getErrorCode(), cem.getErrorMessage());
        } else {
            throw new BradatoException(ConnectorError.UNKNOWN_CONNECTOR_ERROR,
                        "Received null response from connector ");
        }
    }

    public String getReceiverUri() {
        return msgClient.getReceiverUri();
    }

    /**
     * @return the refresh time for the callback in milliseconds.
     */
    public  long getPollingInterval() {
        return pollingInterval;
    }

    /**
     * @param pollingInterval the refresh time for the callback in milliseconds.
     */
    public void setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    /**
     * Polls the status of every started connector until it is no longer crawling for the
     * client GUID it was started with.
     *
     * @param timeout the timeout, in milliseconds for this call
     * @return true if all connectors finished before timeout
     */
    public synchronized boolean waitForCompletion(final long timeout) {
        ConnectorStatusMessage csm = null;
        // The timeout covers the whole call across all connectors, not each connector on its own.
        // A timeout of zero or less means no limit.
        long start = System.currentTimeMillis();
        log.debug("Waiting for connectors %s with timeout %d", startedConnectors, timeout);
        // ConcurrentHashMap iterators are weakly consistent, so removing the current entry inside
        // the loop does not throw ConcurrentModificationException.
        for (Map.Entry<String, String> entry : startedConnectors.entrySet()) {
            String connectorName = entry.getKey();
            String guid = entry.getValue();
            // Reset per connector so that at least one status poll is made before this connector
            // can be treated as done.
            csm = null;
            log.info("Waiting for connector %s to finish",  connectorName);
            while (csm == null || csm.isCrawlingMyClient(guid)) {
                if ((timeout > 0) && (System.currentTimeMillis() - start > timeout)) {
                    log.warn(ConnectorError.TIMEOUT_REACHED, "Unable to wait for connector %s to finish, timeout %d expired",
                            connectorName, timeout);
                    // Returns early without removing the remaining connectors, so a later call
                    // still waits on them.
                    return false;
                }
                try {
                    // If this poll fails, csm keeps its last value. A failed first poll leaves it
                    // null, which keeps the loop going.
                    csm = sendConnectorMessage(connectorName, new ConnectorStatusMessage());
                    log.debug("Current status of connector %s is %s %s", connectorName, csm.getStatus(), csm.getCurrentClientId());
                } catch (BradatoException ae) {
                    // just log the error, we'll try again next time asuming
                    // that the error is temporary
                    log.warn(ae);
                }
                // The sleep also runs after the poll that ends the loop, so each connector costs
                // at least one polling interval.
                try {
                    Thread.sleep(pollingInterval);
                } catch (InterruptedException ie ) {
                    // An interrupt cancels the wait; the flag is kept for the caller.
                    log.ignoreException(ie);
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // this connector is done, stop tracking it
            startedConnectors.remove(connectorName);
        }
        return true;
    }

    public String getClientId() {
        return msgClient.getClientId();
    }

    /**
     * Gets the given number of documents from the connector
     *
     * @param connectorName
     * @param numDocs
     * @return the documents pulled from the connector
     * @throws BradatoException
     */
    public List<BradatoDocument> debugConnector(final String connectorName, final int numDocs) throws BradatoException {
        ConnectorDebugMessage msg = new ConnectorDebugMessage();
        msg.setName(connectorName);
        msg.setDocumentCount(numDocs);
        PlatformMessage ret = msgClient.sendMessage("connectorService", msg);

        if (ret instanceof DocumentList) {
            // The DocumentList is returned as is, as the list of documents.
            return (DocumentList)ret;
        } else if (ret instanceof ExceptionResponse) {
            // The error carried by the service's response is rethrown as it stands.
            throw ((ExceptionResponse)ret).getCause();
        } else {
           throw new BradatoException(ConnectorError.CRAWL_FAILED_TO_START,
                            "Got unexpected message returned by the connector service: %s", ret);
        }
    }

    /**
     * Pauses the named connector
     * @param connectorName
     * @throws BradatoException
     */
    public void pause(final String connectorName) throws BradatoException {
        this.sendConnectorMessage(connectorName, new ConnectorPauseMessage());
    }

    /**
     * Resumes the named connector
     * @param connectorName
     * @throws BradatoException
     */
    public void resume(final String connectorName) throws BradatoException {
        this.sendConnectorMessage(connectorName, new ConnectorResumeMessage());
    }

    /**
     * Resets the named connector
     * @param connectorName
     * @throws BradatoException
     */
    public void reset(final String connectorName) throws BradatoException {
        this.sendConnectorMessage(connectorName, new ConnectorResetMessage());
    }

    /**
     * Calls setConnectionCredentials(...) on the underlying MessageForwardingClient
     * @param username
     * @param password
     */
    @Override
    public void setConnectionCredentials(String username, String password) {
        msgClient.setConnectionCredentials(username, password);
    }

    /**
     * Passes the given ClientMessageSender to the underlying MessageForwardingClient's setMessageSender(...) method
     * @param messageSender
     */
    public void setMessageSender(AbstractReceiverClient.ClientMessageSender messageSender) {
        this.msgClient.setMessageSender(messageSender);
    }

    public AbstractReceiverClient.ClientMessageSender getMessageSender() {
        return msgClient.getMessageSender();
    }

    /**
     * A class that can control connector crawls from the shell/script.
     *
     */
    @ConfigurationOption(description = "Control a named connector running inside an AIE node")
    public static class ConnectorClientRunnable implements Runnable {
        /**
         * Defaults to the message receiver on the local node at port 17001.
         */
        private String messageReceiverUri = DefaultEndpoints.getRemoteMessageReceiver("localhost", 17001);

        private String connectorName = null;
        private boolean waitForCompletion = false;

        private String username = null;
        private String password = null;

        enum Operation { start, stop, getstatus, pause, resume, reset};

        private Operation operation = Operation.start;

        protected ConnectorClient createConnectorClient() throws BradatoException {
            return new ConnectorClient(messageReceiverUri);
        }

        @Override
        public void run() {
            // run() cannot throw checked exceptions, so BradatoException is rethrown below wrapped
            // in IllegalArgumentException.
            try {
                ConnectorClient client = createConnectorClient();
                // Credentials are set only when both are given. One of them alone is ignored.
                if (username != null && password != null) {
                    client.setConnectionCredentials(username, password);
                }
                switch (operation) {
                    case start:
                        // The returned GUID is not used. With waitForCompletion set, this blocks
                        // until the connector finishes, with no timeout.
                        client.startCrawling(connectorName, waitForCompletion);
                        break;
                    case stop:
                        client.stopCrawling(connectorName);
                        break;
                    case pause:
                        client.pause(connectorName);
                        break;
                    case resume:
                        client.resume(connectorName);
                        break;
                    case reset:
                        client.reset(connectorName);
                        break;
                    case getstatus:
                        ConnectorStatusMessage msg = client.getStatus(connectorName);
                        log.info("LastScanCount: %d", msg.getNumberOfDocumentsLastRun());
                        log.info("CurrentClientId: %s", msg.getCurrentClientId());
                        log.info("CurrentScanCount: %d", msg.getNumberOfDocumentsProduced());
                        log.info("Status: %s", msg.getStatus());
                        log.info("IsCrawlingAnyClient: %s", msg.isCrawlingAnyClient());
                        log.info("IsPaused: %s", msg.isPaused());
                        log.info("IsRunning: %s", msg.isRunning());
                        break;
                }
            } catch (BradatoException ae) {
               throw new IllegalArgumentException(ae);
            }
        }

        @ConfigurationOption(shortOpt="u", longOpt="msg-uri", description="The message forwarding service URI")
        public String getMessageReceiverUri() {
            return messageReceiverUri;
        }

        public void setMessageReceiverUri(final String messageReceiverUri) {
            this.messageReceiverUri = messageReceiverUri;
        }

        @ConfigurationOption(shortOpt="c", longOpt="connector-name", description="The name of the connector to start", required=true)
        public String getConnectorName() {
            return connectorName;
        }

        public void setConnectorName(final String connectorName) {
            this.connectorName = connectorName;
        }

        @ConfigurationOption(shortOpt="w", longOpt="wait-for-completion", description="Whether to wait for the connector to complete before returning")
        public boolean isWaitForCompletion() {
            return waitForCompletion;
        }

        public void setWaitForCompletion(final boolean waitForCompletion) {
            this.waitForCompletion = waitForCompletion;
        }

        @ConfigurationOption(longOpt="username", description="The username for authenticated endpoints")
        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        @ConfigurationOption(longOpt="password", description="The password for authenticated endpoints")
        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        @ConfigurationOption(longOpt="operation", description="One of start, stop, pause, resume, getstatus")
        public String getOperation() {
            return operation.toString();
        }

        public void setOperation(String op) {
            // Lower-casing lets "getStatus" or "START" match the enum names. An unknown name
            // throws IllegalArgumentException, and null throws NullPointerException.
            this.operation = Operation.valueOf(op.toLowerCase());
        }
    }
}
