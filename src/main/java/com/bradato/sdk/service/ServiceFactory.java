package com.bradato.sdk.service;

import com.bradato.model.BradatoException;

/**
 * Gets implementations of service interfaces, local or remote, found through service discovery.
 */
public interface ServiceFactory {

	/** An implementation of the service interface, waiting as long as it takes for one. */
	<T> T getService(Class<T> clazz) throws BradatoException;

	/** An implementation of the service interface, or null if none is found within the timeout (ms). */
	<T> T getService(Class<T> clazz, long timeout) throws BradatoException;
}
