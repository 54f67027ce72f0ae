/*
 * Checks BradatoPrincipalConverter and the group-membership converter against fixed XML strings
 * and through XMLSerializer round trips. testConverter marshals a principal into a fresh dom4j
 * document, compresses whitespace and compares the text with an expected string. It then parses
 * that expected string back and requires the result to equal the original principal. testSid and
 * testInvalidSid only unmarshal: one checks the principal id read from principal-id-data, the
 * other checks the exact class of the exception thrown. The converters are called with a null
 * context throughout, so these paths must work without one.
 */
package com.bradato.util.serialization.security;

import com.bradato.messages.QueryRequest;
import com.bradato.model.security.BradatoGroupMembership;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.model.security.BradatoPrincipalAlias;
import com.bradato.model.security.BradatoPrincipalKey;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLSerializer;
import com.bradato.util.XMLUtils;
import com.thoughtworks.xstream.io.xml.Dom4JReader;
import com.thoughtworks.xstream.io.xml.Dom4JWriter;

import java.util.UUID;

import junit.framework.Assert;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.junit.Test;

/**
 * This class tests the BradatoPrincipalConverter class.
 *
 */
public class BradatoPrincipalConverterTest {
    /**
     * Expected text for a principal with no associations: all four values are attributes of an
     * empty principal element. The single space after the XML declaration is there because the
     * comparison is made after whitespace compression.
     */
    private static final String MARSHALLED_XML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
                    + "<principal realm-id=\"realm-id\" "
                    + "principal-id=\"prin-id\" "
                    + "principal-name=\"prin\" "
                    + "principal-type=\"user\"/>";

    /**
     * This is the expected form once the alias and the two memberships are added. The entries
     * appear in the same order as the addGroupMembership calls in testBradatoPrincipalConverter.
     */
    private static final String MARSHALLED_XML_2=
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
                    + "<principal realm-id=\"realm-id\" "
                    + "principal-id=\"prin-id\" "
                    + "principal-name=\"prin\" "
                    + "principal-type=\"user\">"
                    + "<associations>"
                    + "<alias><subject realm-id=\"realm-id\" principal-id=\"prin-id\"/>"
                    + "<predicate>is-member-of</predicate>"
                    + "<object realm-id=\"realm-id\" principal-id=\"alias-id\"/></alias>"
                    + "<association><subject realm-id=\"realm-id\" principal-id=\"prin-id\"/>"
                    + "<predicate>is-member-of</predicate>"
                    + "<object realm-id=\"realm-id\" principal-id=\"prin3-id\"/></association>"
                    + "<association><subject realm-id=\"realm-id\" principal-id=\"prin-id\"/>"
                    + "<predicate>is-member-of</predicate>"
                    + "<object realm-id=\"realm-id\" principal-id=\"prin2-id\"/></association>"
                    + "</associations>"
                    + "</principal>";

    /**
     * Used by the second testConverter call, made before any associations are added.
     */
    private static final String MARSHALLED_XML_3 =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
                    + "<principal realm-id=\"realm-id\" "
                    + "principal-id=\"prin-id\" "
                    + "principal-name=\"prin\" "
                    + "principal-type=\"user\"/>";

    /**
     * This element carries principal-id-data instead of principal-id. testSid expects it to
     * unmarshal to the principal id "S-1-0-0".
     */
    private static final String MARSHALLED_XML_4 =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
                    + "<principal realm-id=\"realm-id\" "
                    + "principal-id-data=\"0100000000000000\" "
                    + "principal-name=\"prin\" "
                    + "principal-type=\"user\"/>";

    /**
     * principal-id-data is "Anonymous" here, and testSid expects the same text back as the
     * principal id.
     */
    private static final String MARSHALLED_EVERYONE_XML =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
                    + "<principal realm-id=\"Anonymous\" "
                    + "principal-id-data=\"Anonymous\" "
                    + "principal-name=\"Anonymous\" "
                    + "principal-type=\"user\"/>";

    /**
     * principal-id-data values that unmarshal must reject with IllegalArgumentException.
     */
    private static final String INVALID_MARSHALLED_SID =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
                    + "<principal realm-id=\"realm-id\" "
                    + "principal-id-data=\"bogus\" "
                    + "principal-name=\"prin\" "
                    + "principal-type=\"user\"/>";
    private static final String INVALID_MARSHALLED_SID_2 =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "
                    + "<principal realm-id=\"realm-id\" "
                    + "principal-id-data=\"1000\" "
                    + "principal-name=\"prin\" "
                    + "principal-type=\"user\"/>";
    private final boolean debug = false;

