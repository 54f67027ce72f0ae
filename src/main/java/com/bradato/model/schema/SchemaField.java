package com.bradato.model.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A field of a {@link Schema}: its name and type, how it is indexed, stored, faceted, sorted,
 * tokenized and lower-cased, its properties and the names of the fields it includes. A name
 * containing '*' makes the field dynamic: it stands for every field name the pattern matches.
 */
public class SchemaField implements Iterable<String>, Serializable {
  private static final long serialVersionUID = -6752838218402848130L;

  /**
   * The value type of a field. The external form is the lower-case name, e.g. "integer", as
   * written by {@link #toString()} and read by {@link #fromExternal(String)}.
   */
  public enum Type {
    INTEGER,
    LONG,
    DOUBLE,
    FLOAT,
    POINT,
    DATE,
    DECIMAL,
    MONEY,
    STRING,
    TEXT;

    /** True for the types whose values are dates. */
    public boolean isDate() {
      return this == DATE;
    }

    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The type named by the text, in any letter case; null for null.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static Type fromExternal(String value) {
      return value != null ? valueOf(value.trim().toUpperCase(Locale.ROOT)) : null;
    }
  }

  /** Whether the field holds several values; DEFAULT leaves it to the type. */
  public enum MultiValueMode {
    DEFAULT,
    TRUE,
    FALSE
  }

  /** Whether the field's text is tokenized; AUTO tokenizes text fields only. */
  public enum TokenizeMode {
    AUTO,
    TRUE,
    FALSE
  }

  /** Whether the field's values are lower-cased; AUTO leaves it to the type. */
  public enum LowerCaseMode {
    AUTO,
    TRUE,
    FALSE
  }

  private final String name;
  private final Type type;
  private String displayName;
  private String defaultValue;
  private boolean realTime = false;
  private boolean indexed = true;
  private boolean stored = true;
  private boolean facet = false;
  private boolean sort = false;
  private boolean joinable = false;
  private MultiValueMode multiValueMode = MultiValueMode.DEFAULT;
  private TokenizeMode tokenizeMode = TokenizeMode.AUTO;
  private LowerCaseMode lowerCaseMode = LowerCaseMode.AUTO;
  private final Map<String, String> properties = new LinkedHashMap<String, String>();
  private final List<String> includeFields = new ArrayList<String>();

  /**
   * @param name the field name, which may be a pattern with '*'
   * @param type the value type
   */
  public SchemaField(String name, Type type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  /** True if the name is a pattern containing '*'. */
  public boolean isDynamic() {
    return name != null && name.indexOf('*') >= 0;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public boolean isRealTime() {
    return realTime;
  }

  public void setRealTime(boolean realTime) {
    this.realTime = realTime;
  }

  public boolean isIndexed() {
    return indexed;
  }

  public void setIndexed(boolean indexed) {
    this.indexed = indexed;
  }

  public boolean isStored() {
    return stored;
  }

  public void setStored(boolean stored) {
    this.stored = stored;
  }

  public boolean isFacet() {
    return facet;
  }

  public void setFacet(boolean facet) {
    this.facet = facet;
  }

  public boolean isSort() {
    return sort;
  }

  public void setSort(boolean sort) {
    this.sort = sort;
  }

  public boolean isJoinable() {
    return joinable;
  }

  public void setJoinable(boolean joinable) {
    this.joinable = joinable;
  }

  public MultiValueMode getMultiValueMode() {
    return multiValueMode;
  }

  public void setMultiValueMode(MultiValueMode multiValueMode) {
    this.multiValueMode = multiValueMode;
  }

  /**
   * @deprecated use {@link #setMultiValueMode(MultiValueMode)}
   */
  @Deprecated
  public void setMultiValue(boolean multiValue) {
    this.multiValueMode = multiValue ? MultiValueMode.TRUE : MultiValueMode.FALSE;
  }

  public TokenizeMode getTokenizeMode() {
    return tokenizeMode;
  }

  public void setTokenizeMode(TokenizeMode tokenizeMode) {
    this.tokenizeMode = tokenizeMode;
  }

  /**
   * @deprecated use {@link #setTokenizeMode(TokenizeMode)}
   */
  @Deprecated
  public void setTokenized(boolean tokenized) {
    this.tokenizeMode = tokenized ? TokenizeMode.TRUE : TokenizeMode.FALSE;
  }

  /** True if the mode says so, or, in AUTO mode, if this is a text field. */
  public boolean isTokenized() {
    switch (tokenizeMode) {
    case TRUE:
      return true;
    case FALSE:
      return false;
    case AUTO:
    default:
      return type == Type.TEXT;
    }
  }

  public LowerCaseMode getLowerCaseMode() {
    return lowerCaseMode;
  }

  public void setLowerCaseMode(LowerCaseMode lowerCaseMode) {
    this.lowerCaseMode = lowerCaseMode;
  }

  /**
   * @deprecated use {@link #setLowerCaseMode(LowerCaseMode)}
   */
  @Deprecated
  public void setLowerCase(boolean lowerCase) {
    this.lowerCaseMode = lowerCase ? LowerCaseMode.TRUE : LowerCaseMode.FALSE;
  }

  /** The properties in the order they were added; the map is the field's own. */
  public Map<String, String> getProperties() {
    return properties;
  }

  public void addProperty(String name, String value) {
    properties.put(name, value);
  }

  public int getIncludedFieldCount() {
    return includeFields.size();
  }

  /** Adds the name of a field whose values this field also receives. */
  public void addIncludeField(String fieldName) {
    includeFields.add(fieldName);
  }

  /** The names of the included fields, in the order they were added. */
  @Override
  public Iterator<String> iterator() {
    return includeFields.iterator();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SchemaField other = (SchemaField) obj;
    return Objects.equals(name, other.name)
        && type == other.type
        && Objects.equals(displayName, other.displayName)
        && Objects.equals(defaultValue, other.defaultValue)
        && realTime == other.realTime
        && indexed == other.indexed
        && stored == other.stored
        && facet == other.facet
        && sort == other.sort
        && joinable == other.joinable
        && multiValueMode == other.multiValueMode
        && tokenizeMode == other.tokenizeMode
        && lowerCaseMode == other.lowerCaseMode
        && properties.equals(other.properties)
        && includeFields.equals(other.includeFields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type, displayName, defaultValue, realTime, indexed, stored, facet, sort, joinable,
        multiValueMode, tokenizeMode, lowerCaseMode, properties, includeFields);
  }

  @Override
  public String toString() {
    return name + ":" + type;
  }
}
