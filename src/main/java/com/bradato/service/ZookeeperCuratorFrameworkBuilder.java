/*
 * Builds Curator clients from a connection string and resolves, from configuration keys, which
 * class implements a client-based service. Settings are read first from system properties, then
 * from the Properties object given to setProperties, then from a default. Whether clustered keys
 * are consulted is decided once, on the first lookup, by reading the project mode through
 * Platform. It also refuses projectless services, which makes Platform's project client fail for a
 * project that was never deployed.
 */
package com.bradato.service;

import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * This is the CuratorFrameworkBuilder used when zookeeper is used for ServiceProviders.
 *
 */
public class ZookeeperCuratorFrameworkBuilder implements CuratorFrameworkBuilder
{
  private Properties properties;
  /**
   * Null until the first lookupClientBasedService call, after which the mode read from ZooKeeper
   * stays cached for this builder.
   */
  private Boolean clustered = null;
  public static final String basePrefix = "clientbased.";
  public static final String clusteredPrefix = basePrefix + "clustered.";


  /**
   * A system property wins over the Properties object, which wins over the default; with no
   * Properties set only system properties and the default apply.
   */
  private String prop(String propname, String defaultValue)
  {
    return System.getProperty(propname,
              properties == null ?
                  defaultValue : properties.getProperty(propname, defaultValue));
  }

  /**
   * For a clustered project and class com.x.Foo the keys tried in order are
   * clientbased.clustered.com.x.Foo, clientbased.clustered.Foo, clientbased.com.x.Foo and
   * clientbased.Foo; the first non-null value wins.
   */
  String lookupClass(Class<?> clazz)
  {
    if (clustered != null && clustered) {
      String res = lookupClass(clusteredPrefix, clazz);
      if (res != null)
        return res;
    }

    return lookupClass(basePrefix, clazz);
  }

  String lookupClass(String prefix, Class<?> clazz)
  {
    String res = prop(prefix + clazz.getName(), null);
    if (res != null) return res;
    return prop(prefix + clazz.getSimpleName(), null);
  }

  @Override
  public CuratorFramework curator(String connectionString)
  {
    // A null argument falls back to the CuratorHelper connection info; the client is built but not
    // started here.
    if (connectionString == null)
      connectionString = CuratorHelper.getConnectionInfo();
    // Timeouts are in milliseconds, with defaults of 60 s for the session and 20 s for connecting.
    // Retries back off from a 2000 ms base, up to 3 retries.
    if (connectionString != null)
      return CuratorFrameworkFactory.builder()
          .connectString(connectionString)
          .sessionTimeoutMs(Integer.parseInt(prop("curator.default.session.timeout", "60000")))
          .connectionTimeoutMs(Integer.parseInt(prop("curator.default.connection.timeout", "20000")))
          .retryPolicy(new ExponentialBackoffRetry(2000, 3))
          .build();
    throw new RuntimeException("Connection string is null and AIE_ZOOKEEPER environment variable not defined");
  }

  @Override
  public <T> Class<?> lookupClientBasedService(Class<T> clazz)
  {
    // Reads the project mode from ZooKeeper, so the Platform project name must be set by the time
    // of the first lookup.
    if (clustered == null)
      clustered = Platform.instance.mode() == Platform.Mode.Clustered;
    String serviceName = lookupClass(clazz);
    if (serviceName != null) {
      try
      {
        return Class.forName(serviceName);
      }
      catch (ClassNotFoundException e)
      {
        // A configured class that cannot be loaded is printed and treated as not configured, so
        // null is returned.
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  public void setProperties(Properties props) {
    this.properties = props;
  }

  @Override
  public boolean allowProjectlessServices()
  {
    return false;
  }

}
