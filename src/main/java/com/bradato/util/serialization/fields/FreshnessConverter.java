/*
 * Converts a freshness expression. Scalar settings go to attributes, each range becomes a range
 * child holding its delta, unit and coefficients, and an optional wrapped expression becomes one
 * more child. Reading takes the attributes first, then walks every child, collecting range
 * elements into a list and treating any other element as the wrapped expression. It then builds
 * the Freshness and applies the settings through its setters.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.TimeResolution;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.Freshness;
import com.bradato.model.request.fields.FreshnessRange;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FreshnessConverter extends AbstractConverter {
  
  /** {@inheritDoc}. */
  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return Freshness.class.equals(type);
  }


  /** {@inheritDoc}. */
  @Override
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {

    Freshness f = (Freshness) source;
    if (f.containsAlias()) {
      writer.addAttribute("alias", f.getAlias());
    }
    
    addAttribute(writer, "center", f.getCenter());
    addAttribute(writer, "centerResolution", f.getCenterResolution());
    addAttribute(writer, "default", f.getDefault());
    

    // Decay is always written, unlike the other settings, so reading this output never falls back
    // to the 0.085 default.
    writer.addAttribute("decay", Double.toString(f.getDecay()));

    for (FreshnessRange range : f.getRanges()) {
      writer.startNode("range");
      writer.addAttribute("delta", Long.toString(range.getMaxDelta()));
      writer.addAttribute("unit", range.getTimeUnit().toString());
      writer.addAttribute("quadratic", Double.toString(range.getQuadraticCoefficient()));
      writer.addAttribute("linear", Double.toString(range.getLinearCoefficient()));
      writer.addAttribute("constant", Double.toString(range.getConstant()));
      writer.endNode();
    }

    FieldExpression argument = f.getExpression();
    if (argument != null) {
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
    
  }

  /** {@inheritDoc}. */
  @Override
  public Freshness unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

    String alias = reader.getAttribute("alias");
    // Defaults apply only when an attribute is absent: a document without decay reads as 0.085,
    // and one without center or default leaves those dates null.
    double decay = getAttribute(reader, "decay", 0.085);
    Date center = getAttribute(reader, "center", (Date)null);
    Date defaultValue = getAttribute(reader, "default", (Date)null);
    // The raw attribute string, possibly null, is parsed by the method on the default resolution
    // constant, which decides what an absent or unknown value yields.
    TimeResolution centerRes = Freshness.DEFAULT_CENTER_RESOLUTION.parseTimeResolution(reader.getAttribute("centerResolution"));
    
    FieldExpression arg = null;
    List<FreshnessRange> ranges = null;

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      
      if ("range".equals(reader.getNodeName())) {
        if (ranges == null) {
          ranges = new ArrayList<FreshnessRange>();
        }
        
        // A range without delta gets 0, and each coefficient not given keeps the value the new
        // range already holds. A bare range element therefore yields delta 0 with the range's own
        // coefficients and a unit parsed from a missing attribute.
        FreshnessRange range = new FreshnessRange(getAttribute(reader, "delta", 0L));
        range.setTimeUnit(FreshnessRange.DEFAULT_RESOLUTION.parseTimeResolution(reader.getAttribute("unit")));
        range.setQuadraticCoefficient(getAttribute(reader, "quadratic", range.getQuadraticCoefficient()));
        range.setLinearCoefficient(getAttribute(reader, "linear", range.getLinearCoefficient()));
        range.setConstant(getAttribute(reader, "constant", range.getConstant()));
        ranges.add(range);
      } else {
        // Any child not named range is taken as the wrapped expression; if there are several, the
        // last one read wins.
        arg = (FieldExpression) context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      }
      reader.moveUp();
    }

    Freshness f = new Freshness(arg, alias);
    f.setCenter(center);
    f.setDefault(defaultValue);
    f.setDecay(decay);
    f.setCenterResolution(centerRes);
    
    // Without range children setRanges is skipped, so Freshness keeps its own ranges, which start
    // empty.
    if (ranges != null) {
      f.setRanges(ranges);
    }
    
    return f;
  }
}
