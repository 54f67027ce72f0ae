package com.bradato.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A named field of a {@link BradatoDocument} holding zero or more {@link FieldValue}s of one
 * type. Each subclass fixes the type, which {@link #getFieldType()} reports. A field may carry a
 * display name and a locale, and may be marked as used by the workflow only.
 *
 * @param <T> the value type
 */
public abstract class Field<T> implements Iterable<FieldValue<T>>, Serializable {
  private static final long serialVersionUID = 2870962306622262166L;

  private final String name;
  private String displayName;
  private Locale locale;
  private boolean workflowOnly = false;
  private final List<FieldValue<T>> values = new ArrayList<FieldValue<T>>();

  /** A field without values. */
  protected Field(String name) {
    this.name = name;
  }

  /** A field with one value. */
  protected Field(String name, T value) {
    this(name);
    values.add(new FieldValue<T>(value));
  }

  public String getName() {
    return name;
  }

  /** The type of the field's values. */
  public abstract Class<T> getFieldType();

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /** The locale as a language tag, e.g. "en" or "en-US", or null if none is set. */
  public String getLanguage() {
    return locale != null ? locale.toLanguageTag() : null;
  }

  /** Sets the locale from a language tag; null clears it. */
  public void setLanguage(String language) {
    this.locale = language != null ? Locale.forLanguageTag(language) : null;
  }

  /** True if the field is used by the ingest workflow only and not indexed as is. */
  public boolean isWorkflowOnly() {
    return workflowOnly;
  }

  public void setWorkflowOnly(boolean workflowOnly) {
    this.workflowOnly = workflowOnly;
  }

  /** The number of values. */
  public int size() {
    return values.size();
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  /** The value at that index. */
  public FieldValue<T> get(int index) {
    return values.get(index);
  }

  /** The first value itself, or null if the field has no values. */
  public T getFirstValue() {
    return values.isEmpty() ? null : values.get(0).getValue();
  }

  /** Appends the field value. */
  public void add(FieldValue<T> value) {
    values.add(value);
  }

  /**
   * Appends a new field value holding the value.
   *
   * @param value the value, of the field's type
   * @return the new field value
   */
  @SuppressWarnings("unchecked")
  public FieldValue<T> addFieldValue(Object value) {
    FieldValue<T> fieldValue = new FieldValue<T>((T) value);
    add(fieldValue);
    return fieldValue;
  }

  /**
   * Appends a value: a {@link FieldValue} as it is, anything else through
   * {@link #addFieldValue(Object)}.
   *
   * @return the appended field value
   */
  @SuppressWarnings("unchecked")
  public FieldValue<T> addValue(Object value) {
    if (value instanceof FieldValue) {
      FieldValue<T> fieldValue = (FieldValue<T>) value;
      add(fieldValue);
      return fieldValue;
    }
    return addFieldValue(value);
  }

  /** Replaces all values by one value. */
  @SuppressWarnings("unchecked")
  public Field<T> setValue(Object value) {
    values.clear();
    values.add(new FieldValue<T>((T) value));
    return this;
  }

  /** The values in order; the iterator can remove them. */
  @Override
  public Iterator<FieldValue<T>> iterator() {
    return values.iterator();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Field<?> other = (Field<?>) obj;
    return Objects.equals(name, other.name)
        && Objects.equals(displayName, other.displayName)
        && Objects.equals(locale, other.locale)
        && workflowOnly == other.workflowOnly
        && values.equals(other.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, displayName, locale, workflowOnly, values);
  }

  @Override
  public String toString() {
    return name + "=" + values;
  }
}
