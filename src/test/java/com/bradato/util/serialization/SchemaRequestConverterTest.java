/*
 * Serializes a SchemaRequest with one workflow queue through the shared XMLSerializer, parses the
 * text with dom4j, and uses XPath to check that the first workflow element's name attribute is
 * "ingest".
 */
package com.bradato.util.serialization;

import com.bradato.messages.SchemaRequest;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;
import com.bradato.util.XMLUtils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.Assert;
import org.junit.Test;

public class SchemaRequestConverterTest {

	BradatoLogger log = BradatoLogger.getLogger(this.getClass());
	private XMLSerializer serializer = XMLSerializer.getInstance();
	
	@Test
	public void testSchemaRequestConverter() throws Exception {
		SchemaRequest sr = new SchemaRequest();
		sr.setWorkflowQueue(new String[] { "ingest" });

		String xmlString = serializer.serialize(sr);
		Document xmlRequestDoc = XMLUtils.parse(xmlString);
		Element elem = xmlRequestDoc.getRootElement();

		// The check goes through get(0), so if the XPath matches nothing this throws instead of
		// reporting an assertion failure.
		Assert.assertEquals("Workflow", "ingest", elem.selectNodes("//schemaRequest/workflows/workflow/@name").get(0).getStringValue());
	}
}
