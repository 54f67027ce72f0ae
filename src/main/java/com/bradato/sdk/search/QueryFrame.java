package com.bradato.sdk.search;

import com.bradato.model.query.PhraseQuery;
import com.bradato.model.query.Query;
import com.bradato.model.request.FacetRequest;
import com.bradato.model.request.FieldCollapse;
import com.bradato.model.request.QueryFeedback;
import com.bradato.model.request.Sort;
import com.bradato.sdk.search.facet.FacetFilter;
import com.bradato.sdk.search.fields.FieldRequest;
import com.bradato.util.BradatoDateFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Encapsulates all of the query parameters into a single reusable container.  Storing query data in a standard
 * representation makes visualizing and manipulating query data easier than having the data scattered across many
 * variables.
 */
@JsonPropertyOrder({
    "name", "parents", "locale", "lastModified", "startTime", "endTime",
    "compiled", "published", "input", "entities", "query",
    "filters", "facets", "facetFilters", "sort", "collapse", "fields", "topDocuments",
    "relevancyModels", "feedback", "parameters"
})
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class QueryFrame implements Comparable<QueryFrame>, Cloneable, Serializable {

  // Never null. Every write goes through setName, which maps null to "".
  private String name = "";
  // Like the other list and map fields, this is null rather than empty when there is nothing set.
  // With NON_DEFAULT, such properties are then left out of JSON output.
  private List<String> parents;
  private Date lastModified = null;
  private Date startTime;
  private Date endTime;
  private Locale locale;
  private boolean compiled = false;
  private boolean published = false;
  private Query query = null;
  private List<Query> filters = null;
  private List<FacetRequest> facets = null;
  private List<FieldRequest> fields = null;
  private FieldCollapse collapse = null;
  private List<FacetFilter> facetFilters = null;
  private List<QueryFeedback> feedback = null;
  private List<Sort> sort = null;
  private List<String> relevancyModels = null;
  // Values are never null, because null values are dropped or removed on every write.
  private Map<String, String[]> parameters = null;
  private List<String> topDocuments = null;
  private Query input = null;
  private Map<String, PhraseQuery> entities = null;

  // Leaves every field at its default. NON_DEFAULT serialization compares against these values and
  // leaves out properties that still match them.
  public QueryFrame() {
  }

  /**
   * Constructs a {@link QueryFrame} using the given {@link #setName(String) name}.
   *
   * @param name the frame name
   */
  public QueryFrame(final String name) {
    this.setName(name);
  }

  /**
   * The name is an identifier for the query frame.
   *
   * @return the frame name, never null
   */
  public String getName() {
    return name;
  }

  /**
   * The name is an identifier for the query frame.
   *
   * @param value the frame name, null is stored as an empty string
   */
  public void setName(final String value) {
    // Null is stored as "" so the name is never null. compareTo and toString rely on this.
    this.name = value != null ? value : "";
  }

  /**
   * Lists the named frames to merge with this one.
   *
   * @return a (possibly null) list of parent row names
   * @see #setParents(List)
   * @see #setParents(String...)
   */
  public List<String> getParents() {
    // Returns the internal list, not a copy, so changes through it change this frame.
    return this.parents;
  }

  /**
   * Sets a list of named frames to merge with this one.
   *
   * @param value a (possibly null) list of parent row names
   */
  @JsonProperty
  public void setParents(final List<String> value) {
    // The list is copied without nulls, and an empty result is stored as null.
    this.parents = filter(value);
  }

  /**
   * Sets a list of named frames to merge with this one.
   *
   * @param value zero or more parent row names
   */
  @JsonIgnore
  public void setParents(final String...value) {
    this.parents = toList(value);
  }

  /**
   * The locale specifies the language (and country etc) of the query.
   *
   * @return the current locale, can be null
   * @see #setLocale(Locale)
   */
  public Locale getLocale() {
    return this.locale;
  }

  /**
   * Sets the locale of this row.
   *
   * @param value the new locale, can be null
   * @see #getLocale()
   */
  public void setLocale(final Locale value) {
    this.locale = value;
  }

  /**
   * The last modified date of the frame.
   *
   * @return the date it was last modified, or null if unknown history
   */
  public Date getLastModified() {
    return this.lastModified;
  }

  /**
   * Sets the last modified date of the row.
   *
   * @param value the last modified date, can be null
   */
  public void setLastModified(final Date value) {
    this.lastModified = value;
  }

  /**
   * The date that the frame becomes active.
   *
   * @return the start time, can be null
   */
  public Date getStartTime() {
    return this.startTime;
  }

  /**
   * Sets the date that the row becomes active.
   *
   * @param value the new start time, can be null
   */
  public void setStartTime(final Date value) {
    this.startTime = value;
  }

  /**
   * The date that the frame becomes inactive.
   *
   * @return the end time, can be null
   */
  public Date getEndTime() {
    return this.endTime;
  }

  /**
   * Sets the date that the row becomes inactive.
   *
   * @param value the new end time, can be null
   */
  public void setEndTime(final Date value) {
    this.endTime = value;
  }

  /**
   * The compiled flag means that the frame is considered fully compiled.
   *
   * @return true if the frame is marked as compiled
   * @see #setCompiled
   */
  public boolean isCompiled() {
    return this.compiled;
  }

  /**
   * Set if this row is executable only or should be passed though query language processing as well.  By default this
   * is false.
   *
   * @param value if true then the frame is considered fully compiled
   */
  public void setCompiled(final boolean value) {
    this.compiled = value;
  }

  /**
   * The published flag means that the frame should be considered to be generally available.
   *
   * @return true if globally available and should be published
   * @see #setPublished
   */
  public boolean isPublished() {
    return this.published;
  }

  /**
   * Set if this row is still in draft format or teams are allowed to use it.  This is a convenience flag to indicate
   * that a row should be published.
   *
   * @param value if true then the frame is eligible for groups beyond the owner
   */
  public void setPublished(final boolean value) {
    this.published = value;
  }

  /**
   * Parameters is a free-form set of key value pairs.  Parameters can be used to store extra information.  The
   * values have to be string based.
   *
   * @return a (possibly null) map of parameters
   */
  public Map<String, String[]> getParameters() {
    return this.parameters;
  }

  /**
   * Parameters is a free-form set of key value pairs.
   *
   * @param value a map of named parameters
   * @see #setParameter
   */
  public void setParameters(final Map<String, String[]> value) {
    // The map is copied without null values. The arrays inside are shared with the caller.
    this.parameters = filter(value);
  }

  /**
   * Adds a parameter to the map of user data.  A null or empty value removes the parameter.
   *
   * @param name the name of the parameter, can't be null
   * @param value the value of the parameter, typically a single value from a user's query
   */
  public void setParameter(final String name, final String...value) {
    // An empty or null value array removes the parameter. Example: setParameter("q") deletes "q",
    // and the map becomes null if that was its last entry.
    if (name == null) {
      throw new IllegalArgumentException("name must not be null");
    } else if (value != null && value.length != 0) {
      this.parameters = addEntry(this.parameters, name, value);
    } else {
      this.parameters = removeEntry(this.parameters, name);
    }
  }

  /**
   * Get the original input passed through from the user for this row.
   *
   * @return the original input, can be null
   */
  public Query getInput() {
    return this.input;
  }

  /**
   * Sets the original query passed through the user.
   *
   * @param value the original input
   */
  public void setInput(final Query value) {
    this.input = value;
  }

  /**
   * Gets the query that should be run.
   *
   * @return the current query, can be null
   * @see #setQuery
   */
  public Query getQuery() {
    return this.query;
  }

  /**
   * Sets the query that should be run.
   *
   * @param value the new query, can be null
   */
  public void setQuery(final Query value) {
    this.query = value;
  }

  /**
   * Returns a map of extracted entity names to phrases.
   *
   * @return a (possibly null) map of entities
   * @see #setEntities
   */
  public Map<String, PhraseQuery> getEntities() {
    return this.entities;
  }

  /**
   * Sets a map of names to matched entities (people, locations, etc).
   *
   * @param value a map of entities
   */
  public void setEntities(final Map<String, PhraseQuery> value) {
    this.entities = filter(value);
  }

  /**
   * Add an entity to the map.
   *
   * @param name the name of the entity type
   * @param term the matched phrase
   */
  public void addEntity(final String name, final PhraseQuery term) {
    // A null term goes through addEntry, which removes any existing entity of that name instead of
    // storing null.
    if (name != null) {
      this.entities = addEntry(this.entities, name, term);
    } else {
      throw new IllegalArgumentException("name must not be null");
    }
  }

  /**
   * Gets the set of facet requests for the search.
   *
   * @return the current set of facets, can be null
   * @see #setFacets
   */
  @JsonProperty
  public List<FacetRequest> getFacets() {
    return this.facets;
  }

  /**
   * Sets the set of facet requests for the search.
   *
   * @param value the facet requests, can be null
   */
  @JsonIgnore
  public void setFacets(final FacetRequest...value) {
    this.facets = toList(value);
  }

  /**
   * Sets the set of facet requests for the search.
   *
   * @param value the facet requests, can be null
   */
  @JsonProperty
  public void setFacets(final List<FacetRequest> value) {
    this.facets = filter(value);
  }

  /**
   * Appends a facet to the list.
   *
   * @param value the facet to add, can be null but this is a no-op
   */
  public void addFacet(final FacetRequest value) {
    // A null facet is ignored. The list is created on the first non-null add.
    this.facets = append(this.facets, value);
  }

  /**
   * Iterates over all of the facets.  This method is a convenience method that takes null-checking out of the hands
   * of client code so that it no longer has to worry about NPEs.
   *
   * @param consumer the method to call
   */
  public void forEachFacet(final Consumer<FacetRequest> consumer) {
    // Does nothing when no consumer is given or no facets are set.
    if (consumer != null && this.facets != null) {
      this.facets.forEach(consumer);
    }
  }

  /**
   * Field collapsing allows you to group results based on some field value.
   *
   * @return the collapse information, null unknown and use the default
   * @see #setCollapse
   */
  public FieldCollapse getCollapse() {
    return this.collapse;
  }

  /**
   * Sets how you want to collapse (or group) the individual items.
   *
   * @param value the collapse information, null for no collapsing
   */
  public void setCollapse(final FieldCollapse value) {
    this.collapse = value;
  }

  /**
   * Fields lists what fields to return from individual documents.
   *
   * @return the list of requested fields, can be null
   * @see #setFields
   */
  @JsonProperty
  public List<FieldRequest> getFields() {
    return this.fields;
  }

  /**
   * Fields lists what fields to return from individual documents.
   *
   * @param value the list of information to store with each document
   */
  @JsonIgnore
  public void setFields(final FieldRequest...value) {
    this.fields = toList(value);
  }

  /**
   * Fields lists what fields to return from individual documents.
   *
   * @param value the list of information to store with each document
   */
  @JsonProperty
  public void setFields(final List<FieldRequest> value) {
    this.fields = filter(value);
  }

  /**
   * Add a field that should be included in the results.
   *
   * @param value the field request
   */
  public void addField(final FieldRequest value) {
    this.fields = append(this.fields, value);
  }

  /**
   * Iterates over all of the fields requested.  This method is a convenience method that takes null-checking out of the
   * hands of client code so that it no longer has to worry about NPEs.
   *
   * @param consumer the method to call
   */
  public void forEachField(final Consumer<FieldRequest> consumer) {
    // Does nothing when no consumer is given or no fields are set.
    if (consumer != null && this.fields != null) {
      this.fields.forEach(consumer);
    }
  }

  /**
   * Provides additional document level filters.
   *
   * @return the current set of filters to apply, can be null
   */
  public List<Query> getFilters() {
    return this.filters;
  }

  /**
   * Provides additional document level filters.
   *
   * @param value the current set of filters to apply
   */
  @JsonIgnore
  public void setFilters(final Query...value) {
    this.filters = toList(value);
  }

  /**
   * Provides additional document level filters.
   *
   * @param value the current set of filters to apply
   */
  @JsonProperty
  public void setFilters(final List<Query> value) {
    this.filters = filter(value);
  }

  /**
   * Add a query filter.
   *
   * @param value the query to add, null is a no-op
   */
  public void addFilter(final Query value) {
    this.filters = append(this.filters, value);
  }

  /**
   * Gets a list of additional facet-level filters to be applied to the search.
   *
   * @return the current set of filters, can be null
   * @see #setFacetFilters
   */
  public List<FacetFilter> getFacetFilters() {
    return this.facetFilters;
  }

  /**
   * Sets a list of additional facet-level filters to be applied to the search.
   *
   * @param value the facet filters, can be null
   */
  @JsonIgnore
  public void setFacetFilters(final FacetFilter...value) {
    this.facetFilters = toList(value);
  }

  /**
   * Sets a list of additional facet-level filters to be applied to the search.
   *
   * @param value the facet filters, can be null
   */
  @JsonProperty
  public void setFacetFilters(final List<FacetFilter> value) {
    this.facetFilters = filter(value);
  }

  /**
   * Add a new facet filter.
   *
   * @param value the filter, can be null
   */
  public void addFacetFilter(final FacetFilter value) {
    this.facetFilters = append(this.facetFilters, value);
  }

  /**
   * A frame may specify a sort ordering for the query.
   *
   * @return a (possibly null) list of sort options, can be null
   */
  public List<Sort> getSort() {
    return this.sort;
  }

  /**
   * A frame may specify a sort ordering for the query.
   *
   * @param value the value to set, can be null
   * @see #getSort
   */
  @JsonIgnore
  public void setSort(final Sort...value) {
    this.sort = toList(value);
  }

  /**
   * A frame may specify a sort ordering for the query.
   *
   * @param value the value to set, can be null
   * @see #getSort
   */
  @JsonProperty
  public void setSort(final List<Sort> value) {
    this.sort = filter(value);
  }

  /**
   * Adds a sort option to the list.
   *
   * @param value the sort information to add, null is a no-op
   */
  public void addSort(final Sort value) {
    this.sort = append(this.sort, value);
  }

  /**
   * Returns a list of top documents to include at the start of the list.
   *
   * @return a (possibly null) list of top doc ids, can be null
   * @see #setTopDocuments
   */
  public List<String> getTopDocuments() {
    return this.topDocuments;
  }

  /**
   * Sets the list of top documents to include at the start of the list.  Top documents are hand picked
   * documents that should be preserved at the top of the list in a search response.
   *
   * @param value the top documents, can be null
   */
  @JsonIgnore
  public void setTopDocuments(final String...value) {
    this.topDocuments = toList(value);
  }

  /**
   * Sets the list of top documents to include at the start of the list.  Top documents are hand picked
   * documents that should be preserved at the top of the list in a search response.
   *
   * @param value the top documents, can be null
   */
  @JsonProperty
  public void setTopDocuments(final List<String> value) {
    this.topDocuments = filter(value);
  }

  /**
   * Add a single document id that should always be page one.
   *
   * @param value the document key, can be null
   */
  public void addTopDocument(final String value) {
    this.topDocuments = append(this.topDocuments, value);
  }

  /**
   * Gets the relevancy models to configure the search scoring (if any).
   * @return a (possibly null) list of model ids
   * @see #setRelevancyModels
   */
  public List<String> getRelevancyModels() {
    return this.relevancyModels;
  }

  /**
   * Sets the list of models that should be evaluated as models by the query.
   *
   * @param value the IDs of models to use for scoring the search response
   */
  @JsonIgnore
  public void setRelevancyModels(final String...value) {
    this.relevancyModels = toList(value);
  }

  /**
   * Sets the list of models that should be evaluated as models by the query.
   *
   * @param value the IDs of models to use for scoring the search response
   */
  @JsonProperty
  public void setRelevancyModels(final List<String> value) {
    this.relevancyModels = filter(value);
  }

  /**
   * Sets the list of models that should be added to the query.  This is an append operation, so existing models are
   * not removed.
   *
   * @param value the IDs of models to use for scoring the search response
   */
  public void addRelevancyModels(final String...value) {
    // Appends the ids as given. With no ids and no existing list, the field stays null.
    this.relevancyModels = append(this.relevancyModels, value);
  }

  /**
   * Sets the list of models that should be added to the query.  This is an append operation, so existing models are
   * not removed.
   *
   * @param value the IDs of models to use for scoring the search response
   */
  public void addRelevancyModels(final List<String> value) {
    // A null or empty list leaves the models unchanged.
    this.relevancyModels = append(this.relevancyModels, value);
  }

  /**
   * Returns list of query feedback items.
   *
   * @return the query feedback
   * @see #setFeedback(List)
   */
  public List<QueryFeedback> getFeedback() {
    return this.feedback;
  }

  /**
   * Sets the collection of query feedback.
   *
   * @param value the query feedback
   */
  @JsonIgnore
  public void setFeedback(final QueryFeedback...value) {
    this.feedback = toList(value);
  }

  /**
   * Sets the collection of query feedback.
   *
   * @param value the query feedback
   */
  @JsonProperty
  public void setFeedback(final List<QueryFeedback> value) {
    this.feedback = filter(value);
  }

  /**
   * Adds query feedback to the list.
   *
   * @param value the query feedback to add
   */
  public void addFeedback(final QueryFeedback value) {
    this.feedback = append(this.feedback, value);
  }

  /**
   * Adds query feedback to the list.
   *
   * @param value zero or more query feedback items
   */
  public void addFeedback(final List<QueryFeedback> value) {
    // A null or empty list leaves the feedback unchanged.
    this.feedback = append(this.feedback, value);
  }

  /**
   * Returns true if this frame is configured to be active at the given time.  If the start time is after the given
   * time, or the end time is at or before it, then this method will return false.
   *
   * @param time the time to compute, null uses the current time
   * @return true if this frame is active at the given time
   * @see #getStartTime()
   * @see #getEndTime()
   */
  public boolean isActive(final Date time) {
    // The start bound is inclusive and the end bound exclusive. A null bound is open. Example:
    // with start 1000 and end 2000, times 1000 and 1999 are active and 2000 is not.
    final long n = time != null ? time.getTime() : System.currentTimeMillis();
    if (this.startTime != null && n < this.startTime.getTime()) {
      return false;
    }
    if (this.endTime != null && n >= this.endTime.getTime()) {
      return false;
    }
    return true;
  }

  /**
   * Compares two frames by name.  This method is only appropriate for ordering collections of {@link QueryFrame}
   * instances.
   */
  @Override
  public int compareTo(final QueryFrame other) {
    // Orders by name only, so two frames with the same name but different contents compare as 0
    // while equals is false. The name is never null, so this side cannot fail. A null other throws
    // NullPointerException.
    return this.name.compareTo(other.name);
  }

  /**
   * Prints out a readable representation of the frame.
   */
  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("QueryFrame [");
    buffer.append("name=").append(this.name);
    if (this.compiled) {
      buffer.append(", compiled");
    }
    if (this.published) {
      buffer.append(", published");
    }
    if (null != this.parents) {
      buffer.append(", parents=").append(this.parents);
    }
    if (null != this.lastModified) {
      buffer.append(", lastModified=").append(BradatoDateFormat.formatMillisecondsOptional(this.lastModified));
    }
    if (null != this.startTime) {
      buffer.append(", startTime=").append(BradatoDateFormat.formatMillisecondsOptional(this.startTime));
    }
    if (null != this.endTime) {
      buffer.append(", endTime=").append(BradatoDateFormat.formatMillisecondsOptional(this.endTime));
    }
    if (this.locale != null) {
      // Prints the language tag, for example "en-US", rather than Locale's underscore form.
      buffer.append(", locale=").append(this.locale.toLanguageTag());
    }
    if (null != this.input) {
      buffer.append(", input=").append(this.input);
    }
    if (null != this.entities) {
      buffer.append(", entities=").append(this.entities);
    }
    if (null != this.query) {
      buffer.append(", query=").append(this.query);
    }
    if (null != this.filters) {
      buffer.append(", filters=").append(this.filters);
    }
    if (null != this.facets) {
      buffer.append(", facets=").append(this.facets);
    }
    if (null != this.facetFilters) {
      buffer.append(", facetFilters=").append(this.facetFilters);
    }
    if (null != this.feedback) {
      buffer.append(", feedback=").append(this.feedback);
    }
    if (null != this.sort) {
      buffer.append(", sort=").append(this.sort);
    }
    if (null != this.collapse) {
      buffer.append(", collapse=").append(this.collapse);
    }
    if (null != this.fields) {
      buffer.append(", fields=").append(this.fields);
    }
    if (null != this.topDocuments) {
      buffer.append(", topDocuments=").append(this.topDocuments);
    }
    if (null != this.relevancyModels) {
      buffer.append(", relevancyModels=").append(this.relevancyModels);
    }
    // Parameters are printed by hand because a plain map append would show array identities. A
    // single value prints bare and others as an array. Example: {a=x, b=[y, z]}.
    if (null != this.parameters && this.parameters.size() != 0) {
      buffer.append(", parameters=");
      String prefix = "{";
      for (final Map.Entry<String, String[]> entry: this.parameters.entrySet()) {
        final String[] value = entry.getValue();
        buffer.append(prefix).append(entry.getKey()).append("=");
        // An empty array prints as [].
        if (value.length == 1) {
          buffer.append(value[0]);
        } else {
          buffer.append(Arrays.toString(value));
        }
        prefix = ", ";
      }
      buffer.append("}");
    }
    buffer.append("]");
    return buffer.toString();
  }

  @Override
  public int hashCode() {
    // Hashes only the name. This stays consistent with equals, because equal frames always have
    // equal names, and the name is never null.
    return Objects.hashCode(name);
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof QueryFrame) {
      final QueryFrame o = (QueryFrame) other;
      return (this.compiled == o.compiled)
          && (this.published == o.published)
          && (Objects.equals(this.name, o.name))
          && (Objects.equals(this.parents, o.parents))
          && (Objects.equals(this.locale, o.locale))
          && (Objects.equals(this.lastModified, o.lastModified))
          && (Objects.equals(this.startTime, o.startTime))
          && (Objects.equals(this.endTime, o.endTime))
          && (Objects.equals(this.input, o.input))
          && (equals(this.parameters, o.parameters))
          && (Objects.equals(this.entities, o.entities))
          && (Objects.equals(this.sort, o.sort))
          && (Objects.equals(this.topDocuments, o.topDocuments))
          && (Objects.equals(this.relevancyModels, o.relevancyModels))
          && (Objects.equals(this.query, o.query))
          && (Objects.equals(this.facets, o.facets))
          && (Objects.equals(this.fields, o.fields))
          && (Objects.equals(this.filters, o.filters))
          && (Objects.equals(this.facetFilters, o.facetFilters))
          && (Objects.equals(this.collapse, o.collapse))
          && (Objects.equals(this.feedback, o.feedback));
    }
    return false;
  }

  /**
   * Performs a deep clone of the frame.  The resulting copy should be deeply equivalent to the cloned object.
   */
  @Override
  public QueryFrame clone() {
    try {
      // super.clone copies the booleans and the name, which is immutable, by value. Every mutable
      // field is then replaced below, so changing the clone's dates, lists or maps never changes
      // this frame.
      final QueryFrame clone = (QueryFrame)super.clone();
      clone.startTime = this.startTime != null ? (Date)this.startTime.clone() : null;
      clone.endTime = this.endTime != null ? (Date)this.endTime.clone() : null;
      clone.lastModified = this.lastModified != null ? (Date)this.lastModified.clone() : null;
      clone.input = this.input != null ? this.input.clone() : null;
      clone.query = this.query != null ? this.query.clone() : null;
      clone.locale = this.locale != null ? (Locale)this.locale.clone() : null;
      // String elements are immutable, so a copy of the list itself is enough here.
      clone.relevancyModels = this.relevancyModels != null ? new ArrayList<>(this.relevancyModels) : null;
      clone.topDocuments = this.topDocuments != null ? new ArrayList<>(this.topDocuments) : null;
      clone.parents = this.parents != null ? new ArrayList<>(this.parents) : null;
      clone.collapse = this.collapse != null ? this.collapse.clone() : null;
      if (this.sort != null) {
        // Each element is cloned, not just the list, so the clone does not share Sort objects with
        // this frame.
        clone.sort = new ArrayList<Sort>(this.sort.size());
        for (final Sort s: this.sort) {
          clone.sort.add(s.clone());
        }
      }
      if (this.filters != null) {
        clone.filters = new ArrayList<Query>(this.filters.size());
        for (final Query f: this.filters) {
          clone.filters.add(f.clone());
        }
      }
      if (this.fields != null) {
        clone.fields = new ArrayList<FieldRequest>(this.fields.size());
        for (final FieldRequest f: this.fields) {
          clone.fields.add(f.clone());
        }
      }
      if (this.facets != null) {
        clone.facets = new ArrayList<FacetRequest>(this.facets.size());
        for (final FacetRequest f: this.facets) {
          clone.facets.add(f.clone());
        }
      }
      if (this.facetFilters != null) {
        clone.facetFilters = new ArrayList<FacetFilter>(this.facetFilters.size());
        for (final FacetFilter f: this.facetFilters) {
          clone.facetFilters.add(f.clone());
        }
      }
      if (this.feedback != null) {
        clone.feedback = new ArrayList<QueryFeedback>(this.feedback.size());
        for (final QueryFeedback f: this.feedback) {
          clone.feedback.add(f.clone());
        }
      }
      if (this.entities != null) {
        // A LinkedHashMap keeps entity order the same as in the original.
        clone.entities = new LinkedHashMap<String, PhraseQuery>();
        for (final Map.Entry<String, PhraseQuery> entry: this.entities.entrySet()) {
          clone.entities.put(entry.getKey(), entry.getValue().clone());
        }
      }
      if (this.parameters != null) {
        clone.parameters = new LinkedHashMap<String, String[]>();
        for (final Map.Entry<String, String[]> entry: this.parameters.entrySet()) {
          // The arrays are copied as well as the map, so writing into a cloned array does not
          // change the original's parameters.
          clone.parameters.put(entry.getKey(), Arrays.copyOf(entry.getValue(), entry.getValue().length));
        }
      }
      return clone;
    } catch (final CloneNotSupportedException e) {
      // Cannot occur because this class implements Cloneable. It is wrapped so clone() need not
      // declare a checked exception.
      throw new RuntimeException(e);
    }
  }

  //
  // Utility methods used to access common operations on collections
  //

  private static <K, V> Map<K, V> filter(final Map<K, V> value) {
    // Copies the map, dropping entries whose value is null. A null map, an empty map, or one with
    // only null values gives null, so an absent value is always null rather than empty. Insertion
    // order is kept. The value objects themselves are shared with the caller, not copied.
    Map<K, V> output = null;
    if (value != null && value.size() != 0) {
      for (final Map.Entry<K, V> entry: value.entrySet()) {
        final V v = entry.getValue();
        if (v != null) {
          if (output == null) {
            output = new LinkedHashMap<>(value.size());
          }
          output.put(entry.getKey(), v);
        }
      }
    }
    return output;
  }

  // Copies the list, dropping null elements. A null list, an empty list, or one such as [null,
  // null] gives null rather than an empty list. The copy means later changes to the caller's list
  // do not reach this frame.
  private static <V> List<V> filter(final List<V> value) {
    List<V> output = null;
    if (value != null && value.size() != 0) {
      for (final V v: value) {
        if (v != null) {
          if (output == null) {
            output = new ArrayList<>(value.size());
          }
          output.add(v);
        }
      }
    }
    return output;
  }

  @SuppressWarnings("unchecked")
  private static <V> List<V> toList(final V...value) {
    List<V> output = null;
    if (value != null && value.length != 0) {
      for (final V v: value) {
        if (v != null) {
          if (output == null) {
            output = new ArrayList<>(value.length);
          }
          output.add(v);
        }
      }
    }
    return output;
  }

  // A null value removes the key instead of storing null. This keeps the rule that stored map
  // values are never null.
  private static <K, V> Map<K, V> addEntry(Map<K, V> map, final K key, final V value) {
    if (value != null) {
      if (map == null) {
        map = new LinkedHashMap<>();
      }
      map.put(key, value);
      return map;
    } else {
      return removeEntry(map, key);
    }
  }

  // Removes the key in place. If the map becomes empty, null is returned so the field goes back to
  // null rather than holding an empty map. A null map stays null.
  private static <K, V> Map<K, V> removeEntry(final Map<K, V> map, final K key) {
    if (map != null) {
      map.remove(key);
      return map.size() != 0 ? map : null;
    } else {
      return null;
    }
  }

  // A null value leaves the list unchanged. A null list is created only when there is something to
  // add, so a no-op append keeps the field null. The existing list is changed in place, so a list
  // already returned by a getter sees the new element.
  private static <V> List<V> append(List<V> list, final V value) {
    if (value != null) {
      if (list == null) {
        list = new ArrayList<>();
      }
      list.add(value);
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  private static <V> List<V> append(List<V> list, final V...value) {
    if (value != null && value.length != 0) {
      if (list == null) {
        list = new ArrayList<>();
      }
      for (final V v: value) {
        list.add(v);
      }
    }
    return list;
  }

  // Adds nothing and creates no list when the given list is null, empty or holds only nulls. Null
  // elements are dropped, as filter does.
  private static <V> List<V> append(List<V> list, final List<V> value) {
    final List<V> values = filter(value);
    if (values != null) {
      if (list == null) {
        list = new ArrayList<>();
      }
      list.addAll(values);
    }
    return list;
  }

  // Map.equals would compare the String[] values by identity, so two frames holding equal
  // parameter arrays would never be equal. This compares contents with Arrays.equals instead.
  // Equal sizes plus a match for every key in a are enough, because a missing key in b gives null,
  // which never equals a non-null array. If either map is null, they are equal only when both are
  // null.
  private static boolean equals(final Map<String, String[]> a, final Map<String, String[]> b) {
    if (null != a && null != b && a.size() == b.size()) {
      for (final Map.Entry<String, String[]> entry: a.entrySet()) {
        if (!Arrays.equals(entry.getValue(), b.get(entry.getKey()))) return false;
      }
      return true;
    } else {
      return a == b;
    }
  }
}