    @Test
    public void testBradatoPrincipalConverter() throws DocumentException {
        // The same key object is the principal's key and the subject of every membership added
        // below. That is why each subject in MARSHALLED_XML_2 repeats realm-id and prin-id.
        BradatoPrincipalKey prinKey = new BradatoPrincipalKey("realm-id", "prin-id");
        BradatoPrincipal principal =
                new BradatoPrincipal(prinKey, "prin", BradatoPrincipal.PrincipalType.USER);

        // Both calls run before any association is added.
        testConverter(principal, MARSHALLED_XML);
        testConverter(principal, MARSHALLED_XML_3);

        // The alias is added first and is written as an alias element. The two memberships become
        // association elements, each with the predicate is-member-of.
        principal.addGroupMembership(
                new BradatoPrincipalAlias(prinKey, new BradatoPrincipalKey("realm-id", "alias-id")));
        principal.addGroupMembership(
                new BradatoGroupMembership(prinKey, new BradatoPrincipalKey("realm-id", "prin3-id")));
        principal.addGroupMembership(
                new BradatoGroupMembership(prinKey, new BradatoPrincipalKey("realm-id", "prin2-id")));

        // Both the marshalled text and the unmarshalled principal are now checked against the
        // principal carrying all three additions.
        testConverter(principal, MARSHALLED_XML_2);

        // Test winsid support
        testSid("S-1-0-0", MARSHALLED_XML_4);
        testSid("Anonymous", MARSHALLED_EVERYONE_XML);

        // Tests for invalid input. These should throw.
        testInvalidSid("java.lang.IllegalArgumentException", INVALID_MARSHALLED_SID);
        testInvalidSid("java.lang.IllegalArgumentException", INVALID_MARSHALLED_SID_2);

    }

    /** Test support for attaching properties to the BradatoPrincipal. */
    @Test
    public void testPropertiesInPrincipal() throws ClassNotFoundException {
        BradatoPrincipal role = new BradatoPrincipal("realm","role1","role1",BradatoPrincipal.PrincipalType.GROUP);
        role.setProperty("property1", "value1");
        role.setProperty("property2", "value2");
        // A property with a null value is included and must survive the round trip.
        role.setProperty("property3", null);
        String xml = XMLSerializer.getInstance().serialize(role);
        // Printed for inspection only; nothing asserts on this output.
        System.err.println(xml);
        BradatoPrincipal role2 = (BradatoPrincipal)XMLSerializer.getInstance().deserialize(xml);
        Assert.assertEquals(role, role2);
        // Properties are compared on their own as well as through principal equality.
        Assert.assertEquals(role.getProperties(), role2.getProperties());
    }
    
    @Test
    public void testCorrelationId() throws ClassNotFoundException {
        BradatoPrincipal p1 = new BradatoPrincipal("r1", "p1", "n1", BradatoPrincipal.PrincipalType.USER);
        String xml = XMLSerializer.getInstance().serialize(p1);
        BradatoPrincipal p2 = (BradatoPrincipal)XMLSerializer.getInstance().deserialize(xml);
        Assert.assertEquals(p1, p2);
        // When no correlation id is set, deserialization must leave it null and not fill one in.
        Assert.assertNull(p2.getCorrelationId());

        p1 = new BradatoPrincipal("r1", "p1", "n1", BradatoPrincipal.PrincipalType.USER);
        // A random UUID is used, so a matching value after deserialization can only have come from
        // the XML.
        p1.setCorrelationId(UUID.randomUUID());
        xml = XMLSerializer.getInstance().serialize(p1);
        p2 = (BradatoPrincipal)XMLSerializer.getInstance().deserialize(xml);
        Assert.assertEquals(p1, p2);
        Assert.assertEquals(p1.getCorrelationId(), p2.getCorrelationId());
    }
    
    private void testConverter(BradatoPrincipal principal, String marshalledXml)
            throws DocumentException {
        // A new converter is made on each call, so no state carries over between checks.
        BradatoPrincipalConverter conv = new BradatoPrincipalConverter();

        // Test Marshalling
        Assert.assertTrue(conv.canConvert(BradatoPrincipal.class));
        Assert.assertFalse(conv.canConvert(String.class));

        Document dom = XMLUtils.createDocument();

        // The writer is handed the document; the converter writes the principal element itself.
        Dom4JWriter writer = new Dom4JWriter(dom);

        // A null MarshallingContext is passed, so marshal must not need one.
        conv.marshal(principal, writer, null);

        // The document is rendered with asXML and its whitespace compressed before the exact
        // string comparison.
        String xmlString = StringUtils.compressWhitespace(dom.asXML());

        Assert.assertEquals(marshalledXml, xmlString);

        // Test Unmarshalling
        dom = XMLUtils.createDocument(marshalledXml);

        // The expression is evaluated against the document, so "principal" selects the root
        // element, and the reader is positioned on it.
        Element topEl = (Element)dom.selectSingleNode("principal");
        Dom4JReader reader = new Dom4JReader(topEl);

        // A null UnmarshallingContext is passed here too.
        BradatoPrincipal principal2 = conv.unmarshal(reader, null);

        // Printed for inspection only.
        System.out.println(principal2);

        Assert.assertEquals(principal, principal2);
    }

