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

/**
 * Converter for {@link FacetRequest} instances and subclasses.
 */
public class FacetRequestConverter extends AbstractConverter {

    /**
     * Each constant is the class name that unmarshal matches to choose which concrete request to
     * build.
     */
    public static final String FACET_REQUEST = "facetRequest";
    public static final String RANGE_FACET_REQUEST = "rangeFacetRequest";
    public static final String FILTER_BASED_FACET = "filterFacetRequest";
    public static final String SCHEMA_FACET = "schemaFacetRequest";
    public static final String SCOPE_FACET = "scopeFacetRequest";
    public static final String DATE_FACET = "dateFacetRequest";
    
    @Override
    public boolean canConvert(Class type) {
        // Accepts FacetRequest and every subclass, so this single converter must both write and
        // rebuild all the request kinds below.
        return FacetRequest.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        marshal((FacetRequest)source, writer, context, mapper);
    }
    
    /**
     * Writes the attributes shared by every request first, then only the extras of the one
     * matching subclass branch.
     */
    public static void marshal(FacetRequest facet, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
        addAttribute(writer, "name", facet.getName());
        addAttribute(writer, "field", facet.getField());
        addAttribute(writer, "sortOrder1", facet.getPrimarySortOrder());
        addAttribute(writer, "sortOrder2", facet.getSecondarySortOrder());
        addAttribute(writer, "sortBy", facet.getSortBy());
        addAttribute(writer, "statistics", facet.isCalculateStatistics());
        // Raw values are written; unmarshal sets each count only when its attribute is present, so
        // an absent one keeps the new request's default.
        addAttribute(writer, "maxNumBuckets", facet.getRawMaxBuckets());
        addAttribute(writer, "minCutoff", facet.getRawMinBucketCount());
        addAttribute(writer, "distributedMaxNumBuckets", facet.getRawDistributedMaxBuckets());
        addAttribute(writer, "distributedMinCutoff", facet.getRawDistributedMinBucketCount());
        addAttribute(writer, "facetFinder", facet.isFacetFinder());
        // Omitted when default; unmarshal then falls back to a new request's own shallow mode, so
        // this round-trips only while that matches DEFAULT_SAMPLE_MODE.
        if (facet.getShallowMode() != FacetRequest.DEFAULT_SAMPLE_MODE) {
            addAttribute(writer, "shallowMode", facet.getShallowMode());
        }
        // 524288 is 512 * 1024. When omitted, unmarshal keeps a new request's maxMemoryUsage, so
        // this literal must equal that default or the value changes on a round trip.
        if (facet.getMaxMemoryUsage() != 524288L) {
            addAttribute(writer, "maxMemoryUsage", facet.getMaxMemoryUsage());
        }
        
        if (facet instanceof RangeFacetRequest) {
            RangeFacetRequest rangeFacet = (RangeFacetRequest)facet;
            for (FacetRange range : rangeFacet) {
                writer.startNode("range");
                context.convertAnother(range);
                writer.endNode();
            }            
        } else if (facet instanceof FilterBasedFacetRequest) {
            for (Map.Entry<String, Query> entry : (FilterBasedFacetRequest)facet) {
                // The node is named after the query's class alias so unmarshal can resolve the
                // concrete Query type from the node name; the label rides on the same node.
                writer.startNode(getAlias(entry.getValue(), mapper));
                addAttribute(writer, "label", entry.getKey());
                context.convertAnother(entry.getValue());
                writer.endNode();
            }
        } else if (facet instanceof SchemaFacetRequest) {
            SchemaFacetRequest schema = (SchemaFacetRequest)facet;
            addAttribute(writer, "realTimeFields", schema.isRealTimeFields());
            addAttribute(writer, "storedFields", schema.isStoredFields());
            addAttribute(writer, "indexedFields", schema.isIndexedFields());
            addAttribute(writer, "facetFields", schema.isFacetFields());
            addAttribute(writer, "sortFields", schema.isSortFields());
            addAttribute(writer, "countBuckets", schema.isCountBuckets());
            addAttribute(writer, "countValues", schema.isCountValues());
            for (String field : schema.getSchemaFields()) {
                writer.startNode("schemaField");
                writer.addAttribute("name", field);
                writer.endNode();
            }
            for (SchemaField.Type type : schema.getSchemaTypes()) {
                writer.startNode("schemaType");
                // Read back by upper-casing and Enum.valueOf, so this text must match a constant's
                // name ignoring case.
                writer.addAttribute("name", type.toString());
                writer.endNode();
            }
        } else if (facet instanceof ScopeFacetRequest) {
            ScopeFacetRequest scopeFacet = (ScopeFacetRequest)facet;
            addAttribute(writer, "scope", scopeFacet.getScope());
            addAttribute(writer, "case", scopeFacet.getCaseMode());
        } else if (facet instanceof DateFacetRequest) {
            DateFacetRequest dateFacet = (DateFacetRequest)facet;
            for (DateFacetRequest.DateFacetInterval interval : dateFacet.getIntervals()) {
                writer.startNode("interval");
                addAttribute(writer, "resolution", interval.getResolution());
                addAttribute(writer, "step", interval.getStep());
                writer.endNode();
            }
        }
    }
    
    
    @Override
    public FacetRequest unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return unmarshal(reader, context, mapper);
    }

    /**
     * Dispatches on the class name from the reader; an unrecognised name throws
     * IllegalArgumentException rather than returning a plain FacetRequest.
     */
    public static FacetRequest unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
        String className = getClassName(reader);
        if (FACET_REQUEST.equals(className)) {
            FacetRequest facet = new FacetRequest();
            unmarshalProperties(reader, facet);
            return facet;
        } else if (RANGE_FACET_REQUEST.equals(className)) {
            RangeFacetRequest facet = new RangeFacetRequest();
            unmarshalProperties(reader, facet);
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                
                // Every child is read as a FacetRange whatever its node name.
                facet.add((FacetRange)context.convertAnother(facet, FacetRange.class));
                
                reader.moveUp();
            }
            return facet;
        } else if (FILTER_BASED_FACET.equals(className)) {
            FilterBasedFacetRequest facet = new FilterBasedFacetRequest();
            unmarshalProperties(reader, facet);
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                
                String label = reader.getAttribute("label");
                Class<?> filterType = getClass(reader, mapper);
                // The resolved type must be a Query before anything is converted; a node naming
                // any other class, or none, is rejected.
                if (filterType == null || !Query.class.isAssignableFrom(filterType)) {
                    throw new IllegalArgumentException("unknown Query type: " + reader.getNodeName());
                }
                // The label may be null when the attribute is absent.
                Query filter = (Query)context.convertAnother(null, filterType);
                facet.add(label, filter);
                
                reader.moveUp();
            }
            return facet;
        } else if (SCHEMA_FACET.equals(className)) {
            SchemaFacetRequest facet = new SchemaFacetRequest();
            unmarshalProperties(reader, facet);
            // Each flag keeps the new request's default when its attribute is absent.
            facet.setRealTimeFields(getAttribute(reader, "realTimeFields", facet.isRealTimeFields()));
            facet.setStoredFields(getAttribute(reader, "storedFields", facet.isStoredFields()));
            facet.setIndexedFields(getAttribute(reader, "indexedFields", facet.isIndexedFields()));
            facet.setFacetFields(getAttribute(reader, "facetFields", facet.isFacetFields()));
            facet.setSortFields(getAttribute(reader, "sortFields", facet.isSortFields()));
            facet.setCountBuckets(getAttribute(reader, "countBuckets", facet.isCountBuckets()));
            facet.setCountValues(getAttribute(reader, "countValues", facet.isCountValues()));
            List<SchemaField.Type> schemaTypes = new ArrayList<SchemaField.Type>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                
                // Children other than schemaField and schemaType are skipped; types are gathered
                // and set once after the loop.
                String nodeName = reader.getNodeName();
                if ("schemaField".equals(nodeName)) {
                    facet.addSchemaField(reader.getAttribute("name"));
                } else if ("schemaType".equals(nodeName)) {
                    // A missing name or one matching no constant throws.
                    schemaTypes.add(SchemaField.Type.valueOf(reader.getAttribute("name").toUpperCase()));
                }
                
                reader.moveUp();
            }
            facet.setSchemaTypes(schemaTypes);
            return facet;
        } else if (SCOPE_FACET.equals(className)) {
            ScopeFacetRequest facet = new ScopeFacetRequest();
            unmarshalProperties(reader, facet);
            facet.setScope(reader.getAttribute("scope"));
            // An absent case attribute keeps the new request's current mode.
            facet.setCaseMode(ScopeFacetRequest.CaseMode.valueOf(getAttribute(reader, "case", facet.getCaseMode())));
            return facet;
        } else if (DATE_FACET.equals(className)) {
            DateFacetRequest facet = new DateFacetRequest();
            unmarshalProperties(reader, facet);
            List<DateFacetRequest.DateFacetInterval> intervals = new ArrayList<DateFacetRequest.DateFacetInterval>();
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                
                // Every child is read as an interval whatever its name; resolution is required,
                // since Enum.valueOf throws on null, while step defaults to 1.
                intervals.add(new DateFacetRequest.DateFacetInterval(DateFacetRequest.DateFacetResolution.valueOf(reader.getAttribute("resolution")),
                        getAttribute(reader, "step", 1)));
                
                reader.moveUp();
            }
            facet.setIntervals(intervals);
            return facet;
        } else {
            throw new IllegalArgumentException("unknown FacetRequest type: " + className);
        }
    }

    /**
     * Restores the attributes written by the shared part of marshal; statistics defaults to false
     * when absent.
     */
    private static void unmarshalProperties(HierarchicalStreamReader reader, FacetRequest request) {
        request.setName(reader.getAttribute("name"));
        request.setField(reader.getAttribute("field"));
        request.setCalculateStatistics(getAttribute(reader, "statistics", false));
        request.setShallowMode(ShallowMode.valueOf(getAttribute(reader, "shallowMode", request.getShallowMode())));
        request.setMaxMemoryUsage(getAttribute(reader, "maxMemoryUsage", request.getMaxMemoryUsage()));
        request.setFacetFinder(getAttribute(reader, "facetFinder", request.isFacetFinder()));
        // All three sort settings go in one call, each falling back to its DEFAULT_ constant.
        request.setSortOrder(FacetRequest.SortBy.valueOf(getAttribute(reader, "sortBy", FacetRequest.DEFAULT_SORT_BY)),
                Sort.SortOrder.valueOf(getAttribute(reader, "sortOrder1", FacetRequest.DEFAULT_PRIMARY_SORT)), 
                Sort.SortOrder.valueOf(getAttribute(reader, "sortOrder2", FacetRequest.DEFAULT_SECONDARY_SORT)));
        // Integer.parseInt throws NumberFormatException on non-integer text, e.g. "2.5".
        String minCutoff = reader.getAttribute("minCutoff");
        if (minCutoff != null) {
            request.setMinBucketCount(Integer.parseInt(minCutoff));
        }
        String maxBuckets = reader.getAttribute("maxNumBuckets");
        if (maxBuckets != null) {
            request.setMaxBuckets(Integer.parseInt(maxBuckets));
        }
        String distMinCutoff = reader.getAttribute("distributedMinCutoff");
        if (distMinCutoff != null) {
            request.setDistributedMinBucketCount(Integer.parseInt(distMinCutoff));
        }
        String distMaxBuckets = reader.getAttribute("distributedMaxNumBuckets");
        if (distMaxBuckets != null) {
            request.setDistributedMaxBuckets(Integer.parseInt(distMaxBuckets));
        }
    }

}
