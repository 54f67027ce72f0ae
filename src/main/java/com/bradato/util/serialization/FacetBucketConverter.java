package com.bradato.util.serialization;

import com.bradato.model.geometry.Point;
import com.bradato.model.query.Query;
import com.bradato.model.request.FacetBucket;
import com.bradato.model.request.FilterBasedBucket;
import com.bradato.model.request.NumericBucket;
import com.bradato.model.request.RangeBucket;
import com.bradato.model.request.StringBucket;
import com.bradato.model.request.facet.DateBucket;
import com.bradato.model.request.facet.FacetBuckets;
import com.bradato.model.request.facet.SchemaFieldBucket;
import com.bradato.model.schema.SchemaField;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * The element name carries the bucket subtype, using the constants below, so unmarshal needs no
 * separate type attribute. The buckets of a child facet go in a "children" element, which also
 * carries that facet's name, field, display name and typed attributes.
 */
public class FacetBucketConverter extends AbstractConverter {

  public static final String STRING_BUCKET = "stringBucket";
  public static final String NUMERIC_BUCKET = "numericBucket";
  public static final String RANGE_BUCKET = "rangeBucket";
  public static final String FILTER_BUCKET = "filterBucket";
  public static final String DATE_BUCKET = "dateBucket";
  public static final String SCHEMA_FIELD_BUCKET = "schemaBucket";
  public static final String CHILDREN = "children";
  public static final String ATTRIBUTES = "attributes";
  
