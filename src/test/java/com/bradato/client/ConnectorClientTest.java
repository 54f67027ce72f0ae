/*
 * Tests ConnectorClient and MessageForwardingClient against one PlatformServer that every test in
 * the class shares. The tests start, poll, pause, resume, stop and reset connectors. They check
 * that error replies and undeliverable messages surface as BradatoException with their codes, and
 * they drive the command-line runnable through Runner. Because the server outlives each test, most
 * tests use their own connector name.
 */
package com.bradato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.messages.DocumentList;
import com.bradato.messages.connector.ConnectorErrorMessage;
import com.bradato.messages.connector.ConnectorStatusMessage;
import com.bradato.model.BradatoException;
import com.bradato.model.ConnectorStatus;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.KernelError;
import com.bradato.stub.PlatformServer;
import com.bradato.util.MessageUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Controls connectors of the platform stand-in through its messageReceiver.
 */
public class ConnectorClientTest {

    private static PlatformServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 is passed, and the tests then use only the port the server reports through
        // getPort or uri.
        server = new PlatformServer(0);
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Test
    public void startCrawlsForThisClientAndTheControlsChangeTheStatus() throws Exception {
        ConnectorClient client = new ConnectorClient("localhost", server.getPort());
        // startCrawling returns the client id the crawl runs under, and the status must report
        // that same id as the current client.
        assertEquals(client.getClientId(), client.startCrawling("web"));
        ConnectorStatusMessage status = client.getStatus("web");
        assertTrue(status.isRunning());
        assertEquals(client.getClientId(), status.getCurrentClientId());

        DocumentList docs = new DocumentList();
        docs.add(new BradatoDocument("d1"));
        docs.add(new BradatoDocument("d2"));
        docs.setClientId(client.getClientId());
        // The documents are tagged with this client's id before they are sent straight to
        // documentReceiver. The test then expects a produced count of 2, and d1 first from
        // debugConnector.
        MessageUtils.send(docs, server.uri("documentReceiver"));
        assertEquals(2, client.getStatus("web").getNumberOfDocumentsProduced());
        assertEquals("d1", client.debugConnector("web", 1).get(0).getId());

        client.pause("web");
        assertTrue(client.getStatus("web").isPaused());
        client.resume("web");
        assertTrue(client.getStatus("web").isRunning());
        // stopCrawling returns the final status, where this run's 2 documents show as the last-run
        // count.
        status = client.stopCrawling("web");
        assertEquals(ConnectorStatus.Status.STOPPED, status.getStatus());
        assertEquals(2, status.getNumberOfDocumentsLastRun());
        // After reset the connector has no current client and no documents to debug, even when up
        // to 5 are asked for.
        client.reset("web");
        assertNull(client.getStatus("web").getCurrentClientId());
        assertEquals(0, client.debugConnector("web", 5).size());
    }

    @Test
    public void waitForCompletionReturnsOnceTheConnectorNoLongerCrawlsForThisClient() throws Exception {
        ConnectorClient client = new ConnectorClient(server.uri("messageReceiver"));
        // With a 10 ms polling interval, the 50 ms wait polls about five times and then returns
        // false, because the crawl is still running.
        client.setPollingInterval(10);
        client.startCrawling("files");
        assertFalse(client.waitForCompletion(50));
        // A second client stops the crawl, so the first client's wait returns true even with a
        // timeout of 0.
        new ConnectorClient(server.uri("messageReceiver")).stopCrawling("files");
        assertTrue(client.waitForCompletion(0));
    }

    @Test
    public void startWithoutWaitingReturnsTheIdWhateverTheTimeout() throws Exception {
        ConnectorClient client = new ConnectorClient(server.uri("messageReceiver"));
        // With waiting turned off, the 0 timeout does not matter and the id comes back. The crawl
        // is then stopped so the shared server is not left running it.
        assertEquals(client.getClientId(), client.startCrawling("news", false, 0));
        client.stopCrawling("news");
    }

    @Test
    public void aConnectorErrorReplyIsThrown() throws Exception {
        ConnectorClient client = new ConnectorClient(server.uri("messageReceiver"));
        try {
            // The reply to this message is an error, which the client throws as a BradatoException
            // whose message names the message class.
            client.sendConnectorMessage("web", new ConnectorErrorMessage(null, null));
            fail("an unknown operation was answered");
        } catch (BradatoException e) {
            assertEquals(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("ConnectorErrorMessage"));
        }
    }

    @Test
    public void messagesAreForwardedToTheNamedComponent() throws Exception {
        MessageForwardingClient forwarder = new MessageForwardingClient(server.uri("messageReceiver"));
        ConnectorStatusMessage ask = new ConnectorStatusMessage();
        ask.setName("idle");
        // The forwarder sends the status request to connectorService, and the reply echoes the
        // name and carries the forwarder's client id.
        ConnectorStatusMessage reply = (ConnectorStatusMessage) forwarder.sendMessage("connectorService", ask);
        assertEquals("idle", reply.getName());
        assertEquals(forwarder.getClientId(), reply.getClientId());
        try {
            forwarder.sendMessage("noSuchComponent", ask);
            fail("a message reached no component");
        } catch (BradatoException e) {
            assertEquals(KernelError.UNDELIVERED_MESSAGE, e.getErrorCode());
        }
    }

    @Test
    public void runnerStartsTheConnectorAndLogsItsStatusOrPrintsTheUsage() throws Exception {
        // System.out and System.err both write into one buffer so the runnable's output can be
        // checked. The finally block restores them even when an assertion fails.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        String runnable = ConnectorClient.ConnectorClientRunnable.class.getName();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            System.setErr(new PrintStream(printed, true, "UTF-8"));
            // Runner.run returns the exit code: 0 after start and after getStatus on connector
            // cli, whose status is printed as RUNNING.
            assertEquals(0, Runner.run(runnable, "-u", server.uri("messageReceiver"), "-c", "cli", "--operation", "start"));
            assertEquals(0, Runner.run(runnable, "-u", server.uri("messageReceiver"), "-c", "cli", "--operation", "getStatus"));
            assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Status: RUNNING"));

            printed.reset();
            // Without -c the run exits with 1 and prints usage text that must mention
            // --connector-name.
            assertEquals(1, Runner.run(runnable, "-u", server.uri("messageReceiver"), "--operation", "start"));
            assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("--connector-name"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
