package com.bradato.messages;

import com.bradato.model.schema.Schema;

import java.util.Objects;

/**
 * The reply to a {@link SchemaRequest}: the schema asked for.
 */
public class SchemaResponse extends PlatformMessage {

    private Schema schema = null;

    public SchemaResponse() {
        super();
    }

    public SchemaResponse(Schema schema) {
        super();
        this.schema = schema;
    }

    /**
     * @return the schema, or null when none was found
     */
    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(schema);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(schema, ((SchemaResponse) other).schema);
    }
}
