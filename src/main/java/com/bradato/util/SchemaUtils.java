package com.bradato.util;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConfigurationError;
import com.bradato.model.error.ErrorCode;
import com.bradato.model.error.SchemaError;
import com.bradato.model.schema.Schema;
import com.bradato.model.schema.SchemaField;
import com.bradato.sdk.schema.SchemaApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides utilities for working with schemas, specifically for 
 * validating that schemas are well-formed.
 */
public class SchemaUtils {
  
  // Map of all schema field and schema property names to property validators
  private static final Map<String,SchemaProperty> properties;  
  // Map of all schema field and schema property names in lowercase
  // to the correct version of the name
  private static final Map<String,String> propertyNames;  
  
  static {
    // Both maps must exist before initialize() runs, because it fills them through add().
    properties = new HashMap<String,SchemaProperty>();
    propertyNames = new HashMap<String,String>();
    initialize();
  }
  
  /**
   * Only static utilities, so instances are never created.
   */
  private SchemaUtils() { }
  
  /**
   * Validates that the supplied schema is valid, invoking the {@link StatusListener#error} method on the
   * passed in log for each issue found. 
   *
   * <br>
   * <ol>
   *   <Li>The <code>defaultSearchField</code> for the schema must be specified and it must also be defined as a field of the schema.</li>
   *   <li>Fields marked as type "text" must be tokenized when indexed and cannot be used for faceting.</li>
   *   <li>Include fields must actually exist in the schema.</li>
   *   <li>Schema fields cannot have circular references in their include field.</li>
   * </ol>
   * 
   * @param log the status listener to be called for any issues found
   * @param schema the schema to validate
   *
   * @return true if the schema was considered valid, or false if there were problems found
   */
  public static boolean validate(StatusListener log, Schema schema) {
    // Every check runs even after a failure, so one call reports all issues rather than only the
    // first.
    boolean valid = true;
    String defaultSearchField = schema.getDefaultSearchField();
    if (defaultSearchField == null) {
      valid = error(log, ConfigurationError.FIELD_NOT_IN_SCHEMA, 
        "Default search field not specified for schema '%s'", schema.getName());
    } else if (schema.getField(defaultSearchField) == null) {
      valid = error(log, ConfigurationError.FIELD_NOT_IN_SCHEMA, 
          "Default search field %s not found in schema '%s'", defaultSearchField, schema.getName());
    }
    // A null field marks these as schema-level properties, which selects the schema wording in the
    // error messages.
    for (Map.Entry<String,String> entry : schema.getProperties().entrySet()) {
      if (!validate(log, null, entry.getKey(), entry.getValue())) {
        valid = false;
      }
    }
    for (SchemaField field : schema) {
      if (!validate(log, schema, field)) {
        valid = false;
      }
    }
    return valid;
  }
  
