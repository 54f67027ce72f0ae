/*
 * Wraps a dom4j XML document as the value of a Field. Both value-taking constructors, setValue and
 * addFieldValue all convert their input through createDocument. That method keeps a Document as
 * is, detaches an Element into a new Document, and parses a String with external entities and
 * external DTD loading switched off. Any other type is rejected with IllegalArgumentException.
 * getDocument, getRootElement and getStringValue all read only the first value.
 */
package com.bradato.model.document;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.StringReader;

/**
 * A special field implementation that holds an XML DOM document.
 */
public class XMLField extends Field<Document> {
  private static final long serialVersionUID = 6981084502556877308L;

  public XMLField(String name, String value) {
    super(name, createDocument(value));
  }
  
  public XMLField(String name, Document dom) {
    super(name, dom);
  }

	/**
	 * The separator is ignored: only the first value is serialized, as one XML string, even when
	 * addFieldValue has added more documents.
	 */
	public String getStringValue(String sep) {
		return getDocument().asXML();
	}
  
  public XMLField(String name, Element elem) {
    super(name, createDocument(elem));
  }
  
  public XMLField(String name) {
    super(name);
  }

  /**
   * {@inheritDoc}
   * @see com.bradato.model.document.Field#getFieldType()
   */
  @Override
  public Class<Document> getFieldType() {
    return Document.class;
  }
  
  /**
   * Get the XML document.
   * @return document
   */
  public Document getDocument() {
    return getFirstValue();
  }
  
  public Element getRootElement() {
    return getFirstValue().getRootElement();
  }
  
  /**
   * {@inheritDoc}
   * @see com.bradato.model.document.Field#addFieldValue(java.lang.Object)
   * 
   * @param value the value to add as a new fieldvalue
   * 
   * @return the created field value object
   */
  public FieldValue<Document> addFieldValue(Object value) {
    FieldValue<Document> fieldValue = new FieldValue<Document>(createDocument(value));
    add(fieldValue);
    return fieldValue;
  }
  
  @Override
  public Field<Document> setValue(Object value) {
    return super.setValue(createDocument(value));
  }
  
  private static Document createDocument(Object value) {
    // The three accepted types are tested in order (Document, Element, String), and anything else
    // falls to the final branch.
    if (value instanceof Document) {
      return (Document)value;
    } else if (value instanceof Element) {
      // detach removes the element from its current parent so that it can become the root of the
      // new document, which means the caller's original tree loses that element.
      return DocumentHelper.createDocument((Element)((Element)value).detach());
    } else if (value instanceof String) {
      try {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader((String) value));
      } catch (Exception e) {
        // Any read failure, including malformed XML, is rethrown as IllegalArgumentException with
        // the parser exception kept as the cause.
        throw new IllegalArgumentException("Error parsing XML", e);
      }
    } else {
      // A null value also reaches this branch, where value.getClass() throws NullPointerException
      // instead of IllegalArgumentException.
      throw new IllegalArgumentException("must be xml: "+value.getClass().getName());
    }
  }
}
