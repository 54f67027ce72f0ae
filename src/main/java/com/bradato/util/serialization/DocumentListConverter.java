/*
 * Writes a DocumentList as the common message content followed by one node per document, named by
 * the mapper alias of that document's class, and reads every remaining child back as a document.
 * The static marshal and unmarshal take the mapper explicitly so other converters can call them;
 * the instance methods pass their own mapper.
 */
package com.bradato.util.serialization;

import com.bradato.messages.DocumentList;
import com.bradato.model.document.BradatoDocument;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Serializes {@link DocumentList} messages.
 * 
 */
public class DocumentListConverter extends AbstractPlatformMessageConverter
{
    public static final String DOCUMENT_LIST = "documents";
    
    @Override
    public boolean canConvert(final Class clazz)
    {
        return DocumentList.class.equals(clazz);
    }

    @Override
    public void marshal(final Object value,
                        final HierarchicalStreamWriter writer,
                        final MarshallingContext context)
    {
        marshal((DocumentList)value, writer, context, this.mapper);
    }

    public static void marshal(final DocumentList docs, final HierarchicalStreamWriter writer, final MarshallingContext context, final Mapper mapper)
    {
        marshalMessage(docs, writer, context, mapper);
        
        for (final BradatoDocument doc : docs)
        {
            // Naming the node after each document's own class lets unmarshal resolve the class
            // from the node name, so subclasses of BradatoDocument come back as their own type.
            writer.startNode(getAlias(doc, mapper));
            writeSubObject(writer, context, doc);
            writer.endNode();
        }
    }
    
    @Override
    public Object unmarshal(final HierarchicalStreamReader reader,
                            final UnmarshallingContext context)
    {
        return unmarshal(reader, context, this.mapper);
    }

    public static DocumentList unmarshal(final HierarchicalStreamReader reader,
                                         final UnmarshallingContext context, final Mapper mapper)
    {
        final DocumentList docs = new DocumentList();
        unmarshalMessage(docs, reader, context, mapper);
        
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            // Every child after the common content is converted as a document and cast to
            // BradatoDocument, so a node name that maps to another class fails the cast.
            docs.add((BradatoDocument)context.convertAnother(docs, getClass(reader, mapper)));
            reader.moveUp();
        }
        
        return docs;
    }
}