  /**
   * Validates that the supplied field is valid within the scope of the schema, invoking the  
   * {@link StatusListener#error} method on the passed in log for each issue found. 
   *
   * 
   * <ol>
   * <Li>Fields marked as type "text" must be tokenized when indexed and cannot be used for faceting.
   * <li>Include fields must actually exist in the schema.</li>
   * <li>Schema fields cannot have circular references in their include field.</li>
   * </ol>
   * 
   * @param schema the schema to which the field belongs
   * @param field the field to validate
   * 
   * @return true if the field was considered valid, or false if there were problems found
   */  
  public static boolean validate(StatusListener log, Schema schema, SchemaField field) {
    boolean valid = true;
    String name = field.getName();
    // The facet check wins: a faceted, untokenized text field reports only the faceting error.
    // Tokenization is required only when the field is indexed.
    if (field.getType() == SchemaField.Type.TEXT) {
      if (field.isFacet()) {
        valid = error(log, ConfigurationError.FIELD_CONFIGURATION_ERROR, 
            "text fields do not support faceting: %s", name);
      } else if (field.isIndexed() && !field.isTokenized()){
        valid = error(log, ConfigurationError.FIELD_CONFIGURATION_ERROR, 
            "text fields must be tokenized: %s", name);
      }
    }
    for (Map.Entry<String,String> entry : field.getProperties().entrySet()) {
      if (!validate(log, field, entry.getKey(), entry.getValue())) {
        valid = false;
      }
    }
    // Holds the include names seen so far. A name repeated three times is reported twice.
    Set<String> includeFields = new HashSet<String>();
    for (String includeFieldName : field) {
      if (includeFields.contains(includeFieldName)) {
        valid = error(log, ConfigurationError.FIELD_CONFIGURATION_ERROR, 
            "Same field '%s' shouldn't be included more than once", 
            includeFieldName);
      }
      includeFields.add(includeFieldName);
      SchemaField includeField = schema.getField(includeFieldName);
      // An include name that getField does not resolve is checked as a plain SchemaField built
      // from that name alone.
      if(includeField == null) {
        // The include field is not defined in the schema; check it as a plain field
        includeField = new SchemaField(includeFieldName, null);
      } 
            
      // An include that getField does not resolve is reported as not defined, and so is a dynamic
      // match unless the resolved field's name equals the include name, ignoring case.
      if (includeField.isDynamic() || schema.getField(includeFieldName) == null) {
        if (!includeFieldName.equalsIgnoreCase(includeField.getName())) {
          valid = error(log, ConfigurationError.FIELD_NOT_IN_SCHEMA, 
              "Include field '%s' on parent field '%s' not defined in schema", 
              includeFieldName, name);
        } else if (schema.getField(includeFieldName) == null) {
          valid = error(log, ConfigurationError.FIELD_NOT_IN_SCHEMA, 
              "Include field '%s' on parent field '%s' not defined in schema", 
              includeFieldName, name);
        }
      }
      if (name.equals(includeFieldName)) {
        valid = error(log, ConfigurationError.FIELD_CONFIGURATION_ERROR, 
            "Include field circular reference: '%s' includes itself", name);        
      }
      // This looks only at the included field's own include list. It catches 'A' and 'B' including
      // each other, but not a longer loop such as A to B to C to A.
      for (String f : includeField) {
        if (name.equals(f)) {
          valid = error(log, ConfigurationError.FIELD_CONFIGURATION_ERROR, 
            "Include field circular reference: '%s' and '%s' include each other", name, includeFieldName);
        }
      }
    }
    return valid;
  }

  /**
   * Syntax sugar to make the code above cleaner. This always returns false.
   * @param log the listener to notify, or null
   * @param code the error code
   * @param message the message format
   * @param args the message arguments
   * @return false
   */
  private static boolean error(StatusListener log, ErrorCode code, String message, Object... args) {
    // With a null listener the problem is not reported, but the caller still sees false.
    if (log != null) {
      log.error(code, null, message, args);
    }
    return false;
  }
  
  /**
   * Attempts to synchronize the schemas specified in the source SchemaApi and
   * replicate into the destination SchemaApi.
   * 
   * @param src source schema api
   * @param dest destination schema api
   * @return true if any changes were made, false otherwise
   * @throws BradatoException if any source schema fails validation
   */
  public static boolean deploy(SchemaApi src, SchemaApi dest) 
    throws BradatoException {
    // Without a listener nothing is logged, but invalid schemas still make this throw.
    return deploy(null, src, dest); 
  }
  
  /**
   * Attempts to synchronize the schemas specified in the source SchemaApi and
   * replicate into the destination SchemaApi.
   * 
   * @param log the status listener to notify if the schemas cannot be deployed, or null
   * @param src source schema api
   * @param dest destination schema api
   * @return true if any changes were made, false otherwise
   * @throws BradatoException if any source schema fails validation
   */
  public static boolean deploy(StatusListener log, SchemaApi src, SchemaApi dest) 
    throws BradatoException {
    boolean modified = false;
    if (log != null) {
      // The missing default schema is only a warning. It never blocks deployment.
      if (src.getDefaultSchema() == null) {
        log.warn(ConfigurationError.SCHEMA_DOES_NOT_EXIST, "A schema named [%s] does not exist, "
          + "this requires manual configuration of many default workflow components", "default");
      }
    }
    List<Schema> schemas = new ArrayList<Schema>();
    boolean valid = true;
    // Every source schema is validated before dest is touched, so a single invalid schema throws
    // and leaves dest unchanged. Names that resolve to null are skipped.
    for (String name : src.getSchemaNames()) {
      Schema schema = src.getSchema(name);
      if (schema != null) {
        if (validate(log, schema)) {
          schemas.add(schema);
        } else {
          valid = error(log, SchemaError.ILLEGAL_SCHEMA, "Schema [%s] failed validation", schema
              .getName());
        }
      }
    }
    if (!valid) {
      throw new BradatoException(SchemaError.ILLEGAL_SCHEMA, 
        "Schema deployment canceled due to invalid schemas.");
    }
    // Destination schemas are indexed by name so that matches can be removed as they are handled.
    // Whatever remains afterwards exists only in dest.
    Map<String,Schema> index = new HashMap<String,Schema>();
    for (String name : dest.getSchemaNames()) {
      Schema schema = dest.getSchema(name);
      if (schema != null) {
        index.put(schema.getName(), schema);
      }
    }
    for (Schema schema : schemas) {
      // When previous is null, equals fails and the schema is added as new. An identical schema is
      // left in place and does not count as a change.
      Schema previous = index.remove(schema.getName());
      if (!schema.equals(previous)) {
        if (log != null) log.info("Deploying schema: %s", schema.getName());
        dest.addSchema(schema);
        modified = true;
      }
    }
    // Removals happen after all additions and updates. Any dest schema without a source
    // counterpart is dropped.
    for (String name : index.keySet()) {
      if (log != null) log.info("Removing schema: %s", name);
      dest.removeSchema(name);
      modified = true;
    }
    return modified;
  }
  
