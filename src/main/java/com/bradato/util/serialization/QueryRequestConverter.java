/*
 * Writes a QueryRequest as attributes for its scalar settings, followed by the shared
 * platform-message content and then child elements for each feature, and reads the same layout
 * back. Many values are written only when they differ from a default (true flags, a false
 * cacheable, a non-zero seed or search depth, modes other than OFF). On read, an absent attribute
 * or node gives back the same default. Reading takes the attributes first, then unmarshalMessage,
 * then loops over the children by name, so the order of children does not matter on input. Nested
 * parts are handed to the sort, facet-request and query converters or to convertAnother.
 */
package com.bradato.util.serialization;

import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryRequest.AcronymsMode;
import com.bradato.messages.QueryRequest.ClusteringMode;
import com.bradato.messages.QueryRequest.FacetFinderMode;
import com.bradato.messages.QueryRequest.SpellCheckMode;
import com.bradato.messages.QueryRequest.StopwordsMode;
import com.bradato.messages.QueryRequest.SynonymsMode;
import com.bradato.model.query.Query;
import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.FieldCollapse;
import com.bradato.model.request.JoinFacetMode;
import com.bradato.model.request.JoinRollupMode;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.relevancy.RelevancyModel;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.util.serialization.query.AbstractQueryConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;
import java.util.TimeZone;

/**
 * Converter for {@link QueryRequest} objects.
 *
 */
public class QueryRequestConverter extends AbstractPlatformMessageConverter {

