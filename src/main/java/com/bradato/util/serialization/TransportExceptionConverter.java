/*
 * Lets the shared exception converter handle TransportException for XStream, claiming only that
 * exact class and building a TransportException whenever the base converter rebuilds one.
 */
package com.bradato.util.serialization;

import com.bradato.model.TransportException;
import com.bradato.model.error.ErrorCode;

/**
 * XStream Converter for Transport Exceptions.
 */
public class TransportExceptionConverter extends BradatoExceptionConverter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canConvert(final Class type) {
        // Uses exact class equality, so subclasses of TransportException are not claimed here.
        return TransportException.class.equals(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TransportException newBradatoException(final String element, final ErrorCode code, final Throwable cause, String message) {
        // The element name is ignored; code, cause and message go straight to the constructor.
        return new TransportException(code, cause, message);
    }
}
