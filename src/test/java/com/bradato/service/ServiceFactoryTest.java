/*
 * Exercises ServiceFactory, which registers an API interface together with a
 * RemoteClientApiFactory class and hands out clients of that API by interface, waiting up to a
 * given timeout for a registration to appear. Registration returns a ServiceInstance that the
 * tests unregister, and after() calls ServiceFactory.reset(true) so factory parameters do not leak
 * between tests. Several tests run against a ZooKeeper server from TestingConfigServer through
 * Curator and end the session, to check that registrations and ephemeral nodes come back. The
 * nested factories supply a fresh anonymous client, a shared lambda client, and a non-static inner
 * class that must fail to register.
 */
package com.bradato.service;

import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.sdk.client.SharedClient;
import com.bradato.util.ApiTestUtils;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.nodes.PersistentEphemeralNode;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceFactoryTest
{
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

    /**
     * The setters discard their arguments; getApi builds a new MyApi answering "name" on each
     * call, which is how the tests know the client came from this factory.
     */
    public static class MyCustomFactory implements RemoteClientApiFactory<MyApi>
    {
        public void setLocal(boolean local) { }
        public void setAddress(String address) { }
        public void setPort(Integer port) { }
        public void setSslPort(Integer port) { }
        @Override public MyApi getApi(Class<MyApi> clazz) {
            return  new MyApi() {
                @Override
                public String name() {
                    return "name";
                }
            };
        }

        public void setDescription(String description) { }
        public void setFactoryParameters(Map<String, String> factoryParameters) { }
    }

    /**
     * As a non-static inner class, its constructor needs an enclosing ServiceFactoryTest instance,
     * so it has no no-argument constructor and cannot be created from the class alone.
     */
    public class MyNonStaticCustomFactory implements RemoteClientApiFactory<MyApi>
    {
        public void setLocal(boolean local) { }
        public void setAddress(String address) { }
        public void setPort(Integer port) { }
        public void setSslPort(Integer port) { }
        @Override public MyApi getApi(Class<MyApi> clazz) {
            return null;
        }

        public void setDescription(String description) { }
        public void setFactoryParameters(Map<String, String> factoryParameters) { }
    }

    private interface MyApi
    {
        String name();
    }

    /**
     * Marked with SharedClient, so the test expects the factory's client to be handed out as is
     * and reused rather than wrapped.
     */
    @SharedClient
    private interface MySharedApi extends MyApi
    {
    }

    /**
     * Builds clients of the shared API; the setters are those of MyCustomFactory.
     */
    public static class MySharedFactory extends MyCustomFactory
    {
        @Override public MyApi getApi(Class<MyApi> clazz) {
            // MySharedApi has a single abstract method inherited from MyApi, so a lambda can
            // implement it; the cast fixes the lambda's target type.
            return (MySharedApi) () -> "shared";
        }
    }

    @Test
    public void basicRegistration() throws BradatoException {
        // The API class given here is the key that getService later uses to find this
        // registration.
        ServiceInstance<AieServiceInfo> service = ServiceFactory.registerService(
                MyApi.class, "test api", 99, MyCustomFactory.class, new Class[0]);
        try {
            MyApi api = ServiceFactory.getService(MyApi.class, 10 * 1000);
            Assert.assertEquals("name", api.name());
        } finally {
            ServiceFactory.unregisterService(service);
        }
    }

    @Test
    public void sharedClientFromFactoryIsNotPooled() throws BradatoException {
        ServiceInstance<AieServiceInfo> service = ServiceFactory.registerService(
                MySharedApi.class, "shared api", 99, MySharedFactory.class, new Class[0]);
        try {
            MySharedApi api = ServiceFactory.getService(MySharedApi.class, 10 * 1000);
            // The client must be the factory's own object, not a java.lang.reflect.Proxy, and a
            // second lookup must return that same instance.
            Assert.assertFalse(Proxy.isProxyClass(api.getClass()));
            Assert.assertSame(api, ServiceFactory.getService(MySharedApi.class, 10 * 1000));
        } finally {
            ServiceFactory.unregisterService(service);
        }
    }

    @Test
    public void checkTimeout0() throws BradatoException {
        ServiceInstance<AieServiceInfo> service = ServiceFactory.registerService(
                MyApi.class, "test api", 99, MyCustomFactory.class, new Class[0]);
        try {
            // A zero timeout still finds a service that is already registered.
            MyApi api = ServiceFactory.getService(MyApi.class, 0);
            Assert.assertEquals("name", api.name());
        } finally {
            ServiceFactory.unregisterService(service);
        }
    }

    @Test
    public void basicRegistrationWithTimeout() throws BradatoException, InterruptedException {
        // Nothing is registered yet, so this lookup waits out its timeout and returns null.
        MyApi api = ServiceFactory.getService(MyApi.class, 1000);
        Assert.assertNull(api);
        // The AtomicReference hands the instance created on the background thread to the test
        // thread for unregistering, once that thread has ended.
        AtomicReference<ServiceInstance<AieServiceInfo>> service = new AtomicReference<>();
        Thread registrar = new Thread() {
            @Override
            public void run()
            {
                try {
                    // The delay makes the registration land while the main thread is already
                    // waiting in getService with the longer timeout.
                    Thread.sleep(1000);
                    service.set(ServiceFactory.registerService(
                            MyApi.class, "test api", 99, MyCustomFactory.class, new Class[0]));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        registrar.start();
        try {
            api = ServiceFactory.getService(MyApi.class, 10 * 1000);
            Assert.assertEquals("name", api.name());
        } finally {
            // Joining first ensures the registrar has finished and set the reference before it is
            // read; if registration threw, get() returns null.
            registrar.join();
            ServiceFactory.unregisterService(service.get());
        }
    }

    private void timeoutSession(String zooinfo) throws Exception {
        CuratorHelper.getLastResetDate();

        // a second client on the same session forces the original session to expire
        ZooKeeper zk = CuratorHelper.curator.getZookeeperClient().getZooKeeper();
        // A second client opened with the first client's session id and password joins that
        // session; closing it once connected ends the session on the server, and the first client
        // then sees it as expired.
        ZooKeeper dupZk = new ZooKeeper(TestingConfigServer.instance().getConnectString(), zk.getSessionTimeout(), null, zk.getSessionId(),
                zk.getSessionPasswd());
        // Polls every 100 ms, with no limit, until the duplicate client is connected, so the close
        // below acts on the joined session.
        while (dupZk.getState() != ZooKeeper.States.CONNECTED) {
            Thread.sleep(100);
        }
        dupZk.close();
    }

    @Test
    public void timeoutServiceSession() throws Exception {
        // The short session timeout is set before registering and cleared in finally, so later
        // tests run with the default.
        System.setProperty("curator.default.session.timeout", "1000");
        try {
            String zooinfo = TestingConfigServer.instance().getConnectString();
            ServiceInstance<AieServiceInfo> service = ServiceFactory.registerService(
                    MyApi.class, "test api", 99, MyCustomFactory.class, new Class[0]);
            MyApi api = ServiceFactory.getService(MyApi.class, 10 * 1000);
            Assert.assertEquals("name", api.name());

            timeoutSession(zooinfo);

            // After the session is lost the service must be found again, so the test expects the
            // registration to be restored on the new session.
            api = ServiceFactory.getService(MyApi.class, 10 * 1000);
            Assert.assertEquals("name", api.name());

            ServiceFactory.unregisterService(service);
        } finally {
            System.clearProperty("curator.default.session.timeout");
        }
    }

    @Test
    public void checkPersistentEphemeral() throws Exception {
        String zooinfo = TestingConfigServer.instance().getConnectString();
        CuratorFramework curator =  Platform.instance.getAieRootCurator();

        // Try-with-resources closes the node when the test ends, which removes it from ZooKeeper.
        try (PersistentEphemeralNode enode =
                     new PersistentEphemeralNode(curator, PersistentEphemeralNode.Mode.EPHEMERAL,
                             "/foo", "foo".getBytes())) {

            enode.start();
            // Waits up to ten seconds for the first creation, so the Stat taken before expiry
            // refers to a real node.
            Assert.assertTrue(enode.waitForInitialCreate(10, TimeUnit.SECONDS));
            Stat prestat = curator.checkExists().forPath(enode.getActualPath());

            timeoutSession(zooinfo);

            Stat poststat = null;
            // The node vanishes with the expired session and reappears once it is recreated; the
            // loop polls every 100 ms until it is back.
            while ((poststat = curator.checkExists().forPath(enode.getActualPath())) == null) {
                Thread.sleep(100);
            }

            // A different creation transaction id proves the node was created anew rather than
            // surviving the session.
            Assert.assertTrue(prestat.getCzxid() != poststat.getCzxid());
        }

    }

    @Test
    public void checkNonStaticInnerClass()
    {
        try {
            ServiceFactory.registerService(
                    MyApi.class, "", 0, MyNonStaticCustomFactory.class, new Class[0]);
            Assert.fail("Should not be able to register a non-static inner class");
        } catch (BradatoException ex) {
            // The failure must carry SERVICE_REGISTRATION_FAILURE as its error code, not just be
            // any BradatoException.
            Assert.assertEquals(PlatformError.SERVICE_REGISTRATION_FAILURE, ex.getErrorCode());
        }
    }

    @Test
    public void resetWithoutClear()
    {
        final String params = "params";
        ServiceFactory.setFactoryParams(params);
        Assert.assertEquals(params, ServiceFactory.getFactoryParams(String.class));
        // reset(false) keeps the stored factory parameters; only reset(true) clears them, after
        // which getFactoryParams returns null.
        ServiceFactory.reset(false);
        Assert.assertEquals(params, ServiceFactory.getFactoryParams(String.class));
        ServiceFactory.reset(true);
        Assert.assertNull(ServiceFactory.getFactoryParams(String.class));
    }
}
