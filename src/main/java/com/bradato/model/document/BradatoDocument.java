package com.bradato.model.document;

import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.ContentPointer;
import com.bradato.model.geometry.Point;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A document to ingest, made of named {@link Field}s, with an id, a {@link DocumentMode} (ADD
 * unless set), an optional locale and an optional correlation id. Fields are kept by name in the
 * order they were first set. A field created from a value gets the field type that fits the
 * value's class (a String gives a {@link StringField}, a Date a {@link DateField}, and so on,
 * anything else an {@link ObjectField}).
 */
public class BradatoDocument implements Iterable<Field<?>>, Serializable {
  private static final long serialVersionUID = -3491402829453964011L;

  private final String id;
  private DocumentMode mode = DocumentMode.ADD;
  private Locale locale;
  private String correlationId;
  private final Map<String, Field<?>> fields = new LinkedHashMap<String, Field<?>>();

  public BradatoDocument(String id) {
    this.id = id;
  }

  /** True if the document has a non-empty id. */
  public static boolean containsId(BradatoDocument doc) {
    return doc.id != null && doc.id.length() > 0;
  }

  public String getId() {
    return id;
  }

  public DocumentMode getMode() {
    return mode;
  }

  public void setMode(DocumentMode mode) {
    this.mode = mode;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  /** Sets the field, replacing any field of the same name. */
  public void setField(Field<?> field) {
    fields.put(field.getName(), field);
  }

  /**
   * Sets a new empty field for values of the type, replacing any field of the same name.
   *
   * @return the new field
   */
  public Field<?> setField(String name, Class<?> type) {
    Field<?> field = newField(name, type);
    setField(field);
    return field;
  }

  /**
   * Sets a new field holding the value, replacing any field of the same name. A null value gives
   * an empty {@link ObjectField}.
   *
   * @return the new field
   */
  public Field<?> setField(String name, Object value) {
    Field<?> field = newField(name, typeOf(value));
    if (value != null) {
      field.addValue(value);
    }
    setField(field);
    return field;
  }

  /**
   * Appends the value to the field of that name, which is created for the value's type if the
   * document has no such field. The value may be a {@link FieldValue}.
   */
  public void addValue(String name, Object value) {
    Field<?> field = fields.get(name);
    if (field == null) {
      field = setField(name, typeOf(value));
    }
    field.addValue(value);
  }

  /**
   * About how many bytes the document takes: two per character of its id, field names and text
   * values, the size of in-memory content, and eight for any other value.
   */
  public long getEstimatedSize() {
    long size = 2L * (id != null ? id.length() : 0);
    for (Field<?> field : fields.values()) {
      size += 2L * field.getName().length();
      for (FieldValue<?> fv : field) {
        Object value = fv.getValue();
        if (value instanceof String) {
          size += 2L * ((String) value).length();
        } else if (value instanceof ByteArrayContentPointer) {
          size += ((ByteArrayContentPointer) value).getSize();
        } else {
          size += 8;
        }
      }
    }
    return size;
  }

  /** The fields in order; the iterator can remove them. */
  @Override
  public Iterator<Field<?>> iterator() {
    return fields.values().iterator();
  }

  private static Class<?> typeOf(Object value) {
    if (value instanceof FieldValue) {
      value = ((FieldValue<?>) value).getValue();
    }
    return value != null ? value.getClass() : Object.class;
  }

  /** An empty field of the type that fits values of the class. */
  private static Field<?> newField(String name, Class<?> type) {
    if (String.class.equals(type)) {
      return new StringField(name);
    } else if (Integer.class.equals(type)) {
      return new IntegerField(name);
    } else if (Long.class.equals(type)) {
      return new LongField(name);
    } else if (Float.class.equals(type)) {
      return new FloatField(name);
    } else if (Double.class.equals(type)) {
      return new DoubleField(name);
    } else if (Boolean.class.equals(type)) {
      return new BooleanField(name);
    } else if (Date.class.isAssignableFrom(type)) {
      return new DateField(name);
    } else if (Point.class.equals(type)) {
      return new PointField(name);
    } else if (ContentPointer.class.isAssignableFrom(type)) {
      return new ContentPointerField(name);
    } else if (org.dom4j.Document.class.isAssignableFrom(type)) {
      return new XMLField(name);
    }
    return new ObjectField(name);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    BradatoDocument other = (BradatoDocument) obj;
    return Objects.equals(id, other.id)
        && mode == other.mode
        && Objects.equals(locale, other.locale)
        && Objects.equals(correlationId, other.correlationId)
        && fields.equals(other.fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, mode, locale, correlationId, fields);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", mode=" + mode + ", fields=" + fields.values() + "]";
  }
}
