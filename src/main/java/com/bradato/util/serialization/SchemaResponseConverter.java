/*
 * Converts a SchemaResponse by writing the common message content through the inherited helpers
 * and then, when a schema is present, nesting it in a "schema" child whose body comes from the
 * SchemaConverter logic this class extends. Reading follows the same order: message content first,
 * then at most one following child.
 */
package com.bradato.util.serialization;

import com.bradato.messages.SchemaResponse;
import com.bradato.model.schema.Schema;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for {@link SchemaResponse} objects.
 */
public class SchemaResponseConverter extends SchemaConverter {
  /* (non-Javadoc)
   * @see com.bradato.util.serialization.SchemaConverter#canConvert(java.lang.Class)
   */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return SchemaResponse.class.equals(clazz);
  }

  /* (non-Javadoc)
   * @see com.bradato.util.serialization.SchemaConverter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
   */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    SchemaResponse sr = (SchemaResponse) source;
    marshalMessage(sr, writer, context, mapper);

    // A null schema writes no node, so reading leaves the response's schema unset.
    if (sr.getSchema() != null) {
      writer.startNode("schema");
      super.marshal(sr.getSchema(), writer, context);
      writer.endNode();
    }
  }

  /* (non-Javadoc)
   * @see com.bradato.util.serialization.SchemaConverter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
   */
  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    SchemaResponse sr = new SchemaResponse();
    // Runs before the schema check because marshal writes the message content ahead of the schema
    // node.
    unmarshalMessage(sr, reader, context, mapper);

    // The schema is an optional follow on message
    if (reader.hasMoreChildren()) {
      // Only the first child left after the message content is examined, and a node with any other
      // name is skipped without error.
      reader.moveDown();
      if ("schema".equals(reader.getNodeName())) {
        sr.setSchema((Schema) super.unmarshal(reader, context));
      }
      reader.moveUp();
    }

    return sr;
  }

}
