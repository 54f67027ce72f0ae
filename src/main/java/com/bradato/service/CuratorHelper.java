package com.bradato.service;

import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.util.Date;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;

/**
 * Holds the process's Curator client of the configuration server (ZooKeeper), created and started
 * on first use with the connect string of AIE_ZOOKEEPER (system property, else environment
 * variable). The AIE root is the namespace {@value #AIE_NAMESPACE} under the ZooKeeper root. When
 * the connection comes back after the session was lost, ServiceFactory is reset without clearing,
 * so its services are registered again under the new session.
 */
public final class CuratorHelper {
  public static final String AIE_NAMESPACE = "aie";
  public static final String AIE_ZOOKEEPER = "AIE_ZOOKEEPER";

  private static final BradatoLogger log = BradatoLogger.getLogger(CuratorHelper.class);
  private static final CuratorFrameworkBuilder builder = new ZookeeperCuratorFrameworkBuilder();

  /** The started client at the ZooKeeper root; null until instance() is first called. */
  static volatile CuratorFramework curator;
  private static CuratorFramework aieRoot;
  private static volatile Date lastResetDate;

  private CuratorHelper() {
  }

  /**
   * The client namespaced to the AIE root, created and started on the first call.
   */
  public static synchronized CuratorFramework instance() {
    if (aieRoot == null) {
      CuratorFramework cf = builder.curator(null);
      cf.getConnectionStateListenable().addListener(new ResetAfterSessionLoss());
      cf.start();
      curator = cf;
      aieRoot = cf.usingNamespace(AIE_NAMESPACE);
    }
    return aieRoot;
  }

  public static CuratorFrameworkBuilder curatorFrameworkBuilder() {
    return builder;
  }

  /**
   * The ZooKeeper connect string; null, logged, when none is set.
   */
  public static String getConnectionInfo() {
    return getConnectionInfo(true);
  }

  /**
   * The ZooKeeper connect string from the AIE_ZOOKEEPER system property, else the environment
   * variable of that name; null when neither is set, logged only if logIfMissing.
   */
  public static String getConnectionInfo(boolean logIfMissing) {
    String connectionInfo = System.getProperty(AIE_ZOOKEEPER);
    if (connectionInfo == null) {
      connectionInfo = System.getenv(AIE_ZOOKEEPER);
    }
    if (connectionInfo == null && logIfMissing) {
      log.info("No ZooKeeper connect string: neither the system property nor the environment variable %s is set",
          AIE_ZOOKEEPER);
    }
    return connectionInfo;
  }

  /**
   * A builder of a service instance advertised at the Platform's host.
   */
  public static ServiceInstanceBuilder<AieServiceInfo> serviceInstanceBuilder() throws BradatoException {
    try {
      return ServiceInstance.<AieServiceInfo>builder().address(Platform.instance.getHost());
    } catch (Exception e) {
      throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Could not create a service instance builder");
    }
  }

  /**
   * When ServiceFactory was last reset after a lost session; null if never.
   */
  public static Date getLastResetDate() {
    return lastResetDate;
  }

  private static class ResetAfterSessionLoss implements ConnectionStateListener {
    private boolean lost = false;

    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
      if (newState == ConnectionState.LOST) {
        lost = true;
      } else if (newState == ConnectionState.RECONNECTED && lost) {
        lost = false;
        ServiceFactory.reset(false);
        lastResetDate = new Date();
      }
    }
  }
}
