package com.bradato.model.token;

import java.io.Serializable;
import java.util.Objects;

/**
 * A unit of text, such as a word, with the character offsets it was taken from and a mask of
 * {@link TokenAnnotation}s.
 * <p>
 * {@link #writeTo(StringBuilder)} gives the text form used inside serialized token lists: the
 * text with the characters {@code \ [ ] , : / @} and space escaped by a backslash, and line
 * breaks, tabs and other control characters written as {@code \n}, {@code \r}, {@code \t} or
 * {@code \}{@code uXXXX}; then {@code /} and the annotation mask in hex if it is not 0; then
 * {@code @start:end} if either offset is not 0. For example {@code a\ b/5@0:3}.
 */
public class Token implements Cloneable, Serializable {
  private static final long serialVersionUID = -2659412356917640312L;

  private final String text;
  private int startOffset;
  private int endOffset;
  private long annotations;

  public Token(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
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

  /** The mask of the annotations set on this token; 0 if none. */
  public long getAnnotations() {
    return annotations;
  }

  public void setAnnotations(long annotations) {
    this.annotations = annotations;
  }

  /** Adds the annotation to those already set. */
  public void setAnnotation(TokenAnnotation annotation) {
    annotations |= annotation.mask;
  }

  /** Appends the text form described in the class comment. */
  public void writeTo(StringBuilder buffer) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '\\':
      case '[':
      case ']':
      case ',':
      case ':':
      case '/':
      case '@':
      case ' ':
        buffer.append('\\').append(c);
        break;
      case '\n':
        buffer.append("\\n");
        break;
      case '\r':
        buffer.append("\\r");
        break;
      case '\t':
        buffer.append("\\t");
        break;
      default:
        // Other control characters and the non-characters FFFE/FFFF cannot appear in XML text.
        if (c < 0x20 || c == '\uFFFE' || c == '\uFFFF') {
          buffer.append(String.format("\\u%04x", (int) c));
        } else {
          buffer.append(c);
        }
      }
    }
    if (annotations != 0) {
      buffer.append('/').append(Long.toHexString(annotations));
    }
    if (startOffset != 0 || endOffset != 0) {
      buffer.append('@').append(startOffset).append(':').append(endOffset);
    }
  }

  /** A copy with the same text, offsets and annotations. */
  @Override
  public Token clone() {
    try {
      return (Token) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Token other = (Token) obj;
    return Objects.equals(text, other.text)
        && startOffset == other.startOffset
        && endOffset == other.endOffset
        && annotations == other.annotations;
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, startOffset, endOffset, annotations);
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    writeTo(buffer);
    return buffer.toString();
  }
}
