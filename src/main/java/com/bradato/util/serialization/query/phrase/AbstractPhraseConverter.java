package com.bradato.util.serialization.query.phrase;

import com.bradato.model.query.phrase.Phrase;
import com.bradato.util.serialization.AbstractConverter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Base class of the phrase converters: writes and reads the boost and parameters every phrase has,
 * and the annotations of terms.
 * <pre>
 * &lt;searchTerm text="frog" annotations="5" boost="200"&gt;
 *   &lt;parameter name="weight" class="int"&gt;3&lt;/parameter&gt;
 * &lt;/searchTerm&gt;
 * </pre>
 */
public abstract class AbstractPhraseConverter extends AbstractConverter {

  /** The boost of a new phrase; it is not written. */
  private static final int DEFAULT_BOOST = 100;

  /**
   * Writes the boost (unless it is the default) as an attribute and each parameter as a
   * "parameter" element. It adds an attribute, so it must run before any child element is
   * started.
   */
  protected void addParameters(HierarchicalStreamWriter writer, MarshallingContext context, Phrase phrase) {
    if (phrase.getBoost() != DEFAULT_BOOST) {
      addAttribute(writer, "boost", phrase.getBoost());
    }
    marshalProperties(writer, context, "parameter", phrase.parameters());
  }

  /**
   * Reads the boost and then every child of the current element as a parameter.
   */
  protected void getParameters(HierarchicalStreamReader reader, UnmarshallingContext context, Phrase phrase) {
    phrase.setBoost(getBoost(reader));
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      getParameter(reader, context, phrase);
      reader.moveUp();
    }
  }

  /**
   * Reads the parameter element the reader is on and sets it on the phrase.
   */
  protected void getParameter(HierarchicalStreamReader reader, UnmarshallingContext context, Phrase phrase) {
    String name = unmarshalPropertyName(reader);
    Object value = unmarshalPropertyValue(reader, context);
    phrase.setParameter(name, value);
  }

  /**
   * @return the boost attribute of the current element, the default when it is absent
   */
  protected int getBoost(HierarchicalStreamReader reader) {
    return getAttribute(reader, "boost", DEFAULT_BOOST);
  }

  /**
   * Writes a term's annotation bits as a hexadecimal attribute; nothing when there are none.
   */
  protected void addAnnotations(HierarchicalStreamWriter writer, String name, long annotations) {
    if (annotations != 0) {
      writer.addAttribute(name, Long.toHexString(annotations));
    }
  }

  /**
   * @return the annotation bits written by {@link #addAnnotations}, 0 for a missing attribute
   */
  protected long getAnnotations(String value) {
    return value != null ? Long.parseUnsignedLong(value, 16) : 0L;
  }
}
