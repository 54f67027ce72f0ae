package com.bradato.util.serialization;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetBuckets;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.QueryFacetBucket;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.SchemaFieldBucket;
import com.bradato.sdk.search.query.Query;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts every FacetBucket subtype to one element shape. Unmarshal chooses the subtype from
 * which attributes and child elements are present, so marshal and unmarshal must keep the same
 * element and attribute names.
 */
public class FacetBucketConverter extends AbstractConverter {

    /*
     * (non-Javadoc)
     *
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert (java.lang.Class)
     */
    @Override
    public boolean canConvert(Class type) {
        // Uses isAssignableFrom so that QueryFacetBucket, RangeFacetBucket and SchemaFieldBucket
        // are handled here too, not only the base class.
        return FacetBucket.class.isAssignableFrom(type);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object
     * , com.thoughtworks.xstream.io.HierarchicalStreamWriter,
     * com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        FacetBucket bucket = (FacetBucket) source;

        // XStream needs attributes added before any child node is started, so count is written
        // first.
        writer.addAttribute("count", Long.toString(bucket.getCount()));

        //Write out the label
        if (bucket instanceof QueryFacetBucket) {
            String label = ((QueryFacetBucket)bucket).getLabel();
            if (label != null) {
                writer.startNode("label");
                writer.setValue(label);
                writer.endNode();
            }
        }

        Object value = bucket.getValue();

        // This check comes before the value type checks. On read, the presence of the "field"
        // attribute alone turns the bucket back into a SchemaFieldBucket, whatever else is
        // present.
        if (bucket instanceof SchemaFieldBucket) {
            addAttribute(writer, "field", String.valueOf(value));
            addAttribute(writer, "values", ((SchemaFieldBucket)bucket).getValueCount());
        } else if (value instanceof FacetRange) {
            // The range's own label is written as the same "label" element a QueryFacetBucket
            // uses. On read it is copied back into the range.
            FacetRange range = (FacetRange) value;
            if (range.getLabel() != null) {
                writer.startNode("label");
                writer.setValue(range.getLabel());
                writer.endNode();
            }
            writer.startNode("min");
            convertValue(range.getMinValue(), writer, context, mapper);
            writer.endNode();
            writer.startNode("max");
            convertValue(range.getMaxValue(), writer, context, mapper);
            writer.endNode();
        }
        else if (value instanceof Query) {
            writer.startNode("filter");
            // The inner element is named by the query's class alias so that unmarshal can resolve
            // the concrete Query class from the element name.
            writer.startNode(getAlias(value, mapper));
            context.convertAnother((Query) value);
            writer.endNode();
            writer.endNode();
        } else if (value != null) {
            writer.startNode("value");
            convertValue(value, writer, context, mapper);
            writer.endNode();
        }

        //Write out any children
        FacetBuckets children = bucket.getChildren();
        if (children != null) {
            writer.startNode("children");
            addAttribute(writer, "name", children.getName());
            addAttribute(writer, "field", children.getField());
            addAttribute(writer, "displayName", children.getDisplayName());

            Iterator<Map.Entry<String, Object>> attrs = children.attributes().iterator();
            if (attrs.hasNext()){
                writer.startNode("attributes");
                while (attrs.hasNext()) {
                    Map.Entry<String, Object> entry = attrs.next();
                    // Each attribute element is named by its value's serialized class, and the key
                    // goes in "name". addAttribute(reader, ...) reverses both.
                    writer.startNode(mapper.serializedClass(entry.getValue().getClass()));
                    writer.addAttribute("name", entry.getKey());
                    context.convertAnother(entry.getValue());
                    writer.endNode();
                }
                writer.endNode();
            }

            for (FacetBucket child : children) {
                writer.startNode("bucket");
                context.convertAnother(child);
                writer.endNode();
            }

            writer.endNode();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks
     * .xstream.io.HierarchicalStreamReader,
     * com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public FacetBucket unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // A missing count or values attribute reads as 0.
        String field = reader.getAttribute("field");
        long count = getAttribute(reader, "count", 0L);
        long valueCount = getAttribute(reader, "values", 0L);
        String label = null;
        Object value = null;
        FacetRange range = null;
        Query filter = null;
        FacetBuckets children = null;

        while (reader.hasMoreChildren()) {
            reader.moveDown();

            String nodeName = reader.getNodeName();

            if (nodeName.equals("label")) {
                label = reader.getValue();
            } else if (nodeName.equals("filter")) {
                // The filter element holds exactly one child, and that child's name is the Query
                // class alias.
                reader.moveDown();
                filter = (Query) context.convertAnother(null, mapper
                        .realClass(reader.getNodeName()));
                reader.moveUp();
            } else if (nodeName.equals("value")) {
                value = convertValue(reader, context, mapper);
            } else if (nodeName.equals("min")) {
                // min and max share one range, so they may appear in either order or alone.
                range = range == null ? new FacetRange() : range;
                Object min = convertValue(reader, context, mapper);
                // Only Number or Date bounds are accepted. A bound written as class="null" leaves
                // that side unset.
                if (min instanceof Number) {
                    range.setMinValue((Number) min);
                } else if (min instanceof Date) {
                    range.setMinValue((Date) min);
                } else if (min != null) {
                    throw new IllegalArgumentException("Illegal Range Value: " + min);
                }
            } else if (nodeName.equals("max")) {
                range = range == null ? new FacetRange() : range;
                Object max = convertValue(reader, context, mapper);
                if (max instanceof Number) {
                    range.setMaxValue((Number) max);
                } else if (max instanceof Date) {
                    range.setMaxValue((Date) max);
                } else if (max != null) {
                    throw new IllegalArgumentException("Illegal Range Value: " + max);
                }
            } else if (nodeName.equals("children")){
                children = new FacetBuckets();
                children.setName(reader.getAttribute("name"));
                children.setField(reader.getAttribute("field"));
                children.setDisplayName(reader.getAttribute("displayName"));

                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    // Child elements other than attributes and bucket are skipped.
                    if (reader.getNodeName().equals("attributes")) {
                        while (reader.hasMoreChildren()) {
                            reader.moveDown();
                            addAttribute(reader, context, mapper, children);
                            reader.moveUp();
                        }
                    } else if (reader.getNodeName().equals("bucket")) {
                        children.add((FacetBucket) context.convertAnother(null, FacetBucket.class));
                    }
                    reader.moveUp();
                }
            }

            reader.moveUp();
        }


        // The order decides the subtype when several parts are present: filter, then field, then
        // range, then value type, then label.
        if (filter != null) {
            return new QueryFacetBucket(label, filter, count).setChildren(children);
        } else if (field != null) {
            return new SchemaFieldBucket(field, count, valueCount).setChildren(children);
        } else if (range != null) {
            range.setLabel(label);
            return new RangeFacetBucket(range, count).setChildren(children);
        } else if (value instanceof Number) {
            return new FacetBucket((Number) value, count).setChildren(children);
        } else if (value instanceof Date) {
            return new FacetBucket((Date) value, count).setChildren(children);
        } else if (value instanceof Boolean) {
            return new FacetBucket((Boolean) value, count).setChildren(children);
        } else if (value instanceof Point) {
            return new FacetBucket((Point) value, count).setChildren(children);
        } else if (value != null) {
            // A value of any other type comes back as its string form.
            return new FacetBucket(value.toString(), count).setChildren(children);
        } else if (label != null) {
            return new QueryFacetBucket(label, null, count).setChildren(children);
        } else {
            return new FacetBucket((String) null, count).setChildren(children);
        }
    }

    public static void addAttribute(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, FacetBuckets b){
        String name = reader.getAttribute("name");
        Object value = context.convertAnother(null, mapper.realClass(reader.getNodeName()));
        b.setAttribute(name, value);
    }

    static void convertValue(Object value, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
        // Strings get no class attribute. The reader treats a missing class as String, which keeps
        // the common case short.
        if (value instanceof String) {
            context.convertAnother(value);
        } else if (value != null) {
            writer.addAttribute("class", getAlias(value, mapper));
            context.convertAnother(value);
        } else {
            //Must add an attribute because we are not adding a child for a null value
            // and therefore we can only tell the difference between a null and String value using the class attribute.
            writer.addAttribute("class", "null");
        }
    }

    /**
     * Mirrors the writer: no class attribute means String, class="null" means null, and any other
     * value is a mapper alias.
     */
    static Object convertValue(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
        String cls = reader.getAttribute("class");

        if (cls == null) {
            return context.convertAnother(null, String.class);
        } else if (cls.equals("null")) {
            return null;
        }

        return context.convertAnother(null, (mapper
                .realClass(cls)));
    }
}
