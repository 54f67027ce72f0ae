package com.bradato.service;

import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;

/**
 * Builds the Curator client of the configuration server and maps service interfaces to
 * client-side implementation classes.
 */
public interface CuratorFrameworkBuilder
{
  /**
   * An unstarted client of the given connect string (the configured one when null).
   */
  CuratorFramework curator(String connectionString);

  /**
   * The class that implements the service interface on the client side, or null when none is
   * configured.
   */
  <T> Class<?> lookupClientBasedService(Class<T> clazz);

  void setProperties(Properties props);

  /**
   * Whether services may be used in a project that was not deployed.
   */
  boolean allowProjectlessServices();
}
