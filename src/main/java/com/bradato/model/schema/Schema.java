package com.bradato.model.schema;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A named set of {@link SchemaField}s with schema-wide properties and the field searched when a
 * query names none. Fields are kept by name, in the order they were first added.
 */
public class Schema implements Iterable<SchemaField>, Serializable {
  private static final long serialVersionUID = 1935618465542719436L;

  private final String name;
  private String defaultSearchField;
  private final Map<String, String> properties = new LinkedHashMap<String, String>();
  private final Map<String, SchemaField> fields = new LinkedHashMap<String, SchemaField>();

  public Schema(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getDefaultSearchField() {
    return defaultSearchField;
  }

  public void setDefaultSearchField(String defaultSearchField) {
    this.defaultSearchField = defaultSearchField;
  }

  /** The properties in the order they were set; the map is the schema's own. */
  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperty(String name, String value) {
    properties.put(name, value);
  }

  /** Adds the field, replacing a field of the same name. */
  public void addField(SchemaField field) {
    fields.put(field.getName(), field);
  }

  /**
   * The field of that name, else the first dynamic field whose pattern matches the name, else
   * null.
   */
  public SchemaField getField(String fieldName) {
    SchemaField field = fields.get(fieldName);
    if (field == null) {
      for (SchemaField f : fields.values()) {
        if (f.isDynamic() && matches(f.getName(), fieldName)) {
          return f;
        }
      }
    }
    return field;
  }

  /** True if the name matches the pattern, where each '*' stands for any run of characters. */
  private static boolean matches(String pattern, String fieldName) {
    StringBuilder regex = new StringBuilder();
    int start = 0;
    for (int star = pattern.indexOf('*'); star >= 0; star = pattern.indexOf('*', start)) {
      regex.append(Pattern.quote(pattern.substring(start, star))).append(".*");
      start = star + 1;
    }
    regex.append(Pattern.quote(pattern.substring(start)));
    return Pattern.matches(regex.toString(), fieldName);
  }

  /** The fields in the order they were first added. */
  @Override
  public Iterator<SchemaField> iterator() {
    return fields.values().iterator();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Schema other = (Schema) obj;
    return Objects.equals(name, other.name)
        && Objects.equals(defaultSearchField, other.defaultSearchField)
        && properties.equals(other.properties)
        && fields.equals(other.fields);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, defaultSearchField, properties, fields);
  }

  @Override
  public String toString() {
    return "Schema[" + name + ", fields=" + fields.values() + "]";
  }
}
