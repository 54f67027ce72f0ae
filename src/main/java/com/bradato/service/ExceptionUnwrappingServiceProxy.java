package com.bradato.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Passes every call to one API instance and throws what the call threw, not the reflection
 * wrapper around it.
 */
public class ExceptionUnwrappingServiceProxy implements InvocationHandler {
  private final Object api;

  public ExceptionUnwrappingServiceProxy(Object api) {
    this.api = api;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(api, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
