package com.bradato.messages;

import java.util.Objects;

/**
 * Asks for a schema; the reply is a {@link SchemaResponse}.
 */
public class SchemaRequest extends PlatformMessage {

    private String schemaName = null;

    /**
     * Asks for the default schema.
     */
    public SchemaRequest() {
        super();
    }

    /**
     * @param schemaName the name of the schema asked for, null for the default schema
     */
    public SchemaRequest(String schemaName) {
        super();
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(schemaName);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(schemaName, ((SchemaRequest) other).schemaName);
    }
}