  //
  // This code is to permit validation of schema properties and fields.
  //
  
  /**
   * Preparing lists of all fields for each builtin type is tedious, but it ensures that
   * erroneous schema field properties can be noted.
   */
  @SuppressWarnings("deprecation")
  private static void initialize() {
    // True or False
    add(new EnumProperty("true", "false"),
        "index.relevancy", "index.termVector", 
        "index.termVectorPositions", "index.termVectorOffsets", 
        "index.omitNorms", "index.wildcards", "store.hidden", 
        "cache.compressed", "facet.enum", "facet.cached",  
        "highlight.enabled", "scope.xmlAttributes",
        "highlight.fragment");
    // Unsigned integer
    add(new UnsignedProperty(), 
        "wildcard.step", "wildcard.maxLength", 
        "facet.enumFactor", 
        "facet.maxTerms", "facet.enumMaxTerms", "index.precisionStep", 
        "highlight.numFragments", "highlight.fragmentSize", 
        "facet.minCutoff", "facet.distributedMinCutoff");
    // Signed integer
    add(new IntegerProperty(), 
        "facet.maxNumBuckets", "facet.distributedMaxNumBuckets", 
        "store.maxChars", "index.maxTokens");
    // Enumerated policies
    add(new EnumProperty("static", "weak", "soft"), 
        "facet.cachePolicy", "join.cachePolicy");
    // Enumerated modes
    add(new EnumProperty("default", "prefix"), 
        "wildcard.mode");
    // References to fields or other resources
    add(new SchemaProperty(), 
        "highlight.separator", "highlight.fallbackField", 
        "highlight.fragmentScope", "spellcheck.field", "highlight.whitelist");
    // Tokenizers
    add(new TokenizerProperty(), 
        "index.tokenizer");
    // Date resolutions
    add(new EnumProperty("milliseconds", "seconds", "minutes", "hours", "days"), 
        "date.resolution");
    // Stopword mode
    add(new EnumProperty("off", "query", "index"), 
        "stopwords.mode");
    // Synonym mode
    add(new EnumProperty("on", "off"), 
        "synonyms.mode");
    // Acronym mode
    add(new EnumProperty("off", "query"), 
        "acronyms.mode");
    // Highlight type method
    add(new EnumProperty("document", "index", 
        "offsets"), "highlight.method");
  }

  /**
   * Binds a property to an individual property name
   * 
   * @param property the property validator
   * @param name the property name
   */
  private static void add(SchemaProperty property, String name) {
    // A later add for the same name replaces the earlier validator.
    properties.put(name, property);
    // The lower-case index lets names with the wrong letter case be caught and corrected in
    // validate.
    propertyNames.put(name.toLowerCase(), name);
  }
  
  /**
   * Binds a property to a series of property names
   * 
   * @param property the property validator
   * @param names the property names
   */
  private static void add(SchemaProperty property, String...names) {
    for (String name : names) {
      add(property, name);
    }
  }
  
  /**
   * Validates the value of a field or schema property.
   * 
   * @param field the field having the property (or null if this is a schema property)
   * @param property the property name
   * @param value the property value
   * 
   * @return true if the property is valid, or false otherwise
   */
  private static boolean validate(StatusListener log, SchemaField field, String property, String value) {
    // A null name or null value is accepted without checks.
    if (property == null || value == null) return true;
    SchemaProperty validator = properties.get(property);
    if (validator != null) {
      return validator.validate(log, field, property, value);
    } else {
      // Only the letter case differs from a known name. For example, 'index.omitnorms' is rejected
      // with the suggestion 'index.omitNorms'. Names unknown in any case are accepted at the end.
      String name = propertyNames.get(property.toLowerCase());
      if (name != null) {
        if (field == null) {
          return error(log, SchemaError.ILLEGAL_PROPERTY_NAME, "Schema property name '%s' is illegal, use '%s' instead", 
              property, name);
        } else {
          return error(log, SchemaError.ILLEGAL_PROPERTY_NAME, "Schema field property '%s' set on field '%s' is illegal, use '%s' instead", 
              property, field.getName(), name);            
        }
      }      
    }
    return true;
  }
  
