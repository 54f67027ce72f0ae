/*
 * Tests SchemaUtils.validate on one minimal valid schema broken a different way in each case, and
 * SchemaUtils.deploy between two in-memory schema stores. Recorder turns each error and warning
 * into a "CODE: message" line, so a test compares the whole ordered list of reports at once. The
 * validate helper also asserts that the boolean result is true exactly when nothing was recorded.
 * MapSchemaApi keeps insertion order, so the deploy tests can check the destination's names in
 * order and, by identity, which Schema object ended up under each name.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConfigurationError;
import com.bradato.model.error.ErrorCode;
import com.bradato.model.error.SchemaError;
import com.bradato.model.schema.Schema;
import com.bradato.model.schema.SchemaField;
import com.bradato.sdk.schema.SchemaApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * SchemaUtils.validate reports each broken rule to the listener; deploy copies the source schemas
 * into the destination, replacing changed ones and removing the rest.
 */
public class SchemaUtilsTest {
  /**
   * Short aliases for the expected codes. Each expected line concatenates the code's string form
   * just as Recorder does, so both sides render it the same way.
   */
  private static final ErrorCode NOT_IN_SCHEMA = ConfigurationError.FIELD_NOT_IN_SCHEMA;
  private static final ErrorCode CONFIG = ConfigurationError.FIELD_CONFIGURATION_ERROR;
  private static final ErrorCode NAME = SchemaError.ILLEGAL_PROPERTY_NAME;
  private static final ErrorCode VALUE = SchemaError.ILLEGAL_PROPERTY_VALUE;

  /** Records "CODE: message" for each error and warning. */
  private static final class Recorder implements StatusListener {
    final List<String> lines = new ArrayList<String>();

    @Override
    public void error(ErrorCode code, Throwable t, String msg, Object... params) {
      // String.format fills the placeholders first, so expected lines hold the final text. The
      // throwable is not recorded and cannot be asserted, and info messages below are dropped
      // entirely.
      lines.add(code + ": " + String.format(msg, params));
    }

    @Override
    public void warn(ErrorCode code, String msg, Object... params) {
      lines.add(code + ": " + String.format(msg, params));
    }

    @Override
    public void info(String msg, Object... params) {
    }
  }

  /** Schemas kept in memory by name. */
  private static final class MapSchemaApi implements SchemaApi {
    /**
     * In a LinkedHashMap, putting an existing name replaces the value but keeps its place, while a
     * removed name put again goes to the end.
     */
    final Map<String, Schema> schemas = new LinkedHashMap<String, Schema>();

    MapSchemaApi(Schema... schemas) {
      for (Schema s : schemas) {
        this.schemas.put(s.getName(), s);
      }
    }

    @Override
    public Schema getDefaultSchema() {
      return schemas.get("default");
    }

    @Override
    public Iterable<String> getSchemaNames() {
      // The names are copied, so iterating them while schemas are added or removed does not throw
      // ConcurrentModificationException. As an ArrayList, the copy also compares equal to the
      // Arrays.asList expectations.
      return new ArrayList<String>(schemas.keySet());
    }

    @Override
    public Schema getSchema(String name) {
      return schemas.get(name);
    }

    @Override
    public void addSchema(Schema schema) {
      schemas.put(schema.getName(), schema);
    }

    @Override
    public void removeSchema(String name) {
      schemas.remove(name);
    }
  }

  /** A valid schema with a text field "body" searched by default. */
  private static Schema schema(String name) {
    Schema s = new Schema(name);
    s.addField(new SchemaField("body", SchemaField.Type.TEXT));
    s.setDefaultSearchField("body");
    return s;
  }

  /**
   * Adds a STRING field with the given names as its include fields, in order, and returns it so a
   * test can add properties to it.
   */
  private static SchemaField field(Schema schema, String name, String... includes) {
    SchemaField f = new SchemaField(name, SchemaField.Type.STRING);
    for (String include : includes) {
      f.addIncludeField(include);
    }
    schema.addField(f);
    return f;
  }

  /** The errors validate reports; it must return false exactly when there are some. */
  private static List<String> validate(Schema schema) {
    Recorder log = new Recorder();
    // The recorded lines are the failure message. The return value must equal whether the list is
    // empty, so every caller also checks the boolean.
    assertEquals(log.lines.toString(), SchemaUtils.validate(log, schema), log.lines.isEmpty());
    return log.lines;
  }

  @Test
  public void testValidSchema() {
    // The includes name a defined field and "*_s", which is itself defined as a field. The
    // upper-case "TRUE" and a custom.* property are expected to pass.
    Schema s = schema("s");
    field(s, "a", "b", "*_s");
    field(s, "b");
    field(s, "*_s");
    s.setProperty("index.omitNorms", "TRUE");
    s.setProperty("custom.anything", "x");
    assertEquals(Collections.emptyList(), validate(s));
  }

  @Test
  public void testDefaultSearchField() {
    Schema s = schema("s");
    s.setDefaultSearchField(null);
    assertEquals(Arrays.asList(NOT_IN_SCHEMA + ": Default search field not specified for schema 's'"), validate(s));
    s.setDefaultSearchField("title");
    assertEquals(Arrays.asList(NOT_IN_SCHEMA + ": Default search field title not found in schema 's'"), validate(s));
  }

