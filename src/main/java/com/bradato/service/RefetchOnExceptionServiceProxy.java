package com.bradato.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Passes calls to one API instance until a call throws: the exception goes to the caller and the
 * next call runs on an API created anew from the service instance.
 */
public class RefetchOnExceptionServiceProxy implements InvocationHandler {
  private final Class<?> clazz;
  private final ServiceInstance<AieServiceInfo> instance;
  private Object api;

  public RefetchOnExceptionServiceProxy(Class<?> clazz, ServiceInstance<AieServiceInfo> instance, Object api) {
    this.clazz = clazz;
    this.instance = instance;
    this.api = api;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object target;
    synchronized (this) {
      if (api == null) {
        api = ServiceFactory.createApiFromInstance(clazz, instance, false);
      }
      target = api;
    }
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      synchronized (this) {
        if (api == target) {
          api = null;
        }
      }
      throw e.getCause();
    }
  }
}
