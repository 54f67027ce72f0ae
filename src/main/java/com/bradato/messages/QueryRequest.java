/*
 * A search request message: it holds the query and its filters and boosts, the page and fields of
 * results to return, the sort, collapse, grouping and facet settings, and the linguistic and
 * relevancy options a search engine applies. Most members simply store a value. The convenience
 * setters build objects from plain text: query text becomes a QueryString, and field names become
 * StoredField instances. The facet, boost-query and score-function lists exist from construction,
 * so they are never null. The filter list is created on the first addFilter call. The equals
 * method extends the header comparison of PlatformMessage with every field of this class, while
 * hashCode uses only the header plus query, offset and rows.
 */
package com.bradato.messages;

import com.bradato.model.query.Query;
import com.bradato.model.query.QueryString;
import com.bradato.model.request.FacetBucket;
import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.FieldCollapse;
import com.bradato.model.request.JoinFacetMode;
import com.bradato.model.request.JoinRollupMode;
import com.bradato.model.request.SortSpecification;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.StoredField;
import com.bradato.model.request.relevancy.RelevancyModel;
import com.bradato.model.security.BradatoPrincipal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A search: the query, its filters and boosts, the rows and fields to return, how to sort,
 * collapse and facet the results, and the linguistic and relevancy settings to apply. The reply is
 * a {@link QueryResponse}.
 */
@SuppressWarnings("rawtypes")
public class QueryRequest extends PlatformMessage {

    /** Whether the query is spell checked. */
    public enum SpellCheckMode {
        /**
         * Every mode enum of this class has just OFF and ON, and each mode field below starts at
         * OFF.
         */
        OFF, ON
    }

    /** Whether the facets most relevant to the query are found and returned. */
    public enum FacetFinderMode {
        OFF, ON
    }

    /** Whether the results are clustered. */
    public enum ClusteringMode {
        OFF, ON
    }

    /** Whether the query is expanded with synonyms. */
    public enum SynonymsMode {
        OFF, ON
    }

    /** Whether the query is expanded with acronyms. */
    public enum AcronymsMode {
        OFF, ON
    }

    /** Whether stop words are removed from the query. */
    public enum StopwordsMode {
        OFF, ON
    }

    /**
     * All flags start false except cacheable, which starts true.
     */
    private boolean highlight = false;
    private boolean debug = false;
    private boolean includeMetadataInResponse = false;
    private boolean partialResults = false;
    private boolean cacheable = true;
    /**
     * Together offset and rows select a page of results. For example, offset 20 with rows 10 asks
     * for the results at positions 20 to 29, counting from 0, which is the third page of ten.
     */
    private int offset = 0;
    private int rows = 10;
    /**
     * Both counters start at 0 and are only stored and compared here. Nothing in this class
     * increments resubmits or checks it against maxResubmits.
     */
    private int maxResubmits = 0;
    private int resubmits = 0;
    private int searchDepth = 0;
    /**
     * Locale and time zone stay null until set; equals compares them with Objects.equals, so two
     * unset values match.
     */
    private Locale locale = null;
    private TimeZone timeZone = null;
    private String schemaName = null;
    private String scoringModel = null;
    private String searchProfile = null;
    private long seed = 0;

    /**
     * Each dictionary name and boost is held apart from its mode. Setting a dictionary name does
     * not turn its mode ON, and a boost keeps its 1.0f default until changed.
     */
    private SpellCheckMode spellCheckMode = SpellCheckMode.OFF;
    private String spellCheckDictionaryName = null;
    private int spellCheckExpandSize = 0;
    private FacetFinderMode facetFinderMode = FacetFinderMode.OFF;
    private int facetFinderCount = 0;
    private ClusteringMode clusteringMode = ClusteringMode.OFF;
    /**
     * Null until set. The array is stored as given, not copied, so later changes to it by the
     * caller show in this request and in equals.
     */
    private String[] clusterFields = null;
    private int clusterCount = 0;
    private int clusterDocumentCount = 0;
    /**
     * Both join modes start at DEFAULT rather than null.
     */
    private JoinRollupMode joinRollupMode = JoinRollupMode.DEFAULT;
    private JoinFacetMode joinFacetMode = JoinFacetMode.DEFAULT;
    private SynonymsMode synonymsMode = SynonymsMode.OFF;
    private String synonymDictionaryName = null;
    private float synonymBoost = 1.0f;
    private AcronymsMode acronymsMode = AcronymsMode.OFF;
    private String acronymDictionaryName = null;
    private float acronymBoost = 1.0f;
    private StopwordsMode stopwordsMode = StopwordsMode.OFF;
    private String stopwordDictionaryName = null;

