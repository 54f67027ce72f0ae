package com.bradato.service;

import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.IOUtils;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Predicate;

/**
 * Serves the calls of a pooled client proxy from a pool of elements, instances of the client API
 * implementation made from a class (no-arg constructor) or by a factory. Each call takes an idle
 * element, or makes one when none is idle, and gives it back afterwards; an element whose call threw
 * an exception that a transient predicate accepts is dropped (closed if Closeable), so a new one
 * takes its place. Closing closes the idle elements, and those still in use when they come back.
 */
public class PooledClientProxy implements InvocationHandler, Closeable {
  private final Class<?> actualClass;
  private final ClientApiFactory<Object> clientFactory;
  private final Class<Object> api;
  private final List<Predicate<Throwable>> transientPredicates;
  private final Deque<Object> idle = new ConcurrentLinkedDeque<Object>();
  private volatile boolean closed = false;

  public PooledClientProxy(Class<?> actualClass, List<Class<? extends Predicate<Throwable>>> transientPredicates)
      throws BradatoException {
    this.actualClass = actualClass;
    this.clientFactory = null;
    this.api = null;
    this.transientPredicates = newPredicates(transientPredicates);
  }

  @SuppressWarnings("unchecked")
  public <T> PooledClientProxy(ClientApiFactory<T> clientFactory, Class<T> api,
      List<Class<? extends Predicate<Throwable>>> transientPredicates) throws BradatoException {
    this.actualClass = null;
    this.clientFactory = (ClientApiFactory<Object>) clientFactory;
    this.api = (Class<Object>) api;
    this.transientPredicates = newPredicates(transientPredicates);
  }

  private static List<Predicate<Throwable>> newPredicates(List<Class<? extends Predicate<Throwable>>> classes)
      throws BradatoException {
    List<Predicate<Throwable>> predicates = new ArrayList<Predicate<Throwable>>();
    for (Class<? extends Predicate<Throwable>> c : classes) {
      try {
        predicates.add(c.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new BradatoException(PlatformError.INSTANTIATION_FAILED, e, "Cannot create predicate %s", c);
      }
    }
    return predicates;
  }

  private Object newElement() throws BradatoException {
    if (clientFactory != null) {
      return clientFactory.getApi(api);
    }
    try {
      return actualClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new BradatoException(PlatformError.INSTANTIATION_FAILED, e, "Cannot create pooled client %s", actualClass);
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object element = idle.pollFirst();
    if (element == null) {
      element = newElement();
    }
    try {
      Object result = method.invoke(element, args);
      giveBack(element);
      return result;
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (isTransient(cause)) {
        discard(element);
      } else {
        giveBack(element);
      }
      throw cause;
    }
  }

  private boolean isTransient(Throwable t) {
    for (Predicate<Throwable> predicate : transientPredicates) {
      if (predicate.test(t)) {
        return true;
      }
    }
    return false;
  }

  private void giveBack(Object element) {
    idle.addFirst(element);
    // close() may have drained the pool while this element was in use
    if (closed && idle.remove(element)) {
      discard(element);
    }
  }

  private static void discard(Object element) {
    if (element instanceof Closeable) {
      IOUtils.close((Closeable) element);
    }
  }

  @Override
  public void close() {
    closed = true;
    Object element;
    while ((element = idle.pollFirst()) != null) {
      discard(element);
    }
  }
}