  @Override
  public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
    return QueryRequest.class.equals(clazz);
  }

  @Override
  public void marshal(Object value, HierarchicalStreamWriter writer,  MarshallingContext context) {
    QueryRequest qr = (QueryRequest) value;
    // Boolean flags are written only when true; on read, highlight, debug and partialResults
    // default to false when absent.
    if (qr.isHighlight()) {
      writer.addAttribute("highlight", "true");
    }
    if (qr.isDebug()) {
      writer.addAttribute("debug", "true");
    }
    if (qr.isIncludeMetadataInResponse()) {
      writer.addAttribute("includeMetadataInResponse", "true");
    }
    if (qr.isPartialResults()) {
      writer.addAttribute("partialResults", "true");
    }
    addAttribute(writer, "offset", qr.getOffset());
    addAttribute(writer, "rows", qr.getRows());
    addAttribute(writer, "locale", qr.getLocale());
    // Only the zone ID is stored, and it is rebuilt with TimeZone.getTimeZone, which gives GMT for
    // an ID it does not recognize.
    if (qr.getTimeZone() != null) { writer.addAttribute("timeZone", qr.getTimeZone().getID()); }
    addAttribute(writer, "maxResubmits", qr.getMaxResubmits());
    addAttribute(writer, "schema", qr.getSchemaName());
    addAttribute(writer, "resubmits", qr.getResubmits());
    addAttribute(writer, "scoringModel", qr.getScoringModel());
    addAttribute(writer, "searchProfile", qr.getSearchProfile());
    // Zero is left out, and unmarshal defaults searchDepth to 0, so 0 survives the round trip as
    // an absent attribute.
    if (qr.getSearchDepth() != 0) {
      writer.addAttribute("searchDepth", Integer.toString(qr.getSearchDepth()));
    }
    // Written only in its non-default form; unmarshal reads a missing cacheable as true.
    if (!qr.isCacheable()) {
      writer.addAttribute("cacheable", "false");
    }
    long seed = qr.getSeed();
    // A seed of 0 is omitted, and reading a missing seed gives 0L.
    if (seed != 0) {
      addAttribute(writer, "seed", seed);
    }

    // The shared message content follows this converter's own attributes. unmarshal keeps the same
    // order by calling unmarshalMessage after the attributes and before the child loop.
    marshalMessage(qr, writer, context, mapper);

    // Always written, even when spell checking is off, so a reader always finds a spellCheck node.
    writer.startNode("spellCheck");
    addAttribute(writer, "mode", qr.getSpellCheckMode());
    addAttribute(writer, "dictionary", qr.getSpellCheckDictionaryName());
    addAttribute(writer, "expandSize", qr.getSpellCheckExpandSize());
    writer.endNode();

    if (qr.getPrincipal() != null) {
      // No enclosing node is started before this call, while unmarshal looks for a child named
      // principal.
      context.convertAnother(qr.getPrincipal());
    }

    FacetFinderMode facetFinder = qr.getFacetFinderMode();
    // Left out when the mode is OFF; with no node on read, the QueryRequest keeps its own
    // facet-finder defaults.
    if (!FacetFinderMode.OFF.equals(facetFinder)) {
      writer.startNode("facetFinder");
      addAttribute(writer, "mode", facetFinder);
      addAttribute(writer, "count", qr.getFacetFinderCount());
      writer.endNode();
    }

    ClusteringMode clustering = qr.getClusteringMode();
    if (!ClusteringMode.OFF.equals(clustering)) {
      writer.startNode("clustering");
      addAttribute(writer, "mode", clustering);
      addAttribute(writer, "fields", qr.getClusterFields());
      addAttribute(writer, "count", qr.getClusterCount());
      addAttribute(writer, "documentCount", qr.getClusterDocumentCount());
      writer.endNode();
    }
    
    // Join settings are always written. On read they go through fromExternal rather than valueOf.
    writer.startNode("join");
    addAttribute(writer, "rollupMode", qr.getJoinRollupMode());
    addAttribute(writer, "facetMode", qr.getJoinFacetMode());
    writer.endNode();
    
    FieldExpression rowFilter = qr.getRowFilter();
    if (rowFilter != null) {
      writer.startNode("rowFilter");
      // Written one level inside rowFilter. The read side steps one level further down and takes
      // the expression's class from the inner element's name.
      marshalNode(rowFilter, writer, context, mapper);
      writer.endNode();
    }
    
    FieldExpression[] groupBy = qr.getGroupBy();
    if (groupBy != null) {
      marshalArray(writer, context, mapper, "groupBy", groupBy);
    }
    
    FieldExpression groupByFilter = qr.getGroupByFilter();
    if (groupByFilter != null) {
      writer.startNode("groupByFilter");
      marshalNode(groupByFilter, writer, context, mapper);
      writer.endNode();
    }

    SynonymsMode synonyms = qr.getSynonymsMode();
    String synonymDictionary = qr.getSynonymDictionaryName();
    // Written when the mode is not OFF or when a dictionary is named, so a dictionary set with
    // mode OFF still survives the round trip.
    if (!SynonymsMode.OFF.equals(synonyms) || synonymDictionary != null) {
      writer.startNode("synonyms");
      addAttribute(writer, "mode", synonyms);
      addAttribute(writer, "dictionary", synonymDictionary);
      addAttribute(writer, "boost", qr.getSynonymBoost());
      writer.endNode();
    }

    AcronymsMode acronyms = qr.getAcronymsMode();
    String acronymDictionary = qr.getAcronymDictionaryName();
    if (!AcronymsMode.OFF.equals(acronyms) || acronymDictionary != null) {
      writer.startNode("acronyms");
      addAttribute(writer, "mode", acronyms);
      addAttribute(writer, "dictionary", acronymDictionary);
      addAttribute(writer, "boost", qr.getAcronymBoost());
      writer.endNode();
    }

    StopwordsMode stopwords = qr.getStopwordsMode();
    String stopwordDictionary = qr.getStopwordDictionaryName();
    if (!StopwordsMode.OFF.equals(stopwords) || stopwordDictionary != null) {
      // The element name is stopWords with a capital W, and the read loop matches this exact
      // spelling.
      writer.startNode("stopWords");
      addAttribute(writer, "mode", stopwords);
      addAttribute(writer, "dictionary", stopwordDictionary);
      writer.endNode();
    }

    FieldCollapse collapse = qr.getFieldCollapse();
    if (collapse != null) {
      writer.startNode("collapse");
      context.convertAnother(collapse);
      writer.endNode();
    }

    FieldExpression[] fields = qr.getFields();
    if (fields != null) {
      // Read back with unmarshalArray when the child named fields is met. That replaces any value
      // the fields attribute set earlier.
      marshalArray(writer, context, mapper, "fields", fields);
    }

    writer.startNode("query");
    // The query node is written whether or not a query is set; on read,
    // AbstractQueryConverter.unmarshalQuery parses its content.
    marshalNode(qr.getQuery(), writer, context, mapper);
    writer.endNode();
    
    // The sort converter writes its own element, and the read loop matches it by the name
    // sortSpecification.
    SortSpecificationConverter.marshalNode(qr.getSortSpecification(), writer, context, mapper);
    
    if (qr.getFacetFilters() != null) {
      writer.startNode("facetFilters");
      marshalBuckets(qr.getFacetFilters(), writer, context, true);
      writer.endNode();
    }
    
    // Each facet is a child of facets, and on read the loop moves into each child in turn and
    // hands it to FacetRequestConverter.
    if (qr.hasFacets()) {
      writer.startNode("facets");
      for (FacetRequest facet : qr.getFacets()) {
        FacetRequestConverter.marshalNode(facet, writer, context, mapper);
      }
      writer.endNode();
    }

    String relevancyModelName = qr.getRelevancyModelName();
    RelevancyModel relevancyModel = qr.getRelevancyModel();
    // The name goes in an attribute and the model in element text using toString. Reading uses
    // RelevancyModel.valueOf, so the two must agree; text that reads back empty means only a name
    // was set.
    if (relevancyModelName!= null || relevancyModel != null) {
      writer.startNode("relevancyModel");
      addAttribute(writer, "name", relevancyModelName);
      if (relevancyModel != null) {
        writer.setValue(relevancyModel.toString());
      }
      writer.endNode();
    }
    
    List<Query> boostQueries = qr.getBoostQueries();
    // An empty list of boost queries writes no boostQueries node.
    if (boostQueries.size() > 0) {
      writer.startNode("boostQueries");
      for (Query query : boostQueries) {
        marshalNode(query, writer, context, mapper);
      }
      writer.endNode();
    }
    
    List<FieldExpression> scoreFields = qr.getScoreFunctions();
    if (scoreFields.size() > 0) {
      writer.startNode("scoreFunctions");
      for (FieldExpression field : scoreFields) {
        marshalNode(field, writer, context, mapper);
      }
      writer.endNode();
    }
    
    if (qr.getFilters() != null) {
      writer.startNode("filters");
      for (Query f : qr.getFilters()) {
        // Each filter's element is named with its mapper alias, which the read side turns back
        // into a class with getClass.
        writer.startNode(getAlias(f, mapper));
        context.convertAnother(f);
        writer.endNode();
      }
      writer.endNode();
    }
  }

  @Override
  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    // Most attribute defaults come from the new QueryRequest itself, so a missing attribute leaves
    // the constructor's value unchanged.
    QueryRequest qr = new QueryRequest();
    qr.setCacheable(getAttribute(reader, "cacheable", true));
    qr.setDebug(getAttribute(reader, "debug", false));
    qr.setHighlight(getAttribute(reader, "highlight",  false));
    qr.setIncludeMetadataInResponse(getAttribute(reader, "includeMetadataInResponse", qr.isIncludeMetadataInResponse()));
    // The root fields attribute is read although marshal never writes one; a later fields child
    // replaces what is set here.
    qr.setFields(getAttribute(reader, "fields", (String[])null));
    qr.setPartialResults(getAttribute(reader, "partialResults", false));
    qr.setLocale(getAttribute(reader, "locale", qr.getLocale()));
    qr.setSeed(getAttribute(reader, "seed", 0L));
    qr.setMaxResubmits(getAttribute(reader, "maxResubmits", qr.getMaxResubmits()));
    qr.setResubmits(getAttribute(reader, "resubmits", qr.getResubmits()));
    qr.setOffset(getAttribute(reader, "offset", qr.getOffset()));
    qr.setRows(getAttribute(reader, "rows", qr.getRows()));
    qr.setSearchDepth(getAttribute(reader, "searchDepth", 0));
    qr.setSchemaName(getAttribute(reader, "schema", qr.getSchemaName()));
    qr.setScoringModel(getAttribute(reader, "scoringModel", qr.getScoringModel()));
    qr.setSearchProfile(reader.getAttribute("searchProfile"));
    String timeZone = reader.getAttribute("timeZone"); 
    if (timeZone != null) { qr.setTimeZone(TimeZone.getTimeZone(timeZone)); }
    
    unmarshalMessage(qr, reader, context, mapper);

    while (reader.hasMoreChildren()) {
      reader.moveDown();
      String node = reader.getNodeName();
      if ("stopWords".equals(node)) {
        // The mode arrives as a string and is turned into the enum with valueOf, which throws
        // IllegalArgumentException for a name the enum lacks.
        qr.setStopwordsMode(StopwordsMode.valueOf(getAttribute(reader, "mode", qr.getStopwordsMode())));
        qr.setStopwordDictionaryName(reader.getAttribute("dictionary"));
      } else if ("spellCheck".equals(node)) {
        qr.setSpellCheckMode(SpellCheckMode.valueOf(getAttribute(reader, "mode", qr.getSpellCheckMode())));
        qr.setSpellCheckDictionaryName(reader.getAttribute("dictionary"));
        qr.setSpellCheckExpandSize(getAttribute(reader, "expandSize", qr.getSpellCheckExpandSize()));
      } else if ("synonyms".equals(node)) {
        qr.setSynonymsMode(SynonymsMode.valueOf(getAttribute(reader, "mode", qr.getSynonymsMode())));
        qr.setSynonymDictionaryName(reader.getAttribute("dictionary"));
        qr.setSynonymBoost(getAttribute(reader, "boost", qr.getSynonymBoost()));
      } else if ("acronyms".equals(node)) {
        qr.setAcronymsMode(AcronymsMode.valueOf(getAttribute(reader, "mode", qr.getAcronymsMode())));
        qr.setAcronymDictionaryName(reader.getAttribute("dictionary"));
        qr.setAcronymBoost(getAttribute(reader, "boost", qr.getAcronymBoost()));
      } else if ("facetFinder".equals(node)) {
        qr.setFacetFinderMode(FacetFinderMode.valueOf(getAttribute(reader, "mode", qr.getFacetFinderMode())));
        qr.setFacetFinderCount(getAttribute(reader, "count", qr.getFacetFinderCount()));
      } else if ("clustering".equals(node)) {
        qr.setClusteringMode(ClusteringMode.valueOf(getAttribute(reader, "mode", qr.getClusteringMode())));
        qr.setClusterDocumentCount(getAttribute(reader, "documentCount", qr.getClusterDocumentCount()));
        qr.setClusterCount(getAttribute(reader, "count", qr.getClusterCount()));
        qr.setClusterFields(getAttribute(reader, "fields", qr.getClusterFields()));
      } else if ("join".equals(node)) {
        qr.setJoinRollupMode(JoinRollupMode.fromExternal(getAttribute(reader, "rollupMode", qr.getJoinRollupMode())));
        qr.setJoinFacetMode(JoinFacetMode.fromExternal(getAttribute(reader, "facetMode", qr.getJoinFacetMode())));
      } else if ("groupBy".equals(node)) {
        qr.setGroupBy(unmarshalArray(reader, context, mapper, FieldExpression.class));
      } else if ("groupByFilter".equals(node)) {
        // The filter sits one level deeper, in an element named with the expression's alias, so
        // the reader moves down into it and back up before the outer moveUp.
        reader.moveDown();
        qr.setGroupByFilter((FieldExpression) context.convertAnother(null, getClass(mapper, reader.getNodeName())));
        reader.moveUp();
      } else if ("rowFilter".equals(node)) {
        reader.moveDown();
        qr.setRowFilter((FieldExpression) context.convertAnother(null, getClass(mapper, reader.getNodeName())));
        reader.moveUp();
      } else if ("collapse".equals(node)) {
        // The collapse is converted from the collapse element itself, with no inner element.
        qr.setFieldCollapse((FieldCollapse) context.convertAnother(qr, FieldCollapse.class));
      } else if ("sortSpecification".equals(node)) {
        qr.setSortSpecification(SortSpecificationConverter.unmarshal(reader, context, mapper));
      } else if ("facetFilters".equals(node)) {
        // Passes null as the third argument when reading facet buckets.
        qr.setFacetFilters(unmarshalBuckets(reader, context, null));
      } else if ("fields".equals(node)) {
        qr.setFields(unmarshalArray(reader, context, mapper, FieldExpression.class));
      } else if ("facets".equals(node)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          qr.addFacet(FacetRequestConverter.unmarshal(reader, context, mapper));
          reader.moveUp();
        }
      } else if ("relevancyModel".equals(node)) {
        qr.setRelevancyModelName(reader.getAttribute("name"));
        String model = reader.getValue();
        // Text that reads back empty means marshal wrote only a name attribute, so no
        // RelevancyModel is parsed.
        if (model.length() > 0) {
          qr.setRelevancyModel(RelevancyModel.valueOf(model));
        }
      } else if ("query".equals(node)) {
        qr.setQuery(AbstractQueryConverter.unmarshalQuery(reader, context, mapper));
      } else if ("boostQueries".equals(node)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          // Each child of boostQueries is read as a Query by the parent class's unmarshalNode,
          // with the request as its parent object.
          qr.addBoostQuery(unmarshalNode(qr, reader, context, Query.class));
          reader.moveUp();
        }
      } else if ("scoreFunctions".equals(node)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          // As with rowFilter, each child's element name gives the expression class through the
          // mapper.
          qr.addScoreFunction((FieldExpression) context.convertAnother(null, getClass(mapper, reader.getNodeName())));
          reader.moveUp();
        }
      } else if ("filters".equals(node)) {
        while (reader.hasMoreChildren()) {
          reader.moveDown();
          qr.addFilter((Query)context.convertAnother(qr, getClass(mapper, reader.getNodeName())));
          reader.moveUp();
        }
      } else if ("principal".equals(node)) {
        qr.setPrincipal((BradatoPrincipal) context.convertAnother(qr, BradatoPrincipal.class));
      }
      // Unrecognized children are skipped, and this moveUp keeps the reader balanced with the
      // moveDown above.
      reader.moveUp();
    }
    return qr;
  }
}
