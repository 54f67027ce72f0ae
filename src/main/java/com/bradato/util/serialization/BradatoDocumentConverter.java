/*
 * Converts a BradatoDocument to and from a node with id, mode, locale and correlationId attributes
 * and a fields child holding one field node per field, each with value nodes that may carry a
 * token list and a typed value. Field and value types are written as mapper aliases and resolved
 * back to classes on reading. The instance path, unmarshal then unmarshalDoc, first applies this
 * converter's default mode, because marshal omits the mode attribute when it equals that default.
 * The static unmarshal fills an existing document and keeps its current mode instead; both share
 * the private attribute and field readers.
 */
package com.bradato.util.serialization;

import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.document.Field;
import com.bradato.model.document.FieldValue;
import com.bradato.model.error.KernelError;
import com.bradato.model.token.TokenList;
import com.bradato.util.BradatoLogger;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Converts BradatoDocuments, including their token lists, to pseudo-XML.
 * 
 */
public class BradatoDocumentConverter extends AbstractConverter
{
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoDocumentConverter.class);
    /**
     * Mode that marshal leaves out and that unmarshalDoc assumes when the mode attribute is
     * absent; writer and reader need the same value for a document's mode to survive the round
     * trip.
     */
    private final DocumentMode defaultMode;
    
    public BradatoDocumentConverter()
    {
        defaultMode = DocumentMode.ADD;
    }
    
    public BradatoDocumentConverter(final DocumentMode defaultMode)
    {
        this.defaultMode = defaultMode;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public boolean canConvert(final Class clazz)
    {
        return BradatoDocument.class.equals(clazz);
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
        final BradatoDocument doc = (BradatoDocument)source;
        DocumentMode mode = doc.getMode();
        // The id attribute appears only when containsId reports one; unmarshal turns its absence
        // into a document built with an empty id.
        if (BradatoDocument.containsId(doc))
            writer.addAttribute("id", doc.getId());

        // the default mode is not written explicitly
        if (!defaultMode.equals(mode))
            writer.addAttribute("mode", mode.toString());

        // Only the language code is written, such as en for en_US, so a locale's country and
        // variant do not survive the round trip.
        if (doc.getLocale() != null)
            writer.addAttribute("locale", doc.getLocale().getLanguage());
        
        addAttribute(writer, "correlationId", doc.getCorrelationId());
        
        writer.startNode("fields"); // plural fields
        for (final Field<?> f : doc) 
        {
            writer.startNode("field"); // singular

            addAttribute(writer, "name", f.getName());
            // The field type is written as the mapper's alias, which unmarshalFields turns back
            // into a class with getClass(mapper, type).
            addAttribute(writer, "type", getAlias(f.getFieldType(), this.mapper));
            addAttribute(writer, "displayName", f.getDisplayName());
            addAttribute(writer, "language", f.getLanguage());

            // Written only when true; the reader passes false as the default, so an absent
            // attribute means the same thing.
            if (f.isWorkflowOnly()) {
                writer.addAttribute("workflowOnly", "true");
            }
            
            // field values, may be multiple
            for (final FieldValue<?> fieldValue : f)
            {
                writer.startNode("value");
                addAttribute(writer, "language", fieldValue.getLanguage());
                
                // A value can carry both a token list and a plain value; the tokens node comes
                // first and the reader tells the two apart by the node name tokens.
                if (fieldValue.containsTokenList())
                {
                    // Token List
                    writer.startNode("tokens");
                    context.convertAnother(fieldValue.getTokenList());
                    writer.endNode();  
                }
                
                final Object value = fieldValue.getValue();
                if (value != null)
                {
                    // the value
                    writer.startNode(getAlias(value, this.mapper));
                    context.convertAnother(value);

                    writer.endNode();
                }
                writer.endNode(); // end value
            }

            writer.endNode(); // end field
        }
        writer.endNode(); // end fields (plural)
    }
    
    @Override
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {       
        // id is optional in the xml format
        final String id = reader.getAttribute("id");

        // Without an id attribute the document is built with an empty id rather than a null one.
        final BradatoDocument doc = (id != null ? new BradatoDocument(id) : new BradatoDocument(""));

        unmarshalDoc(doc, reader, context);
        return doc;
    }
    
    /**
     * Reads attributes and children into an existing document; the reader must be positioned on
     * the document node itself.
     */
    protected void unmarshalDoc(final BradatoDocument doc, final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
        // marshal leaves out this converter's default mode, so a missing mode attribute means it
        doc.setMode(defaultMode);
        // unmarshalAttributes uses the document's current mode as the default for the mode
        // attribute, so setting defaultMode first is what makes an absent attribute resolve to it.
        unmarshalAttributes(doc, reader, context);
        while (reader.hasMoreChildren())
        {
            // Every moveDown is matched by the moveUp below, so the loop stays on the document's
            // level as long as each child handler leaves the reader where it found it.
            reader.moveDown();
            final String nodeName = reader.getNodeName();
            if (nodeName.equals("fields"))
            {
                unmarshalFields(doc, reader, context, this.mapper);
            }
            else
            {
                // no-op unless subclasses have an extended document format.
                unmarshalNode(nodeName, doc, reader, context);
            }
            
            reader.moveUp();
        }
    }

    /**
     * Called with the reader on an unrecognised child of the document node; an override must
     * return with the reader on that same child, because unmarshalDoc calls moveUp right after.
     */
    protected void unmarshalNode(final String nodeName, final BradatoDocument doc, final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
        // subclasses can override this
    }

    /**
     * Fills a caller-supplied document with the caller's mapper, as BulkUpdateConverter does for
     * its doc node; unlike unmarshalDoc it applies no default mode first and skips any child other
     * than fields without a hook.
     */
    public static void unmarshal(final BradatoDocument doc, final HierarchicalStreamReader reader, final UnmarshallingContext context, final Mapper mapper)
    {
        unmarshalAttributes(doc, reader, context);

        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            final String nodeName = reader.getNodeName();
            if (nodeName.equals("fields"))
            {
                unmarshalFields(doc, reader, context, mapper);
            }
            reader.moveUp();
        }
    }

    /**
     * Locale and mode reads pass the document's current values as defaults, while correlationId
     * passes null.
     */
    private static void unmarshalAttributes(final BradatoDocument doc, final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
        doc.setLocale(getAttribute(reader, "locale", doc.getLocale()));
        doc.setMode(DocumentMode.valueOf(getAttribute(reader, "mode", doc.getMode())));
        doc.setCorrelationId(getAttribute(reader, "correlationId", (String)null));
    }

    /**
     * For each field node under fields, the field is registered on the document by name and type
     * first, then its value and metadata children are read into it, and the filled field is set on
     * the document again at the end.
     */
    @SuppressWarnings("unchecked")
    private static void unmarshalFields(final BradatoDocument doc, final HierarchicalStreamReader reader, final UnmarshallingContext context, final Mapper mapper)
    {
        while (reader.hasMoreChildren())
        {
            reader.moveDown();

            Field f = null;
            try
            {
                // A runtime failure while resolving the type or creating the field is logged with
                // the node name and document id, then rethrown unchanged.
                final Class clazz = getClass(mapper, reader.getAttribute("type"));
                final String fname = reader.getAttribute("name");
                f = doc.setField(fname, clazz);
                f.setDisplayName(reader.getAttribute("displayName"));
                f.setLanguage(reader.getAttribute("language"));
                f.setWorkflowOnly(getAttribute(reader, "workflowOnly", false));
            }
            catch (final RuntimeException re) 
            {
                log.error(KernelError.DESERIALIZATION_ERROR, re, "Failed to unmarshal field %s for %s", reader.getNodeName(), doc.getId());
                throw re;
            }

            while (reader.hasMoreChildren())
            {
                reader.moveDown();
                try
                {
                    final String fieldNode = reader.getNodeName();
                    // Children other than value and metadata are skipped, and the moveUp after the
                    // try still runs for them.
                    if (fieldNode.equals("value"))
                    {
                        // Starts with a placeholder value and the FieldValue's own language, which
                        // the language attribute and the setValue call below may replace.
                        final FieldValue fieldValue = new FieldValue("missing value");
                        fieldValue.setLanguage(getAttribute(reader, "language", fieldValue.getLanguage()));

                        while (reader.hasMoreChildren())
                        {
                            reader.moveDown();

                            final String node = reader.getNodeName();
                            // The tokens node is decoded as a TokenList; any other child is taken
                            // as the value, its class resolved from the node name that marshal set
                            // through getAlias.
                            if ("tokens".equals(node))
                            {
                                fieldValue.setTokenList((TokenList)context.convertAnother(fieldValue, TokenList.class));
                            }
                            else
                            {
                                // if its not tokens, then it is the result of getAlias for the object which is the field's value setting the node name
                                fieldValue.setValue(
                                        context.convertAnother(fieldValue, getClass(reader, mapper)));
                            }
                            reader.moveUp();
                        }

                        // add the value to the field
                        f.addValue(fieldValue);
                    }
                    else if ("metadata".equals(fieldNode))
                    {
                        // Each metadata child names its class in a class attribute and is
                        // converted with the field as the parent object.
                        while (reader.hasMoreChildren())
                        {
                            reader.moveDown();
                            context.convertAnother(f, getClass(mapper, reader.getAttribute("class")));
                            reader.moveUp();
                        }
                    }
                }
                catch (final RuntimeException re) 
                {
                    // Errors inside a field's children are logged with the field name, available
                    // because f was created above, and rethrown, so the moveUp after the try is
                    // not reached.
                    log.error(KernelError.DESERIALIZATION_ERROR, re, "Failed to unmarshal field %s for %s", f.getName(), doc.getId());
                    throw re;
                }
                reader.moveUp();
            }
            doc.setField(f);
            reader.moveUp();
        }
    }
}
