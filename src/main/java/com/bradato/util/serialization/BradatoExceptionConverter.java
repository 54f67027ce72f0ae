package com.bradato.util.serialization;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ErrorCode;

/**
 * Converts a BradatoException in the form of {@link ThrowableConverter}. Subclasses name the
 * class they convert and create it in one of the newBradatoException factories.
 */
public class BradatoExceptionConverter extends ThrowableConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return BradatoException.class.equals(type);
  }

  @Override
  protected Throwable newThrowable(Class<?> type, String element, ErrorCode code, Throwable cause, String message) {
    return newBradatoException(element, code, cause, message);
  }

  /**
   * Creates the exception read from the element of that name; by default through the
   * three-argument factory.
   */
  protected BradatoException newBradatoException(String element, ErrorCode code, Throwable cause, String message) {
    return newBradatoException(code, cause, message);
  }

  protected BradatoException newBradatoException(ErrorCode code, Throwable cause, String message) {
    return new BradatoException(code, cause, message);
  }
}
