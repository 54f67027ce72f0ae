package com.bradato.model.query;

import com.bradato.model.query.phrase.Phrase;
import com.bradato.model.query.phrase.SearchTerm;

import java.util.Objects;

/**
 * Matches the documents whose field contains a phrase: a term, or a structure of terms, scopes and
 * ranges. With no field the engine searches its default fields.
 */
@SuppressWarnings("rawtypes")
public class PhraseQuery extends Query {
  private static final long serialVersionUID = -1108722569730851482L;

  private String field;
  private Phrase phrase;

  public PhraseQuery() {
  }

  /**
   * A query for one term in a field.
   */
  public PhraseQuery(String field, String text) {
    this.field = field;
    SearchTerm term = new SearchTerm();
    term.setText(text);
    this.phrase = term;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public Phrase getPhrase() {
    return phrase;
  }

  public void setPhrase(Phrase phrase) {
    this.phrase = phrase;
  }

  @Override
  public PhraseQuery clone() {
    PhraseQuery clone = (PhraseQuery) super.clone();
    clone.phrase = phrase != null ? phrase.clone() : null;
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    PhraseQuery other = (PhraseQuery) o;
    return Objects.equals(field, other.field) && Objects.equals(phrase, other.phrase);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), field, phrase);
  }
}
