package com.bradato.service;

import org.apache.curator.test.TestingServer;
import org.apache.curator.utils.CloseableUtils;

/**
 * The tests' configuration server: one in-process ZooKeeper (curator-test's TestingServer) per
 * JVM, started on first use. Starting it points AIE_ZOOKEEPER (the system property) at it, so
 * discovery uses the same server the tests talk to, and deploys the current project (creates its
 * node), which discovery requires.
 */
public final class TestingConfigServer {
    private static TestingConfigServer instance;

    private final TestingServer server;

    private TestingConfigServer() throws Exception {
        server = new TestingServer();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> CloseableUtils.closeQuietly(server)));
        System.setProperty(CuratorHelper.AIE_ZOOKEEPER, server.getConnectString());
        Platform.instance.getRootCurator().create().creatingParentsIfNeeded()
                .forPath("/" + Platform.instance.projectRootPath());
    }

    public static synchronized TestingConfigServer instance() {
        if (instance == null) {
            try {
                instance = new TestingConfigServer();
            } catch (Exception e) {
                throw new IllegalStateException("Could not start the ZooKeeper test server", e);
            }
        }
        return instance;
    }

    public String getConnectString() {
        return server.getConnectString();
    }
}
