package com.bradato.util.serialization;

import com.bradato.util.BradatoDateFormat;
import com.bradato.util.StringUtils;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the API converters: the mapper of the serializer that registered the converter, and
 * helpers to write and read attributes, typed child nodes, arrays and named properties.
 * Attribute writers skip null values; each attribute reader returns its default when the
 * attribute is absent.
 */
public abstract class AbstractConverter implements Converter {

  /** Separator of the values of a String[] attribute. */
  private static final char ARRAY_SEPARATOR = ',';

  /** Set by the serializer that registers this converter. */
  protected Mapper mapper;

  public AbstractConverter() {
  }

  public void setMapper(Mapper mapper) {
    this.mapper = mapper;
  }

  /* Attributes */

  public static void addAttribute(HierarchicalStreamWriter writer, String name, Object value) {
    if (value != null) {
      writer.addAttribute(name, value.toString());
    }
  }

  public static void addAttribute(HierarchicalStreamWriter writer, String name, boolean value) {
    writer.addAttribute(name, Boolean.toString(value));
  }

  public static void addAttribute(HierarchicalStreamWriter writer, String name, int value) {
    writer.addAttribute(name, Integer.toString(value));
  }

  public static void addAttribute(HierarchicalStreamWriter writer, String name, long value) {
    writer.addAttribute(name, Long.toString(value));
  }

  public static void addAttribute(HierarchicalStreamWriter writer, String name, float value) {
    writer.addAttribute(name, Float.toString(value));
  }

  public static void addAttribute(HierarchicalStreamWriter writer, String name, double value) {
    writer.addAttribute(name, Double.toString(value));
  }

  public static void addAttribute(HierarchicalStreamWriter writer, String name, Date value) {
    if (value != null) {
      writer.addAttribute(name, BradatoDateFormat.formatMilliseconds(value));
    }
  }

  /** Written as a language tag, such as "en-US". */
  public static void addAttribute(HierarchicalStreamWriter writer, String name, Locale value) {
    if (value != null) {
      writer.addAttribute(name, value.toLanguageTag());
    }
  }

  /** The values joined with commas. */
  public static void addAttribute(HierarchicalStreamWriter writer, String name, String[] value) {
    if (value != null) {
      writer.addAttribute(name, StringUtils.join(value, String.valueOf(ARRAY_SEPARATOR)));
    }
  }

  /** Written as the class name. */
  public static void addAttribute(HierarchicalStreamWriter writer, String name, Class<?> value) {
    if (value != null) {
      writer.addAttribute(name, value.getName());
    }
  }

  public static String getAttribute(HierarchicalStreamReader reader, String name, String defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? value : defaultValue;
  }

  public static boolean getAttribute(HierarchicalStreamReader reader, String name, boolean defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }

  public static int getAttribute(HierarchicalStreamReader reader, String name, int defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Integer.parseInt(value) : defaultValue;
  }

  public static long getAttribute(HierarchicalStreamReader reader, String name, long defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Long.parseLong(value) : defaultValue;
  }

  public static float getAttribute(HierarchicalStreamReader reader, String name, float defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Float.parseFloat(value) : defaultValue;
  }

  public static double getAttribute(HierarchicalStreamReader reader, String name, double defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Double.parseDouble(value) : defaultValue;
  }

  public static Boolean getAttribute(HierarchicalStreamReader reader, String name, Boolean defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Boolean.valueOf(value) : defaultValue;
  }

  public static Integer getAttribute(HierarchicalStreamReader reader, String name, Integer defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Integer.valueOf(value) : defaultValue;
  }

  public static Date getAttribute(HierarchicalStreamReader reader, String name, Date defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? BradatoDateFormat.parse(value) : defaultValue;
  }

  public static Locale getAttribute(HierarchicalStreamReader reader, String name, Locale defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? Locale.forLanguageTag(value) : defaultValue;
  }

  public static String[] getAttribute(HierarchicalStreamReader reader, String name, String[] defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? StringUtils.split(value, ARRAY_SEPARATOR) : defaultValue;
  }

