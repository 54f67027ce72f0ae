package com.bradato.util.serialization;

import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenList;
import com.bradato.sdk.token.TokenListSerializer;
import com.bradato.util.parser.TokenListParser;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for TokenLists.
 */
public class TokenConverter extends AbstractConverter {

    /**
     * Largest size the buffer can reach before it is written out as a separate chunk.
     */
    private static final int MAX_CHUNK_SIZE = 1024 * 64;

    /** {@inheritDoc} */
    @Override
    public boolean canConvert(Class clazz) {
        // Exact class match only, so subclasses of TokenList are not handled by this converter.
        return TokenList.class.equals(clazz);
    }

    /** {@inheritDoc} */
    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        XStreamTokenListSerializer out = new XStreamTokenListSerializer(writer);
        ((TokenList) value).writeTo(out);
        // Without any flushed chunk, the whole list becomes this node's text. Once chunks exist,
        // the remainder goes into one last chunk node instead, and an empty remainder is skipped.
        if (out.chunks == 0) {
            writer.setValue(out.buffer.toString());
        } else if (out.buffer.length() > 0) {
            writer.startNode("chunk");
            writer.setValue(out.buffer.toString());
            writer.endNode();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final TokenList tokens = new TokenList();
        // The node's own text and then each chunk, in order, are appended to the same list. Chunks
        // end on position boundaries, so no position is split between two parses.
        TokenListParser.parse(reader.getValue(), tokens);

        // read the remaining content from any chunk nodes
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            TokenListParser.parse(reader.getValue(), tokens);
            reader.moveUp();
        }

        return tokens;
    }

    /**
     * Simple TokenList Serializer that writes out data using an XStream hierarchical stream writer.
     */
    private static final class XStreamTokenListSerializer implements TokenListSerializer {

        private final StringBuilder buffer = new StringBuilder();
        private final HierarchicalStreamWriter writer;
        private int chunks = 0;
        private String prefix = "";

        public XStreamTokenListSerializer(HierarchicalStreamWriter writer) {
            this.writer = writer;
        }

        /** {@inheritDoc} */
        @Override
        public void startPosition(int increment, Token token) {
            // The prefix is empty at the start of each chunk and a single space between positions
            // within it.
            buffer.append(prefix);
            // An increment of 1 is left implicit; for example, increment 3 writes "3:[" before the
            // first token.
            if (increment > 1) {
                buffer.append(increment).append(':');
            }
            buffer.append('[');
            token.writeTo(buffer);
        }

        /** {@inheritDoc} */
        @Override
        public void addToken(Token token) {
            buffer.append(',').append(' ');
            token.writeTo(buffer);
        }

        /** {@inheritDoc} */
        @Override
        public void endPosition() {
            buffer.append(']');

            // if its too big, then split it up
            if (buffer.length() > MAX_CHUNK_SIZE) {
                writer.startNode("chunk");
                writer.setValue(buffer.toString());
                writer.endNode();
                buffer.setLength(0);
                chunks++;
                prefix = "";
            } else {
                prefix = " ";
            }

        }

    }

}