    /**
     * The security and result-shaping settings below all start null except the three lists created
     * empty at their declarations.
     */
    private BradatoPrincipal principal = null;
    private FieldExpression rowFilter = null;
    /**
     * Held by reference like clusterFields; equals compares the elements with Arrays.equals.
     */
    private FieldExpression[] groupBy = null;
    private FieldExpression groupByFilter = null;
    private FieldCollapse fieldCollapse = null;
    /**
     * Null stands for the default fields. The field-setting methods below replace this array
     * rather than changing it in place.
     */
    private FieldExpression[] fields = null;
    private Query query = null;
    private SortSpecification sortSpecification = null;
    /**
     * Stored as the list given, with no copy.
     */
    private List<FacetBucket> facetFilters = null;
    /**
     * These three lists are created here and have no setters, so hasFacets and the add methods
     * never meet null.
     */
    private List<FacetRequest> facets = new ArrayList<FacetRequest>();
    private String relevancyModelName = null;
    private RelevancyModel relevancyModel = null;
    private List<Query> boostQueries = new ArrayList<Query>();
    private List<FieldExpression> scoreFunctions = new ArrayList<FieldExpression>();
    /**
     * Left null until addFilter is first called, so a request that was never given a filter
     * returns null from getFilters, not an empty list.
     */
    private List<Query> filters = null;

    /**
     * The query stays null, and every other setting keeps its field default.
     */
    public QueryRequest() {
        super();
    }

    /**
     * A search for the query, in the default query language.
     * @param query the query text
     */
    public QueryRequest(String query) {
        // A null language is passed on to setQuery, which stores it in the QueryString.
        this(query, null);
    }

    /**
     * @param query the query text
     * @param language the query language, null for the default
     */
    public QueryRequest(String query, String language) {
        super();
        // The text is wrapped in a QueryString at once, so getQuery returns a Query object, never
        // the raw text.
        setQuery(query, language);
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isIncludeMetadataInResponse() {
        return includeMetadataInResponse;
    }

    public void setIncludeMetadataInResponse(boolean includeMetadataInResponse) {
        this.includeMetadataInResponse = includeMetadataInResponse;
    }

    /**
     * @return true if a response may hold the results of only some of the search engines
     */
    public boolean isPartialResults() {
        return partialResults;
    }

    public void setPartialResults(boolean partialResults) {
        this.partialResults = partialResults;
    }

    /**
     * @return true (the default) if the response may be cached
     */
    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * @return the position of the first result returned, from 0
     */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        // No range check is made: a negative value is stored as given.
        this.offset = offset;
    }

