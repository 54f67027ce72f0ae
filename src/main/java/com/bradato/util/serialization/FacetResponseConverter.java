/*
 * Writes a facet response as attributes for its name, field, display name, failure message, total
 * count and time, followed by child elements. On read the child elements may come in any order:
 * "statistics" chooses a statistics class by its type, the attributes element is passed to
 * FacetBucketConverter.addAttribute entry by entry, and every other child is read as a bucket.
 * Attribute and bucket handling is shared with FacetBucketConverter.
 */
package com.bradato.util.serialization;

import com.bradato.model.request.FacetBucket;
import com.bradato.model.request.FacetResponse;
import com.bradato.model.request.facet.DecimalFacetStatistics;
import com.bradato.model.request.facet.DoubleFacetStatistics;
import com.bradato.model.request.facet.FacetStatistics;
import com.bradato.model.request.facet.LongFacetStatistics;
import com.bradato.model.schema.SchemaField;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.math.BigDecimal;

/**
 * Converts FacetResponse objects: the response's attributes, then its statistics, its typed
 * attributes and its buckets as child elements.
 *
 */
public class FacetResponseConverter extends AbstractConverter {

	public static final String FACET_RESPONSE = "facetResponse";

	@Override
	public boolean canConvert(Class type) {
		// Only the exact FacetResponse class matches, so subclasses are not handled by this
		// converter.
		return FacetResponse.class.equals(type);
	}


	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		marshal((FacetResponse)source, writer, context, this.mapper);
	}

	@Override
	public FacetResponse unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		return unmarshal(reader, context, this.mapper);
	}

	/**
	 * Marshal facet.
	 */
	public static void marshal(FacetResponse facet, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
		long facetTime = facet.getFacetTime();

		addAttribute(writer, "name", facet.getName());
		addAttribute(writer, "field", facet.getField());
		addAttribute(writer, "displayName", FacetResponse.getDisplayName(facet));
		addAttribute(writer, "failureMessage", facet.getFailureMessage());
		addAttribute(writer, "count", facet.getTotalCount());
		// Time is written only when positive, and a missing time reads back as 0; for example, a
		// time of -5 comes back as 0.
		if (facetTime > 0) addAttribute(writer, "time", facetTime);

		FacetStatistics statistics = facet.getStatistics();
		if (statistics != null) {
			writer.startNode("statistics");
			// On read, this type is passed through SchemaField.Type.fromExternal and selects which
			// statistics class is built.
			addAttribute(writer, "type", statistics.getType());
			addAttribute(writer, "count", statistics.getCount());
			addAttribute(writer, "min", statistics.getMin());
			addAttribute(writer, "max", statistics.getMax());
			addAttribute(writer, "sum", statistics.getSum());
			addAttribute(writer, "sumOfSquares", statistics.getSumOfSquares());
			writer.endNode();
		}
		// The typed attributes are written before the buckets, but the read loop accepts these
		// elements in any order.
		FacetBucketConverter.marshalAttributes(facet, writer, context, mapper);
		for (FacetBucket bucket : facet) {
			FacetBucketConverter.marshalNode(bucket, writer, context, mapper, false);
		}
	}

	/**
	 * Unmarshal the response.
	 */
	public static FacetResponse unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
		String field = getAttribute(reader, "field", "");
		// A response without a name is named after its field.
		FacetResponse facet = new FacetResponse(getAttribute(reader, "name", field), field);
		facet.setDisplayName(reader.getAttribute("displayName"));
		facet.setFailureMessage(reader.getAttribute("failureMessage"));
		facet.setFacetTime(getAttribute(reader, "time", 0L));
		facet.setTotalCount(getAttribute(reader, "count", 0L));
		
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("statistics".equals(reader.getNodeName())) {
				SchemaField.Type type = SchemaField.Type.fromExternal(reader.getAttribute("type"));
				
				// Statistics of any type other than LONG, DOUBLE or DECIMAL are read past and
				// leave the response without statistics.
				switch (type) {
				case LONG:
					// Each missing number defaults to 0, so a statistics element with only "count"
					// gives zero min, max, sum and sum of squares.
					facet.setStatistics(new LongFacetStatistics(getAttribute(reader, "count", 0L), getAttribute(reader, "min", 0L), getAttribute(reader, "max", 0L), getAttribute(reader, "sum", 0L), getAttribute(reader, "sumOfSquares", 0L)));
					break;
				case DOUBLE:
					facet.setStatistics(new DoubleFacetStatistics(getAttribute(reader, "count", 0L), getAttribute(reader, "min", 0.0), getAttribute(reader, "max", 0.0), getAttribute(reader, "sum", 0.0), getAttribute(reader, "sumOfSquares", 0.0)));
					break;
				case DECIMAL:
					DecimalFacetStatistics stats = new DecimalFacetStatistics();
					stats.setCount(getAttribute(reader, "count", 0L));
					// Decimal values are parsed from their text into BigDecimal, and each missing
					// one stays null instead of 0.
					stats.setMin(toBigDecimal(reader.getAttribute("min")));
					stats.setMax(toBigDecimal(reader.getAttribute("max")));
					stats.setSum(toBigDecimal(reader.getAttribute("sum")));
					stats.setSumOfSquares(toBigDecimal(reader.getAttribute("sumOfSquares")));
					facet.setStatistics(stats);
					break;
				default:
					break;
				}
			} else if (FacetBucketConverter.ATTRIBUTES.equals(reader.getNodeName())) {
				// Each child of the attributes element is added to the response itself, not to any
				// bucket.
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					FacetBucketConverter.addAttribute(reader, context, mapper, facet);
					reader.moveUp();
				}
			} else {
				// Every child that isn't "statistics" or "attributes" is read as a bucket, so
				// statistics may appear anywhere among the buckets.
				facet.add(FacetBucketConverter.unmarshal(reader, context, mapper, field));
			}
			// Every branch leaves the reader on the child element, so this single moveUp returns
			// it to the response level.
			reader.moveUp();
		}

		return facet;
	}


	/**
	 * Take a string and get a big decimal out of it.  If the string is null return null.
	 * @param value  The value to convert to a BigDecimal, or null.
	 * @return  The new BigDecimal.
	 */
	private static BigDecimal toBigDecimal(String value) {
		// Text that is not a valid decimal number makes the BigDecimal constructor throw
		// NumberFormatException.
		return ((value != null)?new BigDecimal(value):null);
	}
}
