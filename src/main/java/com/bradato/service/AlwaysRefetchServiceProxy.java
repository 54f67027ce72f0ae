/*
 * A dynamic-proxy handler that, on every call, builds a fresh API object for the stored service
 * instance and forwards the call to it, so no API object is reused between calls.
 */
package com.bradato.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Creates the API anew from the service instance for every call (see {@link AlwaysCreate}).
 */
public class AlwaysRefetchServiceProxy implements InvocationHandler {
  private final Class<?> clazz;
  private final ServiceInstance<AieServiceInfo> instance;

  public AlwaysRefetchServiceProxy(Class<?> clazz, ServiceInstance<AieServiceInfo> instance) {
    this.clazz = clazz;
    this.instance = instance;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object api = ServiceFactory.createApiFromInstance(clazz, instance, false);
    try {
      return method.invoke(api, args);
    } catch (InvocationTargetException e) {
      // Rethrowing the cause lets callers see the API's own exception instead of reflection's
      // InvocationTargetException wrapper.
      throw e.getCause();
    }
  }
}
