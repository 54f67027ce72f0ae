/*
 * Hands out one registered instance per call, either the first that ServiceFactory.isLocal accepts
 * or, when none is, the next in a counter-driven rotation; null when there are none.
 */
package com.bradato.service;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.InstanceProvider;

/**
 * Picks an instance registered by this JVM when there is one, otherwise the instances in turn.
 */
public class RoundRobinUnlessLocalStrategy implements ProviderStrategy<AieServiceInfo> {
  private final AtomicInteger index = new AtomicInteger();

  @Override
  public ServiceInstance<AieServiceInfo> getInstance(InstanceProvider<AieServiceInfo> instanceProvider) throws Exception {
    List<ServiceInstance<AieServiceInfo>> instances = instanceProvider.getInstances();
    if (instances.isEmpty()) {
      return null;
    }
    for (ServiceInstance<AieServiceInfo> instance : instances) {
      if (ServiceFactory.isLocal(instance)) {
        return instance;
      }
    }
    // floorMod keeps the index in range after the counter overflows to negative; with 3 instances,
    // counts 0, 1, 2, 3 pick 0, 1, 2, 0.
    return instances.get(Math.floorMod(index.getAndIncrement(), instances.size()));
  }
}
