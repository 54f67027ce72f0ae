/*
 * Serializes Teaser objects and, through the overridable factory newTeaser, subclasses of Teaser.
 * Most settings become attributes, the whitelist is joined into one comma-separated attribute, the
 * optional query is nested in a "query" element, and the wrapped field expression becomes a child
 * element named by its mapper alias. Unmarshalling reads every attribute first, then walks all the
 * children in any order, and only after that builds the teaser and applies each setting, so the
 * factory receives the expression and alias before any setter runs.
 */
package com.bradato.util.serialization.fields;

import com.bradato.model.query.Query;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.ScopeField;
import com.bradato.model.request.fields.Teaser;
import com.bradato.util.StringUtils;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * For serializing {@link Teaser} objects.
 * 
 *
 */
public class TeaserConverter extends AbstractConverter {

  public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
    return Teaser.class.equals(type);
  }

  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
    Teaser teaser = (Teaser)source;
    if (teaser.containsAlias()) {
      writer.addAttribute("alias", teaser.getAlias());
    }
    // unmarshal reads the boolean and numeric settings back with null defaults, so an attribute
    // that is not written leaves that teaser setting null on reading.
    addAttribute(writer, "fallback", teaser.getFallbackField());
    addAttribute(writer, "fragment", teaser.isFragment());
    addAttribute(writer, "mergeFragments", teaser.isMergeFragments());
    addAttribute(writer, "numFragments", teaser.getNumFragments());
    addAttribute(writer, "fragmentSize", teaser.getFragmentSize());
    addAttribute(writer, "fragmentScope", teaser.getFragmentScope());
    addAttribute(writer, "maxChars", teaser.getMaxChars());
    addAttribute(writer, "preTag", teaser.getPreTag());
    addAttribute(writer, "postTag", teaser.getPostTag());
    addAttribute(writer, "separator", teaser.getSeparator());
    addAttribute(writer, "tokenizer", teaser.getTokenizer());
    addAttribute(writer, "scopeMode", teaser.getScopeMode());
    addAttribute(writer, "matchScope", teaser.getMatchScope());
    String[] whitelist = teaser.getWhitelist();
    if (whitelist != null) {
      // A whitelist of {"a","b"} is joined into the single attribute value "a,b", which unmarshal
      // splits on the same comma.
      addAttribute(writer, "whitelist", StringUtils.join(whitelist, ','));
    }
    if (teaser.getQuery() != null) {
      // The query goes inside a fixed "query" wrapper element, and unmarshal moves down one more
      // level inside that wrapper to read it.
      writer.startNode("query");
      marshalNode(teaser.getQuery(), writer, context, mapper);
      writer.endNode();
    }
    FieldExpression argument = teaser.getExpression();
    if (argument != null) {
      writer.startNode(getAlias(argument, mapper));
      context.convertAnother(argument);
      writer.endNode();
    }
  }
  
  /**
   * Subclasses can override this if they need to create a subclass of a teaser.
   */
  protected Teaser newTeaser(FieldExpression arg, String alias) {
    // ScopeTeaserConverter overrides this to build a ScopeTeaser with ScopeMode.DEFAULT and a null
    // third argument.
    return new Teaser(arg, alias);
  }

  public Teaser unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String alias = reader.getAttribute("alias");
    String fallback = reader.getAttribute("fallback");
    // The (Boolean)null and (Integer)null casts select the typed getAttribute overloads, so an
    // absent attribute yields null rather than a primitive default.
    Boolean fragment = getAttribute(reader, "fragment", (Boolean)null);
    Boolean mergeFragments = getAttribute(reader, "mergeFragments", (Boolean)null);
    Integer numFragments = getAttribute(reader, "numFragments", (Integer)null);
    Integer fragmentSize = getAttribute(reader, "fragmentSize", (Integer)null);
    String fragmentScope = reader.getAttribute("fragmentScope");
    Integer maxChars = getAttribute(reader, "maxChars", (Integer)null);
    String preTag = reader.getAttribute("preTag");
    String postTag = reader.getAttribute("postTag");
    String separator = reader.getAttribute("separator");
    String tokenizer = reader.getAttribute("tokenizer");
    String whitelist = reader.getAttribute("whitelist");
    String scopeMode = reader.getAttribute("scopeMode");
    String matchScope = reader.getAttribute("matchScope");
    Query query = null;

    FieldExpression arg = null;
    // Children may appear in any order: a "query" element is read as a Query, and any other
    // element name is treated as the field expression, so if several appear, the last one wins.
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      if ("query".equals(reader.getNodeName())) {
        // The query content sits one level below the "query" wrapper, hence the second moveDown
        // and the matching moveUp.
        reader.moveDown();
        query = unmarshalNode(null, reader, context, Query.class);
        reader.moveUp();
      } else {
        arg = (FieldExpression)context.convertAnother(null, getClass(mapper, reader.getNodeName()));
      }
      reader.moveUp();
    }
    // The teaser is built only after the loop because the factory needs the expression that the
    // children supply.
    Teaser teaser = newTeaser(arg, alias);
    teaser.setFallbackField(fallback);
    teaser.setFragment(fragment);
    teaser.setMergeFragments(mergeFragments);
    teaser.setNumFragments(numFragments);
    teaser.setFragmentSize(fragmentSize);
    teaser.setFragmentScope(fragmentScope);
    teaser.setMaxChars(maxChars);
    teaser.setPreTag(preTag);
    teaser.setPostTag(postTag);
    teaser.setSeparator(separator);
    teaser.setTokenizer(tokenizer);
    teaser.setMatchScope(matchScope);
    teaser.setQuery(query);
    
    if (scopeMode != null) {
      // Upper-casing lets "text" match ScopeMode.TEXT; an unknown name makes valueOf throw
      // IllegalArgumentException.
      teaser.setScopeMode(ScopeField.ScopeMode.valueOf(scopeMode.toUpperCase()));
    }
    if (whitelist != null) {
      teaser.setWhitelist(StringUtils.split(whitelist, ','));
    }
    return teaser;
  }

}
