package com.bradato.util.serialization.query;

import com.bradato.model.query.AccessControlQuery;
import com.bradato.model.query.BooleanAndQuery;
import com.bradato.model.query.BooleanNotQuery;
import com.bradato.model.query.BooleanOrQuery;
import com.bradato.model.query.BoostQuery;
import com.bradato.model.query.CompositeJoinQuery;
import com.bradato.model.query.FieldExpressionQuery;
import com.bradato.model.query.FilterQuery;
import com.bradato.model.query.GeoDistanceQuery;
import com.bradato.model.query.GraphQuery;
import com.bradato.model.query.JoinClause;
import com.bradato.model.query.JoinQuery;
import com.bradato.model.query.PhraseQuery;
import com.bradato.model.query.Query;
import com.bradato.model.query.QueryPlugin;
import com.bradato.model.query.QueryString;
import com.bradato.model.query.ShapeQuery;
import com.bradato.model.query.SubQuery;
import com.bradato.model.query.phrase.AnchorFilter;
import com.bradato.model.query.phrase.FuzzyTerm;
import com.bradato.model.query.phrase.PhraseNear;
import com.bradato.model.query.phrase.PhraseNot;
import com.bradato.model.query.phrase.PhraseOr;
import com.bradato.model.query.phrase.RegexTerm;
import com.bradato.model.query.phrase.ScopeBoost;
import com.bradato.model.query.phrase.ScopeFilter;
import com.bradato.model.query.phrase.ScopeTerm;
import com.bradato.model.query.phrase.SearchTerm;
import com.bradato.model.query.phrase.TermRange;
import com.bradato.model.query.phrase.WildcardTerm;
import com.bradato.util.serialization.AbstractConverter;
import com.bradato.util.serialization.ApiInit;
import com.bradato.util.serialization.query.phrase.AnchorFilterConverter;
import com.bradato.util.serialization.query.phrase.FuzzyTermConverter;
import com.bradato.util.serialization.query.phrase.PhraseNearConverter;
import com.bradato.util.serialization.query.phrase.PhraseNotConverter;
import com.bradato.util.serialization.query.phrase.PhraseOrConverter;
import com.bradato.util.serialization.query.phrase.RegexTermConverter;
import com.bradato.util.serialization.query.phrase.ScopeBoostConverter;
import com.bradato.util.serialization.query.phrase.ScopeFilterConverter;
import com.bradato.util.serialization.query.phrase.ScopeTermConverter;
import com.bradato.util.serialization.query.phrase.SearchTermConverter;
import com.bradato.util.serialization.query.phrase.TermRangeConverter;
import com.bradato.util.serialization.query.phrase.WildcardTermConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Iterator;
import java.util.Map;

/**
 * Base class of query converters.
 */
public abstract class AbstractQueryConverter extends AbstractConverter {

