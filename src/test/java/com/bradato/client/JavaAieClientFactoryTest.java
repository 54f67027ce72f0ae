/*
 * Checks that the factory's ingest, search and connector clients, all built from one host and
 * baseport, reach the same PlatformServer. A fed document becomes searchable, and a connector can
 * be started and then stopped.
 */
package com.bradato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.model.ConnectorStatus;
import com.bradato.model.document.BradatoDocument;
import com.bradato.sdk.client.AieClientFactory;
import com.bradato.sdk.client.ConnectorClient;
import com.bradato.sdk.client.IngestClient;
import com.bradato.stub.PlatformServer;

import org.junit.Test;

/**
 * The factory's clients, built from the host and baseport of the platform stand-in.
 */
public class JavaAieClientFactoryTest {

    @Test
    public void clientsFromHostAndBaseportFeedSearchAndControlAConnector() throws Exception {
        try (PlatformServer server = new PlatformServer(0)) {
            AieClientFactory factory = new JavaAieClientFactory();
            // The test expects the receivers one port above the baseport, so the baseport is the
            // server's port minus one.
            int baseport = server.getPort() - 1;
            // try-with-resources closes the ingest client after waitForCompletion and before the
            // search runs.
            try (IngestClient ingest = factory.createIngestClient("localhost", baseport)) {
                BradatoDocument doc = new BradatoDocument("a");
                doc.setField("title", "red apple");
                ingest.feed(doc);
                assertTrue(ingest.waitForCompletion());
            }
            assertEquals("a", factory.createSearchClient("localhost", baseport).search("apple").getDocuments().get(0).getId());

            ConnectorClient connectors = factory.createConnectorClient("localhost", baseport);
            connectors.start("web");
            assertEquals(ConnectorStatus.Status.RUNNING, connectors.getStatus("web").getStatus());
            assertEquals(ConnectorStatus.Status.STOPPED, connectors.stop("web").getStatus());
        }
    }
}
