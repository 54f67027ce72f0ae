package com.bradato.model.document;

import com.bradato.model.token.TokenList;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * One value of a {@link Field}, with the locale of its text and, once the text has been
 * tokenized, its tokens.
 *
 * @param <T> the value type
 */
public class FieldValue<T> implements Serializable {
  private static final long serialVersionUID = -1275120813454426103L;

  private T value;
  private Locale locale;
  private TokenList tokenList;
  private RelevancyFeatureVector features;

  public FieldValue(T value) {
    this.value = value;
  }

  /** A field value holding the value. */
  public static <V> FieldValue<V> valueOf(V value) {
    return new FieldValue<V>(value);
  }

  /** The relevancy features of this value, or null. */
  public RelevancyFeatureVector getFeatures() {
    return features;
  }

  public void setFeatures(RelevancyFeatureVector features) {
    this.features = features;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /** The locale as a language tag, e.g. "en" or "en-US", or null if none is set. */
  public String getLanguage() {
    return locale != null ? locale.toLanguageTag() : null;
  }

  /** Sets the locale from a language tag; null clears it. */
  public void setLanguage(String language) {
    this.locale = language != null ? Locale.forLanguageTag(language) : null;
  }

  public boolean containsTokenList() {
    return tokenList != null;
  }

  public TokenList getTokenList() {
    return tokenList;
  }

  public void setTokenList(TokenList tokenList) {
    this.tokenList = tokenList;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    FieldValue<?> other = (FieldValue<?>) obj;
    return Objects.equals(value, other.value)
        && Objects.equals(locale, other.locale)
        && Objects.equals(tokenList, other.tokenList);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, locale, tokenList);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
