/*
 * ListSink overrides only add(Token, int) and keeps whatever reaches it in a TokenList, so every
 * token found in that list was passed through add by TokenSink's other methods. The test writes
 * scope markers, appended text, language-region markers and a whole TokenList into the sink, then
 * walks the list with a TokenIterator and checks each token, its offsets and annotations, and the
 * position increment it was given.
 */
package com.bradato.sdk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.bradato.model.token.Token;
import com.bradato.model.token.TokenAnnotation;
import com.bradato.model.token.TokenIterator;
import com.bradato.model.token.TokenList;

import java.util.Locale;

import org.junit.Test;

/**
 * TokenSink collects tokens into a TokenList, with zero-width scope and language-region markers
 * carrying their annotations, and appends a whole TokenList.
 */
public class TokenSinkTest {

    /** A sink that appends every token to a list. */
    private static final class ListSink extends TokenSink {
        private final TokenList tokens = new TokenList();

        @Override
        public void add(Token t, int increment) {
            // The list is filled only here, so it shows exactly what the sink passed to add and
            // with which increments.
            tokens.add(t, increment);
        }
    }

    /**
     * Builds an expected token with the given offsets and annotations for comparison with what the
     * sink produced.
     */
    private static Token token(String text, int start, int end, TokenAnnotation... annotations) {
        Token t = new Token(text);
        t.setStartOffset(start);
        t.setEndOffset(end);
        for (TokenAnnotation a : annotations) {
            t.setAnnotation(a);
        }
        return t;
    }

    /**
     * Checks both the token and the position increment the sink gave it.
     */
    private static void assertNext(TokenIterator it, Token expected, int increment) {
        assertEquals(expected, it.next());
        assertEquals("increment of " + expected, increment, it.getPositionIncrement());
    }

    @Test
    public void testMarkersAndTokenLists() {
        ListSink sink = new ListSink();
        // Starting a scope at offset 3 yields a zero-width "title" marker token at 3..3.
        sink.startScope("title", 3);
        // append without an increment gives "hello" an increment of 1; "there" is given 2
        // explicitly.
        sink.append("hello").append("there", 2);
        sink.endScope("title", 14);
        // startLanguageRegion also returns the marker it adds, which is checked against the copy
        // found in the list.
        Token start = sink.startLanguageRegion(Locale.US, 20);
        sink.endLanguageRegion(Locale.US, 30);

        TokenList other = new TokenList();
        Token first = token("a", 1, 2);
        other.add(first, 1);
        other.add(token("b", 3, 4), 0);
        other.add(token("c", 5, 6), 4);
        // The other list holds increments 1, 0 and 4; it is added to the sink with 7.
        sink.add(other, 7);

        TokenIterator it = sink.tokens.iterator();
        assertNext(it, token("title", 3, 3, TokenAnnotation.SCOPE_START, TokenAnnotation.TOKENIZED), 1);
        assertNext(it, new Token("hello"), 1);
        assertNext(it, new Token("there"), 2);
        assertNext(it, token("title", 14, 14, TokenAnnotation.SCOPE_END, TokenAnnotation.TOKENIZED), 1);
        // The Locale.US markers have the text "en-US" and carry LOCALE and NOT_INDEXED besides the
        // scope and TOKENIZED annotations.
        Token expectedStart = token("en-US", 20, 20, TokenAnnotation.LOCALE, TokenAnnotation.SCOPE_START,
                TokenAnnotation.TOKENIZED, TokenAnnotation.NOT_INDEXED);
        assertEquals(expectedStart, start);
        assertNext(it, expectedStart, 1);
        assertNext(it, token("en-US", 30, 30, TokenAnnotation.LOCALE, TokenAnnotation.SCOPE_END,
                TokenAnnotation.TOKENIZED, TokenAnnotation.NOT_INDEXED), 1);
        // The appended list's first token takes the given increment; the others keep their own.
        Token copy = it.next();
        assertEquals(first, copy);
        assertEquals(7, it.getPositionIncrement());
        assertNotSame("tokens of an appended list are copies", first, copy);
        // The second and third tokens keep their own increments, 0 and 4.
        assertNext(it, token("b", 3, 4), 0);
        assertNext(it, token("c", 5, 6), 4);
        assertFalse(it.hasNext());
    }
}
