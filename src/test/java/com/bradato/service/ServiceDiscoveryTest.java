/*
 * Defines a one-method Api and three ways to serve it: ApiFactory, whose getApi returns a lambda
 * answering "remote", and SharedApi and PooledApi, marked with the client annotations. Each test
 * first starts the tests' ZooKeeper through initializeLogging, and after calls
 * ServiceFactory.reset(true) so the next test starts again from reset state. The tests register
 * Api with ServiceFactory and check that discovery finds it and then loses it, that a listener
 * hears it appear, that getService falls back to a class named in a system property, and that
 * ServiceFactoryObject.setParams sets the connection string and the factory parameters used by
 * getService.
 */
package com.bradato.service;

import com.bradato.sdk.client.PooledClient;
import com.bradato.sdk.client.SharedClient;
import com.bradato.util.ApiTestUtils;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.x.discovery.ServiceInstance;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The ServiceFactory jobs ServiceFactoryTest leaves out: unregistering, listeners, client-based
 * services and ServiceFactoryObject.setParams.
 */
public class ServiceDiscoveryTest
{
    public interface Api
    {
        String name();
    }

    public static class ApiFactory implements RemoteClientApiFactory<Api>
    {
        /**
         * The setters do nothing; the tests only need getApi.
         */
        public void setLocal(boolean local) { }
        public void setAddress(String address) { }
        public void setPort(Integer port) { }
        public void setSslPort(Integer port) { }
        public void setDescription(String description) { }
        public void setFactoryParameters(Map<String, String> factoryParameters) { }
        @Override public Api getApi(Class<Api> clazz) {
            // The "remote" answer shows that a service was reached through this factory.
            return () -> "remote";
        }
    }

    @SharedClient
    public static class SharedApi implements Api
    {
        @Override public String name() { return "shared"; }
    }

    @PooledClient
    public static class PooledApi implements Api
    {
        @Override public String name() { return "pooled"; }
    }

    @Before
    public void before()
    {
        ApiTestUtils.initializeLogging();
    }

    @After
    public void after()
    {
        ServiceFactory.reset(true);
    }

    @Test
    public void unregisterRemovesService() throws Exception {
        ServiceInstance<AieServiceInfo> service = ServiceFactory.registerService(Api.class, "api", 99, ApiFactory.class);
        // Instances are looked up under the interface's class name; one is there after registering
        // and none after unregistering.
        Assert.assertEquals(1, ServiceDiscoveryHelper.instance().queryForInstances(Api.class.getName()).size());
        ServiceFactory.unregisterService(service);
        Assert.assertTrue(ServiceDiscoveryHelper.instance().queryForInstances(Api.class.getName()).isEmpty());
    }

    @Test
    public void listenerHearsServiceAppear() throws Exception {
        CountDownLatch heard = new CountDownLatch(1);
        // The listener counts the latch down, and the wait below gives up after 10 seconds.
        ServiceFactory.addServiceListener(Api.class, heard::countDown);
        ServiceInstance<AieServiceInfo> service = ServiceFactory.registerService(Api.class, "api", 99, ApiFactory.class);
        try {
            Assert.assertTrue(heard.await(10, TimeUnit.SECONDS));
        } finally {
            // Unregistering in finally keeps the registration from outliving the test even when
            // the wait fails.
            ServiceFactory.unregisterService(service);
        }
    }

    @Test
    public void clientBasedServices() throws Exception {
        // Nothing is registered for Api, so the class named by the clientbased.* property serves it.
        String property = ZookeeperCuratorFrameworkBuilder.basePrefix + Api.class.getName();
        try {
            System.setProperty(property, SharedApi.class.getName());
            Api shared = ServiceFactory.getService(Api.class, 0);
            Assert.assertEquals("shared", shared.name());
            // A @SharedClient class is served as one instance, so a second getService returns the
            // same object.
            Assert.assertSame(shared, ServiceFactory.getService(Api.class, 0));

            // The reset comes before the property switch, so the pooled lookup is not answered
            // from what the shared lookup left behind.
            ServiceFactory.reset(true);
            System.setProperty(property, PooledApi.class.getName());
            Api pooled = ServiceFactory.getService(Api.class, 0);
            // A @PooledClient class is handed out as a dynamic Proxy whose handler is a
            // PooledClientProxy, and calls still reach PooledApi.
            Assert.assertTrue(Proxy.getInvocationHandler(pooled) instanceof PooledClientProxy);
            Assert.assertEquals("pooled", pooled.name());
        } finally {
            // Clearing the property keeps the fallback from reaching other tests.
            System.clearProperty(property);
        }
    }

    @Test
    public void setParamsThenGetService() throws Exception {
        // AIE_ZOOKEEPER is cleared so that the connection info checked below can only have come
        // from setParams.
        String zooinfo = TestingConfigServer.instance().getConnectString();
        System.clearProperty(CuratorHelper.AIE_ZOOKEEPER);
        ServiceFactoryObject factory = new ServiceFactoryObject();
        factory.setParams(Platform.instance.getProjectName(), null, zooinfo, "params");
        Assert.assertEquals(zooinfo, CuratorHelper.getConnectionInfo());
        Assert.assertEquals("params", ServiceFactory.getFactoryParams(String.class));

        ServiceInstance<AieServiceInfo> service = ServiceFactory.registerService(Api.class, "api", 99, ApiFactory.class);
        try {
            // Once registered through ApiFactory, Api is found through the factory object and
            // answers "remote".
            Assert.assertEquals("remote", factory.getService(Api.class, 10 * 1000).name());
        } finally {
            ServiceFactory.unregisterService(service);
        }
    }
}
