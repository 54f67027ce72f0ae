package com.bradato.service;

/**
 * Implemented by local service classes that need the payload they were registered with; it is set
 * after they are created.
 */
public interface RequiresServiceInfo {

  void setAieServiceInfo(AieServiceInfo serviceInfo);
}
