package com.bradato.service;

import com.bradato.model.BradatoException;

/**
 * Told when a service it listens for is available (see ServiceFactory.addServiceListener).
 */
public interface ServiceListener {

  void serviceAvailable() throws BradatoException;
}
