/*
 * Writes a QueryParserException as four named children, query, detailMessage, cause and
 * stackTrace, and reads them back by name in any order. The values go into locals during the read
 * loop because the exception can only be built once its cause, query and message are all known.
 * The cause and stack trace use the parent class's throwable and sub-object helpers.
 */
package com.bradato.util.serialization;

import com.bradato.model.QueryParserException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for the {@link QueryParserException}.
 *
 */
public class QueryParserExceptionConverter extends AbstractConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return QueryParserException.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    QueryParserException e = (QueryParserException) source;
    writeSubObject(writer, context, "query", e.getQueryString());
    // Writes getOriginalMessage, and the read side passes that text back in as the constructor's
    // message argument.
    writeSubObject(writer, context, "detailMessage", e.getOriginalMessage());
    writeThrowable(writer, context, "cause", e.getCause());
    writeSubObject(writer, context, "stackTrace", e.getStackTrace());
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String msg = null;
    Throwable cause = null;
    StackTraceElement[] trace = null;
    String query = null;
    // Unknown children are ignored, and any child that is absent leaves its local null.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String node = reader.getNodeName();
      if ("query".equals(node)) {
        query = reader.getValue();
      } else if ("detailMessage".equals(node)) {
        msg = reader.getValue();
      } else if ("cause".equals(node)) {
        cause = readThrowable(reader, context, null);
      } else if ("stackTrace".equals(node)) {
        trace = readSubObject(reader, context, null, StackTraceElement[].class);
      }
      reader.moveUp();
    }
    // Built only after the loop, since the constructor needs the cause, query and message
    // together.
    QueryParserException e = new QueryParserException(cause, query, msg);
    // Puts the serialized trace in place of the stack captured when the exception was built inside
    // this unmarshal call.
    e.setStackTrace(trace);
    return e;
  }
}
