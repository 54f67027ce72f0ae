package com.bradato.model.token;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the tokens of a {@link TokenList}, from its head through its tail. After
 * {@link #next()}, {@link #getPositionIncrement()} gives that token's position increment.
 */
public class TokenIterator implements Iterator<Token> {

  private final TokenList.Element last;
  private TokenList.Element next;
  private TokenList.Element current;

  TokenIterator(TokenList.Element head, TokenList.Element tail) {
    this.next = head;
    this.last = tail;
  }

  @Override
  public boolean hasNext() {
    return next != null;
  }

  @Override
  public Token next() {
    if (next == null) {
      throw new NoSuchElementException();
    }
    current = next;
    // Elements linked after the tail are not part of the list.
    next = current == last ? null : current.next;
    return current.value;
  }

  /** The position increment of the token last returned by {@link #next()}. */
  public int getPositionIncrement() {
    if (current == null) {
      throw new IllegalStateException("next() has not been called");
    }
    return current.increment;
  }
}
