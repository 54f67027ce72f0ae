package com.bradato.model.query.phrase;

import java.util.Objects;

/**
 * Base class of the phrases made of one piece of text: the text, its start and end offsets in the
 * query, and the annotations of the token it came from (a bit set, as on a token; 0 for none).
 */
public abstract class Term extends Phrase {
  private static final long serialVersionUID = 8125570393417250937L;

  private String text;
  private int startOffset;
  private int endOffset;
  private long annotations;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public void setStartOffset(int startOffset) {
    this.startOffset = startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public void setEndOffset(int endOffset) {
    this.endOffset = endOffset;
  }

  public long getAnnotations() {
    return annotations;
  }

  public void setAnnotations(long annotations) {
    this.annotations = annotations;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    Term other = (Term) o;
    return Objects.equals(text, other.text) && startOffset == other.startOffset && endOffset == other.endOffset
        && annotations == other.annotations;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), text, startOffset, endOffset, annotations);
  }
}
