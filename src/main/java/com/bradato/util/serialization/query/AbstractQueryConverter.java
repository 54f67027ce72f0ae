package com.bradato.util.serialization.query;

import com.bradato.model.query.AccessControlQuery;
import com.bradato.model.query.BooleanAndQuery;
import com.bradato.model.query.BooleanNotQuery;
import com.bradato.model.query.BooleanOrQuery;
import com.bradato.model.query.BoostQuery;
import com.bradato.model.query.CompositeJoinQuery;
import com.bradato.model.query.FacetQuery;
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
import com.bradato.model.query.SavedFilter;
import com.bradato.model.query.ShapeQuery;
import com.bradato.model.query.SubQuery;
import com.bradato.model.query.phrase.AnchorFilter;
import com.bradato.model.query.phrase.FuzzyTerm;
import com.bradato.model.query.phrase.PhraseNear;
import com.bradato.model.query.phrase.PhraseNot;
import com.bradato.model.query.phrase.PhraseNotIn;
import com.bradato.model.query.phrase.PhraseOr;
import com.bradato.model.query.phrase.PhrasePlugin;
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
import com.bradato.util.serialization.query.phrase.PhraseNotInConverter;
import com.bradato.util.serialization.query.phrase.PhraseOrConverter;
import com.bradato.util.serialization.query.phrase.PhrasePluginConverter;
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
 * Base class for Query Converters. This gives handy utility methods for marshalling and unmarshalling the 
 * {@link Query} parameters.
 */
public abstract class AbstractQueryConverter extends AbstractConverter {

    /**
     * Register all the converters for queries.
     */
    public static void register() {
        // Each alias is the element name the class is written and read under. Changing one changes
        // the XML form, and data written with the old name would no longer map back to its class.
        ApiInit.addAlias("booleanAndQuery", BooleanAndQuery.class);
        ApiInit.addAlias("booleanOrQuery", BooleanOrQuery.class);
        ApiInit.addAlias("booleanNotQuery", BooleanNotQuery.class);
        ApiInit.addAlias("joinQuery", JoinQuery.class);
        ApiInit.addAlias("query", QueryString.class);
        ApiInit.addAlias("subQuery", SubQuery.class);
        ApiInit.addAlias("boostQuery", BoostQuery.class);
        ApiInit.addAlias("filterQuery", FilterQuery.class);
        ApiInit.addAlias("graphQuery", GraphQuery.class);
        ApiInit.addAlias("accessControlQuery", AccessControlQuery.class);
        ApiInit.addAlias("queryPlugin", QueryPlugin.class);
        ApiInit.addAlias("compositeJoinQuery", CompositeJoinQuery.class);
        ApiInit.addAlias("phrase", PhraseQuery.class);
        ApiInit.addAlias("fieldExpressionQuery", FieldExpressionQuery.class);
        ApiInit.addAlias("geoDistanceQuery", GeoDistanceQuery.class);
        ApiInit.addAlias("shapeQuery", ShapeQuery.class);
        ApiInit.addAlias("facetQuery", FacetQuery.class);
        ApiInit.addAlias("savedFilter", SavedFilter.class);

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
        ApiInit.registerConverter(FacetQueryConverter.class);
        ApiInit.registerConverter(SavedFilterConverter.class);

        ApiInit.registerConverter(PhrasePluginConverter.class);
        ApiInit.registerConverter(SearchTermConverter.class);
        ApiInit.registerConverter(PhraseNearConverter.class);
        ApiInit.registerConverter(PhraseOrConverter.class);
        ApiInit.registerConverter(PhraseNotConverter.class);
        ApiInit.registerConverter(PhraseNotInConverter.class);
        ApiInit.registerConverter(ScopeBoostConverter.class);
        ApiInit.registerConverter(AnchorFilterConverter.class);
        ApiInit.registerConverter(ScopeTermConverter.class);
        ApiInit.registerConverter(ScopeFilterConverter.class);
        ApiInit.registerConverter(TermRangeConverter.class);
        ApiInit.registerConverter(RegexTermConverter.class);
        ApiInit.registerConverter(WildcardTermConverter.class);
        ApiInit.registerConverter(FuzzyTermConverter.class);

        ApiInit.addAlias("phrasePlugin", PhrasePlugin.class);
        ApiInit.addAlias("near", PhraseNear.class);
        ApiInit.addAlias("anchorFilter", AnchorFilter.class);
        ApiInit.addAlias("scopeTerm", ScopeTerm.class);
        ApiInit.addAlias("fuzzyTerm", FuzzyTerm.class);
        ApiInit.addAlias("regexTerm", RegexTerm.class);
        ApiInit.addAlias("wildcardTerm", WildcardTerm.class);
        ApiInit.addAlias("searchTerm", SearchTerm.class);
        ApiInit.addAlias("phraseOr", PhraseOr.class);
        ApiInit.addAlias("phraseNot", PhraseNot.class);
        ApiInit.addAlias("phraseNotIn", PhraseNotIn.class);
        ApiInit.addAlias("termRange", TermRange.class);
        ApiInit.addAlias("scopeFilter", ScopeFilter.class);
        ApiInit.addAlias("scopeBoost", ScopeBoost.class);
    }

