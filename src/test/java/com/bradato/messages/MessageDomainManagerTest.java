package com.bradato.messages;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * MessageDomainManager adds a domain to an endpoint uri and parses it back out.
 */
public class MessageDomainManagerTest {

    @Test
    public void parseUriGivesBackTheDomainAndTheUriItWasAddedTo() {
        MessageDomainManager manager = MessageDomainManager.instance;
        for (String uri : new String[] {"documentReceiver", "documentReceiver?cmd=store", "node://documentReceiver@host"}) {
            assertArrayEquals(uri, new String[] {"large", uri}, manager.parseUri(manager.addDomainSuffix("large", uri)));
        }
    }
}