  /**
   * Register the supported query types and converters.
   */
  public static void register() {
    // Each alias is the element name a query class is written and read under, so renaming one
    // changes the XML format. The boolean and access-control names come from the converters' ALIAS
    // constants so the name is defined in one place.
    ApiInit.addAlias(BooleanAndQueryConverter.ALIAS, BooleanAndQuery.class);
    ApiInit.addAlias(BooleanOrQueryConverter.ALIAS, BooleanOrQuery.class);
    ApiInit.addAlias(BooleanNotQueryConverter.ALIAS, BooleanNotQuery.class);
    ApiInit.addAlias("joinQuery", JoinQuery.class);
    ApiInit.addAlias("query", QueryString.class);
    ApiInit.addAlias("subQuery", SubQuery.class);
    ApiInit.addAlias("boostQuery", BoostQuery.class);
    ApiInit.addAlias("filterQuery", FilterQuery.class);
    ApiInit.addAlias("graphQuery", GraphQuery.class);
    ApiInit.addAlias(AccessControlQueryConverter.ALIAS, AccessControlQuery.class);
    ApiInit.addAlias("queryPlugin", QueryPlugin.class);
    ApiInit.addAlias("compositeJoinQuery", CompositeJoinQuery.class);
    ApiInit.addAlias("phrase", PhraseQuery.class);
    ApiInit.addAlias("fieldExpressionQuery", FieldExpressionQuery.class);
    ApiInit.addAlias("geoDistanceQuery", GeoDistanceQuery.class);
    ApiInit.addAlias("shapeQuery", ShapeQuery.class);

    // Every query class aliased above has its converter here; a new query type needs both an alias
    // and a converter.
    ApiInit.registerConverter(JoinQueryConverter.class);
    ApiInit.registerConverter(QueryStringConverter.class);
    ApiInit.registerConverter(BooleanNotQueryConverter.class);
    ApiInit.registerConverter(BooleanAndQueryConverter.class);
    ApiInit.registerConverter(BooleanOrQueryConverter.class);
    ApiInit.registerConverter(SubQueryConverter.class);
    ApiInit.registerConverter(BoostQueryConverter.class);
    ApiInit.registerConverter(FilterQueryConverter.class);
    ApiInit.registerConverter(GraphQueryConverter.class);
    ApiInit.registerConverter(AccessControlQueryConverter.class);
    ApiInit.registerConverter(QueryPluginConverter.class);
    ApiInit.registerConverter(CompositeJoinQueryConverter.class);
    ApiInit.registerConverter(PhraseQueryConverter.class);
    ApiInit.registerConverter(FieldExpressionQueryConverter.class);
    ApiInit.registerConverter(GeoDistanceQueryConverter.class);
    ApiInit.registerConverter(ShapeQueryConverter.class);

    // Converters for the elements that appear inside a phrase; their aliases follow below, again
    // one per converter.
    ApiInit.registerConverter(SearchTermConverter.class);
    ApiInit.registerConverter(PhraseNearConverter.class);
    ApiInit.registerConverter(PhraseOrConverter.class);
    ApiInit.registerConverter(PhraseNotConverter.class);
    ApiInit.registerConverter(ScopeBoostConverter.class);
    ApiInit.registerConverter(AnchorFilterConverter.class);
    ApiInit.registerConverter(ScopeTermConverter.class);
    ApiInit.registerConverter(ScopeFilterConverter.class);
    ApiInit.registerConverter(TermRangeConverter.class);
    ApiInit.registerConverter(RegexTermConverter.class);
    ApiInit.registerConverter(WildcardTermConverter.class);
    ApiInit.registerConverter(FuzzyTermConverter.class);

    ApiInit.addAlias("near", PhraseNear.class);
    ApiInit.addAlias("anchorFilter", AnchorFilter.class);
    ApiInit.addAlias("scopeTerm", ScopeTerm.class);
    ApiInit.addAlias("fuzzyTerm", FuzzyTerm.class);
    ApiInit.addAlias("regexTerm", RegexTerm.class);
    ApiInit.addAlias("wildcardTerm", WildcardTerm.class);
    ApiInit.addAlias("searchTerm", SearchTerm.class);
    ApiInit.addAlias("phraseOr", PhraseOr.class);
    ApiInit.addAlias("phraseNot", PhraseNot.class);
    ApiInit.addAlias("termRange", TermRange.class);
    ApiInit.addAlias("scopeFilter", ScopeFilter.class);
    ApiInit.addAlias("scopeBoost", ScopeBoost.class);

  }

  /**
   * Marshal the boost.
   * @param query the query.
   * @param writer The HierarchicalStreamWriter where the output will be written
   */
  public static void marshalBoost(Query query, HierarchicalStreamWriter writer) {
    // A boost of 100 is not written. Because unmarshalBoost leaves the boost untouched when the
    // attribute is absent, a boost of 100 round-trips only if a freshly built query already has
    // 100.
    int boost = query.getBoost();
    if(boost != 100) {
      writer.addAttribute("boost", Integer.toString(boost));
    }
  }

  /**
   * Unmarshal the boost.
   * @param query the query.
   * @param reader The HierarchicalStreamReader where the input will be read
   */
  public static void unmarshalBoost(Query query, HierarchicalStreamReader reader) {
    // An absent attribute keeps the query's current boost; a value that is not an integer throws
    // NumberFormatException. Example: boost="250" sets 250.
    String attr = reader.getAttribute("boost");
    if(attr != null) {
      query.setBoost(Integer.parseInt(attr));
    }
  }