    /**
     * @return the number of results returned; 10 by default
     */
    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        // No range check is made here either; any value, including 0 or a negative one, is stored.
        this.rows = rows;
    }

    public int getMaxResubmits() {
        return maxResubmits;
    }

    public void setMaxResubmits(int maxResubmits) {
        this.maxResubmits = maxResubmits;
    }

    public int getResubmits() {
        return resubmits;
    }

    public void setResubmits(int resubmits) {
        // Overwrites the count outright; nothing here adds to it.
        this.resubmits = resubmits;
    }

    /**
     * @return the number of results the engine considers, 0 for its default
     */
    public int getSearchDepth() {
        return searchDepth;
    }

    public void setSearchDepth(int searchDepth) {
        this.searchDepth = searchDepth;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getScoringModel() {
        return scoringModel;
    }

    public void setScoringModel(String scoringModel) {
        this.scoringModel = scoringModel;
    }

    public String getSearchProfile() {
        return searchProfile;
    }

    public void setSearchProfile(String searchProfile) {
        this.searchProfile = searchProfile;
    }

    /**
     * @return the seed of random orders, 0 for none
     */
    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public SpellCheckMode getSpellCheckMode() {
        return spellCheckMode;
    }

    public void setSpellCheckMode(SpellCheckMode spellCheckMode) {
        this.spellCheckMode = spellCheckMode;
    }

    public String getSpellCheckDictionaryName() {
        return spellCheckDictionaryName;
    }

    public void setSpellCheckDictionaryName(String spellCheckDictionaryName) {
        this.spellCheckDictionaryName = spellCheckDictionaryName;
    }

    public int getSpellCheckExpandSize() {
        return spellCheckExpandSize;
    }

    public void setSpellCheckExpandSize(int spellCheckExpandSize) {
        this.spellCheckExpandSize = spellCheckExpandSize;
    }

    public FacetFinderMode getFacetFinderMode() {
        return facetFinderMode;
    }

    public void setFacetFinderMode(FacetFinderMode facetFinderMode) {
        this.facetFinderMode = facetFinderMode;
    }

    public int getFacetFinderCount() {
        return facetFinderCount;
    }

    public void setFacetFinderCount(int facetFinderCount) {
        this.facetFinderCount = facetFinderCount;
    }

    public ClusteringMode getClusteringMode() {
        return clusteringMode;
    }

    public void setClusteringMode(ClusteringMode clusteringMode) {
        this.clusteringMode = clusteringMode;
    }

    public String[] getClusterFields() {
        // Returns the stored array itself, so changes made through it alter this request.
        return clusterFields;
    }

    public void setClusterFields(String[] clusterFields) {
        this.clusterFields = clusterFields;
    }

    public int getClusterCount() {
        return clusterCount;
    }

    public void setClusterCount(int clusterCount) {
        this.clusterCount = clusterCount;
    }

    public int getClusterDocumentCount() {
        return clusterDocumentCount;
    }

    public void setClusterDocumentCount(int clusterDocumentCount) {
        this.clusterDocumentCount = clusterDocumentCount;
    }

    public JoinRollupMode getJoinRollupMode() {
        return joinRollupMode;
    }

    public void setJoinRollupMode(JoinRollupMode joinRollupMode) {
        this.joinRollupMode = joinRollupMode;
    }

    public JoinFacetMode getJoinFacetMode() {
        return joinFacetMode;
    }

    public void setJoinFacetMode(JoinFacetMode joinFacetMode) {
        this.joinFacetMode = joinFacetMode;
    }

    public SynonymsMode getSynonymsMode() {
        return synonymsMode;
    }

    public void setSynonymsMode(SynonymsMode synonymsMode) {
        this.synonymsMode = synonymsMode;
    }

    public String getSynonymDictionaryName() {
        return synonymDictionaryName;
    }

    public void setSynonymDictionaryName(String synonymDictionaryName) {
        this.synonymDictionaryName = synonymDictionaryName;
    }

    /**
     * @return the weight of the synonyms added to the query; 1 by default
     */
    public float getSynonymBoost() {
        return synonymBoost;
    }

    public void setSynonymBoost(float synonymBoost) {
        this.synonymBoost = synonymBoost;
    }

    public AcronymsMode getAcronymsMode() {
        return acronymsMode;
    }

    public void setAcronymsMode(AcronymsMode acronymsMode) {
        this.acronymsMode = acronymsMode;
    }

    public String getAcronymDictionaryName() {
        return acronymDictionaryName;
    }

    public void setAcronymDictionaryName(String acronymDictionaryName) {
        this.acronymDictionaryName = acronymDictionaryName;
    }

    /**
     * @return the weight of the acronyms added to the query; 1 by default
     */
    public float getAcronymBoost() {
        return acronymBoost;
    }

    public void setAcronymBoost(float acronymBoost) {
        this.acronymBoost = acronymBoost;
    }

    public StopwordsMode getStopwordsMode() {
        return stopwordsMode;
    }

    public void setStopwordsMode(StopwordsMode stopwordsMode) {
        this.stopwordsMode = stopwordsMode;
    }

    public String getStopwordDictionaryName() {
        return stopwordDictionaryName;
    }

    public void setStopwordDictionaryName(String stopwordDictionaryName) {
        this.stopwordDictionaryName = stopwordDictionaryName;
    }

    /**
     * @return the principal the search runs as, or null
     */
    public BradatoPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BradatoPrincipal principal) {
        this.principal = principal;
    }

    public FieldExpression getRowFilter() {
        return rowFilter;
    }

    public void setRowFilter(FieldExpression rowFilter) {
        this.rowFilter = rowFilter;
    }

    public FieldExpression[] getGroupBy() {
        // Returns the stored array itself, not a copy.
        return groupBy;
    }

    public void setGroupBy(FieldExpression[] groupBy) {
        this.groupBy = groupBy;
    }

    public FieldExpression getGroupByFilter() {
        return groupByFilter;
    }

    public void setGroupByFilter(FieldExpression groupByFilter) {
        this.groupByFilter = groupByFilter;
    }

    public FieldCollapse getFieldCollapse() {
        return fieldCollapse;
    }

    public void setFieldCollapse(FieldCollapse fieldCollapse) {
        this.fieldCollapse = fieldCollapse;
    }

    /**
     * @return the fields returned with each result, or null for the default fields
     */
    public FieldExpression[] getFields() {
        // Returns the stored array itself. Arrays built later by setFields or addField replace it,
        // so arrays returned earlier keep their old contents.
        return fields;
    }

    public void setFields(FieldExpression[] fields) {
        this.fields = fields;
    }

    /**
     * Sets the fields returned with each result by name, each as a {@link StoredField}.
     * @param names the field names, or null for the default fields
     */
    public void setFields(String[] names) {
        // A null argument resets to the default fields. Any other argument gives a new array of
        // the same length, so an empty array of names gives an empty array of fields, which is not
        // the same as null.
        if (names == null) {
            this.fields = null;
        } else {
            this.fields = new FieldExpression[names.length];
            for (int i = 0; i < names.length; i++) {
                // Each name becomes a StoredField with a null second argument, in the same order.
                // For example, names {"title", "url"} give two fields, "title" at index 0 and
                // "url" at index 1.
                this.fields[i] = new StoredField(names[i], null);
            }
        }
    }

    /**
     * Adds a field, as a {@link StoredField}, to the fields returned with each result.
     * @param name the field name
     */
    public void addField(String name) {
        FieldExpression field = new StoredField(name, null);
        // Starting from null, the first call makes a one-element array.
        if (fields == null) {
            fields = new FieldExpression[] { field };
        } else {
            // Each later call copies into an array one longer and puts the new field in the last
            // slot. For example, with two fields the copy has length 3 and the new field lands at
            // index 2. Duplicate names are not checked and are added again.
            fields = Arrays.copyOf(fields, fields.length + 1);
            fields[fields.length - 1] = field;
        }
    }

    /**
     * @return the query, or null
     */
    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        // Replaces any query set earlier, whether it was set as text or as a Query.
        this.query = query;
    }

    /**
     * Sets the query as text.
     * @param query the query text
     * @param language the query language, null for the default
     */
    public void setQuery(String query, String language) {
        // The text and language are not checked here; the QueryString is built from them as given.
        this.query = new QueryString(query, language);
    }

    public SortSpecification getSortSpecification() {
        return sortSpecification;
    }

    public void setSortSpecification(SortSpecification sortSpecification) {
        this.sortSpecification = sortSpecification;
    }

    /**
     * @return the facet buckets the results are limited to, or null
     */
    public List<FacetBucket> getFacetFilters() {
        return facetFilters;
    }

    public void setFacetFilters(List<FacetBucket> facetFilters) {
        this.facetFilters = facetFilters;
    }

    public boolean hasFacets() {
        // Works only because facets is never null. It turns true with the first addFacet, or with
        // an add made through the list returned by getFacets.
        return !facets.isEmpty();
    }

    public List<FacetRequest> getFacets() {
        // Returns the live list, so changes made through it alter this request and hasFacets.
        return facets;
    }

    public void addFacet(FacetRequest facet) {
        facets.add(facet);
    }

    public String getRelevancyModelName() {
        return relevancyModelName;
    }

    public void setRelevancyModelName(String relevancyModelName) {
        this.relevancyModelName = relevancyModelName;
    }

    public RelevancyModel getRelevancyModel() {
        return relevancyModel;
    }

    public void setRelevancyModel(RelevancyModel relevancyModel) {
        this.relevancyModel = relevancyModel;
    }

    /**
     * @return the queries whose matches are boosted; never null
     */
    public List<Query> getBoostQueries() {
        // The live list is returned, so callers may add to it directly as well as through
        // addBoostQuery.
        return boostQueries;
    }

    public void addBoostQuery(Query query) {
        boostQueries.add(query);
    }

    /**
     * @return the expressions added to the score of each result; never null
     */
    public List<FieldExpression> getScoreFunctions() {
        // The live list is returned, so callers may add to it directly as well as through
        // addScoreFunction.
        return scoreFunctions;
    }

    public void addScoreFunction(FieldExpression function) {
        scoreFunctions.add(function);
    }

    /**
     * Adds the value of a field, as a {@link StoredField}, to the score of each result.
     * @param name the field name
     */
    public void addScoreFunction(String name) {
        // Builds the same kind of StoredField as addField, but appends it to the score functions.
        // The same name may be added more than once.
        addScoreFunction(new StoredField(name, null));
    }

    /**
     * @return the filters the results must match, or null if none was added
     */
    public List<Query> getFilters() {
        return filters;
    }

    public void addFilter(Query filter) {
        // Creates the list on first use. Once created it is kept, even if a caller later empties
        // it through getFilters.
        if (filters == null) {
            filters = new ArrayList<Query>();
        }
        filters.add(filter);
    }

    @Override
    public int hashCode() {
        // Only the header, query, offset and rows feed the hash. Requests that are equal agree on
        // all of these, so they hash alike. Requests that differ only in other settings may share
        // a hash, and equals still tells them apart.
        return 31 * super.hashCode() + Objects.hash(query, offset, rows);
    }

    @Override
    public boolean equals(Object other) {
        // The superclass check already requires the same class, which keeps the cast below from
        // failing. It also compares the header and returns true for the same instance.
        if (!super.equals(other)) {
            return false;
        }
        QueryRequest o = (QueryRequest) other;
        // Compares every field of this class. Arrays are compared by their elements with
        // Arrays.equals, lists by their own equals, and nullable values with Objects.equals, so
        // two null values match.
        return highlight == o.highlight
            && debug == o.debug
            && includeMetadataInResponse == o.includeMetadataInResponse
            && partialResults == o.partialResults
            && cacheable == o.cacheable
            && offset == o.offset
            && rows == o.rows
            && maxResubmits == o.maxResubmits
            && resubmits == o.resubmits
            && searchDepth == o.searchDepth
            && Objects.equals(locale, o.locale)
            && Objects.equals(timeZone, o.timeZone)
            && Objects.equals(schemaName, o.schemaName)
            && Objects.equals(scoringModel, o.scoringModel)
            && Objects.equals(searchProfile, o.searchProfile)
            && seed == o.seed
            && spellCheckMode == o.spellCheckMode
            && Objects.equals(spellCheckDictionaryName, o.spellCheckDictionaryName)
            && spellCheckExpandSize == o.spellCheckExpandSize
            && facetFinderMode == o.facetFinderMode
            && facetFinderCount == o.facetFinderCount
            && clusteringMode == o.clusteringMode
            && Arrays.equals(clusterFields, o.clusterFields)
            && clusterCount == o.clusterCount
            && clusterDocumentCount == o.clusterDocumentCount
            && joinRollupMode == o.joinRollupMode
            && joinFacetMode == o.joinFacetMode
            && synonymsMode == o.synonymsMode
            && Objects.equals(synonymDictionaryName, o.synonymDictionaryName)
            && synonymBoost == o.synonymBoost
            && acronymsMode == o.acronymsMode
            && Objects.equals(acronymDictionaryName, o.acronymDictionaryName)
            && acronymBoost == o.acronymBoost
            && stopwordsMode == o.stopwordsMode
            && Objects.equals(stopwordDictionaryName, o.stopwordDictionaryName)
            && Objects.equals(principal, o.principal)
            && Objects.equals(rowFilter, o.rowFilter)
            && Arrays.equals(groupBy, o.groupBy)
            && Objects.equals(groupByFilter, o.groupByFilter)
            && Objects.equals(fieldCollapse, o.fieldCollapse)
            && Arrays.equals(fields, o.fields)
            && Objects.equals(query, o.query)
            && Objects.equals(sortSpecification, o.sortSpecification)
            && Objects.equals(facetFilters, o.facetFilters)
            && facets.equals(o.facets)
            && Objects.equals(relevancyModelName, o.relevancyModelName)
            && Objects.equals(relevancyModel, o.relevancyModel)
            && boostQueries.equals(o.boostQueries)
            && scoreFunctions.equals(o.scoreFunctions)
            && Objects.equals(filters, o.filters);
    }
}
