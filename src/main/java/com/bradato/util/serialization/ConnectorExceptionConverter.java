/*
 * Reuses the exception format of BradatoExceptionConverter for ConnectorException alone,
 * overriding only the factory so the decoded code, cause and message become a ConnectorException.
 */
package com.bradato.util.serialization;

import com.bradato.model.ConnectorException;
import com.bradato.model.error.ErrorCode;

/**
 * Converts for marshaling and unmarshaling of {@link ConnectorException}s.
 * 
 */
public class ConnectorExceptionConverter extends BradatoExceptionConverter
{
    @SuppressWarnings ("unchecked")
    @Override
    public boolean canConvert(final Class type)
    {
        return ConnectorException.class.equals(type);
    }

    @Override
    protected ConnectorException newBradatoException(final ErrorCode code, final Throwable cause, final String message)
    {
        // An empty argument array is passed, since the factory receives no message arguments.
        return new ConnectorException(code, cause, message, new Object[0]);
    }
}
