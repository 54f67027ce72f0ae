package com.bradato.util.serialization;

import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts facet responses to and from XML.
 *
 */
public class FacetResponseConverter extends AbstractConverter {

    /**
     * Class name used for facet responses.
     */
    public static final String FACET_RESPONSE = "facetResponse";
    
    @Override
    public boolean canConvert(Class type) {
        // Uses equals, so subclasses of FacetResponse are not handled here.
        return FacetResponse.class.equals(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        FacetResponse facet = (FacetResponse)source;
        long facetTime = facet.getFacetTime();
        addAttribute(writer, "name", facet.getName());
        addAttribute(writer, "field", facet.getField());
        addAttribute(writer, "displayName", facet.getDisplayName());
        addAttribute(writer, "count", facet.getTotalCount());
        // Only positive times are written; unmarshal defaults to 0, so zero or negative times read
        // back as 0.
        if (facetTime > 0) {
            addAttribute(writer, "time", facetTime);
        }
        Iterator<Map.Entry<String, Object>> attrs = facet.attributes().iterator();
        // The attributes wrapper is written only when at least one attribute exists.
        if (attrs.hasNext()) {
            writer.startNode("attributes");
            while (attrs.hasNext()) {
                Map.Entry<String, Object> entry = attrs.next();
                // Node is named after the value's class alias; unmarshal resolves it back with
                // realClass.
                writer.startNode(mapper.serializedClass(entry.getValue().getClass()));
                writer.addAttribute("name", entry.getKey());
                context.convertAnother(entry.getValue());
                writer.endNode();
            }
            writer.endNode();
        }
        for (FacetBucket bucket : facet) {
            writer.startNode("bucket");
            context.convertAnother(bucket);
            writer.endNode();
        }
    }

    @Override
    public FacetResponse unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        FacetResponse facet = new FacetResponse(reader.getAttribute("name"));
        facet.setField(reader.getAttribute("field"));
        facet.setDisplayName(reader.getAttribute("displayName"));
        facet.setFacetTime(getAttribute(reader, "time", 0L));
        facet.setTotalCount(getAttribute(reader, "count", 0L));
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // marshal never writes this node; it is read into the min, max, sum and sumOfSquares
            // attributes.
            if ("statistics".equals(reader.getNodeName())) {
                facet.setAttribute("min", parseNumber(reader.getAttribute("min")));
                facet.setAttribute("max", parseNumber(reader.getAttribute("max")));
                facet.setAttribute("sum", Double.valueOf(getAttribute(reader, "sum", 0.0d)));
                facet.setAttribute("sumOfSquares", Double.valueOf(getAttribute(reader, "sumOfSquares", 0.0d)));
            } else if ("attributes".equals(reader.getNodeName())) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    String attrName = reader.getAttribute("name");
                    Class<?> attrType = mapper.realClass(reader.getNodeName());
                    // Only primitive, String, Boolean, Date and Number types are converted;
                    // anything else is rejected before conversion.
                    if (!isAttributeType(attrType)) {
                        throw new IllegalArgumentException("unsupported facet attribute type: " + reader.getNodeName());
                    }
                    Object attrValue = context.convertAnother(null, attrType);
                    // Values of other accepted types are stored as strings; a null value is
                    // skipped.
                    if (attrValue instanceof Date) {
                        facet.setAttribute(attrName, (Date)attrValue);
                    } else if (attrValue instanceof Number) {
                        facet.setAttribute(attrName, (Number)attrValue);
                    } else if (attrValue instanceof Boolean) {
                        facet.setAttribute(attrName, (Boolean)attrValue);
                    } else if (attrValue != null) {
                        facet.setAttribute(attrName, attrValue.toString());
                    }
                    reader.moveUp();
                }
            } else if ("bucket".equals(reader.getNodeName())) {
                // Children with any other name are ignored.
                FacetBucket bucket = (FacetBucket)context.convertAnother(null, FacetBucket.class);
                facet.add(bucket);
            }
            reader.moveUp();
        }        
        
        return facet;
    }

    
    private static boolean isAttributeType(Class<?> type) {
        return type != null && (type.isPrimitive() || String.class.equals(type) || Boolean.class.equals(type)
                || Date.class.isAssignableFrom(type) || Number.class.isAssignableFrom(type));
    }

    /**
     * Returns null for null input; "3.5" gives Double 3.5 and "12" gives Long 12.
     */
    private static Number parseNumber(String value) {
        if (value != null) {
            // Only a '.' selects Double, so "1e3" goes to Long.parseLong and throws
            // NumberFormatException.
            if (value.indexOf('.') != -1) {
                return Double.parseDouble(value);
            } else {
                return Long.parseLong(value);
            }
        }
        return null;
    }
    
}
