package com.bradato.model.token;

import com.bradato.util.parser.TokenListSerializer;

import java.io.Serializable;
import java.util.Objects;

/**
 * A linked list of tokens, each with its position increment: the number of positions it lies
 * after the previous token. An increment of 0 puts a token at the same position as the one
 * before it, e.g. a synonym.
 */
public class TokenList implements Iterable<Token>, Serializable {
  private static final long serialVersionUID = 8227785217155937003L;

  /** One link of the list. */
  public static final class Element implements Serializable {
    private static final long serialVersionUID = -5064591398770373117L;

    /** The token. */
    public Token value;
    /** The position increment from the previous token. */
    public int increment;
    /** The next element, or null at the end. */
    public Element next;

    public Element(Token value, int increment) {
      this.value = value;
      this.increment = increment;
    }
  }

  /** The first element, or null if the list is empty. */
  public Element head;
  /** The last element, or null if the list is empty. */
  public Element tail;

  public TokenList() {
  }

  /** Appends the token with the given position increment. */
  public void add(Token token, int increment) {
    Element e = new Element(token, increment);
    if (tail == null) {
      head = e;
    } else {
      tail.next = e;
    }
    tail = e;
  }

  /** Iterates the tokens from head to tail, with their increments. */
  @Override
  public TokenIterator iterator() {
    return new TokenIterator(head, tail);
  }

  /**
   * Writes the tokens position by position: the first token and each token with an increment
   * above 0 start a position, tokens with increment 0 are added to the current one.
   */
  public void writeTo(TokenListSerializer out) {
    boolean open = false;
    for (TokenIterator it = iterator(); it.hasNext();) {
      Token token = it.next();
      int increment = it.getPositionIncrement();
      if (!open || increment > 0) {
        if (open) {
          out.endPosition();
        }
        out.startPosition(increment, token);
        open = true;
      } else {
        out.addToken(token);
      }
    }
    if (open) {
      out.endPosition();
    }
  }

  /** Lists are equal if they hold equal tokens with the same increments, in the same order. */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TokenIterator a = iterator();
    TokenIterator b = ((TokenList) obj).iterator();
    while (a.hasNext() && b.hasNext()) {
      if (!a.next().equals(b.next()) || a.getPositionIncrement() != b.getPositionIncrement()) {
        return false;
      }
    }
    return !a.hasNext() && !b.hasNext();
  }

  @Override
  public int hashCode() {
    int result = 1;
    for (TokenIterator it = iterator(); it.hasNext();) {
      result = 31 * result + Objects.hash(it.next(), it.getPositionIncrement());
    }
    return result;
  }
}
