package com.bradato.util.serialization;

import com.bradato.model.geometry.Point;
import com.bradato.model.schema.Schema;
import com.bradato.model.schema.SchemaField;
import com.bradato.model.schema.SchemaField.LowerCaseMode;
import com.bradato.model.schema.SchemaField.MultiValueMode;
import com.bradato.model.schema.SchemaField.TokenizeMode;
import com.bradato.model.schema.SchemaField.Type;
import com.bradato.util.DateUtils;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Used for serializing {@link Schema}s.
 */
public class SchemaConverter extends AbstractPlatformMessageConverter {

  /**
   * Prefix pattern for field name.
   */
  private static final String FIELD_NAME_PREFIX_PATTERN = "[\\*\\w]";

  /**
   * Suffix pattern for field name.
   */
  private static final String FIELD_NAME_SUFFIX_PATTERN = "[\\.\\-\\w]*";

  /**
   * Regular expression for a legal field name, must have word (\w) or asterisk (*) first, then
   * others can be word (\w), dash (-), or dot (.).
   */
  public static final String LEGAL_FIELD_NAME_PATTERN = FIELD_NAME_PREFIX_PATTERN + FIELD_NAME_SUFFIX_PATTERN;

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#canConvert(java.lang.Class)
   */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    // Exact class match, so subclasses of Schema are not handled here; SchemaResponseConverter
    // overrides this check to claim its own type instead.
    return Schema.class.equals(clazz);
  }

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
   */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Schema schema = (Schema) source;
    writer.addAttribute("name", schema.getName());

    // Marshal the single properties
    Map<String, String> sProps = schema.getProperties();
    // A null or empty property map writes no properties node at all.
    if (sProps != null && sProps.size() > 0) {
      writer.startNode("properties");

      for (Entry<String, String> entry : sProps.entrySet()) {
        writer.startNode("property");
        writer.addAttribute("name", entry.getKey());
        writer.addAttribute("value", entry.getValue());
        writer.endNode();
      }
      writer.endNode();
    }

    // Marshal the fields
    writer.startNode("fields");
    // The default search field is an attribute of the fields node, so it has to be added before
    // the first child field node is started.
    if (schema.getDefaultSearchField() != null) {
      writer.addAttribute("default-search-field", schema.getDefaultSearchField());
    }
    // Fields are written in the schema's own iteration order, each as either a field or a
    // realtimeField node.
    Iterator<SchemaField> iter = schema.iterator();
    while (iter.hasNext()) {
      marshalSchemaField("field", iter.next(), writer);
    }
    writer.endNode();
  }

  /* (non-Javadoc)
   * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
   */
  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // A missing name attribute yields a schema named "default".
    String schemaName = getAttribute(reader, "name", "default");
    Schema schema = new Schema(schemaName);
    // Unknown child nodes are skipped; every branch must end at the depth it started so this
    // moveDown pairs with the moveUp below.
    while (reader.hasMoreChildren()) {
      reader.moveDown();

      if (reader.getNodeName().equals("properties")) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          // Every child of properties is read as a property, whatever its node name.
          schema.setProperty(reader.getAttribute("name"), reader.getAttribute("value"));
          reader.moveUp();
        }
      } else if (reader.getNodeName().equals("fields")) {
        // Called even when the attribute is absent, in which case null is passed.
        schema.setDefaultSearchField(reader.getAttribute("default-search-field"));
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          String nodeName = reader.getNodeName();
          // Both names are accepted because marshalSchemaField writes realtime fields as
          // realtimeField, whatever node name it is given.
          if (nodeName.equals("field") || nodeName.equals("realtimeField")) {
            schema.addField(unmarshalSchemaField(reader));
          }
          reader.moveUp();
        }
      }

      reader.moveUp();
    }

    return schema;
  }

  /**
   * Adds an attribute to the converter, but doesn't add it unless the
   * value is different than the default-looking one.
   * @param writer  the attribute writer
   * @param attribute  the attribute name
   * @param value  the attribute value
   */
  private static void addAttribute(HierarchicalStreamWriter writer, String attribute, MultiValueMode value) {
    // DEFAULT is omitted. Other modes are written lowercase, and unmarshal passes anything but
    // "default" to parseBoolean, so those names must read as true, false, yes or no to load back.
    if (value != MultiValueMode.DEFAULT) {
      writer.addAttribute(attribute, value.toString().toLowerCase());
    }
  }

  private static void addAttribute(HierarchicalStreamWriter writer, String attribute, TokenizeMode value) {
    // AUTO is omitted. Other modes are written lowercase and must parse as a boolean word when
    // read back.
    if (value != TokenizeMode.AUTO) {
      writer.addAttribute(attribute, value.toString().toLowerCase());
    }
  }

  private static void addAttribute(HierarchicalStreamWriter writer, String attribute, LowerCaseMode value) {
    // AUTO is omitted. Other modes are written lowercase and must parse as a boolean word when
    // read back.
    if (value != LowerCaseMode.AUTO) {
      writer.addAttribute(attribute, value.toString().toLowerCase());
    }
  }

  /**
   * Marshals the {@link SchemaField} to the writer given.
   * @param node  the XML node
   * @param field  the field to marshal
   * @param writer  the writer
   */
  public static void marshalSchemaField(String node, SchemaField field, HierarchicalStreamWriter writer) {

    // Realtime fields ignore node and always use realtimeField, which is how initSchemaField
    // restores the realtime flag. They never write joinable.
    if (field.isRealTime()) {
      writer.startNode("realtimeField");
      addAttribute(writer, "name", field.getName());
      addAttribute(writer, "displayName", field.getDisplayName());
      addAttribute(writer, "multivalue", field.getMultiValueMode());
      addAttribute(writer, "type", field.getType());
      addAttribute(writer, "default", field.getDefaultValue());

      addAttribute(writer, "indexed", field.isIndexed());
      addAttribute(writer, "stored", field.isStored());
      addAttribute(writer, "facet", field.isFacet());
      addAttribute(writer, "sort", field.isSort());
      addAttribute(writer, "tokenize", field.getTokenizeMode());
      addAttribute(writer, "lowercase", field.getLowerCaseMode());
    } else {
      writer.startNode(node);
      addAttribute(writer, "name", field.getName());
      addAttribute(writer, "displayName", field.getDisplayName());
      addAttribute(writer, "type", field.getType());
      addAttribute(writer, "multivalue", field.getMultiValueMode());
      addAttribute(writer, "default", field.getDefaultValue());

      addAttribute(writer, "indexed", field.isIndexed());
      addAttribute(writer, "stored", field.isStored());
      addAttribute(writer, "facet", field.isFacet());
      addAttribute(writer, "sort", field.isSort());
      addAttribute(writer, "tokenize", field.getTokenizeMode());
      addAttribute(writer, "lowercase", field.getLowerCaseMode());
      // Written only when true; when absent, unmarshal keeps the joinable value the field was
      // built with.
      if (field.isJoinable()) {
        writer.addAttribute("joinable", "true");
      }
    }

    // Marshal the single properties
    if (!field.getProperties().isEmpty()) {
      // An empty property map writes no properties node.
      writer.startNode("properties");

      for (Entry<String, String> prop : field.getProperties().entrySet()) {
        writer.startNode("property");
        addAttribute(writer, "name", prop.getKey());
        addAttribute(writer, "value", prop.getValue());
        writer.endNode();
      }

      writer.endNode();
    }

    // Marshal the include fields
    if (field.getIncludedFieldCount() > 0) {
      // One include-field node per included name, read back one at a time by addIncludeField.
      Iterator<String> iter = field.iterator();

      while (iter.hasNext()) {
        writer.startNode("include-field");
        addAttribute(writer, "name", iter.next());
        writer.endNode();
      }
    }

    // Closes the node opened in either branch, after all of its children.
    writer.endNode();
  }
  
  /**
   * Initializes schema field name and type based on the node type and attributes.
   */
  private static SchemaField initSchemaField(HierarchicalStreamReader reader) {
    String nodeName = reader.getNodeName();
    String name = reader.getAttribute("name");
    String type = reader.getAttribute("type");
    if("realtimeField".equals(nodeName)) {
      SchemaField field = new SchemaField(name, SchemaField.Type.fromExternal(type));
      field.setRealTime(true);
      return field;
    }  else {
      return new SchemaField(name, SchemaField.Type.fromExternal(type));
    }

  }
  
  /**
   * Utility method for getting an index related boolean attribute given a default value to use 
   * if the attribute value is not found. If the value is not a parseable boolean, an
   * {@link IllegalArgumentException} is thrown.
   */
  private static boolean getIndexMode (HierarchicalStreamReader reader, SchemaField field, String attribute, boolean defaultValue) {
    // An absent attribute yields defaultValue; a present but unrecognised value throws rather than
    // falling back.
    String value = reader.getAttribute(attribute);
    if (value != null) {
      return parseBoolean(attribute, value);
    } else {
      return defaultValue;
    }
  }
  
  /**
   * Utility method for getting a boolean attribute including parsing and a default value to use 
   * if the attribute value is not found. If the value is not a parseable boolean, an
   * {@link IllegalArgumentException} is thrown.
   */
  private static boolean parseBoolean (HierarchicalStreamReader reader, String attribute, boolean defaultValue) {
    String value = reader.getAttribute(attribute);
    if (value != null) {
      return parseBoolean(attribute, value);
    } else {
      return defaultValue;
    }
  }
  
  /**
   * Utility method for parsing a (possible) boolean attribute. If the value is not a parseable boolean, an
   * {@link IllegalArgumentException} is thrown.
   */
  private static boolean parseBoolean (String attribute, String value) {
    // Case-insensitive and limited to four words: "Yes" gives true, "no" gives false, "1" throws
    // IllegalArgumentException.
    if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("YES")) {
      return true;
    } else if(value.equalsIgnoreCase("FALSE") || value.equalsIgnoreCase("NO")) {
      return false;
    } else {
      throw new IllegalArgumentException("Illegal value for '" + attribute + "': " + value);
    }
  }
  
  /**
   * Unmarshals the {@link SchemaField} in the stream given.
   */
  @SuppressWarnings("deprecation")
  public static SchemaField unmarshalSchemaField(HierarchicalStreamReader reader) {
    // Must come first: name, type and realtime flag are fixed at construction, and the defaults
    // passed below are read from this new field.
    SchemaField field = initSchemaField(reader);
    
    field.setDisplayName(reader.getAttribute("displayName"));
    field.setDefaultValue(reader.getAttribute("default"));
    // Each default is the field's current value, so an absent attribute leaves that setting as
    // constructed.
    field.setStored(getIndexMode(reader, field, "stored", field.isStored()));
    field.setIndexed(getIndexMode(reader, field, "indexed", field.isIndexed()));
    field.setFacet(getIndexMode(reader, field, "facet", field.isFacet()));
    field.setSort(getIndexMode(reader, field, "sort", field.isSort()));
    field.setJoinable(parseBoolean(reader, "joinable", field.isJoinable()));
    
    String tokenize = reader.getAttribute("tokenize");
    if (tokenize != null) {
      // "auto" restores the automatic mode; any other value must be a boolean word and goes to
      // setTokenized.
      if (tokenize.equalsIgnoreCase("auto")) {
        field.setTokenizeMode(TokenizeMode.AUTO);
      } else { 
        field.setTokenized(parseBoolean("tokenize", tokenize));
      }
    }
    
    String lowercase = reader.getAttribute("lowercase");
    if (lowercase != null) {
      if (lowercase.equalsIgnoreCase("auto")) {
        field.setLowerCaseMode(LowerCaseMode.AUTO);
      } else { 
        field.setLowerCase(parseBoolean("lowercase", lowercase));
      }
    }
    
    String multivalue = reader.getAttribute("multivalue");
    if (multivalue != null) {
      if (multivalue.equalsIgnoreCase("default")) {
        field.setMultiValueMode(MultiValueMode.DEFAULT);
      } else {
        field.setMultiValue(parseBoolean("multivalue", multivalue));
      }
    }
    
    // Child order does not matter; nodes other than properties and include-field are skipped.
    while (reader.hasMoreChildren()) {
      reader.moveDown();

      String node = reader.getNodeName();
      if (node.equals("properties")) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          // Unlike the schema-level reader, children of properties not named property are ignored.
          if (reader.getNodeName().equals("property")) {
            field.addProperty(reader.getAttribute("name"), reader.getAttribute("value"));
          }
          reader.moveUp();
        }
      } else if (node.equals("include-field")) {
        field.addIncludeField(reader.getAttribute("name"));
      }

      reader.moveUp();
    }
    return field;
  }

  /**
   * @param fieldName  the field name
   * @return  True if the field name matches the {@link #LEGAL_FIELD_NAME_PATTERN}
   */
  @Deprecated
  public static boolean isValidFieldName(String fieldName) {
    // Whole-string match: "*_text" and "title.en" pass, "-a" and "a b" fail. A null name throws
    // NullPointerException.
    return fieldName.matches(LEGAL_FIELD_NAME_PATTERN);
  }
  
  
  /**
   * Unparseable values fall back to defaultType instead of throwing.
   */
  public static Type getAttribute(HierarchicalStreamReader reader, String name, Type defaultType) {
    String value = reader.getAttribute(name);
    if (value == null) {
      return defaultType;
    }
    try {
      return SchemaField.Type.fromExternal(value);
    } catch (RuntimeException ex) {
      return defaultType;
    }
  }

  /**
   * Returns a comparable object of the correct type from the reader.
   * 
   * @param reader
   * @param name
   * @param type
   * @return Comparable
   */
  
  public static Comparable getComparable(HierarchicalStreamReader reader, String name, Type type) {
    // An absent attribute gives null and STRING values come back unparsed. Parse errors propagate;
    // for example, "1.5" for INTEGER throws NumberFormatException.
    String value = reader.getAttribute(name);
    if (value == null) {
      return null;
    }
    switch (type) {
    case INTEGER:
      return Integer.valueOf(value);
    case LONG:
      return Long.valueOf(value);
    case DOUBLE:
      return Double.valueOf(value);
    case FLOAT:
      return Float.valueOf(value);
    case POINT:
      return Point.valueOf(value);
    case DATE:
      return DateUtils.parseDate(value);
    case DECIMAL:
      return new BigDecimal(value);
    case MONEY:
      return new BigDecimal(value);
    case STRING:
    default:
      break;
    }
    return value;
  }
}
