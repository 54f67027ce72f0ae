/*
 * Feeds three documents to a node, commits, waits for their results and searches for "red". The
 * feeder is disconnected in a finally block before the search begins. The search runs through a
 * separate client on the same host and port.
 */
package com.bradato.examples;

import com.bradato.client.ContentFeeder;
import com.bradato.client.SearchClient;
import com.bradato.messages.QueryResponse;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.ResponseDocument;

/**
 * Feeds a few documents to a platform node, waits until they are processed, and searches them:
 * <code>FeedAndSearch [host [port]]</code>, by default localhost and the control port 17001.
 */
public class FeedAndSearch {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A port that is not numeric throws NumberFormatException before any connection is made.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 17001;

        ContentFeeder feeder = new ContentFeeder(host, port);
        try {
            String[][] fruits = {{"apple", "A red apple"}, {"banana", "A yellow banana"}, {"cherry", "A red cherry"}};
            for (String[] fruit : fruits) {
                BradatoDocument doc = new BradatoDocument(fruit[0]);
                doc.setField("title", fruit[1]);
                feeder.feed(doc);
            }
            // In ordered commits mode, the commit is sent only after results for the fed documents
            // arrive or the timeout runs out.
            feeder.commit();
            // Arguments evaluate left to right, so the fed count is read before the wait starts.
            System.out.println("Fed " + feeder.getDocumentsFed() + " documents, completed: " + feeder.waitForCompletion());
        } finally {
            feeder.disconnect();
        }

        QueryResponse response = new SearchClient(host, port).search("red");
        System.out.println("Found " + response.getDocuments().getNumberFound() + " for \"red\":");
        for (ResponseDocument doc : response.getDocuments()) {
            System.out.println("  " + doc.getId() + ": " + doc.iterator().next().getFirstValue());
        }
    }
}
