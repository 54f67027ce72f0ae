package com.bradato.util.serialization;

import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;
import java.util.Map;

public class FacetResponseConverter extends AbstractConverter
{
    public static final String FACET_RESPONSE = "facetResponse";
    
    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type)
    {
        return FacetResponse.class.equals(type);
    }
    
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        FacetResponse facet = (FacetResponse) source;
        long facetTime = facet.getFacetTime();
        addAttribute(writer, "name", facet.getName());
        addAttribute(writer, "field", facet.getField());
        addAttribute(writer, "displayName", facet.getDisplayName());
        addAttribute(writer, "count", facet.getTotalCount());
        if (facetTime > 0) addAttribute(writer, "time", facetTime);
        
        Iterator<Map.Entry<String, Object>> attrs = facet.attributes().iterator();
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
        
        for (FacetBucket bucket: facet) {
            writer.startNode("bucket");
            context.convertAnother(bucket);
            writer.endNode();
        }
    }
    
    @Override
    public FacetResponse unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        FacetResponse facet = new FacetResponse(reader.getAttribute("name"));
        facet.setField(reader.getAttribute("field"));
        facet.setDisplayName(reader.getAttribute("displayName"));
        facet.setFacetTime(getAttribute(reader, "time", 0L));
        facet.setTotalCount(getAttribute(reader, "count", 0L));
        
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if ("statistics".equals(reader.getNodeName())) {
                facet.setAttribute("min", parseNumber(reader.getAttribute("min")));
                facet.setAttribute("max", parseNumber(reader.getAttribute("max")));
                facet.setAttribute("sum", getAttribute(reader, "sum", 0d));
                facet.setAttribute("sumOfSquares", getAttribute(reader, "sumOfSquares", 0d));
            } else if ("attributes".equals(reader.getNodeName())) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    FacetBucketConverter.addAttribute(reader, context, mapper, facet);
                    reader.moveUp();
                }
            } else if ("bucket".equals(reader.getNodeName())) {
                facet.add((FacetBucket)context.convertAnother(null, FacetBucket.class));
            }
            reader.moveUp();
        }
        return facet;
    }
    
    private static Number parseNumber(String value) 
    {
        return (value != null) ? (value.indexOf('.') != -1 ? (Number) Double.valueOf(value) : (Number) Long.valueOf(value)) : null;
    }
}