  @SuppressWarnings("unchecked")
  public static <T> Class<? extends T> getAttribute(HierarchicalStreamReader reader, String name, Class<? extends T> defaultValue) {
    String value = reader.getAttribute(name);
    if (value == null) {
      return defaultValue;
    }
    try {
      return (Class<? extends T>) Class.forName(value, true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unknown class in attribute " + name + ": " + value, e);
    }
  }

  /**
   * The attribute's text, or the default's name; the caller turns it back into its enum.
   */
  public static String getAttribute(HierarchicalStreamReader reader, String name, Enum<?> defaultValue) {
    String value = reader.getAttribute(name);
    return value != null ? value : (defaultValue != null ? defaultValue.toString() : null);
  }

  /* Classes and aliases */

  /** The element name the mapper gives the object's class. */
  public static String getAlias(Object o, Mapper mapper) {
    return getAlias(o.getClass(), mapper);
  }

  public static String getAlias(Class<?> type, Mapper mapper) {
    return mapper.serializedClass(type);
  }

  /** The class named by the "class" attribute of the current node, else by the node's name. */
  @SuppressWarnings("rawtypes")
  public static Class getClass(HierarchicalStreamReader reader, Mapper mapper) {
    return mapper.realClass(getClassName(reader));
  }

  @SuppressWarnings("rawtypes")
  public static Class getClass(Mapper mapper, String aliasOrClassName) {
    return mapper.realClass(aliasOrClassName);
  }

  /** The "class" attribute of the current node, else the node's name. */
  public static String getClassName(HierarchicalStreamReader reader) {
    String className = reader.getAttribute("class");
    return className != null ? className : reader.getNodeName();
  }

  /* Typed nodes */

  /** Writes the object as an element named by its alias; nothing for null. */
  public static void marshalNode(Object o, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    if (o != null) {
      writer.startNode(getAlias(o, mapper));
      context.convertAnother(o);
      writer.endNode();
    }
  }

  public void marshalNode(Object o, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshalNode(o, writer, context, mapper);
  }

  /** Reads the current element as the class its name or "class" attribute gives. */
  @SuppressWarnings("unchecked")
  public static <T> T unmarshalNode(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, Class<T> expected) {
    return (T) context.convertAnother(null, getClass(reader, mapper));
  }

  @SuppressWarnings("unchecked")
  public <T> T unmarshalNode(Object parent, HierarchicalStreamReader reader, UnmarshallingContext context, Class<T> expected) {
    return (T) context.convertAnother(parent, getClass(reader, mapper));
  }

  /** Reads the current element as the given type. */
  @SuppressWarnings("unchecked")
  public <T> T unmarshalNode(HierarchicalStreamReader reader, UnmarshallingContext context, Class<T> type) {
    return (T) context.convertAnother(null, type);
  }

  /** Writes the object's content into the current node. */
  public static void writeSubObject(HierarchicalStreamWriter writer, MarshallingContext context, Object o) {
    if (o != null) {
      context.convertAnother(o);
    }
  }

  /** Writes the object's content into a child node of that name; nothing for null. */
  public static void writeSubObject(HierarchicalStreamWriter writer, MarshallingContext context, String nodeName, Object o) {
    if (o != null) {
      writer.startNode(nodeName);
      context.convertAnother(o);
      writer.endNode();
    }
  }

  /** Reads the current node as the given type. */
  @SuppressWarnings("unchecked")
  public static <T> T readSubObject(HierarchicalStreamReader reader, UnmarshallingContext context, Object parent, Class<T> type) {
    return (T) context.convertAnother(parent, type);
  }

  /** Writes the throwable into a child node that names its class; nothing for null. */
  public void writeThrowable(HierarchicalStreamWriter writer, MarshallingContext context, String nodeName, Throwable t) {
    if (t != null) {
      writer.startNode(nodeName);
      writer.addAttribute("class", getAlias(t, mapper));
      context.convertAnother(t);
      writer.endNode();
    }
  }

  public Throwable readThrowable(HierarchicalStreamReader reader, UnmarshallingContext context, Object parent) {
    return (Throwable) context.convertAnother(parent, getClass(reader, mapper));
  }

  /* Arrays */

  /** A wrapper element holding each item as an element named by its alias. */
  public static void marshalArray(HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper, String nodeName, Object[] items) {
    writer.startNode(nodeName);
    for (Object item : items) {
      marshalNode(item, writer, context, mapper);
    }
    writer.endNode();
  }

  /** Reads each child of the current (wrapper) element. */
  @SuppressWarnings("unchecked")
  public static <T> T[] unmarshalArray(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, Class<T> type) {
    List<T> items = unmarshalList(reader, context, mapper, type);
    return items.toArray((T[]) Array.newInstance(type, items.size()));
  }

  public static <T> List<T> unmarshalList(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, Class<T> type) {
    List<T> items = new ArrayList<>();
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      items.add(unmarshalNode(reader, context, mapper, type));
      reader.moveUp();
    }
    return items;
  }

  /* Named properties */

  /**
   * Writes each entry as an element of that name with a "name" attribute; a non-null value is
   * written inside it, with its alias in a "class" attribute.
   */
  public void marshalProperties(HierarchicalStreamWriter writer, MarshallingContext context, String nodeName, Iterator<Map.Entry<String, Object>> properties) {
    while (properties.hasNext()) {
      Map.Entry<String, Object> p = properties.next();
      writer.startNode(nodeName);
      addAttribute(writer, "name", p.getKey());
      Object value = p.getValue();
      if (value != null) {
        writer.addAttribute("class", getAlias(value, mapper));
        context.convertAnother(value);
      }
      writer.endNode();
    }
  }

  /** The name of the property element the reader is on. */
  public String unmarshalPropertyName(HierarchicalStreamReader reader) {
    return reader.getAttribute("name");
  }

  /** The value of the property element the reader is on; null when it has no class. */
  public Object unmarshalPropertyValue(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String type = reader.getAttribute("class");
    return type != null ? context.convertAnother(null, getClass(mapper, type)) : null;
  }
}
