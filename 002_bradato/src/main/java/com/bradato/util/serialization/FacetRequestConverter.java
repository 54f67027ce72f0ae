package com.bradato.util.serialization;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.facet.SchemaFacetRequest;
import com.bradato.sdk.search.facet.ScopeFacetRequest;
import com.bradato.sdk.search.facet.ShallowMode;
import com.bradato.sdk.search.query.Query;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FacetRequestConverter extends AbstractConverter
{
    public static final String FACET_REQUEST = "facetRequest";
    
    public static final String RANGE_FACET_REQUEST = "rangeFacetRequest";
    
    public static final String FILTER_BASED_FACET = "filterFacetRequest";
    
    public static final String SCHEMA_FACET = "schemaFacetRequest";
    
    public static final String SCOPE_FACET = "scopeFacetRequest";
    
    public static final String DATE_FACET = "dateFacetRequest";
    
    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type)
    {
        return FacetRequest.class.isAssignableFrom(type);
    }
    
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        marshal((FacetRequest) source, writer, context, mapper);
    }
    
    @Override
    public FacetRequest unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        return unmarshal(reader, context, mapper);
    }
    
    public static void marshal(FacetRequest facet, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper)
    {
        addAttribute(writer, "name", facet.getName());
        addAttribute(writer, "field", facet.getField());
        addAttribute(writer, "sortOrder1", facet.getPrimarySortOrder());
        addAttribute(writer, "sortOrder2", facet.getSecondarySortOrder());
        addAttribute(writer, "sortBy", facet.getSortBy());
        addAttribute(writer, "statistics", facet.isCalculateStatistics());
        addAttribute(writer, "maxNumBuckets", facet.getRawMaxBuckets());
        addAttribute(writer, "minCutoff", facet.getRawMinBucketCount());
        addAttribute(writer, "distributedMaxNumBuckets", facet.getRawDistributedMaxBuckets());
        addAttribute(writer, "distributedMinCutoff", facet.getRawDistributedMinBucketCount());
        addAttribute(writer, "facetFinder", facet.isFacetFinder());
        if (facet.getShallowMode() != FacetRequest.DEFAULT_SAMPLE_MODE) {
            addAttribute(writer, "shallowMode", facet.getShallowMode());
        }
        if (facet.getMaxMemoryUsage() != 524288L) {
            addAttribute(writer, "maxMemoryUsage", facet.getMaxMemoryUsage());
        }
        
        if (facet instanceof SchemaFacetRequest) {
            SchemaFacetRequest schema = (SchemaFacetRequest) facet;
            
            addAttribute(writer, "realTimeFields", schema.isRealTimeFields());
            addAttribute(writer, "storedFields", schema.isStoredFields());
            addAttribute(writer, "indexedFields", schema.isIndexedFields());
            addAttribute(writer, "facetFields", schema.isFacetFields());
            addAttribute(writer, "sortFields", schema.isSortFields());
            addAttribute(writer, "countBuckets", schema.isCountBuckets());
            addAttribute(writer, "countValues", schema.isCountValues());
            
        } else if (facet instanceof ScopeFacetRequest) {
            ScopeFacetRequest f = (ScopeFacetRequest) facet;
            addAttribute(writer, "scope", f.getScope());
            addAttribute(writer, "case", f.getCaseMode());
        }
        
        FacetRequest child = facet.getChildFacet();
        if (child != null) {
            writer.startNode("childFacet");
            writer.startNode(getAlias(child, mapper));
            context.convertAnother(child);
            writer.endNode();
            writer.endNode();
        }
        
        if (facet instanceof RangeFacetRequest) {
            RangeFacetRequest f = (RangeFacetRequest) facet;
            for (FacetRange range: f) {
                writer.startNode("range");
                context.convertAnother(range);
                writer.endNode();
            }
        } else if (facet instanceof FilterBasedFacetRequest) {
            for (Map.Entry<String, Query> entry: (FilterBasedFacetRequest) facet) {
                writer.startNode("filter");
                addAttribute(writer, "label", entry.getKey());
                if (entry.getValue() != null) {
                    writer.startNode(getAlias(entry.getValue(), mapper));
                    context.convertAnother(entry.getValue());
                    writer.endNode();
                }
                writer.endNode();
            }
        } else if (facet instanceof SchemaFacetRequest) {
            SchemaFacetRequest schema = (SchemaFacetRequest) facet;
            for (String field: schema.getSchemaFields()) {
                writer.startNode("schemaField");
                writer.addAttribute("name", field);
                writer.endNode();
            }
            
            for (SchemaField.Type type: schema.getSchemaTypes()) {
                writer.startNode("schemaType");
                writer.addAttribute("name", type.toString());
                writer.endNode();
            }
        } else if (facet instanceof DateFacetRequest) {
            DateFacetRequest f = (DateFacetRequest) facet;
            for (DateFacetRequest.DateFacetInterval interval: f.getIntervals()) {
                writer.startNode("interval");
                addAttribute(writer, "resolution", interval.getResolution());
                addAttribute(writer, "step", interval.getStep());
                writer.endNode();
            }
        }
    }
    
    private static FacetRequest create(HierarchicalStreamReader reader)
    {
        String name = getClassName(reader);
        if (RANGE_FACET_REQUEST.equals(name)) {
            return new RangeFacetRequest();
        } else if (FILTER_BASED_FACET.equals(name)) {
            return new FilterBasedFacetRequest();
        } else if (SCHEMA_FACET.equals(name)) {
            return new SchemaFacetRequest();
        } else if (DATE_FACET.equals(name)) {
            return new DateFacetRequest();
        } else if (SCOPE_FACET.equals(name)) {
            return new ScopeFacetRequest();
        } else {
            return new FacetRequest();
        }
    }
    
    public static FacetRequest unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper)
    {
        FacetRequest request = create(reader);
        unmarshalProperties(reader, request);
                
        FilterBasedFacetRequest filters = null;
        RangeFacetRequest ranges = null;
        if (request instanceof SchemaFacetRequest) {
            SchemaFacetRequest facet = (SchemaFacetRequest) request;
            
            facet.setRealTimeFields(getAttribute(reader, "realTimeFields", facet.isRealTimeFields()));
            facet.setStoredFields(getAttribute(reader, "storedFields", facet.isStoredFields()));
            facet.setIndexedFields(getAttribute(reader, "indexedFields", facet.isIndexedFields()));
            facet.setFacetFields(getAttribute(reader, "facetFields", facet.isFacetFields()));
            facet.setSortFields(getAttribute(reader, "sortFields", facet.isSortFields()));
            facet.setCountBuckets(getAttribute(reader, "countBuckets", facet.isCountBuckets()));
            facet.setCountValues(getAttribute(reader, "countValues", facet.isCountValues()));
            
        } else if (request instanceof ScopeFacetRequest) {
            ScopeFacetRequest facet = (ScopeFacetRequest) request;
            
            facet.setScope(reader.getAttribute("scope"));
            facet.setCaseMode(ScopeFacetRequest.CaseMode.valueOf(getAttribute(reader, "case", facet.getCaseMode())));
            
        } else if (request instanceof FilterBasedFacetRequest) {
            filters = (FilterBasedFacetRequest) request;
        } else if (request instanceof RangeFacetRequest) {
            ranges = (RangeFacetRequest) request;
        }
        
        List<SchemaField.Type> schemaTypes = null;
        List<DateFacetRequest.DateFacetInterval> intervals = null;
        
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            
            String nodeName = reader.getNodeName();
            if (nodeName.equals("childFacet")) {
                if (reader.hasMoreChildren()) {
                    reader.moveDown();
                    request.setChildFacet((FacetRequest) context.convertAnother(request, FacetRequest.class));
                    reader.moveUp();
                }
            } else if (nodeName.equals("schemaField")) {
                if (request instanceof SchemaFacetRequest) {
                    ((SchemaFacetRequest) request).addSchemaField(reader.getAttribute("name"));
                }
            } else if (nodeName.equals("schemaType")) {
                schemaTypes = schemaTypes == null ? new ArrayList<SchemaField.Type>() : schemaTypes;
                schemaTypes.add(SchemaField.Type.valueOf(reader.getAttribute("name").toUpperCase()));
            } else if (nodeName.equals("range")) {
                FacetRange range = (FacetRange) context.convertAnother(request, FacetRange.class);
                if (ranges != null) ranges.add(range);
            } else if (nodeName.equals("interval")) {
                intervals = intervals == null ? new ArrayList<DateFacetRequest.DateFacetInterval>() : intervals;
                intervals.add(new DateFacetRequest.DateFacetInterval(DateFacetRequest.DateFacetResolution.valueOf(reader.getAttribute("resolution")),
                                                    getAttribute(reader, "step", 1)));
            } else if (nodeName.equals("filter")) {
                String label = reader.getAttribute("label");
                Query filter = null;
                if (reader.hasMoreChildren()) {
                    reader.moveDown();
                    filter = (Query) context.convertAnother(request, getClass(reader, mapper));
                    reader.moveUp();
                }
                if (filters != null) {
                    filters.add(label, filter);
                }
            } else {
                reader.getAttribute("label");
                reader.moveUp();
            }
            
            reader.moveUp();
        }
        
        if (request instanceof SchemaFacetRequest) {
            ((SchemaFacetRequest) request).setSchemaTypes(schemaTypes);
        } else if (request instanceof DateFacetRequest) {
            ((DateFacetRequest) request).setIntervals(intervals);
        }
        
        return request;
    }
    
    private static void unmarshalProperties(HierarchicalStreamReader reader, FacetRequest request)
    {
        request.setName(reader.getAttribute("name"));
        request.setField(reader.getAttribute("field"));
        request.setCalculateStatistics(getAttribute(reader, "statistics", false));
        request.setShallowMode(ShallowMode.valueOf(getAttribute(reader, "shallowMode", request.getShallowMode())));
        request.setMaxMemoryUsage(getAttribute(reader, "maxMemoryUsage", request.getMaxMemoryUsage()));
        request.setFacetFinder(getAttribute(reader, "facetFinder", request.isFacetFinder()));
        
        request.setSortOrder(FacetRequest.SortBy.valueOf(getAttribute(reader, "sortBy", FacetRequest.DEFAULT_SORT_BY)),
                             Sort.SortOrder.valueOf(getAttribute(reader, "sortOrder1", FacetRequest.DEFAULT_PRIMARY_SORT)),
                             Sort.SortOrder.valueOf(getAttribute(reader, "sortOrder2", FacetRequest.DEFAULT_SECONDARY_SORT)));
        
        String minCutoff = reader.getAttribute("minCutoff");
        if (minCutoff != null) request.setMinBucketCount(Integer.parseInt(minCutoff));
        String maxBuckets = reader.getAttribute("maxNumBuckets");
        if (maxBuckets != null) request.setMaxBuckets(Integer.parseInt(maxBuckets));
        
        String distMinCutoff = reader.getAttribute("distributedMinCutoff");
        if (distMinCutoff != null) request.setDistributedMinBucketCount(Integer.parseInt(distMinCutoff));
        String distMaxBuckets = reader.getAttribute("distributedMaxNumBuckets");
        if (distMaxBuckets != null) request.setDistributedMaxBuckets(Integer.parseInt(distMaxBuckets));
    }
}