  @Test
  public void testTextFields() {
    Schema s = schema("s");
    SchemaField facet = new SchemaField("tags", SchemaField.Type.TEXT);
    facet.setFacet(true);
    facet.setTokenizeMode(SchemaField.TokenizeMode.FALSE);
    s.addField(facet);
    SchemaField plain = new SchemaField("title", SchemaField.Type.TEXT);
    plain.setTokenizeMode(SchemaField.TokenizeMode.FALSE);
    s.addField(plain);
    SchemaField unindexed = new SchemaField("raw", SchemaField.Type.TEXT);
    unindexed.setTokenizeMode(SchemaField.TokenizeMode.FALSE);
    unindexed.setIndexed(false);
    s.addField(unindexed);
    // The faceted field is reported only for faceting, not also for tokenizing, and the field with
    // indexing turned off draws no report.
    assertEquals(Arrays.asList(
        CONFIG + ": text fields do not support faceting: tags",
        CONFIG + ": text fields must be tokenized: title"), validate(s));
  }

  @Test
  public void testIncludeFields() {
    Schema s = schema("s");
    field(s, "a", "b");
    field(s, "b", "a");
    field(s, "twice", "body", "body");
    field(s, "missing", "nowhere", "x_*");
    // The mutual include is reported from both sides, and the repeated "body" once. Each undefined
    // name, pattern or not, gets its own report.
    assertEquals(Arrays.asList(
        CONFIG + ": Include field circular reference: 'a' and 'b' include each other",
        CONFIG + ": Include field circular reference: 'b' and 'a' include each other",
        CONFIG + ": Same field 'body' shouldn't be included more than once",
        NOT_IN_SCHEMA + ": Include field 'nowhere' on parent field 'missing' not defined in schema",
        NOT_IN_SCHEMA + ": Include field 'x_*' on parent field 'missing' not defined in schema"), validate(s));

    // The earlier errors remain, so the test checks only that the self-include report is present.
    field(s, "self", "self");
    assertTrue(validate(s).contains(CONFIG + ": Include field circular reference: 'self' includes itself"));
  }

  @Test
  public void testProperties() {
    Schema s = schema("s");
    s.setProperty("index.omitnorms", "true");
    s.setProperty("wildcard.mode", "suffix");
    SchemaField f = field(s, "f");
    f.addProperty("Facet.MaxTerms", "1");
    f.addProperty("facet.maxTerms", "-1");
    f.addProperty("facet.maxNumBuckets", "1.0");
    f.addProperty("facet.minCutoff", "0");
    f.addProperty("store.maxChars", "-5");
    // A wrong-case name of a known property is reported with the correct spelling. "0" for
    // facet.minCutoff and "-5" for store.maxChars are expected to pass.
    assertEquals(Arrays.asList(
        NAME + ": Schema property name 'index.omitnorms' is illegal, use 'index.omitNorms' instead",
        VALUE + ": Schema property 'wildcard.mode' must be one of 'default', 'prefix', but was 'suffix'",
        NAME + ": Schema field property 'Facet.MaxTerms' set on field 'f' is illegal, use 'facet.maxTerms' instead",
        VALUE + ": Schema property 'facet.maxTerms' for field 'f' must be an unsigned integer, but was '-1'",
        VALUE + ": Schema property 'facet.maxNumBuckets' for field 'f' must be an integer, but was '1.0'"),
        validate(s));
  }

  @Test
  public void testDeployAddsReplacesAndRemoves() throws BradatoException {
    Schema kept = schema("default");
    Schema changed = schema("changed");
    changed.setProperty("wildcard.mode", "prefix");
    Schema added = schema("added");
    MapSchemaApi src = new MapSchemaApi(kept, changed, added);
    Schema keptCopy = schema("default");
    MapSchemaApi dest = new MapSchemaApi(keptCopy, schema("changed"), schema("gone"));

    // kept equals keptCopy, so the destination keeps its own object. changed differs by one
    // property, so the source object replaces it. added is new, and gone is removed.
    assertTrue(SchemaUtils.deploy(src, dest));
    assertEquals(Arrays.asList("default", "changed", "added"), dest.getSchemaNames());
    assertSame(keptCopy, dest.getSchema("default"));
    assertSame(changed, dest.getSchema("changed"));
    assertSame(added, dest.getSchema("added"));

    // Nothing differs any more, so a second deploy of the same source reports false.
    assertFalse(SchemaUtils.deploy(src, dest));
  }

  @Test
  public void testDeployRefusesInvalidSchemas() {
    Schema bad = schema("bad");
    bad.setDefaultSearchField(null);
    MapSchemaApi src = new MapSchemaApi(schema("good"), bad);
    Schema old = schema("old");
    MapSchemaApi dest = new MapSchemaApi(old);
    Recorder log = new Recorder();
    try {
      // One invalid source schema leaves the destination untouched: it still holds only old,
      // without even the valid "good".
      SchemaUtils.deploy(log, src, dest);
      fail("invalid schema deployed");
    } catch (BradatoException e) {
      assertEquals(SchemaError.ILLEGAL_SCHEMA, e.getErrorCode());
    }
    assertEquals(Collections.singletonMap("old", old), dest.schemas);
    // The listener gets the missing-default report, the validation error and the ILLEGAL_SCHEMA
    // report. The thrown exception carries that same code.
    assertEquals(Arrays.asList(
        ConfigurationError.SCHEMA_DOES_NOT_EXIST + ": A schema named [default] does not exist, "
            + "this requires manual configuration of many default workflow components",
        NOT_IN_SCHEMA + ": Default search field not specified for schema 'bad'",
        SchemaError.ILLEGAL_SCHEMA + ": Schema [bad] failed validation"), log.lines);
  }
}
