/*
 * Writes each facet request as attributes and child elements on an XStream stream, and rebuilds it
 * from them. On write, the settings every request shares come first. Then come the elements of the
 * request's own subtype, and last any child facet inside a "childFacet" element. On read, the
 * element's class name picks the subtype. unmarshalProperties then restores the shared attributes,
 * and each subtype walks its child elements, handing any "childFacet" element to
 * unmarshalChildFacet. That method calls unmarshal again, so chains of nested facets of any depth
 * make the round trip.
 */
package com.bradato.util.serialization;

import com.bradato.model.query.Query;
import com.bradato.model.request.DateRange;
import com.bradato.model.request.FacetRange;
import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.FilterBasedFacetRequest;
import com.bradato.model.request.RangeFacetRequest;
import com.bradato.model.request.Sort;
import com.bradato.model.request.facet.DateFacetRequest;
import com.bradato.model.request.facet.DecimalRange;
import com.bradato.model.request.facet.FunctionFacetRequest;
import com.bradato.model.request.facet.SchemaFacetRequest;
import com.bradato.model.request.facet.ScopeFacetRequest;
import com.bradato.model.request.facet.ShallowMode;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.schema.SchemaField;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts FacetRequest objects. A child facet is written last, in a "childFacet" element.
 *
 */
public class FacetRequestConverter extends AbstractConverter {

	/**
	 * These names are compared with getClassName(reader) on read to pick the subtype to build;
	 * CHILD_FACET is the wrapper element around a nested request.
	 */
	public static final String FACET_REQUEST = "facetRequest";
	public static final String RANGE_FACET_REQUEST = "rangeFacetRequest";
	public static final String FILTER_BASED_FACET = "filterFacetRequest";
	public static final String SCHEMA_FACET = "schemaFacetRequest";
	public static final String FUNCTION_FACET = "functionFacetRequest";
	public static final String SCOPE_FACET = "scopeFacetRequest";
	public static final String DATE_FACET = "dateFacetRequest";
	public static final String CHILD_FACET = "childFacet";

