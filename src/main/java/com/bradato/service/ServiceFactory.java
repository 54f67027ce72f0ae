package com.bradato.service;

import com.bradato.platform.util.ReflectionUtils;
import com.bradato.model.BradatoException;
import com.bradato.sdk.client.PooledClient;
import com.bradato.sdk.client.SharedClient;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.ObjectUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.curator.CuratorConnectionLossException;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.utils.CloseableExecutorService;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ThreadUtils;
import org.apache.curator.x.discovery.ServiceCache;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.apache.curator.x.discovery.details.ServiceProviderImpl;

/**
 * This is the main entry point when you want to get an instance of one of your interfaces. It will create and return a
 * proxy which encapsulates the remote implementation and connects to it/recreates it as necessary.
 * 
 */
public class ServiceFactory {

    static final ConcurrentHashMap<Class<?>, ServiceProvider<AieServiceInfo>> providers = new ConcurrentHashMap<Class<?>, ServiceProvider<AieServiceInfo>>();
    static final ConcurrentHashMap<Class<?>, ServiceCache<AieServiceInfo>> caches = new ConcurrentHashMap<Class<?>, ServiceCache<AieServiceInfo>>();
    static final ConcurrentHashMap<Class<?>, Object> clientFactoryParams = new ConcurrentHashMap<Class<?>, Object>();
    static final ConcurrentHashMap<Class<?>, PooledClientProxy> pooledProxies = new ConcurrentHashMap<Class<?>, PooledClientProxy>();
    static final ConcurrentHashMap<Class<?>, Object> pooledServices = new ConcurrentHashMap<Class<?>, Object>();
    private static final ConcurrentHashMap<Class<?>, Object> sharedClients = new ConcurrentHashMap<Class<?>, Object>();
    private static final List<Closeable> closeables = new CopyOnWriteArrayList<Closeable>();

    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock(false);
    static final ConcurrentHashMap<String, Date> lastRegistration = new ConcurrentHashMap<String, Date>();

    static ExecutorService listenerExecutor = null;

    private static final ConcurrentHashMap<ServiceInstance<AieServiceInfo>, Boolean> isLocalMap = new ConcurrentHashMap<ServiceInstance<AieServiceInfo>, Boolean>();

    // Identifies the JVM that created an instance. It's used by isLocal() to determine whether a given
    // service instance should be treated as local or not.
    private static UUID serviceJvmId = UUID.randomUUID();

    private static final BradatoLogger log = BradatoLogger.getLogger(ServiceFactory.class);

    private static long logInterval;

    static void initializeLogInterval() {
        // Long.parseLong throws NumberFormatException on null or non-numeric text, so an unset or
        // malformed property keeps the 60000 ms default.
        String intervalProp = System.getProperty("bradato.servicefactory.log.interval");
        logInterval = 60000;

        try {
            logInterval = Long.parseLong(intervalProp);
        } catch (NumberFormatException e) { /* skip */
        }
    }