  /**
   * Validates the value is valid for any unknown schema property. 
   */
  private static class SchemaProperty {    
    public SchemaProperty() {
    }
    
    /**
     * Notifies the listener that an error has occurred. This method returns false for convenience when
     * called from implementations of {@link #validate}.
     * 
     * @param log the log to notify
     * @param field the field on which the property is set, if this is a field property, or null for a schema property
     * @param property the property name
     * @param actual the invalid value
     * @param expected the expected values
     * 
     * @return false, always
     */
    protected final boolean fail(StatusListener log, SchemaField field, String property, String actual, String expected) {
      // A null field selects the schema-property wording; otherwise the message names the field.
      if (field == null) {
        return error(log, SchemaError.ILLEGAL_PROPERTY_VALUE, "Schema property '%s' must be %s, but was '%s'", 
            property, expected, actual);
      } else {
        return error(log, SchemaError.ILLEGAL_PROPERTY_VALUE, "Schema property '%s' for field '%s' must be %s, but was '%s'", 
            property, field.getName(), expected, actual);
      }
    }

    /**
     * Validates the property field. The base implementation always returns true.
     * 
     * @param log the log to notify of any errors
     * @param field the schema field if this is a field property, or null if this a schema property
     * @param property the property name
     * @param value the value
     * 
     * @return true, always, unless overridden to provide additional validation
     */    
    public boolean validate(StatusListener log, SchemaField field, String property, String value) {
      // Accepts any value. Subclasses tighten this rule.
      return true;
    }
  }
  
  /**
   * This property is a reference to a tokenizer.
   */
  private static class TokenizerProperty extends SchemaProperty {
    private TokenizerProperty() {
    }

    @Override
    public boolean validate(StatusListener log, SchemaField field, String property, String value) {
      // Tokenizer names are not checked
      return true;
    }
  }
  
  /**
   * This property is an integer value.
   */
  private static class IntegerProperty extends SchemaProperty {    
    private IntegerProperty() { }
    
    @Override
    public boolean validate(StatusListener log, SchemaField field, String property, String value) {
      try {
        // Accepts Integer.parseInt input only: an optional sign and decimal digits within the int
        // range. '1.0', ' 5' and '2147483648' all fail.
        Integer.parseInt(value);
        return true;  
      } catch (NumberFormatException e) { }
      return fail(log, field, property, value, "an integer");
    }
  }
  
  /**
   * This property must be a non-negative integer.
   */
  private static class UnsignedProperty extends SchemaProperty {    
    private UnsignedProperty() { }
    
    @Override
    public boolean validate(StatusListener log, SchemaField field, String property, String value) {
      try {
        // Zero passes and '-1' fails. Values above Integer.MAX_VALUE fail as well, because parsing
        // throws.
        if (Integer.parseInt(value) >= 0) {
          return true;
        }
      } catch (NumberFormatException e) { }
      return fail(log, field, property, value, "an unsigned integer");
    }
  }
    
  /**
   * This property contains an enumerated set of values.
   */
  private static class EnumProperty extends SchemaProperty {    
    
    private final Set<String> values = new HashSet<String>();

    private final String expected;

    public EnumProperty(String...values) {
      // An empty value list would make every value invalid, so construction refuses it.
      if (values != null && values.length != 0) {
        // Builds the message text; for example, ("on", "off") gives "one of 'on', 'off'".
        StringBuilder buffer = new StringBuilder("one of ");
        buffer.append("'").append(values[0]).append("'");
        // Values are stored in lower case and compared in lower case, so 'TRUE' matches "true".
        this.values.add(values[0].toLowerCase());
        for (int i = 1; i < values.length; ++i) {
          buffer.append(", '").append(values[i]).append("'");
          this.values.add(values[i].toLowerCase());
        }
        this.expected = buffer.toString();
      } else {
        throw new IllegalArgumentException("Must specify values");
      }
    }
    
    @Override
    public boolean validate(StatusListener log, SchemaField field, String property, String value) {
      // The base check always passes here, so in practice only set membership decides the result.
      if (super.validate(log, field, property, value)) {
        if (values.contains(value.toLowerCase())) {
          return true;
        }
        return fail(log, field, property, value, expected);
      }
      return false;
    }    
  }
}
