/*
 * Sets a project name on the shared Platform singleton before each test and resets the singleton
 * after it; initializeLogging first starts the tests' ZooKeeper. The test checks the defaults,
 * writes the mode, fault tolerance, data directory and three base ports, then resets with the
 * project name so that every value checked afterwards is read back rather than taken from fields
 * the setters filled.
 */
package com.bradato.service;

import com.bradato.model.DefaultEndpoints;
import com.bradato.util.ApiTestUtils;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Platform keeps a project's settings in ZooKeeper.
 */
public class PlatformTest
{
    private static final String PROJECT = "platformtest";

    @Before
    public void before()
    {
        ApiTestUtils.initializeLogging();
        Platform.instance.setProjectName(PROJECT);
    }

    @After
    public void after()
    {
        // Platform.instance is shared by every test in the JVM, so each test ends with a reset.
        Platform.instance.reset(null, null, null, null);
    }

    @Test
    public void settingsLiveInZooKeeper() {
        Platform platform = Platform.instance;
        Assert.assertEquals(Platform.Mode.Unset, platform.mode());
        // Before anything is set, the mode is Unset and the data directory is "target".
        Assert.assertEquals("target", platform.getProjectDataDirectory());

        platform.setMode(Platform.Mode.Test);
        platform.setFaultTolerant(true);
        platform.setProjectDataDirectory("data");
        platform.setBaseport(PROJECT, null, platform.getNodeName(), 18000);
        platform.setStoreBaseport(PROJECT, null, 18100);
        platform.setPerfmonBaseport(PROJECT, null, 18200);
        // reset drops the fault tolerance cached by its setter, so everything below is read back
        platform.reset(null, null, PROJECT, null);

        Assert.assertEquals(Platform.Mode.Test, platform.mode());
        Assert.assertTrue(platform.isFaultTolerant());
        Assert.assertEquals("data", platform.getProjectDataDirectory());
        // With the base port at 18000, the CONTROL endpoint reads back as 18001.
        Assert.assertEquals(18001, platform.getPort(DefaultEndpoints.Ports.CONTROL));
        Assert.assertEquals(18100, platform.storeBaseport());
        Assert.assertEquals(18200, platform.perfmonBaseport());
    }
}
