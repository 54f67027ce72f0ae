package com.bradato.util.serialization;

import com.bradato.model.geometry.Point;
import com.bradato.model.query.Query;
import com.bradato.model.request.FacetBucket;
import com.bradato.model.request.FilterBasedBucket;
import com.bradato.model.request.NumericBucket;
import com.bradato.model.request.RangeBucket;
import com.bradato.model.request.StringBucket;
import com.bradato.model.request.facet.DateBucket;
import com.bradato.model.request.facet.SchemaFieldBucket;
import com.bradato.model.schema.SchemaField;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.TimeZone;

/**
 * The element name carries the bucket subtype, using the constants below, so unmarshal needs no
 * separate type attribute.
 */
public class FacetBucketConverter extends AbstractConverter {

  public static final String STRING_BUCKET = "stringBucket";
  public static final String NUMERIC_BUCKET = "numericBucket";
  public static final String RANGE_BUCKET = "rangeBucket";
  public static final String FILTER_BUCKET = "filterBucket";
  public static final String DATE_BUCKET = "dateBucket";
  public static final String SCHEMA_FIELD_BUCKET = "schemaBucket";
  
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
        addAttribute(writer, "value", value);
      }
      addAttribute(writer, "count", nb.getCount());
      
    } else if (bucket instanceof RangeBucket) {
      RangeBucket rb = (RangeBucket)bucket;
      addAttribute(writer, "type", rb.getType());
      addAttribute(writer, "start", (Object) rb.getLowerValue());
      addAttribute(writer, "end", (Object) rb.getUpperValue());
      addAttribute(writer, "ordinal", rb.getOrdinal());
      addAttribute(writer, "count", rb.getCount());
      
    } else if (bucket instanceof FilterBasedBucket) {
      FilterBasedBucket db = (FilterBasedBucket)bucket;
      addAttribute(writer, "ordinal", db.getOrdinal());
      addAttribute(writer, "count", db.getCount());
      @SuppressWarnings("unchecked")
      Query<NumericBucket> filter = db.getQueryFilter();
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
    
    // The label goes last, as element text, after all attributes and any filter child.
    if (bucket.getLabel() != null) {
      writer.setValue(bucket.getLabel());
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

    if (STRING_BUCKET.equals(className)) {
      return new StringBucket(field, getLabel(label, reader), count);
      
    } else if (DATE_BUCKET.equals(className)) {
      String tz = reader.getAttribute("timeZone");
      TimeZone timeZone = tz != null ? TimeZone.getTimeZone(tz) : null;
      // DateBucket takes no label. An unrecognised zone ID yields GMT from TimeZone.getTimeZone,
      // and an absent one yields null.
      return new DateBucket(field, timeZone, getAttribute(reader, "time", 0L), getAttribute(reader, "count", 0L));
      
    } else if (NUMERIC_BUCKET.equals(className)) {
      // The type defaults to INTEGER and controls how the value strings are parsed.
      SchemaField.Type bucketType = SchemaConverter.getAttribute(reader, "type", SchemaField.Type.INTEGER);
      Comparable bucketValue = SchemaConverter.getComparable(reader, "value", bucketType);
      return new NumericBucket(field, getLabel(label, reader), bucketType, bucketValue, count);
      
    } else if (RANGE_BUCKET.equals(className)) {
      SchemaField.Type bucketType = SchemaConverter.getAttribute(reader, "type", SchemaField.Type.INTEGER);
      Comparable start = SchemaConverter.getComparable(reader, "start", bucketType);
      Comparable end = SchemaConverter.getComparable(reader, "end", bucketType); 
      return new RangeBucket(field, getLabel(label, reader), bucketType, start, end, count, ordinal);
      
    } else if (FILTER_BUCKET.equals(className)) {
      if (reader.hasMoreChildren()) {
        reader.moveDown();
        
        Query<NumericBucket> value = 
            (Query<NumericBucket>) context.convertAnother(
                null, 
                getClass(reader, mapper));
        // The reader must be back on the bucket element before getLabel reads its text.
        reader.moveUp();
        return new FilterBasedBucket(field, getLabel(label, reader), value, count, ordinal);
      }
      // The filter child is optional, so a bucket without one is built with a null query.
      return new FilterBasedBucket(field, getLabel(label, reader), null, count, ordinal);
              
    }else if (SCHEMA_FIELD_BUCKET.equals(className)) {
      long valueCount = getAttribute(reader, "values", 0L);
      // SchemaFieldBucket takes no field, so any field attribute or defaultField is ignored here.
      return new SchemaFieldBucket(getLabel(label, reader), count, valueCount);
    }
    
    throw new IllegalArgumentException("unknown FacetBucket type: " + className);
  }

}