    static void initializeListenerExecutor() {
        // Any previous executor is stopped first, so a reset never leaves two listener pools
        // running.
        if (listenerExecutor != null) {
            listenerExecutor.shutdownNow();
        }
        listenerExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("ServiceFactory-%d")
                .build());
    }

    static {
        // This runs before the registeredServices initializer below, but neither depends on it.
        initializeListenerExecutor();
        initializeLogInterval();
    }

    private static List<ServiceInstance<AieServiceInfo>> registeredServices = new CopyOnWriteArrayList<ServiceInstance<AieServiceInfo>>();

    @SafeVarargs
    public static <T> ServiceInstance<AieServiceInfo> registerService(Class<T> api, String description, int port,
            Class<? extends RemoteClientApiFactory> customFactory,
            Class<? extends Predicate<Throwable>>... predicates) throws BradatoException {

        // The payload is validated before the builder is made, so an invalid factory class fails
        // without touching discovery.
        AieServiceInfo serviceInfo = prepareServiceInfo(description, customFactory, predicates);
        ServiceInstanceBuilder<AieServiceInfo> builder = prepareServiceInstanceBuilder(api.getName(), serviceInfo, port);
        ServiceInstance<AieServiceInfo> service = builder.build();
        // Registrations take the read lock, so they may run concurrently with each other but never
        // during reset. The nested registerService takes it again, which is allowed because the
        // lock is reentrant.
        rwLock.readLock().lock();
        try {
            registerService(service);
            return service;
        } catch (Exception e) {
            throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to register service %s",
                    api);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public static ServiceInstance<AieServiceInfo> registerService(ServiceInstance<AieServiceInfo> service)
            throws BradatoException {
        rwLock.readLock().lock();
        try {
            // The payload is stamped before it is announced: the JVM id lets isLocal recognise
            // instances from this JVM, and nodeName lets getService(clazz, nodeName) find it.
            service.getPayload().setJvmId(serviceJvmId);
            Map<String, String> attributes = service.getPayload().getAttributes();
            if (attributes == null) {
                attributes = new HashMap<String, String>();
                service.getPayload().setAttributes(attributes);
            }
            attributes.put("nodeName", Platform.instance.getNodeName());
            ServiceDiscoveryHelper.instance().registerService(service);
            ((CopyOnWriteArrayList<ServiceInstance<AieServiceInfo>>) registeredServices).addIfAbsent(service);
            log.info("Registered %s: %s", service.getName(), service.getPayload().getDescription());
            // The registration time is kept per service name. It is cleared on every reset.
            lastRegistration.put(service.getName(), new Date());
            log.debug("         Local impl: %s", service.getPayload().getLocalClass());
            return service;
        } catch (Exception e) {
            // Removing the service on failure keeps reset(false) from trying to re-register a
            // service that never registered.
            registeredServices.remove(service);
            throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e,
                    "Could not register service %s", service);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public static void unregisterService(ServiceInstance<AieServiceInfo> service) throws BradatoException {
        rwLock.readLock().lock();
        try {
            ServiceDiscoveryHelper.instance().unregisterService(service);
            registeredServices.remove(service);
            log.info("Unregistered %s: %s", service.getName(), service.getPayload().getDescription());
        } catch (Exception e) {
            throw new BradatoException(PlatformError.SERVICE_UNREGISTRATION_FAILURE, e,
                    "Could not unregister service %s", service);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Returns an implementation of the specified service class, which either creates a proxy for a remote service or a
     * local instance of the server implementation if it is in the same JVM.
     * 
     * Note that the timeout is only used when a server implementation is not available locally or remotely. It is
     * checked after an initial attempt at finding the service in common scenarios. That is, if all it is looking for is
     * a local implementation of a service, this should generally always succeed. Furthermore, it will never wait the
     * full timeout once it finds a service.
     * 
     * @param clazz
     *            The service class - an interface
     * @param timeout
     *            The number of milliseconds to spend looking for the service before giving up and returning null
     * @return A new instance of the service
     */
    public static <T> T getService(Class<T> clazz, long timeout) throws BradatoException {
        return getService(clazz, (Map<String, String>) null, timeout);
    }

    public static <T> T getService(Class<T> clazz, long timeout, boolean logErrorOnTimeout) throws BradatoException {
        return getService(clazz, null, timeout, logErrorOnTimeout);
    }

    /**
     * Returns an implementation of the specified service class, which either creates a proxy for a remote service or a
     * local instance of the server implementation if it is in the same JVM.
     * 
     * This variant will wait as long as necessary (e.g., forever) for a service implementation to be found. See
     * {@link #getService(Class, long)} for comment on how this should behave.
     * 
     * @param clazz
     *            The service class - an interface
     * @return A new instance of the service
     */
    public static <T> T getService(Class<T> clazz) throws BradatoException {
        return getService(clazz, Long.MAX_VALUE);
    }

    /**
     * Gets a service instance of the given class, but ensure it comes from the given AIE node.
     * 
     * @param <T>
     * @param clazz
     * @param nodeName
     * @return
     * @throws BradatoException
     */
    public static <T> T getService(Class<T> clazz, String nodeName) throws BradatoException {
        return getService(clazz, nodeName, -1);
    }

    /**
     * Gets a service instance of the given class, but ensure the service's attributes contain all of the given
     * attribute value pairs.
     * 
     * @param <T>
     * @param clazz
     * @param attributes
     * @return
     * @throws BradatoException
     */
    public static <T> T getService(Class<T> clazz, Map<String, String> attributes) throws BradatoException {
        return getService(clazz, attributes, -1);
    }

    /**
     * Gets a local or remote service instance, but ensure it comes from the given AIE node. If the service instance
     * cannot be found within 'timeout', the method will return null.
     * 
     * @param <T>
     * @param clazz
     * @param nodeName
     * @return
     * @throws BradatoException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz, String nodeName, long timeout) throws BradatoException {
        return getService(clazz, nodeName != null ? ObjectUtils.newMap("nodeName", nodeName) : null, timeout);
    }

    /**
     * Gets a local or remote service instance, but ensure the service's attributes contain all of the given attribute
     * value pairs. If the service instance cannot be found within 'timeout', the method will return null.
     * 
     * @param <T>
     * @param clazz
     * @param attributes
     * @return
     * @throws BradatoException
     */
    public static <T> T getService(Class<T> clazz, Map<String, String> attributes, long timeout)
            throws BradatoException {
        return getService(clazz, attributes, timeout, true);
    }

    public static <T> T getService(Class<T> clazz, Map<String, String> attributes, long timeout,
            boolean logErrorOnTimeout) throws BradatoException {
        // First check for a pooled client service proxy
        rwLock.readLock().lock();
        try {
            // A cached pooled or shared client is returned before any discovery, so once one
            // exists for this interface, the attributes and timeout are ignored and every caller
            // gets the same object.
            if (pooledServices.containsKey(clazz)) {
                return clazz.cast(pooledServices.get(clazz));
            }

            // check for a shared client as well
            if (sharedClients.containsKey(clazz)) {
                return clazz.cast(sharedClients.get(clazz));
            }
        } finally {
            rwLock.readLock().unlock();
        }

        // A negative timeout means "wait indefinitely". A timeout of 0 still makes one lookup and
        // sleeps once before giving up.
        long timeLeft = (timeout >= 0 ? timeout : Long.MAX_VALUE);
        final long waitLimit = timeLeft;
        boolean clientBasedTried = false;
        ServiceInstance<AieServiceInfo> instance = null;
        while (timeLeft >= 0) {
            instance = getServiceInstanceInternal(clazz, attributes);
            // The client-based lookup is tried at most once per call, and only after the first
            // discovery attempt finds nothing. A registered instance always wins over a
            // client-based class.
            if (!clientBasedTried && instance == null) {
                Class<?> clientBasedClass = CuratorHelper.curatorFrameworkBuilder().lookupClientBasedService(clazz);
                if (clientBasedClass != null) {
                    // instantiate and return
                    return createClientBasedServiceImpl(clientBasedClass, clazz);
                }
                // if no class is returned, try again until the timeout
                clientBasedTried = true;
            }

            if (instance != null) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new BradatoException(PlatformError.INTERRUPTED_ERROR, ex,
                        "Interrupted while waiting for service to be registered");
            }
            timeLeft -= 100;

            // Log progress every logInterval milliseconds
            if ((waitLimit - timeLeft) % logInterval == 0) {
                log.info(
                        "Searching for an implementation for service interface %s for project %s on environment %s using zookeeper server %s%s",
                        clazz.getName(), Platform.instance.getProjectName(),
                        Platform.instance.getProjectEnvironment(), System.getProperty("AIE_ZOOKEEPER"),
                        ((attributes == null || attributes.size() == 0) ? "" : String.format(
                                ". Searching specifically for attributes %s", attributes)));
            }
        }

        if (instance == null) {
            if (logErrorOnTimeout) {
                log.error(PlatformError.SERVICE_CREATION_FAILURE, "Service %s was not found within timeout %d", clazz,
                        timeout);
            }
            return null;
        }

        return createInstanceBasedServiceImpl(clazz, attributes, instance);
    }

    /**
     * Instantiate a client-based service based on the given clazz to implement the given interface.
     * 
     * @param <T>
     * @param clazz
     * @param iface
     * @return
     * @throws BradatoException
     */
    static <T> T createClientBasedServiceImpl(Class<?> clazz, Class<T> iface) throws BradatoException {
        try {
            if (ReflectionUtils.isAnnotationPresent(clazz, SharedClient.class)) {
                // A @SharedClient class yields one instance per class, and repeat lookups return
                // the first one recorded. A @PooledClient class is served through a pooled proxy
                // built from its no-arg constructor.
                return iface.cast(recordSharedClient(clazz.newInstance()));
            } else if (ReflectionUtils.isAnnotationPresent(clazz, PooledClient.class)) {
                PooledClient ann = ReflectionUtils.getAnnotation(clazz, PooledClient.class);
                List<Class<? extends Predicate<Throwable>>> preds = new ArrayList<>();
                for (Class<? extends Predicate<Throwable>> pred : ann.transientPredicate()) {
                    preds.add(pred);
                }
                // No factory is passed, so the pool creates elements from the annotated class
                // itself, using the predicates taken from the annotation.
                return pooledClient(iface, clazz, null, preds);
            } else {
                return iface.cast(clazz.newInstance());
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, e,
                    "Cannot create client-based service class %s for API %s", clazz, iface);
        }
    }

    private static <T> T createInstanceBasedServiceImpl(Class<T> clazz, Map<String, String> attributes,
            ServiceInstance<AieServiceInfo> instance) throws BradatoException {

        // Now we have an instance, create an appropriate service proxy implementation, as requested:
        T res;
        // Attribute-constrained lookups take precedence over the interface annotations. Such
        // clients are never pooled, shared or refetched: they stay bound to the matched instance,
        // and only exceptions are unwrapped.
        if (attributes != null && attributes.size() > 0) {
            res = createApiFromInstance(clazz, instance, false);
            res = clazz.cast(
                    Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { clazz },
                            new ExceptionUnwrappingServiceProxy(res)));
        } else if (AieServiceInfo.isAlwaysCreate(clazz)) {
            // If the service is annotated with @AlwaysCreate, the proxy recreates the API instance every time it
            // receives a request.
            res = clazz.cast(
                    Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { clazz },
                            new AlwaysRefetchServiceProxy(clazz, instance)));
        } else if (ReflectionUtils.isAnnotationPresent(clazz, PooledClient.class)) {
            // createApiFromInstance builds and caches the pooled proxy itself when pooled is true,
            // so no extra proxy wrapping is applied here.
            res = createApiFromInstance(clazz, instance, true); // this does the wrapping
        } else if (ReflectionUtils.isAnnotationPresent(clazz, SharedClient.class)) { 
            // we also want the ability to share a client, we only create one and store it in case
            // we already have the client it is not created again
            res = clazz.cast(recordSharedClient(createApiFromInstance(clazz, instance, false))); 
        } else {
            res = createApiFromInstance(clazz, instance, false);
            res = clazz.cast(
                    Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { clazz },
                            new RefetchOnExceptionServiceProxy(clazz, instance, res)));
        }
        return res;
    }

    private static Object recordSharedClient(Object o) {
        Class<?> clazz = o.getClass();
        // One shared client per concrete class: putIfAbsent hands back the first recorded
        // instance, and a later duplicate is not stored.
        Object prev = sharedClients.putIfAbsent(clazz, o);
        if (prev != null) {
            return prev;
        }
        log.info("SharedClient %s:%x initialized", clazz, System.identityHashCode(o));
        // Registering under each directly implemented interface lets getService(iface) find the
        // client. A later shared client implementing the same interface replaces this mapping.
        for (Class<?> iface : clazz.getInterfaces()) {
            sharedClients.put(iface, o);
        }
        return o;
    }

    /**
     * If a service class is annotated with {@link PooledClient}, this method can be used to return a properly set up
     * proxy and the element pool instance that backs it. In general, you should prefer to use
     * {@link #getService(Class, String)} or a variant thereof to get the client implementation. But if you want more
     * control or to back providing the service interface with your own implementation, you can use this method to
     * create the client proxy that implements the desired interface.
     * <p>
     * The parameter 'transientPredicates' can be used to supply a set of predicates to test exceptions. If the
     * predicate returns true, the element will be recreated for service. This allows you to catch runtime exceptions
     * from your client element (e.g., remoted exceptions if a connection is dropped) and discard these elements.
     * 
     * @param clazz
     *            The interface implemented by the proxy
     * @param actualClass
     *            The client class to use (see main description)
     * @param clientFactory
     *            The factory that creates the client API instances
     * 
     * @return
     * @throws IllegalAccessException
     * @throws BradatoException
     */
    static <T> T pooledClient(Class<T> clazz, Class<?> actualClass, ClientApiFactory<T> clientFactory,
            List<Class<? extends Predicate<Throwable>>> transientPredicates)
            throws IllegalAccessException, BradatoException {
        // Exactly one source of elements is allowed: either a concrete class or a factory.
        if (actualClass != null && clientFactory != null) {
            throw new IllegalArgumentException("Only one of actualClass or clientFactory expected");
        } else if (actualClass == null && clientFactory == null) {
            throw new IllegalArgumentException("One of actualClass or clientFactory expected");
        }

        // Create a test instance to make sure there is a no-arg constructor and factory params satisfied
        if (actualClass != null) {
            try {
                Object o = actualClass.newInstance();
                if (o instanceof Closeable) {
                    CloseableUtils.closeQuietly((Closeable) o);
                }
            } catch (InstantiationException e) {
                throw new BradatoException(PlatformError.INSTANTIATION_FAILED, e,
                        "Classes annotated with @PooledClient must have a no-arg constructor");
            }
        }

        // PooledClientProxy manages the pool of Elements that are instances of the client API implementation. It
        // provides the method that the proxy implementation invokes to get each of its methods. Here, we check to see
        // if has already been created for the client class and either return it or create and store it.
        PooledClientProxy proxy = pooledProxies.get(clazz);
        if (proxy == null) {
            // We have a PooledClient here
            if (actualClass != null) {
                proxy = new PooledClientProxy(actualClass, transientPredicates);
            } else {
                proxy = new PooledClientProxy(clientFactory, clazz, transientPredicates);
            }
            // Concurrent callers may each build a proxy. putIfAbsent keeps the first one, so all
            // dynamic proxies for this interface share one pool.
            PooledClientProxy existing = pooledProxies.putIfAbsent(clazz, proxy);
            if (existing != null) {
                proxy = existing;
            }
        }

        // Once we have the PooledClientProxy instance, we create the dynamic proxy to implement the desired API
        T res = clazz
                .cast(Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { clazz },
                        proxy));

        // cache the instance that backs this client instance
        @SuppressWarnings("unchecked")
        T existing = (T) pooledServices.putIfAbsent(clazz, res);
        if (existing != null) {
            res = existing;
        }

        return res;
    }

    static <T> T createApiFromInstance(Class<T> clazz, ServiceInstance<AieServiceInfo> instance, boolean pooled)
            throws BradatoException {

        rwLock.readLock().lock();

        try {
            T res;
            // First check if this instance is a local instance and if so if there's a local class available
            if (isLocal(instance) && instance.getPayload().getLocalClass() != null) {
                try {
                    res = clazz.cast(instance.getPayload().getLocalClass().newInstance());
                    if (res instanceof RequiresServiceInfo) {
                        ((RequiresServiceInfo) res).setAieServiceInfo(instance.getPayload());
                    }
                } catch (InstantiationException | IllegalAccessException ex) {
                    throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, ex,
                            "Cannot create instance of local class %s", instance.getPayload().getLocalClass());
                }
            } else {
                if (instance.getPayload().getCustomFactory() != null) {
                    try {
                        @SuppressWarnings("unchecked")
                        RemoteClientApiFactory<T> cfactory = (RemoteClientApiFactory<T>) instance.getPayload()
                                .getCustomFactory()
                                .newInstance();
                        cfactory.setAddress(instance.getAddress());
                        cfactory.setPort(instance.getPort());
                        cfactory.setSslPort(instance.getSslPort());
                        cfactory.setLocal(isLocal(instance));
                        cfactory.setDescription(instance.getPayload().getDescription());
                        cfactory.setFactoryParameters(instance.getPayload().getFactoryParams());

                        // Every parameter type the factory declares as required must have been
                        // supplied through setFactoryParams. Otherwise creation fails.
                        for (Class<?> requiredParamType : instance.getPayload().getRequiredParams()) {
                            Object paramValue = null;
                            // All registered entries are scanned, and the last assignable one seen
                            // wins. The map's iteration order is unspecified, so with several
                            // matching entries the choice is not fixed.
                            for (Map.Entry<Class<?>, Object> entry : clientFactoryParams.entrySet()) {
                                Class<?> paramType = entry.getKey();
                                if (requiredParamType.isAssignableFrom(paramType)) {
                                    paramValue = entry.getValue();
                                }
                            }
                            if (paramValue == null) {
                                throw new BradatoException(PlatformError.SERVICE_CLIENT_PARAMS_REQUIRED,
                                        "Client factory %s for service %s requires registration of parameters of type %s",
                                        cfactory.getClass(),
                                        clazz, requiredParamType);
                            } else {
                                try {
                                    // The bean property name is the uncapitalized simple name of
                                    // the required type. For example, a required type named
                                    // ConnParams is set through the property "connParams", so the
                                    // factory needs a matching setter.
                                    PropertyUtils.setSimpleProperty(cfactory,
                                            WordUtils.uncapitalize(requiredParamType.getSimpleName()),
                                            paramValue);

                                } catch (Exception ex) {
                                    throw new BradatoException(PlatformError.SERVICE_CLIENT_PARAMS_REQUIRED, ex,
                                            "Exception setting parameter %s, client factory %s for service %s requires registration of parameters of this type",
                                            requiredParamType.getSimpleName(),
                                            cfactory.getClass(), clazz);
                                }
                            }
                        }
                        // Pooled clients use the recreation predicates stored in the registered
                        // payload, not ones supplied by the caller.
                        if (pooled) {
                            // when we create pooled client, we save the predicates annotated
                            // in the service impl and refer to those
                            res = pooledClient(clazz, null, cfactory,
                                    instance.getPayload().getRecreationPredicates());
                        } else {
                            res = cfactory.getApi(clazz);
                        }
                    } catch (InstantiationException | IllegalAccessException ex) {
                        throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, ex,
                                "Cannot create instance of local class %s", instance.getPayload().getLocalClass());
                    }
                } else if (instance.getPayload().getLocalClass() != null) {
                    throw new BradatoException(PlatformError.SERVICE_ONLY_AVAILABLE_LOCALLY,
                            "Service %s is only available to local clients (via %s)", clazz,
                            instance.getPayload().getLocalClass());
                } else {
                    throw new BradatoException(PlatformError.CODE_ERROR,
                            "No classes specified as implementations for accessing %s", clazz);
                }
            }
            return res;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    static <T> ServiceProvider<AieServiceInfo> getProvider(Class<T> clazz) throws BradatoException {
        ServiceProvider<AieServiceInfo> provider = providers.get(clazz);
        if (provider == null) {
            try {
                provider = ServiceDiscoveryHelper.instance().serviceProviderBuilder()
                        .providerStrategy(new RoundRobinUnlessLocalStrategy()).serviceName(
                                clazz.getName())
                        .build();
                // This must run before start(), while the internal cache and executor exist but
                // have not begun work.
                fixExecutorClose(provider);
                provider.start();
            } catch (CuratorConnectionLossException ex) {
                if (provider != null) {
                    CloseableUtils.closeQuietly(provider);
                }
                throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, ex,
                        "Connection to configuration server lost.  Service %s not available", clazz);
            } catch (Exception e) {
                if (provider != null) {
                    CloseableUtils.closeQuietly(provider);
                }
                throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, e,
                        "Could not start service provider for service %s", clazz);
            }
            // Two threads can build and start a provider for the same interface. Only the first
            // stored one is kept, and the loser's provider is closed.
            ServiceProvider<AieServiceInfo> existing = providers.putIfAbsent(clazz, provider);
            if (existing != null) {
                try {
                    // Closing the discarded provider can throw IllegalStateException. That is
                    // ignored because the stored provider is unaffected.
                    CloseableUtils.closeQuietly(provider); // may get an error if we don't win the race, but this keeps
                                                           // the provider.
                } catch (IllegalStateException e) { /* ignore */
                }
                provider = existing;
            }
        }
        return provider;
    }

    /**
     * Uses reflection to set the shutdownOnClose flag of the executor held inside the provider's internal cache, so
     * that the executor's threads are shut down when the provider is closed.
     */
    private static void fixExecutorClose(ServiceProvider<AieServiceInfo> provider) {
        try {
            // The executor is reached through the internals of ServiceProviderImpl:
            // provider -> cache -> cache -> executorService -> shutdownOnClose
            
            Field providerCacheField = ServiceProviderImpl.class.getDeclaredField("cache");
            providerCacheField.setAccessible(true);
            Object providerCache = providerCacheField.get(provider);

            Field pathCacheField = providerCache.getClass().getDeclaredField("cache");
            pathCacheField.setAccessible(true);
            Object pathCache = pathCacheField.get(providerCache);

            Field executorField = pathCache.getClass().getDeclaredField("executorService");
            executorField.setAccessible(true);
            Object executor = executorField.get(pathCache);

            Field shutdownOnCloseField = executor.getClass().getDeclaredField("shutdownOnClose");
            shutdownOnCloseField.setAccessible(true);

            // The field is final, so its final modifier is cleared to allow it to be set to true.
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(shutdownOnCloseField, shutdownOnCloseField.getModifiers() & ~Modifier.FINAL);

            // Finally, the actual reflective call to set the flag to true
            shutdownOnCloseField.set(executor, true);
        } catch (Exception ex) {
            // Log but don't panic if we're unsuccessful.
            log.ignoreException(ex);
        }
    }

    private static <T> ServiceInstance<AieServiceInfo> getServiceInstanceInternal(Class<T> clazz,
            Map<String, String> attributes) throws BradatoException {
        rwLock.readLock().lock();
        try {
            ServiceProvider<AieServiceInfo> provider = getProvider(clazz);
            if (provider == null) {
                return null;
            }
            if (attributes != null && attributes.size() > 0) {
                // There is no facility in the curator library (I.e., zookeeper) for finding services instances with
                // particular attributes in their payload (which holds the AieServiceInfo with our attribute map), so
                // we have to get a list of all instances from the ServiceProvider and traverse it, looking for an
                // instance to match.
                try {
                    // This is a linear scan over all known instances. The first instance whose
                    // attributes contain every requested pair is returned, in whatever order the
                    // provider lists them.
                    for (ServiceInstance<AieServiceInfo> instance : provider.getAllInstances()) {
                        Map<String, String> serviceAttributes = instance.getPayload().getAttributes();
                        boolean matched = true;
                        for (Map.Entry<String, String> mustMatchEntry : attributes.entrySet()) {
                            // A requested key must be present on the instance. A requested null
                            // value matches only a stored null, and any other value must be equal.
                            if (serviceAttributes.containsKey(mustMatchEntry.getKey())) {
                                if (mustMatchEntry.getValue() == null) {
                                    if (serviceAttributes.get(mustMatchEntry.getKey()) != null) {
                                        matched = false;
                                    }
                                } else if (!mustMatchEntry.getValue().equals(serviceAttributes.get(
                                        mustMatchEntry.getKey()))) {
                                    matched = false;
                                }
                            } else {
                                matched = false;
                            }
                        }
                        if (matched) {
                            return instance; // return the first match we find
                        }
                    }
                    return null;
                } catch (Exception e) {
                    throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, e,
                            "Could not get instance of service %s", clazz);
                }
            } else {
                try {
                    return provider.getInstance();
                } catch (Exception e) {
                    throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, e,
                            "Could not get instance of service %s", clazz);
                }
            }
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public static <T> ServiceInstance<AieServiceInfo> getServiceInstance(Class<T> clazz, String nodeName)
            throws BradatoException {
        // Unlike getService, this never waits and never returns null: a missing instance is an
        // exception.
        ServiceInstance<AieServiceInfo> instance = getServiceInstanceInternal(clazz,
                nodeName != null ? ObjectUtils.newMap("nodeName", nodeName) : null);
        if (instance == null) {
            throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, "Could not get instance of service %s",
                    clazz);
        }
        return instance;
    }

    static boolean isLocal(ServiceInstance<AieServiceInfo> instance) {
        if (instance == null) {
            return false;
        }
        // Locality is cached per instance. The cache is cleared in reset(true) because the answer
        // depends on serviceJvmId, which is regenerated there.
        Boolean local = isLocalMap.get(instance);
        if (local == null) {
            // An instance counts as local only if its payload carries the JVM id stamped by
            // registerService in this same JVM.
            local = instance.getPayload().getJvmId().equals(serviceJvmId);
            isLocalMap.put(instance, local);
        }
        return local.booleanValue();
    }

    public static <T> void addServiceListener(Class<T> clazz, ServiceListener listener) throws BradatoException {
        rwLock.readLock().lock();
        try {
            ServiceCache<AieServiceInfo> cache = caches.get(clazz);
            if (cache == null) {
                // Each cache gets its own single-thread executor. The flag passed with it makes
                // closing the cache also shut that executor down.
                cache = ServiceDiscoveryHelper.instance().serviceCacheBuilder().name(clazz.getName()).executorService(
                        new CloseableExecutorService(Executors.newSingleThreadExecutor(ThreadUtils.newThreadFactory(
                                "ServiceCache")), true)).build();
                // Only the thread whose cache was stored starts it. A losing thread closes its
                // unstarted copy and adds its listener to the winner's cache.
                ServiceCache<AieServiceInfo> existingCache = caches.putIfAbsent(clazz, cache);
                if (existingCache != null) {
                    try {
                        CloseableUtils.closeQuietly(cache); // may get an error if we don't win the race, but this
                                                            // keeps the listener.
                    } catch (IllegalStateException e) { /* ignore */
                    }
                    cache = existingCache;
                } else {
                    try {
                        cache.start();
                    } catch (CuratorConnectionLossException ex) {
                        // A cache that failed to start is dropped and closed; a later call builds anew.
                        caches.remove(clazz, cache);
                        IOUtils.close(cache);
                        throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, ex,
                                "Connection to configuration server lost.  Service cache for service %s not available",
                                clazz);
                    } catch (Exception e) {
                        caches.remove(clazz, cache);
                        IOUtils.close(cache);
                        throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, e,
                                "Could not start service cache for service %s", clazz);
                    }
                }
            }
            // Listener callbacks run on the shared listenerExecutor, which reset replaces, not on
            // the cache's own executor.
            cache.addListener(new AieServiceCacheListener(cache, listener), listenerExecutor);
            try {
                // This gives an immediate notification if the service is already available,
                // waiting at most 2000 ms. A missing service yields null or an exception, and
                // neither notifies. The listener may later be notified again by cacheChanged.
                if (ServiceFactory.getService(clazz, 2000, false) != null) {
                    listener.serviceAvailable();
                }
            } catch (BradatoException e) {
                // Service not yet available, don't notify listener.
            }
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public static <T> T getFactoryParams(Class<T> clazz) {
        rwLock.readLock().lock();
        try {
            Object obj = clientFactoryParams.get(clazz);
            if (obj == null) {
                return null;
            } else {
                return clazz.cast(obj);
            }
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public static void setFactoryParams(Object params) {
        rwLock.readLock().lock();
        try {
            // The object is stored under its own class, its superclasses below Object and its
            // directly implemented interfaces, so a lookup by any of those types finds it. A later
            // object registered for the same type replaces it.
            clientFactoryParams.put(params.getClass(), params);

            for (Class<?> superClazz = params.getClass().getSuperclass(); superClazz != null
                    && superClazz != Object.class; superClazz = superClazz.getSuperclass()) {
                clientFactoryParams.put(superClazz, params);
            }
            for (Class<?> interfaze : params.getClass().getInterfaces()) {
                clientFactoryParams.put(interfaze, params);
            }
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Reset the states of the ServiceFactory.
     *
     * If <code>clearServices</code> is set to <code>true</code> the method
     * will clear all of the states of the ServiceFactory, including all
     * of the service registrations and set factory params.  If set the <code>false</code>,
     * the state of the service factory will be functionally untouched with the exception
     * of it losing it's underlying connection to the zookeeper instance to which it
     * is connected.
     *
     * @param clearServices {@code true} if the services registration and other factory metadata
     * should be cleared
     */
    public static void reset(boolean clearServices) {
        // The write lock waits for every read-locked operation in progress and blocks new ones
        // until the reset completes.
        rwLock.writeLock().lock();
        try {
            log.info("Resetting service connections, listeners, and client parameters");
            // The cached maps are emptied, so later lookups rebuild providers, caches and clients
            // against the current connection.
            for (ServiceProvider<AieServiceInfo> provider : providers.values()) {
                IOUtils.close(provider);
            }
            providers.clear();
            for (ServiceCache<AieServiceInfo> cache : caches.values()) {
                IOUtils.close(cache);
            }
            caches.clear();
            lastRegistration.clear();
            for (Object o : sharedClients.values()) {
                if (o instanceof Closeable) {
                    CloseableUtils.closeQuietly((Closeable) o);
                }
            }
            sharedClients.clear();
            pooledServices.clear();
            for (PooledClientProxy proxy : pooledProxies.values()) {
                IOUtils.close(proxy);
            }
            pooledProxies.clear();

            // Shutting down the old executor stops callbacks from listeners attached to the caches
            // just closed.
            initializeListenerExecutor();

            // clearServices=true forgets everything and takes a new JVM id, so instances
            // registered earlier no longer count as local. false keeps registrations and
            // re-announces them.
            if (clearServices) {
                clientFactoryParams.clear();
                registeredServices.clear();
                isLocalMap.clear();
                serviceJvmId = UUID.randomUUID();
            } else {
                for (ServiceInstance<AieServiceInfo> service : registeredServices) {
                    try {
                        // The write lock is held here. ReentrantReadWriteLock lets the thread
                        // holding it also take the read lock that registerService acquires, so
                        // this does not deadlock.
                        registerService(service);
                        log.info("Re-registered service %s after connection loss", service.getName());
                    } catch (BradatoException e) {
                        // A service that cannot be re-registered is dropped from the list, so it
                        // is not retried on the next reset.
                        registeredServices.remove(service);
                        log.error(e.getErrorCode(), e,
                                "Could not re-register service %s, it will no longer be provided by this node",
                                service.getName());
                    }
                }
            }
            // Closeables added through addCloseable are closed after the factory's own state has
            // been reset.
            for (Closeable closeable : closeables) {
                IOUtils.close(closeable);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Holding this blocks every registration, lookup and listener operation that takes the read
     * lock. Each call must be paired with unlockForWrite.
     */
    static void lockForWrite() {
        rwLock.writeLock().lock();
    }

    static void unlockForWrite() {
        rwLock.writeLock().unlock();
    }

    @SafeVarargs
    public static <T> AieServiceInfo prepareServiceInfo(String description,
            Class<? extends RemoteClientApiFactory> customFactory,
            Class<? extends Predicate<Throwable>>... predicates) throws BradatoException {
        AieServiceInfo serviceInfo = new AieServiceInfo();
        serviceInfo.setDescription(description);
        serviceInfo.setCustomFactory(customFactory);

        // The predicates are stored on the payload and later used by pooled clients to decide when
        // to recreate an element.
        for (Class<? extends Predicate<Throwable>> predicate : predicates) {
            serviceInfo.addRecreationPredicate(predicate);
        }

        // The factory is created reflectively with a no-arg constructor. An inner (non-static
        // member) class would need an enclosing instance, so it is rejected up front. A null
        // customFactory fails here with a NullPointerException.
        if (customFactory.isMemberClass() && !java.lang.reflect.Modifier.isStatic(customFactory.getModifiers())) {
            throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE,
                    "Invalid factory class %s, only top-level or static nested classes may serve as custom factories",
                    customFactory);
        }
        return serviceInfo;
    }

    public static ServiceInstanceBuilder<AieServiceInfo> prepareServiceInstanceBuilder(String apiClassName,
            AieServiceInfo serviceInfo, int port) throws BradatoException {
        return CuratorHelper.serviceInstanceBuilder().name(apiClassName)
                .payload(serviceInfo)
                .port(
                port);
    }

    public static void addCloseable(Closeable closeable) {
        // The read lock is used only so that no addition runs while reset is closing the list.
        rwLock.readLock().lock(); // doesn't really matter if threads doing the same thing can interleave
        try {
            closeables.add(closeable);
        } finally {
            rwLock.readLock().unlock();
        }

    }

    public static class AieServiceCacheListener implements ServiceCacheListener {
        private final ServiceCache<AieServiceInfo> cache;
        private final ServiceListener listener;

        public AieServiceCacheListener(ServiceCache<AieServiceInfo> cache, ServiceListener listener) {
            this.listener = listener;
            this.cache = cache;
        }

        @Override
        public void stateChanged(CuratorFramework client, ConnectionState newState) {
            log.info("State change: %s", newState);
        }

        @Override
        public void cacheChanged() {
            // This fires on every cache change while at least one instance exists, so the listener
            // can be called many times. Its exceptions are only logged.
            if (!cache.getInstances().isEmpty()) {
                try {
                    this.listener.serviceAvailable();
                } catch (Exception ex) {
                    log.warn(PlatformError.UNHANDLED_EXCEPTION, "Listener of class type %s encountered exception: %s",
                            listener.getClass(), ex.getMessage());
                }
            }
        }
    }
}
