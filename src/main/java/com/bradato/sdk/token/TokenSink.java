package com.bradato.sdk.token;

import com.bradato.model.token.Token;
import com.bradato.model.token.TokenAnnotation;
import com.bradato.model.token.TokenList;

import java.util.Locale;

/**
 * A token sink is an object to which tokens are added for some purpose. In
 * order for the field data to be tokenized for indexing, it must be fed
 * into a token sink that buffers (tokenizes) the data and writes the
 * results to the index. A token sink can also be used to buffer tokens
 * from an ingestor to processors or vice/versa.
 *
 */
public abstract class TokenSink {

  /** The default position increment. */
  protected static final int DEFAULT_POSITION_INCREMENT = 1;
  
  /**
   * Starts a scope with a zero start and end offset.
   * @param name Scope name.
   */
  public void startScope(String name) {
    // The one-argument forms use offset 0, so the start and end markers both sit at offset 0.
    startScope(name, 0);
  }
  
  /**
   * Starts a scope with the given offset as its start and end offset.
   * @param name Scope name.
   * @param startOffset Start offset.
   */
  public void startScope(String name, int startOffset) {
    // The scope name becomes the token text. endScope must be given the same text for the end
    // marker to pair with this start.
    Token t = new Token(name);
    t.setStartOffset(startOffset);
    t.setEndOffset(startOffset);
    t.setAnnotation(TokenAnnotation.SCOPE_START);
    t.setAnnotation(TokenAnnotation.TOKENIZED);
    // Every overload in this class funnels into the abstract add(Token, int), so a subclass only
    // has to implement that one method.
    this.add(t, DEFAULT_POSITION_INCREMENT);
  }
  
  /**
   * Starts a new language region/locale scope with all child tokens starting 
   * with the given locale. A locale may be changed later by sending in
   * another locale with a maybe different offset. <b>Locale scopes require
   * an inner and/or following {@linkplain #endLanguageRegion(Locale)}.</b>
   * <p>
   * Note that the goal of logging these locales is to know the language
   * of the region so tokenizers can perform different types of analysis such
   * as highlighting or indexing. Setting a global locale in the headers,
   * e.g. {@link com.bradato.sdk.schema.SystemField#DocumentLanguage}, should
   * be preferred when possible.
   * <p>
   * The locale and offsets are added as scoped tokens so only zero or more
   * languages can be collected. The offset refers to the offset of the parent
   * text block (e.g. paragraph, document).
   * <p>
   * You can also add your own locale tokens directly with the {@link #add(Token, int)}
   * call.
   * 
   * @param locale The non-null locale.
   * @return The locale token.
   */
  public Token startLanguageRegion(final Locale locale) {
    return startLanguageRegion(locale, 0);
  }
  
  /**
   * Starts a new language region/locale scope with all child tokens starting 
   * with the given locale. A locale may be changed later by sending in
   * another locale with a maybe different offset. <b>Locale scopes require
   * an inner and/or following {@linkplain #endLanguageRegion(Locale)}.</b>
   * <p>
   * Note that the goal of logging these locales is to know the language
   * of the region so tokenizers can perform different types of analysis such
   * as highlighting or indexing. Setting a global locale in the headers,
   * e.g. {@link com.bradato.sdk.schema.SystemField#DocumentLanguage}, should
   * be preferred when possible.
   * <p>
   * The locale and offsets are added as scoped tokens so only zero or more
   * languages can be collected. The offset refers to the offset of the parent
   * text block (e.g. paragraph, document).
   * <p>
   * You can also add your own locale tokens directly with the {@link #add(Token, int)}
   * call.
   * 
   * @param locale The non-null locale.
   * @param startOffset The start offset.
   * @return The locale token.
   */
  public Token startLanguageRegion(final Locale locale, final int startOffset) {
    // A null locale throws before any token is built, so the sink never receives a partial locale
    // marker.
    if (locale != null) {
      // The token text is the locale's language tag, for example "en-US" for Locale.US. The
      // matching end marker must be built from an equal locale to produce the same text.
      final Token t = new Token(locale.toLanguageTag());
      // Start and end offsets are the same, so the marker has zero width and covers no text.
      t.setStartOffset(startOffset);
      t.setEndOffset(startOffset);
      t.setAnnotation(TokenAnnotation.LOCALE);
      t.setAnnotation(TokenAnnotation.SCOPE_START);
      t.setAnnotation(TokenAnnotation.TOKENIZED);
      // Unlike the plain scope markers, locale markers carry NOT_INDEXED as well as TOKENIZED.
      t.setAnnotation(TokenAnnotation.NOT_INDEXED);
      this.add(t, DEFAULT_POSITION_INCREMENT);
      return t;
    } else {
      throw new IllegalArgumentException("Locale cannot be null");
    }
  }
  
  /**
   * Marks the end of a locale scope and the beginning of a following scope.
   * <b>Locale scopes require a start prior to this method.</b>
   * <p>
   * Note that the goal of logging these locales is to know the language
   * of the region so tokenizers can perform different types of analysis such
   * as highlighting, spell checking or indexing. Setting a global locale in 
   * the headers, e.g. {@link com.bradato.sdk.schema.SystemField#DocumentLanguage}, 
   * should be preferred when possible.
   * <p>
   * The locale and offsets are added as scoped tokens so only zero or more
   * languages can be collected. The offset refers to the offset of the parent
   * text block (e.g. paragraph, document).
   * <p>
   * You can also add your own locale tokens directly with the {@link #add(Token, int)}
   * call.
   * 
   * @param locale The non-null locale.
   * @return The locale token.
   */
  public Token endLanguageRegion(Locale locale) {
    return endLanguageRegion(locale, 0);
  }
  