	@Override
	public boolean canConvert(Class type) {
		// isAssignableFrom lets every FacetRequest subclass reach this converter; the static
		// methods then branch on the concrete type.
		return FacetRequest.class.isAssignableFrom(type);
	}


	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		// The static form takes the mapper as a parameter, so it can be called without a converter
		// instance.
		marshal((FacetRequest)source, writer, context, this.mapper);
	}

	@Override
	public FacetRequest unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return unmarshal(reader, context, this.mapper);
	}

	/**
	 * Marshal facet.
	 */
	public static void marshal(FacetRequest facet, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
		// These attributes are written for every subtype and read back by unmarshalProperties
		// whatever the element's class name.
		addAttribute(writer, "name", facet.getName());
		addAttribute(writer, "field", facet.getField());
		addAttribute(writer, "sortOrder1", facet.getPrimarySortOrder());
		addAttribute(writer, "sortOrder2", facet.getSecondarySortOrder());
		addAttribute(writer, "sortBy", facet.getSortBy());		
		addAttribute(writer, "statistics", facet.isCalculateStatistics());
		addAttribute(writer, "tokens", facet.isFacetTokens());
		addAttribute(writer, "maxNumBuckets", facet.getRawMaxBuckets());
		addAttribute(writer, "minCutoff", facet.getRawMinBucketCount());
		addAttribute(writer, "distributedMaxNumBuckets", facet.getRawDistributedMaxBuckets());
		addAttribute(writer, "distributedMinCutoff", facet.getRawDistributedMinBucketCount());
		addAttribute(writer, "facetFinder", facet.isFacetFinder());
		// shallowMode and maxMemoryUsage are written only when they differ from a new request's
		// values, which a missing attribute keeps on read.
		if (facet.getShallowMode() != FacetRequest.DEFAULT_SAMPLE_MODE) {
			addAttribute(writer, "shallowMode", facet.getShallowMode());
		}
		if (facet.getMaxMemoryUsage() != 524288L) {
			addAttribute(writer, "maxMemoryUsage", facet.getMaxMemoryUsage());
		}

		// Only the first matching instanceof branch writes its elements, so for a request that
		// matches more than one, the order of these checks decides what is written.
		if (facet instanceof RangeFacetRequest) {
			for (FacetRange range : (RangeFacetRequest)facet) {
				writer.startNode("range");
				// On read, "type" decides whether the bounds are parsed into a DateRange or a
				// DecimalRange; the bounds are written as text.
				addAttribute(writer, "type", range.getType());
				addAttribute(writer, "label", range.getLabel());
				addAttribute(writer, "start", range.getLowerString());
				addAttribute(writer, "end", range.getUpperString());
				writer.endNode();
			}
		} else if (facet instanceof FilterBasedFacetRequest) {
			for (Map.Entry<String, Query> entry : (FilterBasedFacetRequest)facet) {
				// The element is named after the mapper's alias for the query's class, which
				// getClass(reader, mapper) turns back into a class on read; "label" carries the
				// map key.
				writer.startNode(getAlias(entry.getValue(), mapper));
				addAttribute(writer, "label", entry.getKey());

				context.convertAnother(entry.getValue());
				writer.endNode();
			}
		} else if (facet instanceof SchemaFacetRequest) {
			SchemaFacetRequest schema = (SchemaFacetRequest)facet;
			// On read, each flag that is missing keeps the value the SchemaFacetRequest
			// constructor gave it.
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
				// Type names are written with toString and read back through valueOf after
				// upper-casing, so the written case does not matter.
				writer.addAttribute("name", type.toString());
				writer.endNode();
			}
		} else if (facet instanceof FunctionFacetRequest) {
			FunctionFacetRequest f = (FunctionFacetRequest)facet;
			FieldExpression func = f.getFieldExpression();
			// The expression element is written only when an expression is set, and it is named by
			// the mapper's alias for the expression's class.
			addAttribute(writer, "facetDepth", f.getFacetDepth());
			if (func != null) {
				writer.startNode(getAlias(func, mapper));

				context.convertAnother(func);
				writer.endNode();
			}
		} else if (facet instanceof ScopeFacetRequest) {
			ScopeFacetRequest f = (ScopeFacetRequest)facet;
			// On read, "scope" goes to the ScopeFacetRequest constructor rather than to a setter.
			addAttribute(writer, "scope", f.getScope());
			addAttribute(writer, "index", f.getIndexMode());
			addAttribute(writer, "case", f.getCaseMode());
			addAttribute(writer, "facetDepth", f.getFacetDepth());
		} else if (facet instanceof DateFacetRequest) {
			DateFacetRequest f = (DateFacetRequest)facet;
			for (DateFacetRequest.DateFacetInterval interval : f.getIntervals()) {
				// On read, an interval without "step" gets a step of 1.
				writer.startNode("interval");
				addAttribute(writer, "resolution", interval.getResolution());
				addAttribute(writer, "step", interval.getStep());
				writer.endNode();
			}
		}

		// The child facet comes after the subtype's elements; on read, unmarshalChildFacet takes
		// the first element inside "childFacet" as the nested request.
		FacetRequest child = facet.getChildFacet();
		if (child != null) {
			writer.startNode(CHILD_FACET);
			marshalNode(child, writer, context, mapper);
			writer.endNode();
		}
	}

	/**
	 * Unmarshal the facet request.
	 */
	public static FacetRequest unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
		String className = getClassName(reader);
		// A missing "field" becomes the empty string for the subtypes that use it.
		String field = getAttribute(reader, "field", "");

		// Each branch below handles one class name; a name that matches none falls through to the
		// IllegalArgumentException at the end.
		if (FACET_REQUEST.equals(className)) {
			FacetRequest facet = new FacetRequest(field);
			unmarshalProperties(reader, facet);
			unmarshalChildFacets(reader, context, mapper, facet);

			return facet;
		}
		if (RANGE_FACET_REQUEST.equals(className)) {
			RangeFacetRequest facet = new RangeFacetRequest(field);
			unmarshalProperties(reader, facet);

			while (reader.hasMoreChildren()) {
				reader.moveDown();
				// A "childFacet" element may stand anywhere among the range elements; it is
				// consumed here and not read as a range.
				if (unmarshalChildFacet(reader, context, mapper, facet)) {
					reader.moveUp();
					continue;
				}

				// A range without "type" is treated as INTEGER and becomes a DecimalRange; start
				// and end stay null when those attributes are missing.
				SchemaField.Type rangeType = SchemaConverter.getAttribute(reader, "type", SchemaField.Type.INTEGER);
				String rangeLabel = getAttribute(reader, "label", "");
				String rangeStart = reader.getAttribute("start");
				String rangeEnd = reader.getAttribute("end");

				if (rangeType.isDate()) {
					try {
						facet.add(new DateRange(rangeLabel, rangeStart, rangeEnd));
					} catch (ParseException e) {
						// An unparseable date range is skipped.
					}
				} else {
					facet.add(new DecimalRange(rangeLabel, rangeStart, rangeEnd));
				}
				reader.moveUp();
			}

			return facet;
		}
		if (FILTER_BASED_FACET.equals(className)) {
			FilterBasedFacetRequest facet = new FilterBasedFacetRequest(field);
			unmarshalProperties(reader, facet);

			while (reader.hasMoreChildren()) {
				reader.moveDown();
				if (unmarshalChildFacet(reader, context, mapper, facet)) {
					reader.moveUp();
					continue;
				}

				String label = reader.getAttribute("label");
				// The element name is mapped back to a query class; the label is null when the
				// attribute is missing.
				Query filter = (Query)context.convertAnother(null, getClass(reader, mapper));
				facet.add(label, filter);
				reader.moveUp();
			}

			return facet;
		}
		if (SCHEMA_FACET.equals(className)) {
			// Schema facets are built from "name", and the "field" attribute is not read for them.
			SchemaFacetRequest facet = new SchemaFacetRequest(reader.getAttribute("name"));
			unmarshalProperties(reader, facet);
			facet.setRealTimeFields(getAttribute(reader, "realTimeFields", facet.isRealTimeFields()));
			facet.setStoredFields(getAttribute(reader, "storedFields", facet.isStoredFields()));
			facet.setIndexedFields(getAttribute(reader, "indexedFields", facet.isIndexedFields()));
			facet.setFacetFields(getAttribute(reader, "facetFields", facet.isFacetFields()));
			facet.setSortFields(getAttribute(reader, "sortFields", facet.isSortFields()));
			facet.setCountBuckets(getAttribute(reader, "countBuckets", facet.isCountBuckets()));
			facet.setCountValues(getAttribute(reader, "countValues", facet.isCountValues()));
			List<SchemaField.Type> schemaTypes = new ArrayList<>();
			while (reader.hasMoreChildren()) {
				reader.moveDown();

				String nodeName = reader.getNodeName();
				// Element names other than these two go to unmarshalChildFacet, which ignores
				// anything that is not "childFacet"; an unknown type name makes valueOf throw
				// IllegalArgumentException.
				if ("schemaField".equals(nodeName)) facet.addSchemaField(reader.getAttribute("name"));
				else if ("schemaType".equals(nodeName)) schemaTypes.add(SchemaField.Type.valueOf(reader.getAttribute("name").toUpperCase()));
				else unmarshalChildFacet(reader, context, mapper, facet);
				reader.moveUp();
			}
			// The collected types are set in one call after the loop.
			facet.setSchemaTypes(schemaTypes);
			return facet;
		}
		if (FUNCTION_FACET.equals(className)) {
			// Function facets ignore "field". The expression comes from the child node that is not
			// the child facet, if one exists.
			FunctionFacetRequest facet = new FunctionFacetRequest(null);
			unmarshalProperties(reader, facet);
			facet.setFacetDepth(getAttribute(reader, "facetDepth", facet.getFacetDepth()));
			while (reader.hasMoreChildren()) {
				reader.moveDown();


				// Each child that is not "childFacet" replaces the expression, so when there are
				// several the last one wins.
				if (!unmarshalChildFacet(reader, context, mapper, facet)) {
					facet.setFieldExpression((FieldExpression)context.convertAnother(null, getClass(reader, mapper)));
				}
				reader.moveUp();
			}
			
			return facet;
		}
		if (SCOPE_FACET.equals(className)) {
			ScopeFacetRequest facet = new ScopeFacetRequest(field, reader.getAttribute("scope"));
			unmarshalProperties(reader, facet);

			// The current modes are the fallback for missing attributes; a name that is not in the
			// enum makes valueOf throw IllegalArgumentException.
			facet.setIndexMode(ScopeFacetRequest.IndexMode.valueOf(getAttribute(reader, "index", facet.getIndexMode())));
			facet.setCaseMode(ScopeFacetRequest.CaseMode.valueOf(getAttribute(reader, "case", facet.getCaseMode())));
			facet.setFacetDepth(getAttribute(reader, "facetDepth", facet.getFacetDepth()));
			unmarshalChildFacets(reader, context, mapper, facet);

			return facet;
		}
		if (DATE_FACET.equals(className)) {
			DateFacetRequest facet = new DateFacetRequest(field);
			unmarshalProperties(reader, facet);

			List<DateFacetRequest.DateFacetInterval> intervals = new ArrayList<>();
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				if (unmarshalChildFacet(reader, context, mapper, facet)) {
					reader.moveUp();
					continue;
				}
				// The resolution name must match an enum constant; for example, an interval with
				// no "step" attribute gets a step of 1.
				intervals.add(new DateFacetRequest.DateFacetInterval(DateFacetRequest.DateFacetResolution.valueOf(reader.getAttribute("resolution")), getAttribute(reader, "step", 1)));
				reader.moveUp();
			}
			// The intervals are set in one call once every child has been read.
			facet.setIntervals(intervals);
			
			return facet;
		}
		
		throw new IllegalArgumentException("unknown FacetRequest type: " + className);
	}

	/**
	 * Reads the child facet if the reader is on a childFacet element.
	 *
	 * @return true if it was one
	 */
	private static boolean unmarshalChildFacet(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, FacetRequest request) {
		// Returning false without moving the reader leaves the current element for the caller to
		// handle.
		if (!CHILD_FACET.equals(reader.getNodeName())) {
			return false;
		}
		// An empty "childFacet" element still counts as handled but sets no child; only its first
		// element is read.
		if (reader.hasMoreChildren()) {
			reader.moveDown();
			request.setChildFacet(unmarshal(reader, context, mapper));
			reader.moveUp();
		}
		return true;
	}

	/**
	 * Reads the child nodes of a request that has no others than its child facet.
	 */
	private static void unmarshalChildFacets(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper, FacetRequest request) {
		// Any child element that is not "childFacet" is skipped without being read.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			unmarshalChildFacet(reader, context, mapper, request);
			reader.moveUp();
		}
	}

	private static void unmarshalProperties(HierarchicalStreamReader reader, FacetRequest request) {
		// A request without a name keeps the one its constructor gave it.
		request.setName(getAttribute(reader, "name", request.getName()));
		// Unlike the other properties, a missing "statistics" attribute gives false rather than
		// keeping the request's current value.
		request.setCalculateStatistics(getAttribute(reader, "statistics", false));
		request.setShallowMode(ShallowMode.valueOf(getAttribute(reader, "shallowMode", request.getShallowMode())));
		request.setMaxMemoryUsage(getAttribute(reader, "maxMemoryUsage", request.getMaxMemoryUsage()));
		request.setFacetTokens(getAttribute(reader, "tokens", request.isFacetTokens()));
		request.setFacetFinder(getAttribute(reader, "facetFinder", request.isFacetFinder()));
		// The sort criterion and both sort orders are set together, and each missing one falls
		// back to the class's default constant.
		request.setSortOrder(
				FacetRequest.SortBy.valueOf(getAttribute(reader, "sortBy", FacetRequest.DEFAULT_SORT_BY)), 
				Sort.SortOrder.valueOf(getAttribute(reader, "sortOrder1", FacetRequest.DEFAULT_PRIMARY_SORT)), 
				Sort.SortOrder.valueOf(getAttribute(reader, "sortOrder2", FacetRequest.DEFAULT_SECONDARY_SORT)));
		
		// Each cutoff is applied only when its attribute is present; text that is not an integer
		// makes Integer.parseInt throw NumberFormatException.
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