  /**
   * Unmarshal the node.
   * @param current the current query being unmarshalled.
   * @param reader The HierarchicalStreamReader where the input will be read
   * @param context the unmarshalling context.
   * @param mapper the mapper.
   * @return The query.
   */
  public static Query unmarshalNode(Object current, HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    // The reader must already be on the query's own element; its class is resolved from that
    // element and the converter registered for it builds the result. A class that is not a Query
    // fails the cast.
    return (Query) context.convertAnother(current, getClass(reader, mapper));
  }

  /**
   * Unmarshal the query node.
   * @param reader The HierarchicalStreamReader where the input will be read
   * @param context the unmarshalling context.
   * @param mapper the mapper.
   * @return The query.
   */
  public static Query unmarshalQuery(HierarchicalStreamReader reader, UnmarshallingContext context, Mapper mapper) {
    // Accepts either query="..." or string="..." as the attribute; when both are present, "query"
    // wins. Language may be null.
    String queryString = reader.getAttribute("query");
    String language = reader.getAttribute("language");
    if(queryString == null) {
      queryString = reader.getAttribute("string");
    }

    // A nested element takes precedence over the attributes, and only the first child is read.
    // With neither a child nor an attribute, null is returned, so callers must allow a missing
    // query.
    if(reader.hasMoreChildren()) {
      reader.moveDown();
      Query q = (Query) unmarshalNode(reader, context, mapper, Query.class);
      reader.moveUp();
      return q;
    } else if(queryString != null) {
      return new QueryString(queryString, language);
    } else {
      return null;
    }
  }

  /**
   * Marshal the query parameters.
   * @param query the query.
   * @param writer The HierarchicalStreamWriter where the output will be written
   * @param context the marshalling context.
   */
  public final void marshalParameters(Query query, HierarchicalStreamWriter writer, MarshallingContext context) {
    // Each parameter becomes a "parameter" child element, the name the unmarshal loops in
    // subclasses test for.
    marshalProperties(writer, context, "parameter", query.parameters());
  }

  /**
   * Marshal the query parameters.
   * @param iter iterator of name-value parameter pairs.
   * @param writer The HierarchicalStreamWriter where the output will be written
   * @param context the marshalling context.
   */
  public final void marshalParameters(Iterator<Map.Entry<String,Object>> iter, HierarchicalStreamWriter writer, MarshallingContext context) {
    // Uses the same element name as the Query overload, so either form reads back through
    // unmarshalParameter.
    marshalProperties(writer, context, "parameter", iter);
  }

  /**
   * Unmarshal the query parameters.
   * @param query the query where the parameters will be added.
   * @param reader The HierarchicalStreamReader where the input will be read
   * @param context the unmarshalling context.
   */
  public final void unmarshalParameters(Query query, HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Every child is read as a parameter with no name check, so the reader must be on an element
    // whose children are all parameter elements.
    while(reader.hasMoreChildren()) {
      reader.moveDown();
      unmarshalParameter(query, reader, context);
      reader.moveUp();
    }
  }

  /**
   * Unmarshal the query parameter.
   * @param query the query where the parameter will be added.
   * @param reader The HierarchicalStreamReader where the input will be read
   * @param context the unmarshalling context.
   */
  public final void unmarshalParameter(Query query, HierarchicalStreamReader reader, UnmarshallingContext context) {
    // The reader must be on the parameter element itself; the caller moves down before and up
    // after this call.
    String name = unmarshalPropertyName(reader);
    Object value = unmarshalPropertyValue(reader, context);
    query.setParameter(name, value);
  }

  /**
   * Unmarshal the join query parameter.
   * @param query the join clause where the parameter will be added.
   * @param reader The HierarchicalStreamReader where the input will be read
   * @param context the unmarshalling context.
   */
  public final void unmarshalParameter(JoinClause query, HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Same reading steps as the Query overload, applied to a JoinClause.
    String name = unmarshalPropertyName(reader);
    Object value = unmarshalPropertyValue(reader, context);
    query.setParameter(name, value);
  }

}
