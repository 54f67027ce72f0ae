/*
 * Exposes the static ServiceFactory methods through the SDK ServiceFactory interface for callers
 * outside this package. setParams pushes project, environment, ZooKeeper connection and factory
 * settings into the shared Platform instance and the AIE_ZOOKEEPER system property; it should run
 * before the getService calls, which just delegate. Any null argument leaves the matching setting
 * unchanged.
 */
package com.bradato.service;

import com.bradato.model.BradatoException;

/**
 * Provides a way to set Zookeeper parameters and call ServiceFactory methods from
 * an external application.
 */
public class ServiceFactoryObject implements com.bradato.sdk.service.ServiceFactory {
  
  public void setParams (String projectName,
      String projectEnvironment,
      String zookeeperConnectionInfo,
      Object serviceFactoryParams) {
    if (projectName != null) {
      // Throws IllegalStateException if the node launcher has already fixed the project name,
      // except under JUnit; the environment setter below behaves the same way.
      Platform.instance.setProjectName(projectName);
    }
    if(projectEnvironment != null) {
      Platform.instance.setProjectEnvironment(projectEnvironment);
    }
    if (zookeeperConnectionInfo != null) {
      System.setProperty("AIE_ZOOKEEPER", zookeeperConnectionInfo);
    }
    if (serviceFactoryParams != null) {
      com.bradato.service.ServiceFactory.setFactoryParams(serviceFactoryParams);
    }
  }
  
  @Override
  public <T> T getService(Class<T> clazz) throws BradatoException {
    return com.bradato.service.ServiceFactory.getService(clazz);
  }
  
  @Override
  public <T> T getService(Class<T> clazz, long timeout) throws BradatoException {
    return com.bradato.service.ServiceFactory.getService(clazz, timeout);
  }
  
  public <T> T getService(Class<T> clazz, String nodeName) throws BradatoException {
    return com.bradato.service.ServiceFactory.getService(clazz, nodeName);
  }
  
  public <T> T getService(Class<T> clazz, String nodeName, long timeout) throws BradatoException {
    return com.bradato.service.ServiceFactory.getService(clazz, nodeName, timeout);
  }
  
}