    /**
     * Marshals the boost of the query.
     * 
     * @param query The query  
     * @param writer The writer
     */
    public static void marshalBoost(final Query query, final HierarchicalStreamWriter writer) {
        final int boost = query.getBoost();
        // only a non-default boost is written out
        if (boost != 100) {
            writer.addAttribute("boost", Integer.toString(boost));
        }
    }

    /**
     * Unmarshals the query boost.
     * 
     * @param query The query  
     * @param reader The reader
     */
    public static void unmarshalBoost(final Query query, final HierarchicalStreamReader reader) {
        // A missing attribute leaves the query's current boost unchanged. This matches
        // marshalBoost only while 100 is the boost a query starts with.
        final String value = reader.getAttribute("boost");
        if (value != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value or one outside
            // the int range.
            query.setBoost(Integer.parseInt(value));
        }
    }

    /**
     * Unmarshals the given XML node.
     * 
     * @param current current object being unmarshalled
     * @param reader The XML reader
     * @param context The XStream unmarshalling context
     * @param mapper The Xstream class mapper
     * 
     * @return the query
     */
    public static Query unmarshalNode(final Object current, final HierarchicalStreamReader reader, final UnmarshallingContext context, final Mapper mapper) {
        // The cast fails with ClassCastException if the node maps to a type that is not a Query.
        return (Query) context.convertAnother(current, getClass(reader, mapper));
    }

    /**
     * Unmarshals the XML node to create a query object and its children. 
     * 
     * @param reader The reader
     * @param context The XStream unmarshalling context
     * @param mapper The Xstream class mapper
     * 
     * @return the query
     */
    public static Query unmarshalQuery(final HierarchicalStreamReader reader, final UnmarshallingContext context, final Mapper mapper) {
        // Attributes are read before moveDown, which moves the reader onto the child element and
        // away from these attributes.
        String queryString = reader.getAttribute("query");
        final String queryLanguage = reader.getAttribute("language");
        if (queryString == null) {
            // "query" wins over "string" when both are present; the language may be null.
            queryString = reader.getAttribute("string");
        }

        // A child element takes precedence over both attributes. Only the first child is read, and
        // the attributes are then unused.
        if (reader.hasMoreChildren()) {

            reader.moveDown();
            final Query query = unmarshalNode(reader, context, mapper, Query.class);
            // moveUp returns the reader to this element so the caller stays positioned where it
            // started.
            reader.moveUp();
            return query;
        }

        if (null != queryString) {
            return new QueryString(queryString, queryLanguage);
        }
        // With neither a child nor a query string, the result is null, not an empty query.
        return null;
    }

    /**
     * Marshals a query's parameters collection. This only marshals the parameters collection, not any sub
     * queries or modifiers.
     * 
     * @param query The query
     * @param writer The writer
     * @param context The XStream marshalling context
     */
    public final void marshalParameters(final Query query, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        // Each parameter is written as a "parameter" element, which unmarshalParameters reads
        // back.
        marshalProperties(writer, context, "parameter", query.parameters());
    }
    
    /**
     * Marshals a list of parameters associated with the query. 
     * 
     * @param iter iterator of parameters
     * @param writer The writer
     * @param context The XStream marshalling context
     */
    public final void marshalParameters(final Iterator<Map.Entry<String, Object>> iter, final HierarchicalStreamWriter writer, final MarshallingContext context) {        
        // Uses the same element name as the Query overload, so output from either form is read by
        // unmarshalParameters.
        marshalProperties(writer, context, "parameter", iter);
    }

    /**
     * Unmarshals the query's parameters collection. This method expects that the reader is positioned at
     * the given query.
     * 
     * @param query The query
     * @param reader The reader
     * @param context The XStream unmarshalling context
     */
    public final void unmarshalParameters(final Query query, final HierarchicalStreamReader reader, final UnmarshallingContext context) {
        // Every remaining child is read as a parameter whatever its element name, so other child
        // nodes must be consumed before this call.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Each moveDown is paired with moveUp so the reader is back on the query node for the
            // next hasMoreChildren check.
            unmarshalParameter(query, reader, context);
            reader.moveUp();
        }
    }
    
    /**
     * Unmarshals a parameter and assigns it to the query. This method expects that the reader is 
     * positioned at the parameter node.
     *
     * @param query The query
     * @param reader The reader
     * @param context The XStream unmarshalling context
     */
    public final void unmarshalParameter(final Query query , final HierarchicalStreamReader reader, final  UnmarshallingContext context) {
        // Called once per parameter node; for a repeated name, setParameter receives each value in
        // document order.
        final String name = unmarshalPropertyName(reader);
        final Object value = unmarshalPropertyValue(reader, context);        
        query.setParameter(name, value);
    }
    
    /**
     * Unmarshals a parameter and assigns it to the JoinClause. This method expects that the reader is 
     * positioned at the parameter node.
     *
     * @param clause The join clause
     * @param reader The reader
     * @param context The XStream unmarshalling context
     */
    public final void unmarshalParameter(final JoinClause clause , final HierarchicalStreamReader reader, final  UnmarshallingContext context) {
        final String name = unmarshalPropertyName(reader);
        final Object value = unmarshalPropertyValue(reader, context);        
        clause.setParameter(name, value);
    }
}
