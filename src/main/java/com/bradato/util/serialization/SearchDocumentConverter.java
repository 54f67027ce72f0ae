/*
 * Converts a ResponseDocument to and from an XStream hierarchical stream. marshal writes an
 * optional totalChildren attribute, then a fields node with one field node per field and one value
 * node per value, then the document's own features, then a children node. Each child document is
 * passed back through the marshalling context. unmarshal walks the same layout and pairs every
 * moveDown with a moveUp, so the reader ends at the level where it started. Values and documents
 * share the features/feature(name, value) layout handled by the two private helpers.
 */
package com.bradato.util.serialization;

import com.bradato.model.document.Field;
import com.bradato.model.document.FieldValue;
import com.bradato.model.document.ObjectField;
import com.bradato.model.document.ResponseDocument;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;

/**
 * Writes a ResponseDocument as fields with values and optional relevancy features, followed by
 * nested child documents.
 */
public class SearchDocumentConverter extends AbstractConverter {

    /*
     * (non-Javadoc)
     *
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert (java.lang.Class)
     */
    @Override
    public boolean canConvert(Class clazz) {
        // Matches the exact class only, so subclasses of ResponseDocument are not handled by this
        // converter.
        return ResponseDocument.class.equals(clazz);
    }

    /**
     * A null vector writes no features node, so on read the features stay unset; a vector of size
     * 0 writes an empty features node, which reads back as an empty vector.
     */
    private void writeFeatures(RelevancyFeatureVector value, HierarchicalStreamWriter writer) {
        if(value != null) {
            writer.startNode("features");
            for(int i = 0; i < value.size(); i++) {
                writer.startNode("feature");
                writer.addAttribute("name", value.getFeatureName(i));
                // Float.toString gives enough digits for Float.parseFloat in readFeatures to
                // restore the same float.
                writer.addAttribute("value", Float.toString(value.getFeatureValue(i)));
                writer.endNode();
            }
            writer.endNode();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object
     * , com.thoughtworks.xstream.io.HierarchicalStreamWriter,
     * com.thoughtworks.xstream.converters.MarshallingContext)
     */
    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        ResponseDocument doc = (ResponseDocument) value;

        long totalChildren = doc.getTotalChildren();
        // The attribute is left out when totalChildren is -1. On read, a missing attribute keeps
        // the value a new ResponseDocument starts with.
        if (totalChildren != -1) {
            writer.addAttribute("totalChildren", Long.toString(totalChildren));
        }

        writer.startNode("fields");
        for (Field<?> field : doc) {
            writer.startNode("field");
            writer.addAttribute("name", field.getName());
            for (Iterator<? extends FieldValue<?>> it = field.iterator(); it.hasNext(); ) {
                FieldValue<?> fv = it.next();
                Object v = fv.getValue();
                writer.startNode("value");
                // The element name comes from the inherited getAlias for the value's runtime type,
                // and unmarshal turns it back into a class through getClass; convertAnother then
                // writes the value's content inside that element.
                writer.startNode(getAlias(v, mapper));
                context.convertAnother(v);
                writer.endNode();
                // Features follow the value element inside the same value node, so unmarshal tells
                // them apart by node name, not by position.
                writeFeatures(fv.getFeatures(), writer);
                writer.endNode();
            }
            writer.endNode();
        }
        writer.endNode();

        writeFeatures(doc.getFeatures(), writer);

        // A document without children writes no children node at all.
        if(doc.getChildDocumentCount() != 0) {
            writer.startNode("children");
            for(ResponseDocument child : doc.getChildDocuments()) {
                writer.startNode("document");
                // The child goes back through the context, so this converter writes it again and
                // documents can nest to any depth.
                context.convertAnother(child);
                writer.endNode();
            }
            writer.endNode();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks
     * .xstream.io.HierarchicalStreamReader,
     * com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ResponseDocument doc = new ResponseDocument();
        // When the attribute is absent, the current totalChildren of the new document is passed in
        // as the default, so that value is kept.
        doc.setTotalChildren(getAttribute(reader, "totalChildren", doc.getTotalChildren()));

        while (reader.hasMoreChildren()) {
            reader.moveDown();

            String nodeName = reader.getNodeName();
            // Nodes with any other name are skipped, and the moveUp at the end of the loop still
            // leaves them.
            if (nodeName.equals("fields")) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    ObjectField field = new ObjectField(reader.getAttribute("name"));
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        // A value node without a value element gives a FieldValue of the empty
                        // string, not null; if it holds several non-features elements, the last
                        // one read is kept.
                        Object value = "";
                        RelevancyFeatureVector features = null;
                        while (reader.hasMoreChildren()) {
                            reader.moveDown();
                            if(reader.getNodeName().equals("features")) {
                                features = readFeatures(reader);
                            } else {
                                // The element's node name is mapped back to a class, so the value
                                // is rebuilt with the type it was written with.
                                value = context.convertAnother(doc, getClass(reader, mapper));
                            }
                            reader.moveUp();
                        }
                        reader.moveUp();
                        FieldValue<Object> v = FieldValue.valueOf(value);
                        v.setFeatures(features);
                        field.addValue(v);
                    }
                    doc.setField(field);
                    reader.moveUp();
                }
            } else if(nodeName.equals("features")) {
                doc.setFeatures(readFeatures(reader));
            } else if(nodeName.equals("children")) {
                while(reader.hasMoreChildren()) {
                    reader.moveDown();
                    // Every child node is read as a ResponseDocument, whatever its name, and this
                    // converter handles it recursively.
                    doc.addChildDocument((ResponseDocument)context.convertAnother(doc, ResponseDocument.class));
                    reader.moveUp();
                }
            }
            // Leaves the fields, features, children or skipped node entered at the top of this
            // loop.
            reader.moveUp();
        }

        return doc;
    }

    private RelevancyFeatureVector readFeatures(HierarchicalStreamReader reader) {
        RelevancyFeatureVector features = new RelevancyFeatureVector();

        while(reader.hasMoreChildren()) {
            reader.moveDown();
            // Each feature node must carry both attributes; if value is missing, Float.parseFloat
            // gets null and throws a NullPointerException.
            features.addFeature(reader.getAttribute("name"), Float.parseFloat(reader.getAttribute("value")));
            reader.moveUp();
        }
        return features;
    }
}
