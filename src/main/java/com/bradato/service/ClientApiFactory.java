package com.bradato.service;

import com.bradato.model.BradatoException;

/**
 * Creates client implementations of a service API.
 */
public interface ClientApiFactory<T> {

  T getApi(Class<T> clazz) throws BradatoException;
}
