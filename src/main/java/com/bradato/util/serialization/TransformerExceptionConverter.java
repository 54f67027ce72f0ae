/*
 * Applies the inherited exception conversion to TransformerException, matched by exact class, and
 * builds instances from an error code, a cause and a message.
 */
package com.bradato.util.serialization;

import com.bradato.model.TransformerException;
import com.bradato.model.error.ErrorCode;

/**
 * Converter for {@link TransformerException}s.
 */
public class TransformerExceptionConverter extends BradatoExceptionConverter
{
   @SuppressWarnings("rawtypes")
   @Override
   public boolean canConvert(Class type)
   {
      return TransformerException.class.equals(type);
   }

   @Override
   protected TransformerException newBradatoException(ErrorCode code, Throwable cause, String message)
   {
      return new TransformerException(code, cause, message);
   }
}