  @SuppressWarnings("rawtypes")
  @Override
  public boolean canConvert(java.lang.Class type) {
    return FacetBucket.class.isAssignableFrom(type);
  }

  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((FacetBucket)source, writer, context, mapper, true);
  }

  @Override
  public FacetBucket unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper, null);
  }
  
  /**
   * With fields false the "field" attribute is omitted, and the reader must supply it through
   * defaultField.
   */
  public static void marshalNode(FacetBucket bucket, HierarchicalStreamWriter writer, MarshallingContext context, 
      Mapper mapper, boolean fields) {
    if (bucket != null) {
      writer.startNode(getAlias(bucket, mapper));
      marshal(bucket, writer, context, mapper, fields);
      writer.endNode();
    }
  }

  @SuppressWarnings("rawtypes")
  public static void marshal(FacetBucket bucket, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper, boolean fields) {
    if (fields) {
      addAttribute(writer, "field", bucket.getField());
    }
    // A null label is written as the marker attribute "(null)" because a real label is stored as
    // element text. getLabel maps the marker back to null.
    if (bucket.getLabel() == null) {
      writer.addAttribute("label", "(null)");
    }
    
    // The first matching branch wins. A bucket matching none gets only field and label.
    if (bucket instanceof StringBucket) {
      addAttribute(writer, "count", bucket.getCount());
      
    } else if (bucket instanceof DateBucket) {
      DateBucket db = (DateBucket)bucket;
      addAttribute(writer, "time", db.getTime());
      if (db.getTimeZone() != null) {
        addAttribute(writer, "timeZone", db.getTimeZone().getID());
      }
      addAttribute(writer, "count", db.getCount());
      
    } else if (bucket instanceof NumericBucket) {
      NumericBucket nb = (NumericBucket)bucket;
      Comparable value = nb.getSortValue();

      addAttribute(writer, "type", nb.getType());
      // Point values are written as a hex string instead of through the generic attribute path.
      if (value instanceof Point) {
        addAttribute(writer, "value", ((Point) value).toHexString());
      } else {
        addValueAttribute(writer, "value", value);
      }
      addAttribute(writer, "count", nb.getCount());
      
    } else if (bucket instanceof RangeBucket) {
      RangeBucket rb = (RangeBucket)bucket;
      addAttribute(writer, "type", rb.getType());
      addValueAttribute(writer, "start", rb.getLowerValue());
      addValueAttribute(writer, "end", rb.getUpperValue());
      addAttribute(writer, "ordinal", rb.getOrdinal());
      addAttribute(writer, "count", rb.getCount());
      
    } else if (bucket instanceof FilterBasedBucket) {
      FilterBasedBucket fb = (FilterBasedBucket)bucket;
      addAttribute(writer, "ordinal", fb.getOrdinal());
      addAttribute(writer, "count", fb.getCount());
      @SuppressWarnings("unchecked")
      Query<NumericBucket> filter = fb.getQueryFilter();
      if (filter != null) {
        writer.startNode(AbstractConverter.getAlias(filter, mapper));
        context.convertAnother(filter);
        writer.endNode();
      }
    }  else if (bucket instanceof SchemaFieldBucket) {
      SchemaFieldBucket b = (SchemaFieldBucket)bucket;
      addAttribute(writer, "count", b.getCount());
      addAttribute(writer, "values", b.getValueCount());

    }

    // The child facet follows any filter child. Its buckets keep their own field.
    FacetBuckets children = bucket.getChildren();
    if (children != null) {
      writer.startNode(CHILDREN);
      addAttribute(writer, "name", children.getName());
      addAttribute(writer, "field", children.getField());
      addAttribute(writer, "displayName", children.getDisplayName());
      marshalAttributes(children, writer, context, mapper);
      for (FacetBucket child : children) {
        marshalNode(child, writer, context, mapper, true);
      }
      writer.endNode();
    }
    
    // The label goes last, as element text, after all attributes and any filter or children child.
    if (bucket.getLabel() != null) {
      writer.setValue(bucket.getLabel());
    }
  }

  /**
   * Writes a date in the platform's form, which SchemaConverter.getComparable reads back, and any
   * other value by its toString.
   */
  private static void addValueAttribute(HierarchicalStreamWriter writer, String name, Object value) {
    if (value instanceof Date) {
      addAttribute(writer, name, (Date) value);
    } else {
      addAttribute(writer, name, value);
    }
  }

  /**
   * Reads the label attribute when present, turning the marker "(null)" into null. Otherwise it
   * returns the element text.
   */
  private final static String getLabel(String label, HierarchicalStreamReader reader) {
    if (label != null) {
      return label.equals("(null)") ? null : label;
    }
    return reader.getValue();
  }

  @SuppressWarnings("unchecked")
  public static FacetBucket unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, String defaultField) {
    String className = getClassName(reader);
    String field = getAttribute(reader, "field", defaultField);
    long count = getAttribute(reader, "count", 0L);
    int ordinal = getAttribute(reader, "ordinal", -1);
    String label = reader.getAttribute("label");
    // Every attribute is read before the child nodes, after which the reader no longer gives them.
    // The type defaults to INTEGER and controls how the value strings are parsed.
    String tz = reader.getAttribute("timeZone");
    long time = getAttribute(reader, "time", 0L);
    long valueCount = getAttribute(reader, "values", 0L);
    SchemaField.Type bucketType = SchemaConverter.getAttribute(reader, "type", SchemaField.Type.INTEGER);
    Comparable bucketValue = SchemaConverter.getComparable(reader, "value", bucketType);
    Comparable start = SchemaConverter.getComparable(reader, "start", bucketType);
    Comparable end = SchemaConverter.getComparable(reader, "end", bucketType); 

    // The child nodes: the optional filter of a filter bucket and the optional child facet. The
    // reader must be back on the bucket element before getLabel reads its text.
    Query<NumericBucket> filter = null;
    FacetBuckets children = null;
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      if (CHILDREN.equals(reader.getNodeName())) {
        children = unmarshalChildren(reader, context, mapper);
      } else {
        filter = (Query<NumericBucket>) context.convertAnother(null, getClass(reader, mapper));
      }
      reader.moveUp();
    }

    if (STRING_BUCKET.equals(className)) {
      return new StringBucket(field, getLabel(label, reader), count).setChildren(children);
      
    } else if (DATE_BUCKET.equals(className)) {
      TimeZone timeZone = tz != null ? TimeZone.getTimeZone(tz) : null;
      // DateBucket takes no label. An unrecognised zone ID yields GMT from TimeZone.getTimeZone,
      // and an absent one yields null.
      return new DateBucket(field, timeZone, time, count).setChildren(children);
      
    } else if (NUMERIC_BUCKET.equals(className)) {
      return new NumericBucket(field, getLabel(label, reader), bucketType, bucketValue, count).setChildren(children);
      
    } else if (RANGE_BUCKET.equals(className)) {
      return new RangeBucket(field, getLabel(label, reader), bucketType, start, end, count, ordinal).setChildren(children);
      
    } else if (FILTER_BUCKET.equals(className)) {
      // The filter child is optional, so a bucket without one is built with a null query.
      return new FilterBasedBucket(field, getLabel(label, reader), filter, count, ordinal).setChildren(children);
              
    }else if (SCHEMA_FIELD_BUCKET.equals(className)) {
      // SchemaFieldBucket takes no field, so any field attribute or defaultField is ignored here.
      return new SchemaFieldBucket(getLabel(label, reader), count, valueCount).setChildren(children);
    }
    
    throw new IllegalArgumentException("unknown FacetBucket type: " + className);
  }

  /**
   * Reads the "children" element the reader is on.
   */
  private static FacetBuckets unmarshalChildren(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    FacetBuckets children = new FacetBuckets();
    children.setName(reader.getAttribute("name"));
    children.setField(reader.getAttribute("field"));
    children.setDisplayName(reader.getAttribute("displayName"));
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      if (ATTRIBUTES.equals(reader.getNodeName())) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          addAttribute(reader, context, mapper, children);
          reader.moveUp();
        }
      } else {
        children.add(unmarshal(reader, context, mapper, null));
      }
      reader.moveUp();
    }
    return children;
  }

  /**
   * Writes the typed attributes, if there are any, as an "attributes" element holding one
   * element for each, named by the class of its value and carrying its name.
   */
  public static void marshalAttributes(FacetBuckets buckets, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    Iterator<Map.Entry<String, Object>> attrs = buckets.attributes().iterator();
    if (attrs.hasNext()) {
      writer.startNode(ATTRIBUTES);
      while (attrs.hasNext()) {
        Map.Entry<String, Object> entry = attrs.next();
        writer.startNode(mapper.serializedClass(entry.getValue().getClass()));
        writer.addAttribute("name", entry.getKey());
        context.convertAnother(entry.getValue());
        writer.endNode();
      }
      writer.endNode();
    }
  }

  /**
   * Reads the attribute element the reader is on into the buckets. Only string, boolean, number
   * and date values are accepted; values of other simple types are kept as strings.
   *
   * @throws IllegalArgumentException if the element names another type
   */
  public static void addAttribute(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, FacetBuckets b) {
    String name = reader.getAttribute("name");
    Class<?> type = mapper.realClass(reader.getNodeName());
    if (!isAttributeType(type)) {
      throw new IllegalArgumentException("unsupported facet attribute type: " + reader.getNodeName());
    }
    Object value = context.convertAnother(null, type);
    if (value instanceof Date) {
      b.setAttribute(name, (Date) value);
    } else if (value instanceof Number) {
      b.setAttribute(name, (Number) value);
    } else if (value instanceof Boolean) {
      b.setAttribute(name, (Boolean) value);
    } else if (value != null) {
      b.setAttribute(name, value.toString());
    }
  }

  private static boolean isAttributeType(Class<?> type) {
    return type != null && (type.isPrimitive() || String.class.equals(type) || Boolean.class.equals(type)
        || Date.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type));
  }

}