  /**
   * Marks the end of a locale scope and the beginning of a following scope.
   * <b>Locale scopes require a start prior to this method.</b>
   * <p>
   * Note that the goal of logging these locales is to know the language
   * of the region so tokenizers can perform different types of analysis such
   * as highlighting, spell checking or indexing. Setting a global locale in 
   * the headers, e.g. {@link com.bradato.sdk.schema.SystemField#DocumentLanguage}, 
   * should be preferred when possible.
   * <p>
   * The locale and offsets are added as scoped tokens so only zero or more
   * languages can be collected. The offset refers to the offset of the parent
   * text block (e.g. paragraph, document).
   * <p>
   * You can also add your own locale tokens directly with the {@link #add(Token, int)}
   * call.
   * 
   * @param locale The non-null locale.
   * @param endOffset The end offset.
   * @return The locale token.
   */
  public Token endLanguageRegion(final Locale locale, final int endOffset) {
    // This has the same null rule as the start marker: it throws IllegalArgumentException and adds
    // nothing.
    if (locale != null) {
      final Token t = new Token(locale.toLanguageTag());
      t.setStartOffset(endOffset);
      t.setEndOffset(endOffset);
      t.setAnnotation(TokenAnnotation.LOCALE);
      t.setAnnotation(TokenAnnotation.SCOPE_END);
      t.setAnnotation(TokenAnnotation.TOKENIZED);
      t.setAnnotation(TokenAnnotation.NOT_INDEXED);
      this.add(t, DEFAULT_POSITION_INCREMENT);
      return t;
    } else {
      throw new IllegalArgumentException("Locale cannot be null");
    }
  }
  
  /**
   * Ends a scope started by {@link #startScope(String)} for this value.
   * @param value Scope value.
   */
  public void endScope(String value) {
    endScope(value, 0);
  }
  
  /**
   * Ends a scope started by {@link #startScope(String, int)} for this value. The end
   * offset can be different. An exception is not raised if a starting 
   * scope with the same value did not exist.
   * 
   * @param value Scope value.
   * @param endOffset The end offset.
   */
  public void endScope(String value, int endOffset) {
    // No check is made that a matching start scope exists; the end marker is added regardless.
    Token t = new Token(value);
    t.setStartOffset(endOffset);
    t.setEndOffset(endOffset);
    t.setAnnotation(TokenAnnotation.SCOPE_END);
    t.setAnnotation(TokenAnnotation.TOKENIZED);
    this.add(t, DEFAULT_POSITION_INCREMENT);
  }

  /**
   * Adds a token to this token sink with an implied start and end offset of zero.
   * @param t The token to add to this sink.
   */
  public final void add(String t) {
    // The new token is created with only its text, so its offsets remain at zero as the comment
    // above says.
    this.add(new Token(t), DEFAULT_POSITION_INCREMENT);
  }

  /**
   * Adds a token to this token sink at the given position increment with an
   * implied start and end offset of zero.
   * @param t The token to add to this sink.
   * @param increment Position increment from the previous token.
   */
  public final void add(String t, int increment) {
    this.add(new Token(t), increment);
  }

  /**
   * Adds a token to this token sink.
   * @param t The token to add to this sink.
   */
  public final void add(Token t) {
    this.add(t, DEFAULT_POSITION_INCREMENT);
  }

  /**
   * Adds a token to this token sink.
   *
   * @param t The token to add to this sink.
   * @param increment Position increment from the previous token.
   */
  public abstract void add(Token t, int increment);

  /**
   * Adds a list of tokens.
   *
   * @param tokens The token list to add.
   */
  public final void add(TokenList tokens) {
    this.add(tokens, DEFAULT_POSITION_INCREMENT);
  }

  /**
   * Adds clones of the tokens of a token list, from its head through its tail.
   * The first token gets the given increment, the others keep their own.
   *
   * @param tokens The token list to add.
   * @param increment Position increment for the first token.
   */
  public void add(TokenList tokens, int increment) {
    // Only the head-through-tail span of the list is copied, and each element's value is cloned
    // before it goes to the sink. With no head, nothing is added and the increment is ignored.
    TokenList.Element e = tokens.head;
    if (e != null) {
      TokenList.Element tail = tokens.tail;
      // The first token takes the caller's increment instead of its own stored increment, so the
      // list can be placed relative to whatever came before it.
      this.add(e.value.clone(), increment);
      e = e.next;
      // The loop stops at the element after the tail, not at null, so elements linked past the
      // tail are never added.
      while (e != tail.next) {
        // Later tokens keep their own stored increments, so gaps and stacked positions inside the
        // list are preserved.
        this.add(e.value.clone(), e.increment);
        e = e.next;
      }
    }
  }
  
  /**
   * Convenience method for appending a token using the default position increment.
   * @param t The token text.
   * @return the sink.
   */
  public TokenSink append(String t) {
    add(new Token(t), DEFAULT_POSITION_INCREMENT);
    // This returns the sink itself so that calls can be chained.
    return this;
  }
  
  /**
   * Convenience method for appending a token.
   * @param t The token text.
   * @param increment The increment.
   * @return the sink.
   */
  public TokenSink append(String t, int increment) {
    add(new Token(t), increment);
    return this;
  }
  
  /**
   * Convenience method for appending a token using the default position increment.
   * @param t The token.
   * @return the sink.
   */
  public TokenSink append(Token t) {
    add(t, DEFAULT_POSITION_INCREMENT);
    return this;
  }

  /**
   * Convenience method for appending a token.
   * @param t The token.
   * @param increment The increment.
   * @return the sink.
   */
  public TokenSink append(Token t, int increment) {
    add(t, increment);
    return this;
  }

}
