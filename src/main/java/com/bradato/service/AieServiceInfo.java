package com.bradato.service;

import com.bradato.platform.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The payload of a service registered in discovery: how clients create the API (a custom factory,
 * or a class local to the registering JVM), what the factory needs, and the attributes lookups
 * can match. It is stored in ZooKeeper as JSON (Jackson): the properties without setters are read
 * back through their fields.
 */
public class AieServiceInfo {
  private String description;
  private Class<? extends RemoteClientApiFactory> customFactory;
  private List<Class<? extends Predicate<Throwable>>> recreationPredicates = new ArrayList<Class<? extends Predicate<Throwable>>>();
  private UUID jvmId;
  private Map<String, String> attributes;
  private Class<?> localClass;
  private Map<String, String> factoryParams;
  private List<Class<?>> requiredParams = new ArrayList<Class<?>>();

  /**
   * True when the service interface is annotated with {@link AlwaysCreate}.
   */
  public static boolean isAlwaysCreate(Class<?> clazz) {
    return ReflectionUtils.isAnnotationPresent(clazz, AlwaysCreate.class);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Class<? extends RemoteClientApiFactory> getCustomFactory() {
    return customFactory;
  }

  public void setCustomFactory(Class<? extends RemoteClientApiFactory> customFactory) {
    this.customFactory = customFactory;
  }

  /**
   * Predicates telling which exceptions make a pooled client element unusable, so it is
   * recreated.
   */
  public List<Class<? extends Predicate<Throwable>>> getRecreationPredicates() {
    return recreationPredicates;
  }

  public void addRecreationPredicate(Class<? extends Predicate<Throwable>> predicate) {
    recreationPredicates.add(predicate);
  }

  /** The id of the JVM that registered the service. */
  public UUID getJvmId() {
    return jvmId;
  }

  public void setJvmId(UUID jvmId) {
    this.jvmId = jvmId;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  /** The implementation class that clients in the registering JVM instantiate directly. */
  public Class<?> getLocalClass() {
    return localClass;
  }

  /** The parameters handed to the custom factory. */
  public Map<String, String> getFactoryParams() {
    return factoryParams;
  }

  /**
   * The types of the objects the custom factory needs; each must be registered with
   * ServiceFactory.setFactoryParams.
   */
  public List<Class<?>> getRequiredParams() {
    return requiredParams;
  }
}
