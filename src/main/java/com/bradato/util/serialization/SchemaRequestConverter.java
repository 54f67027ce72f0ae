/*
 * Converts a SchemaRequest to and from XStream output, keeping the requested schema name in the
 * "schemName" attribute of the message node and leaving the rest of the message to the inherited
 * marshalMessage and unmarshalMessage helpers. In both directions the attribute is handled before
 * the shared message content, so the name is added while the node can still take attributes.
 */
package com.bradato.util.serialization;

import com.bradato.messages.SchemaRequest;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * A converter for {@link SchemaRequest} objects.
 */
public class SchemaRequestConverter extends AbstractPlatformMessageConverter {

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#canConvert(java.lang.Class)
   */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    // Exact class match, so subclasses of SchemaRequest are not handled by this converter.
    return SchemaRequest.class.equals(clazz);
  }

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
   */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    // Write out the schema name
    addAttribute(writer, "schemName", ((SchemaRequest) source).getSchemaName());
    marshalMessage((SchemaRequest) source, writer, context, mapper);
  }

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
   */
  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // A missing "schemName" attribute gives a null schema name, not a default.
    SchemaRequest sr = new SchemaRequest();
    // Get the schema name to be requested    
    sr.setSchemaName(getAttribute(reader, "schemName", (String) null));
    unmarshalMessage(sr, reader, context, mapper);

    return sr;
  }

}
