package com.bradato.model.query;

import java.util.Objects;

/**
 * A query given as text in a query language, parsed by the search engine. The language may be
 * null for the engine's default.
 */
@SuppressWarnings("rawtypes")
public class QueryString extends Query {
  private static final long serialVersionUID = -6280416245861923714L;

  private String queryString;
  private final String language;

  public QueryString(String queryString) {
    this(queryString, null);
  }

  public QueryString(String queryString, String language) {
    this.queryString = queryString;
    this.language = language;
  }

  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }

  /**
   * @return the query language, or null for the default
   */
  public String getLanguage() {
    return language;
  }

  /**
   * Compares the query text (with boost and parameters), not the language, which the XML form
   * does not carry.
   */
  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    return Objects.equals(queryString, ((QueryString) o).queryString);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), queryString);
  }
}
