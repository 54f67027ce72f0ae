package com.bradato.model.request.facet;

import com.bradato.model.request.FacetRequest;
import com.bradato.model.schema.SchemaField;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A facet over the schema: one bucket for each field of the schema that the results use, limited
 * to the fields with the chosen properties, names or types. It has a name but no field.
 */
public class SchemaFacetRequest extends FacetRequest {
  private static final long serialVersionUID = 1326420718419905531L;

  private boolean realTimeFields;
  private boolean storedFields;
  private boolean indexedFields;
  private boolean facetFields;
  private boolean sortFields;
  private boolean countBuckets;
  private boolean countValues;
  private ArrayList<String> schemaFields = new ArrayList<>();
  private ArrayList<SchemaField.Type> schemaTypes = new ArrayList<>();

  public SchemaFacetRequest(String name) {
    super(null);
    setName(name);
  }

  public boolean isRealTimeFields() {
    return realTimeFields;
  }

  public void setRealTimeFields(boolean realTimeFields) {
    this.realTimeFields = realTimeFields;
  }

  public boolean isStoredFields() {
    return storedFields;
  }

  public void setStoredFields(boolean storedFields) {
    this.storedFields = storedFields;
  }

  public boolean isIndexedFields() {
    return indexedFields;
  }

  public void setIndexedFields(boolean indexedFields) {
    this.indexedFields = indexedFields;
  }

  public boolean isFacetFields() {
    return facetFields;
  }

  public void setFacetFields(boolean facetFields) {
    this.facetFields = facetFields;
  }

  public boolean isSortFields() {
    return sortFields;
  }

  public void setSortFields(boolean sortFields) {
    this.sortFields = sortFields;
  }

  /**
   * @return true if each bucket counts the documents that have the field
   */
  public boolean isCountBuckets() {
    return countBuckets;
  }

  public void setCountBuckets(boolean countBuckets) {
    this.countBuckets = countBuckets;
  }

  /**
   * @return true if each bucket counts the values of the field
   */
  public boolean isCountValues() {
    return countValues;
  }

  public void setCountValues(boolean countValues) {
    this.countValues = countValues;
  }

  /**
   * @return the names of the fields the facet is limited to
   */
  public List<String> getSchemaFields() {
    return schemaFields;
  }

  public void addSchemaField(String name) {
    schemaFields.add(name);
  }

  /**
   * @return the types of the fields the facet is limited to
   */
  public List<SchemaField.Type> getSchemaTypes() {
    return schemaTypes;
  }

  public void setSchemaTypes(List<SchemaField.Type> types) {
    this.schemaTypes = new ArrayList<>(types);
  }

  @SuppressWarnings("unchecked")
  @Override
  public SchemaFacetRequest clone() {
    SchemaFacetRequest clone = (SchemaFacetRequest) super.clone();
    clone.schemaFields = (ArrayList<String>) schemaFields.clone();
    clone.schemaTypes = (ArrayList<SchemaField.Type>) schemaTypes.clone();
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    SchemaFacetRequest other = (SchemaFacetRequest) o;
    return realTimeFields == other.realTimeFields && storedFields == other.storedFields
        && indexedFields == other.indexedFields && facetFields == other.facetFields
        && sortFields == other.sortFields && countBuckets == other.countBuckets
        && countValues == other.countValues && schemaFields.equals(other.schemaFields)
        && schemaTypes.equals(other.schemaTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), realTimeFields, storedFields, indexedFields, facetFields, sortFields,
        countBuckets, countValues, schemaFields, schemaTypes);
  }
}
