package com.bradato.util.serialization;

import com.bradato.model.request.Sort;
import com.bradato.model.request.SortSpecification;
import com.bradato.model.request.fields.FieldExpression;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Used for serializing {@link SortSpecification} objects. Also offers static methods that take
 * the mapper explicitly so other converters can use them directly.
 */
public class SortSpecificationConverter extends AbstractConverter {
  /**
   * Node name used by marshalNode when a sort specification is embedded in another object.
   */
  public static final String SORT_SPECIFICATION = "sortSpecification";

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return SortSpecification.class.equals(type);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    marshal((SortSpecification) source, writer, context, mapper);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SortSpecification unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    return unmarshal(reader, context, mapper);
  }
  
  /**
   * Marshals the sort specification as part of a node, often as part of another object.
   *
   * @param sortSpec  the sort spec
   * @param writer  the writer
   * @param context  the context
   * @param mapper  the mapper
   */
  public static void marshalNode(SortSpecification sortSpec, HierarchicalStreamWriter writer,
      MarshallingContext context, Mapper mapper) {
    // A null sort writes no node at all.
    if (sortSpec != null) {
      writer.startNode(SORT_SPECIFICATION);
      marshal(sortSpec, writer, context, mapper);
      writer.endNode();
    }
  }
  
  /**
   * Marshals each sort of the specification using the given mapper.
   */
  public static void marshal(SortSpecification sortSpec, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    // No size attribute is written, so unmarshal ends up with the default of 1 passed there.
    for (Sort sort : sortSpec) {
      marshal(sort, writer, context, mapper);
    }
  }

  /**
   * Unmarshals a sort specification using the given mapper.
   */
  public static SortSpecification unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    // Every child node is read as a sort, whatever its name.
    SortSpecification sortSpec = new SortSpecification(getAttribute(reader, "size", 1));

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      sortSpec.add(unmarshalSort(reader, context, mapper));
      reader.moveUp();
    }
    
    return sortSpec;
  }
  
  /**
   * Marshals a single sort using the given mapper.
   */
  public static void marshal (Sort sort, HierarchicalStreamWriter writer, MarshallingContext context, Mapper mapper) {
    FieldExpression field = sort.getField();
    
    writer.startNode("sort");
    addAttribute(writer, "order", sort.getOrder());
    
    // Written from toString and read back uppercased through valueOf, so a null order missing here
    // reads back as DEFAULT, not null.
    if (sort.getNullOrder() != null) {
      writer.addAttribute("nulls", sort.getNullOrder().toString());
    }
    if (field != null) {
      // The class alias lets unmarshal pick the expression type; the expression itself becomes the
      // sort node's content. Without a field, no class attribute is written and the sort reads
      // back with a null field.
      writer.addAttribute("class", getAlias(field, mapper));
      context.convertAnother(field);
    }
    
    writer.endNode();
  }

  /**
   * Unmarshals a single sort using the given mapper.
   */
  public static Sort unmarshalSort(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    String className = reader.getAttribute("class");
    // Enum valueOf is case-sensitive, so the stored order must be an exact constant name.
    Sort.SortOrder order = Sort.SortOrder.valueOf(getAttribute(reader, "order", Sort.DEFAULT_ORDER));
    String nulls = reader.getAttribute("nulls");
    Sort.NullSortOrder nullOrder = Sort.NullSortOrder.DEFAULT;
    if (nulls != null) {
      // An unknown nulls value throws IllegalArgumentException.
      nullOrder = Sort.NullSortOrder.valueOf(nulls.toUpperCase());
    } 
      
    if (className != null) {
      FieldExpression field = (FieldExpression) context.convertAnother(null, getClass(mapper, className));
      return new Sort(field, order, nullOrder);
    } else {
      return new Sort(null, order, nullOrder);
    }
  }
}
