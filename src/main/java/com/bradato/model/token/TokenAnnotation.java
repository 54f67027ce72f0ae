package com.bradato.model.token;

/**
 * Marks set on a {@link Token}. Each annotation is one bit of the token's annotation mask (see
 * {@link Token#getAnnotations()}); the bits are fixed, because the mask is stored and sent.
 */
public enum TokenAnnotation {
  /** The token opens a scope named by its text. */
  SCOPE_START(0x01L),
  /** The token closes a scope named by its text. */
  SCOPE_END(0x02L),
  /** The token's text has been tokenized already. */
  TOKENIZED(0x04L),
  /** The token's text is a locale (language tag) rather than content. */
  LOCALE(0x08L),
  /** The token is not put into the index. */
  NOT_INDEXED(0x10L);

  /** The bit of this annotation in the mask. */
  final long mask;

  private TokenAnnotation(long mask) {
    this.mask = mask;
  }
}
