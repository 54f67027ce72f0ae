package com.bradato.sdk.schema;

import com.bradato.model.BradatoException;
import com.bradato.model.schema.Schema;

/**
 * A store of named schemas that can be read and changed, such as the schemas of a platform.
 */
public interface SchemaApi {

  /**
   * @return the schema named "default", or null if there is none
   * @throws BradatoException if the schemas cannot be read
   */
  Schema getDefaultSchema() throws BradatoException;

  /**
   * @return the names of all schemas
   * @throws BradatoException if the schemas cannot be read
   */
  Iterable<String> getSchemaNames() throws BradatoException;

  /**
   * @param name the schema name
   * @return the schema of that name, or null if there is none
   * @throws BradatoException if the schema cannot be read
   */
  Schema getSchema(String name) throws BradatoException;

  /**
   * Adds the schema, replacing any schema of the same name.
   *
   * @param schema the schema
   * @throws BradatoException if the schema cannot be stored
   */
  void addSchema(Schema schema) throws BradatoException;

  /**
   * Removes the schema of that name, if there is one.
   *
   * @param name the schema name
   * @throws BradatoException if the schema cannot be removed
   */
  void removeSchema(String name) throws BradatoException;
}
