/*
 * Round-trips schema messages through the shared XMLSerializer. simpleTests passes empty
 * SchemaRequest and SchemaResponse objects to AssertUtils.assertSerializable. The main test
 * serializes a response carrying a two-field schema, a client id, a message id and a workflow
 * queue. It then deserializes the text and checks the message id, client id, schema name and field
 * count.
 */
package com.bradato.util.serialization;

import com.bradato.AssertUtils;
import com.bradato.ModelTestUtils;
import com.bradato.messages.MessageId;
import com.bradato.messages.SchemaRequest;
import com.bradato.messages.SchemaResponse;
import com.bradato.model.schema.Schema;
import com.bradato.model.schema.SchemaField;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public class SchemaResponseConverterTest {

	BradatoLogger log = BradatoLogger.getLogger(this.getClass());
	private final XMLSerializer serializer = XMLSerializer.getInstance();
	
	@Test
	public void simpleTests() throws Exception {
	    AssertUtils.assertSerializable(new SchemaRequest());
	    AssertUtils.assertSerializable(new SchemaResponse());
	}
	
	@Test
	public void testSchemaResponseConverter() throws Exception {
		Schema schema = new Schema("alldocsforever");
		schema.addField(new SchemaField("int", SchemaField.Type.INTEGER));
		schema.addField(new SchemaField("str", SchemaField.Type.STRING));
				
		SchemaResponse sr = new SchemaResponse(schema);
		sr.setClientId(ModelTestUtils.TEST_CLIENT_ID);
		// MessageId is compared by value after deserialization, so a new instance built from the
		// same {22} array must equal the one read back.
		sr.setMessageId( new MessageId(new int[] { 22 }) );
		sr.setWorkflowQueue(new String[] { "ingest" });

		String xmlString = serializer.serialize(sr);
        SchemaResponse schemaResponse = (SchemaResponse) serializer.deserialize(xmlString);
				
		Assert.assertEquals("Message ID", new MessageId(new int[] { 22}), schemaResponse.getMessageId());
		Assert.assertEquals("Client ID", ModelTestUtils.TEST_CLIENT_ID, schemaResponse.getClientId());
		Assert.assertEquals("Schema Name", "alldocsforever", schemaResponse.getSchema().getName());
		
		SchemaField sf = null;
		int schemaFieldCounter = 0;
		// Fields are counted through the schema's iterator rather than by name, so the check
		// covers how many fields come back, not which ones.
		Iterator<SchemaField> iter = schemaResponse.getSchema().iterator();
		while(iter.hasNext()) {
			sf = iter.next();
			schemaFieldCounter++;
			log.trace(sf.getName());
		}

		// Two fields were added before serializing ("int" and "str"), so exactly two must come
		// back.
		Assert.assertEquals("Schema Field Count", 2, schemaFieldCounter);

	}
}
