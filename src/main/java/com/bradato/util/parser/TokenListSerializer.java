package com.bradato.util.parser;

import com.bradato.model.token.Token;

/**
 * Receives the tokens of a {@link com.bradato.model.token.TokenList} position by position, from
 * {@link com.bradato.model.token.TokenList#writeTo(TokenListSerializer)}: each position is a
 * {@link #startPosition(int, Token)} with its first token, an {@link #addToken(Token)} for each
 * further token at that position, and an {@link #endPosition()}.
 */
public interface TokenListSerializer {

  /**
   * Starts a position.
   *
   * @param increment the position increment of the position's first token
   * @param token the first token
   */
  void startPosition(int increment, Token token);

  /**
   * Adds a further token at the current position.
   *
   * @param token the token
   */
  void addToken(Token token);

  /** Ends the current position. */
  void endPosition();
}