    /**
     * Unmarshals the given XML and requires getPrincipalId to equal expectedSid; no marshalling is
     * done in this direction.
     */
    private void testSid(String expectedSid, String marshalledXml) throws DocumentException {
        BradatoPrincipalConverter conv = new BradatoPrincipalConverter();

        Document dom = XMLUtils.createDocument(marshalledXml);

        Element topEl = (Element)dom.selectSingleNode("principal");
        Dom4JReader reader = new Dom4JReader(topEl);
        BradatoPrincipal principal = conv.unmarshal(reader, null);
        String actualSid = principal.getPrincipalId();
        Assert.assertEquals("getPrincipalId", expectedSid, actualSid);
    }

    /**
     * Any Exception from unmarshal is caught, and its class name must match exactly. For example,
     * NumberFormatException, although a subclass of IllegalArgumentException, would not pass.
     */
    private void testInvalidSid(String expectedExceptionClass, String marshalledXml) {
        BradatoPrincipalConverter conv = new BradatoPrincipalConverter();

        try {
            Document dom = XMLUtils.createDocument(marshalledXml);

            Element topEl = (Element)dom.selectSingleNode("principal");
            Dom4JReader reader = new Dom4JReader(topEl);

            try {
                conv.unmarshal(reader, null);
                // fail throws an Error, not an Exception, so the inner catch does not swallow it
                // and the test fails when no exception is thrown.
                Assert.fail("unmarshal did not fail as expected");
            } catch (Exception e) {
                Assert.assertEquals("Unexpected exception " + e.getClass().getName(),
                        expectedExceptionClass, e.getClass().getName());
            }
        } catch (DocumentException e) {
            // Reached only if parsing the fixed XML fails, which is a fault in the test data, not
            // in the converter.
            Assert.fail(e.toString());
        }        
    }

    @Test
    public void testGroupMembershipFromStaticMarshal() {
        BradatoGroupMembership membership = new BradatoGroupMembership(
                new BradatoPrincipalKey("realm-id", "prin-id"), new BradatoPrincipalKey("realm-id", "group-id"));
        Document dom = XMLUtils.createDocument();
        // The static marshal writes a groupmembership element into an empty document with no
        // converter instance or context. The reader is then placed on that element so the static
        // unmarshal can read it back.
        BradatoGroupMembershipConverter.marshalGroupMembership(new Dom4JWriter(dom), membership);
        Dom4JReader reader = new Dom4JReader((Element)dom.selectSingleNode("groupmembership"));
        Assert.assertEquals(membership, BradatoGroupMembershipConverter.unmarshalGroupMembership(reader));
    }

    @Test
    public void testInQueryRequest() throws ClassNotFoundException {
        BradatoPrincipalKey prinKey = new BradatoPrincipalKey("realm-id", "prin-id");
        BradatoPrincipal principal =
                new BradatoPrincipal(prinKey, "prin", BradatoPrincipal.PrincipalType.USER);
        // The principal is nested inside a QueryRequest, so it goes through the serializer as a
        // field of another message, not as the root object.
        QueryRequest req = new QueryRequest("*");
        req.setPrincipal(principal);
        String xml = XMLSerializer.getInstance().serialize(req);
        QueryRequest req2 = (QueryRequest)XMLSerializer.getInstance().deserialize(xml);
        Assert.assertEquals(principal, req2.getPrincipal());
    }

    @Test
    public void testNullPrincipalType_PLAT_15184() throws Exception {
       BradatoPrincipal p = new BradatoPrincipal("myRealmId", "myPrinId", "myPrinName", BradatoPrincipal.PrincipalType.USER);
       String xml = XMLSerializer.getInstance().serialize(p);
       System.err.println(xml);
       BradatoPrincipal p2 = (BradatoPrincipal)XMLSerializer.getInstance().deserialize(xml);
       // The principal type must come back as USER, not null, after the round trip.
       Assert.assertEquals(BradatoPrincipal.PrincipalType.USER, p2.getPrincipalType());
       Assert.assertEquals(p,p2);
       
    }

}
