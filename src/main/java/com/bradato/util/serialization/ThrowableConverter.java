package com.bradato.util.serialization;

import com.bradato.model.BradatoThrowable;
import com.bradato.model.error.ErrorCode;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converts any throwable through its public members, so that no reflection into the JDK's
 * classes is needed: the error code of a BradatoThrowable as "category" and "code" attributes,
 * then the message, cause and stack trace as children. It is read back through the class's
 * (ErrorCode, Throwable, String, Object...), (String, Throwable), (String) or () constructor.
 */
public class ThrowableConverter extends AbstractConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return Throwable.class.isAssignableFrom(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Throwable t = (Throwable) source;
    ErrorCode code = t instanceof BradatoThrowable ? ((BradatoThrowable) t).getErrorCode() : null;
    if (code != null) {
      addAttribute(writer, "category", code.getCategory());
      addAttribute(writer, "code", code.getCode());
    }
    writeSubObject(writer, context, "message", t.getMessage());
    writeThrowable(writer, context, "cause", t.getCause());
    writeSubObject(writer, context, "stackTrace", t.getStackTrace());
  }

  @Override
  public Throwable unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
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
    Throwable t = newThrowable(context.getRequiredType(), element, code, cause, message);
    if (trace != null) {
      t.setStackTrace(trace);
    }
    return t;
  }

  /**
   * Creates the throwable of the given class, read from the element of that name.
   */
  protected Throwable newThrowable(Class<?> type, String element, ErrorCode code, Throwable cause, String message) {
    try {
      try {
        return (Throwable) type.getConstructor(ErrorCode.class, Throwable.class, String.class, Object[].class)
            .newInstance(code, cause, message, new Object[0]);
      } catch (NoSuchMethodException e) {
        // not of the platform's exception family
      }
      try {
        return (Throwable) type.getConstructor(String.class, Throwable.class).newInstance(message, cause);
      } catch (NoSuchMethodException e) {
        // no constructor that takes the cause
      }
      Throwable t;
      try {
        t = (Throwable) type.getConstructor(String.class).newInstance(message);
      } catch (NoSuchMethodException e) {
        t = (Throwable) type.getConstructor().newInstance();
      }
      if (cause != null) {
        t.initCause(cause);
      }
      return t;
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create " + type.getName() + " from element " + element, e);
    }
  }
}
