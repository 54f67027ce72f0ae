package com.bradato.util.parser;

import com.bradato.model.token.Token;
import com.bradato.model.token.TokenList;

/**
 * Reads the text form of a token list, as the token list converter writes it, back into a
 * {@link TokenList}. Positions are separated by white space. A position is a list of tokens in
 * brackets separated by a comma and a space, with its position increment and a colon before the
 * bracket when that is not 1, e.g. {@code [a] 3:[b, c]}. Each token has the form written by
 * {@link Token#writeTo(StringBuilder)}. The tokens after the first of a position get the
 * increment 0.
 */
public final class TokenListParser {

  private TokenListParser() {
  }

  /**
   * Appends the tokens of the text to the list. Null or blank text adds nothing.
   *
   * @param text the text form
   * @param tokens the list to append to
   * @throws IllegalArgumentException if the text is not in the form described above
   */
  public static void parse(String text, TokenList tokens) {
    if (text == null) {
      return;
    }
    int length = text.length();
    int i = skipWhitespace(text, 0);
    while (i < length) {
      int increment = 1;
      if (text.charAt(i) != '[') {
        int colon = text.indexOf(':', i);
        if (colon < 0) {
          throw error(text, i, "'[' or an increment");
        }
        increment = parseInt(text, i, colon);
        i = colon + 1;
      }
      i = expect(text, i, '[');
      i = parseToken(text, i, tokens, increment);
      while (i < length && text.charAt(i) == ',') {
        i = skipWhitespace(text, i + 1);
        i = parseToken(text, i, tokens, 0);
      }
      i = expect(text, i, ']');
      i = skipWhitespace(text, i);
    }
  }

  /** Reads one token starting at i, adds it and returns the index after it. */
  private static int parseToken(String text, int i, TokenList tokens, int increment) {
    int length = text.length();
    StringBuilder buffer = new StringBuilder();
    while (i < length) {
      char c = text.charAt(i);
      if (c == ',' || c == ']' || c == '/' || c == '@') {
        break;
      }
      if (c == '\\') {
        if (i + 1 >= length) {
          throw error(text, i, "an escaped character");
        }
        char e = text.charAt(i + 1);
        switch (e) {
        case 'n':
          buffer.append('\n');
          break;
        case 'r':
          buffer.append('\r');
          break;
        case 't':
          buffer.append('\t');
          break;
        case 'u':
          if (i + 6 > length) {
            throw error(text, i, "four hex digits");
          }
          buffer.append((char) parseHex(text, i + 2, i + 6));
          i += 4;
          break;
        default:
          buffer.append(e);
        }
        i += 2;
      } else {
        buffer.append(c);
        i++;
      }
    }
    Token token = new Token(buffer.toString());
    if (i < length && text.charAt(i) == '/') {
      int start = ++i;
      while (i < length && Character.digit(text.charAt(i), 16) >= 0) {
        i++;
      }
      token.setAnnotations(parseHex(text, start, i));
    }
    if (i < length && text.charAt(i) == '@') {
      int colon = text.indexOf(':', i);
      if (colon < 0) {
        throw error(text, i, "offsets start:end");
      }
      int start = i + 1;
      i = colon + 1;
      if (i < length && text.charAt(i) == '-') {
        i++;
      }
      while (i < length && Character.isDigit(text.charAt(i))) {
        i++;
      }
      token.setStartOffset(parseInt(text, start, colon));
      token.setEndOffset(parseInt(text, colon + 1, i));
    }
    tokens.add(token, increment);
    return i;
  }

  private static int skipWhitespace(String text, int i) {
    while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
      i++;
    }
    return i;
  }

  private static int expect(String text, int i, char c) {
    if (i >= text.length() || text.charAt(i) != c) {
      throw error(text, i, "'" + c + "'");
    }
    return i + 1;
  }

  private static int parseInt(String text, int start, int end) {
    try {
      return Integer.parseInt(text.substring(start, end));
    } catch (NumberFormatException e) {
      throw error(text, start, "a number");
    }
  }

  private static long parseHex(String text, int start, int end) {
    try {
      return Long.parseUnsignedLong(text.substring(start, end), 16);
    } catch (NumberFormatException e) {
      throw error(text, start, "a hex number");
    }
  }

  private static IllegalArgumentException error(String text, int i, String expected) {
    int end = Math.min(text.length(), i + 20);
    return new IllegalArgumentException("Invalid token list at " + i + ", expected " + expected + ": "
        + text.substring(Math.min(i, text.length()), end));
  }
}
