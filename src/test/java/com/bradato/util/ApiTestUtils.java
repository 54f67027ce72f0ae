package com.bradato.util;

import com.bradato.service.TestingConfigServer;

/**
 * Set-up shared by the tests.
 */
public final class ApiTestUtils {

    private ApiTestUtils() {
    }

    /**
     * Logs warnings and errors only (unless a level was given with
     * -Dorg.slf4j.simpleLogger.defaultLogLevel; it takes effect if logging has not started yet),
     * and starts the tests' ZooKeeper, pointing AIE_ZOOKEEPER at it: tests call this first, and
     * some of them use service discovery without asking for the server themselves.
     */
    public static void initializeLogging() {
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        TestingConfigServer.instance();
    }
}
