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

public class FacetBucketConverter extends AbstractConverter
{
    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type)
    {
        return FacetBucket.class.isAssignableFrom(type);
    }
    
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        FacetBucket bucket = (FacetBucket) source;
        writer.addAttribute("count", Long.toString(bucket.getCount()));
        if (bucket instanceof QueryFacetBucket) {
            String label = ((QueryFacetBucket) bucket).getLabel();
            if (label != null) {
                writer.startNode("label");
                writer.setValue(label);
                writer.endNode();
            }
        }
        
        Object value = bucket.getValue();
        if (bucket instanceof SchemaFieldBucket) {
            addAttribute(writer, "field", String.valueOf(value));
            addAttribute(writer, "values", ((SchemaFieldBucket) bucket).getValueCount());
        } else if (value instanceof FacetRange) {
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
        } else if (value instanceof Query) {
            writer.startNode("filter");
            writer.startNode(getAlias(value, mapper));
            context.convertAnother((Query) value);
            writer.endNode();
            writer.endNode();
        } else if (value != null) {
            writer.startNode("value");
            convertValue(value, writer, context, mapper);
            writer.endNode();
        }
        
        FacetBuckets children = bucket.getChildren();
        if (children != null) {
            writer.startNode("children");
            addAttribute(writer, "name", children.getName());
            addAttribute(writer, "field", children.getField());
            addAttribute(writer, "displayName", children.getDisplayName());
            
            Iterator<Map.Entry<String, Object>> attrs = children.attributes().iterator();
            if (attrs.hasNext()) {
                writer.startNode("attributes");
                while (attrs.hasNext()) {
                    Map.Entry<String, Object> entry = attrs.next();
                    writer.startNode(mapper.serializedClass(entry.getValue().getClass()));
                    writer.addAttribute("name", entry.getKey());
                    context.convertAnother(entry.getValue());
                    writer.endNode();
                }
                writer.endNode();
            }
            
            for (FacetBucket b: children) {
                writer.startNode("bucket");
                context.convertAnother(b);
                writer.endNode();
            }
            writer.endNode();
        }
    }
    
    @Override
    public FacetBucket unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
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
                reader.moveDown();
                filter = (Query) context.convertAnother(null, mapper.realClass(reader.getNodeName()));
                reader.moveUp();
            } else if (nodeName.equals("value")) {
                value = convertValue(reader, context, mapper);
            } else if (nodeName.equals("min")) {
                range = range == null ? new FacetRange() : range;
                Object min = convertValue(reader, context, mapper);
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
            } else if (nodeName.equals("children")) {
                children = new FacetBuckets();
                children.setName(reader.getAttribute("name"));
                children.setField(reader.getAttribute("field"));
                children.setDisplayName(reader.getAttribute("displayName"));
                
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (reader.getNodeName().equals("attributes")) {
                        reader.moveDown();
                        addAttribute(reader, context, mapper, children);
                        reader.moveUp();
                    } else if (reader.getNodeName().equals("bucket")) {
                        children.add((FacetBucket)context.convertAnother(null, FacetBucket.class));
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        
        if (filter != null) return new QueryFacetBucket(label, filter, count).setChildren(children);
        else if (field != null) return new SchemaFieldBucket(field, count, valueCount).setChildren(children);
        else if (range != null) { range.setLabel(label); return new RangeFacetBucket(range, count).setChildren(children); }
        else if (value instanceof Number) return new FacetBucket((Number) value, count).setChildren(children);
        else if (value instanceof Date) return new FacetBucket((Date) value, count).setChildren(children);
        else if (value instanceof Boolean) return new FacetBucket((Boolean) value, count).setChildren(children);
        else if (value instanceof Point) return new FacetBucket((Point)value, count).setChildren(children);
        else if (value != null) return new FacetBucket(value.toString(), count).setChildren(children);
        else if (label != null) return new QueryFacetBucket(label, null, count).setChildren(children);
        else return new FacetBucket((String) null, count).setChildren(children);
    }
    
    public static void addAttribute(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, FacetBuckets b)
    {
        String name = reader.getAttribute("name");
        Object value = context.convertAnother(null, mapper.realClass(reader.getNodeName()));
        b.setAttribute(name, value);
    }
    

    static void convertValue(Object value, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper)
    {
        if (value instanceof String) {
            context.convertAnother(value); // Assume default type without annotation if String.
        } else if (value != null) {
            writer.addAttribute("class", getAlias(value, mapper));
            context.convertAnother(value);
        } else {
            writer.addAttribute("class", "null");
        }
    }
    
    static Object convertValue(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper)
    {
        String cls = reader.getAttribute("class");
        if (cls == null) { // if the class isn't specified default to String
            return context.convertAnother(null, String.class);
        } else if (cls.equals("null")) {
            return null;
        } else {
            return context.convertAnother(null, mapper.realClass(cls));
        }
    }
}
