/*
 * Gathers the settings for a highlighted excerpt of one expression's value: a final expression and
 * alias from the constructor, then fifteen optional settings filled in through setters. Every
 * setting is a reference type, so null can mark one as unset, and a Boolean getter may hand back
 * null. Equality needs exactly the same class, so a ScopeTeaser, whose constructor presets the
 * scope mode and fragment scope, never equals a plain Teaser with the same values.
 */
package com.bradato.model.request.fields;

import com.bradato.model.query.Query;

import java.util.Arrays;
import java.util.Objects;

/**
 * A teaser of the value of an expression: fragments of the text around the matches of the query
 * (the request's query, or the teaser's own), with the matches marked by the pre and post tags.
 * Settings left null take the server's defaults.
 */
public class Teaser extends FieldExpression {
  private static final long serialVersionUID = -5339152740718306602L;

  private final FieldExpression expression;
  private String fallbackField;
  /**
   * Boxed so it can be null; a caller that unboxes a null value into a boolean gets a
   * NullPointerException.
   */
  private Boolean fragment;
  private Boolean mergeFragments;
  /**
   * Boxed Integer like the other numeric settings, so null stays distinct from zero.
   */
  private Integer numFragments;
  private Integer fragmentSize;
  private String fragmentScope;
  private Integer maxChars;
  private String preTag;
  private String postTag;
  private String separator;
  private String tokenizer;
  /**
   * Shares the enum of ScopeField; ScopeTeaser sets it in its constructor.
   */
  private ScopeField.ScopeMode scopeMode;
  private String matchScope;
  /**
   * The array is stored and returned by reference, not copied, so a caller that writes into it
   * changes this teaser's equality and hash.
   */
  private String[] whitelist;
  private Query query;

  public Teaser(FieldExpression expression, String alias) {
    super(alias);
    this.expression = expression;
  }

  public FieldExpression getExpression() {
    return expression;
  }

  /**
   * @return the field whose value is used when the expression has none
   */
  public String getFallbackField() {
    return fallbackField;
  }

  public void setFallbackField(String fallbackField) {
    this.fallbackField = fallbackField;
  }

  /**
   * @return whether the teaser is made of fragments rather than the whole value
   */
  public Boolean isFragment() {
    return fragment;
  }

  public void setFragment(Boolean fragment) {
    this.fragment = fragment;
  }

  public Boolean isMergeFragments() {
    return mergeFragments;
  }

  public void setMergeFragments(Boolean mergeFragments) {
    this.mergeFragments = mergeFragments;
  }

  public Integer getNumFragments() {
    return numFragments;
  }

  public void setNumFragments(Integer numFragments) {
    this.numFragments = numFragments;
  }

  public Integer getFragmentSize() {
    return fragmentSize;
  }

  public void setFragmentSize(Integer fragmentSize) {
    this.fragmentSize = fragmentSize;
  }

  public String getFragmentScope() {
    return fragmentScope;
  }

  public void setFragmentScope(String fragmentScope) {
    this.fragmentScope = fragmentScope;
  }

  public Integer getMaxChars() {
    return maxChars;
  }

  public void setMaxChars(Integer maxChars) {
    this.maxChars = maxChars;
  }

  public String getPreTag() {
    return preTag;
  }

  public void setPreTag(String preTag) {
    this.preTag = preTag;
  }

  public String getPostTag() {
    return postTag;
  }

  public void setPostTag(String postTag) {
    this.postTag = postTag;
  }

  public String getSeparator() {
    return separator;
  }

  public void setSeparator(String separator) {
    this.separator = separator;
  }

  public String getTokenizer() {
    return tokenizer;
  }

  public void setTokenizer(String tokenizer) {
    this.tokenizer = tokenizer;
  }

  public ScopeField.ScopeMode getScopeMode() {
    return scopeMode;
  }

  /**
   * Together with setFragmentScope, this is what ScopeTeaser calls during construction; a later
   * call overrides that preset value.
   */
  public void setScopeMode(ScopeField.ScopeMode scopeMode) {
    this.scopeMode = scopeMode;
  }

  public String getMatchScope() {
    return matchScope;
  }

  public void setMatchScope(String matchScope) {
    this.matchScope = matchScope;
  }

  public String[] getWhitelist() {
    return whitelist;
  }

  public void setWhitelist(String[] whitelist) {
    this.whitelist = whitelist;
  }

  /**
   * @return the query whose matches are marked, or null for the request's query
   */
  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Teaser other = (Teaser) o;
    // The alias and exact class are already checked by super.equals; the rest compares all sixteen
    // fields, with nulls equal only to nulls and the whitelist compared by content through
    // Arrays.equals.
    return Objects.equals(expression, other.expression)
        && Objects.equals(fallbackField, other.fallbackField)
        && Objects.equals(fragment, other.fragment)
        && Objects.equals(mergeFragments, other.mergeFragments)
        && Objects.equals(numFragments, other.numFragments)
        && Objects.equals(fragmentSize, other.fragmentSize)
        && Objects.equals(fragmentScope, other.fragmentScope)
        && Objects.equals(maxChars, other.maxChars)
        && Objects.equals(preTag, other.preTag)
        && Objects.equals(postTag, other.postTag)
        && Objects.equals(separator, other.separator)
        && Objects.equals(tokenizer, other.tokenizer)
        && scopeMode == other.scopeMode
        && Objects.equals(matchScope, other.matchScope)
        && Arrays.equals(whitelist, other.whitelist)
        && Objects.equals(query, other.query);
  }

  @Override
  public int hashCode() {
    // Uses Arrays.hashCode for the whitelist so that arrays with the same contents, which equals
    // accepts, also hash alike; since every setter changes a hashed field, mutating a teaser held
    // in a hash set or map loses it there.
    return Objects.hash(super.hashCode(), expression, fallbackField, fragment, mergeFragments, numFragments,
        fragmentSize, fragmentScope, maxChars, preTag, postTag, separator, tokenizer, scopeMode, matchScope,
        Arrays.hashCode(whitelist), query);
  }
}
