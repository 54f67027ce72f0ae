/*
 * Turns a QueryFeedback into hierarchical stream content and back. The message name and stage go
 * in as attributes, the text goes in a message child, and each property becomes a property child.
 * A property's class attribute holds the mapper's alias for the value's runtime type, and reading
 * uses that alias to pick the class for convertAnother. The static methods let other converters
 * embed feedback, and marshalNode wraps it in a queryFeedback element.
 */
package com.bradato.util.serialization;

import com.bradato.model.request.QueryFeedback;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Map;

/**
 * Converter for a QueryFeedback.
 *
 */
public class QueryFeedbackConverter extends AbstractConverter {

  /**
   * Wrapper element name written by marshalNode; a reader of an enclosing structure has to match
   * this name.
   */
  public static final String QUERY_FEEDBACK = "queryFeedback";

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return QueryFeedback.class.equals(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((QueryFeedback) source, writer, context, mapper);
  }

  @Override
  public QueryFeedback unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }


  /**
   * A null feedback writes nothing at all, not even an empty wrapper element.
   */
  public static void marshalNode(QueryFeedback feedback, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    if (feedback != null) {
      writer.startNode(QUERY_FEEDBACK);
      marshal(feedback, writer, context, mapper);
      writer.endNode();
    }
  }

  public static void marshal(QueryFeedback feedback, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    addAttribute(writer, "name", feedback.getMessageName());
    addAttribute(writer, "stage", feedback.getStageName());
    writer.startNode("message");
    writer.setValue(feedback.getMessage());
    writer.endNode();

    // Properties are written in the map's iteration order, and reading adds them back in document
    // order.
    for (Map.Entry<String, Object> p : feedback.getProperties().entrySet()) {
      writer.startNode("property");
      addAttribute(writer, "name", p.getKey());
      Object value = p.getValue();
      // A null value gives a property element with only a name; unmarshal sees no class attribute
      // and stores null for that key.
      if (value != null) {
        // The class attribute has to be added before convertAnother writes the value's content,
        // because a writer takes attributes only before child content.
        addAttribute(writer, "class", mapper.serializedClass(value.getClass()));
        context.convertAnother(value);
      }
      writer.endNode();
    }
  }

  public static QueryFeedback unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    String name = reader.getAttribute("name");
    String stage = reader.getAttribute("stage");
    // The message is passed as null here and filled in later from the message child, if there is
    // one.
    QueryFeedback feedback = new QueryFeedback(stage, name, null);

    // Children other than message and property are skipped, and moveUp still runs for each, so the
    // reader stays at the right depth.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String node = reader.getNodeName();
      if ("message".equals(node)) {
        feedback.setMessage(reader.getValue());
      } else if ("property".equals(node)) {
        String key = reader.getAttribute("name");
        String type = reader.getAttribute("class");
        if (type != null) {
          // The type alias from the class attribute is resolved through the mapper, so a value
          // written as an Integer is read back as an Integer and not as text.
          feedback.setProperty(key, context.convertAnother(feedback, getClass(mapper, type)));
        } else {
          feedback.setProperty(key, null);
        }
      }
      reader.moveUp();
    }
    return feedback;
  }

}
