package com.bradato.util.serialization;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ErrorCode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converts a BradatoException: its error code as "category" and "code" attributes, then its
 * message, cause and stack trace as children. Subclasses name the class they convert and
 * create it in one of the newBradatoException factories.
 */
public class BradatoExceptionConverter extends AbstractConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return BradatoException.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    BradatoException e = (BradatoException) source;
    ErrorCode code = e.getErrorCode();
    if (code != null) {
      addAttribute(writer, "category", code.getCategory());
      addAttribute(writer, "code", code.getCode());
    }
    writeSubObject(writer, context, "message", e.getMessage());
    writeThrowable(writer, context, "cause", e.getCause());
    writeSubObject(writer, context, "stackTrace", e.getStackTrace());
  }

  @Override
  public BradatoException unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String element = reader.getNodeName();
    ErrorCode code = ErrorCode.getErrorCode(reader.getAttribute("category"), getAttribute(reader, "code", 0L));
    String message = null;
    Throwable cause = null;
    StackTraceElement[] trace = null;
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String node = reader.getNodeName();
      if ("message".equals(node)) {
        message = reader.getValue();
      } else if ("cause".equals(node)) {
        cause = readThrowable(reader, context, null);
      } else if ("stackTrace".equals(node)) {
        trace = readSubObject(reader, context, null, StackTraceElement[].class);
      }
      reader.moveUp();
    }
    BradatoException e = newBradatoException(element, code, cause, message);
    if (trace != null) {
      e.setStackTrace(trace);
    }
    return e;
  }

  /**
   * Creates the exception read from the element of that name; by default through the
   * three-argument factory.
   */
  protected BradatoException newBradatoException(String context, ErrorCode code, Throwable cause, String message) {
    return newBradatoException(code, cause, message);
  }

  protected BradatoException newBradatoException(ErrorCode code, Throwable cause, String message) {
    return new BradatoException(code, cause, message);
  }
}
