/*
 * Writes a TokenList as text through a buffering serializer that turns each position into a
 * bracketed token group and flushes a "chunk" child whenever the buffer passes the chunk limit.
 * Reading parses the node's own text and then each child's text, in order, into one TokenList.
 */
package com.bradato.util.serialization;

import com.bradato.model.token.Token;
import com.bradato.model.token.TokenList;
import com.bradato.util.parser.TokenListParser;
import com.bradato.util.parser.TokenListSerializer;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * XStream converter for {@link TokenList}s.
 */
public class TokenConverter extends AbstractConverter
{
   /**
    * Limit in characters (65536), checked only after a position closes, so a chunk can run past it
    * by one position.
    */
   private static final int MAX_CHUNK_SIZE = 64*1024;

   @SuppressWarnings("rawtypes")
   @Override
   public boolean canConvert(Class clazz)
   {
      return TokenList.class.equals(clazz);
   }

   @Override
   public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context)
   {
      XStreamTokenListSerializer out = new XStreamTokenListSerializer(writer);
      TokenList tokens = (TokenList)value;

      tokens.writeTo(out);

      // With no chunks flushed, the whole text becomes the node's own value; otherwise the
      // leftover text is written as a final chunk, which is skipped if it is empty.
      if (out.chunks == 0)
      {
         writer.setValue(out.buffer.toString());
      }
      else if (out.buffer.length() > 0)
      {
         writer.startNode("chunk");
         writer.setValue(out.buffer.toString());
         writer.endNode();
      }
   }

   @Override
   public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
   {
      TokenList tokens = new TokenList();

      TokenListParser.parse(reader.getValue(), tokens);

      while (reader.hasMoreChildren())
      {
         reader.moveDown();
         TokenListParser.parse(reader.getValue(), tokens);
         reader.moveUp();
      }

      return tokens;
   }

   private static final class XStreamTokenListSerializer implements TokenListSerializer
   {
      private final StringBuilder buffer = new StringBuilder();
      private final HierarchicalStreamWriter writer;
      private int chunks = 0;
      /**
       * Separator placed before the next position: empty at the start of each chunk, and a single
       * space after any position that stays buffered.
       */
      private String prefix = "";

      public XStreamTokenListSerializer(HierarchicalStreamWriter writer)
      {
         this.writer = writer;
      }

      @Override
      public void startPosition(int increment, Token token)
      {
         buffer.append(prefix);

         // An increment of 1 is implied; larger gaps prefix the group, for example increment 3
         // with tokens A and B gives "3:[A, B]", where A and B stand for each token's own text.
         if (increment > 1)
            buffer.append(increment).append(':');

         buffer.append('[');
         token.writeTo(buffer);
      }

      @Override
      public void addToken(Token token)
      {
         buffer.append(',').append(' ');
         token.writeTo(buffer);
      }

      @Override
      public void endPosition()
      {
         buffer.append(']');

         if (buffer.length() > MAX_CHUNK_SIZE)
         {
            writer.startNode("chunk");
            writer.setValue(buffer.toString());
            writer.endNode();

            buffer.setLength(0);
            chunks++;
            prefix = "";
         }
         else
         {
            prefix = " ";
         }
      }
   }
}
