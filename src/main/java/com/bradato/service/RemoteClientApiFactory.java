package com.bradato.service;

import java.util.Map;

/**
 * Creates client implementations of a service API from the service's discovery record:
 * ServiceFactory calls the setters with the registered address, ports, description and factory
 * parameters, then getApi. Implementations need a no-arg constructor, so they are top-level or
 * static nested classes.
 */
public interface RemoteClientApiFactory<T> extends ClientApiFactory<T> {

  /** Whether the service was registered by this JVM. */
  void setLocal(boolean local);

  void setAddress(String address);

  void setPort(Integer port);

  void setSslPort(Integer port);

  void setDescription(String description);

  void setFactoryParameters(Map<String, String> factoryParameters);
}
