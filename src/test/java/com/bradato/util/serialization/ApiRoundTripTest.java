/*
 * Serializes API objects, reads them back, and checks equality or the parts that matter.
 * AssertUtils.assertSerializable returns the object read back for further checks. Elsewhere,
 * XMLSerializer's serialize and deserialize are called directly and the result is cast to the
 * expected type. The tests cover nested queries with field expressions and a sort, message headers
 * with statuses and exception causes, documents with typed fields, tokens and binary content, a
 * W3C DOM, and an authentication response.
 */
package com.bradato.util.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.AssertUtils;
import com.bradato.messages.DocumentList;
import com.bradato.messages.ExceptionResponse;
import com.bradato.messages.GroupedMessageId;
import com.bradato.messages.MessageHistory;
import com.bradato.messages.MessageId;
import com.bradato.messages.ProcessingResult;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.security.AuthenticationResponse;
import com.bradato.model.BradatoException;
import com.bradato.model.ByteArrayContentPointer;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.IntegerField;
import com.bradato.model.document.StringField;
import com.bradato.model.error.ErrorCode;
import com.bradato.model.error.KernelError;
import com.bradato.model.error.TransportError;
import com.bradato.model.query.BooleanAndQuery;
import com.bradato.model.query.BoostQuery;
import com.bradato.model.query.PhraseQuery;
import com.bradato.model.query.QueryString;
import com.bradato.model.query.phrase.PhraseNear;
import com.bradato.model.query.phrase.SearchTerm;
import com.bradato.model.request.Sort;
import com.bradato.model.request.SortSpecification;
import com.bradato.model.request.fields.Concat;
import com.bradato.model.request.fields.ConstantExpression;
import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.MultiValueMode;
import com.bradato.model.request.fields.StoredField;
import com.bradato.model.request.fields.Teaser;
import com.bradato.model.security.BradatoPrincipal;
import com.bradato.model.token.Token;
import com.bradato.model.token.TokenList;
import com.bradato.util.XMLSerializer;
import com.bradato.util.XMLUtils;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Round trips of the API object families the older tests leave out.
 */
public class ApiRoundTripTest {

    @Test
    public void queriesAndFieldExpressions() throws Exception {
        // Under one AND query, the tree nests a phrase query and a boost query with a stored-field
        // score function. The phrase query's phrase is a near of two terms, and it has an int
        // parameter.
        SearchTerm term = new SearchTerm();
        term.setText("quick");
        term.setAnnotations(3);
        SearchTerm other = new SearchTerm();
        other.setText("fox");
        PhraseNear near = new PhraseNear();
        near.add(term);
        near.add(other);
        PhraseQuery phrase = new PhraseQuery();
        phrase.setField("body");
        phrase.setPhrase(near);
        phrase.setParameter("slop", 2);
        BoostQuery boost = new BoostQuery();
        boost.setQuery(new QueryString("title:fox"));
        boost.setBoost(250);
        boost.setScoreFunctions(Arrays.<FieldExpression>asList(new StoredField("rank", null)));
        BooleanAndQuery and = new BooleanAndQuery();
        and.add(phrase);
        and.add(boost);

        QueryRequest request = new QueryRequest();
        request.setQuery(and);
        // The requested fields nest expressions: a teaser over a stored field, and a concat of a
        // stored field with a constant string.
        request.setFields(new FieldExpression[] {
            new Teaser(new StoredField("body", null), "summary"),
            new Concat(new FieldExpression[] { new StoredField("first", null),
                new ConstantExpression(ConstantExpression.Type.STRING, " ", null) }, MultiValueMode.FIRST, "name") });
        SortSpecification sort = new SortSpecification(1);
        sort.add(new Sort(new StoredField("date", null), Sort.SortOrder.DESCENDING));
        request.setSortSpecification(sort);

        QueryRequest copy = AssertUtils.assertSerializable(request);
        // Only the query is compared after the round trip; the fields and sort only have to
        // survive assertSerializable.
        assertEquals(and, copy.getQuery());
    }

    @Test
    public void messageHeaderAndResults() throws Exception {
        // The header carries several routing and tracking values at once: client id, redelivery
        // flag, message and grouped ids, history, workflow queue and properties.
        DocumentList docs = new DocumentList();
        docs.setClientId("client-1");
        docs.setRedelivered(true);
        docs.setMessageId(new MessageId(new int[] { 4, 2 }));
        docs.setGroupedMessageId(new GroupedMessageId("group-7", new int[] { 1 }));
        docs.addMessageHistory(new MessageHistory("host-a", 17000, "ingest", 2, 15L));
        docs.setWorkflowQueue(new String[] { "ingest", "index" });
        docs.setProperty("aie.domain", "large");
        docs.setProperty("count", 12);

        DocumentList copy = AssertUtils.assertSerializable(docs);
        assertEquals("group-7", copy.getGroupedMessageId().getGroupId());
        // 12 is boxed to Integer, and Integer.equals needs an Integer. So this also checks that
        // the property kept its type rather than coming back as text or a long.
        assertEquals(12, copy.getMetadata().getProperty("count"));

        ProcessingResult result = new ProcessingResult(ProcessingResult.Code.OK);
        result.addStatus(TransportError.SEND_ERROR, null, "retried");
        ErrorCode code = AssertUtils.assertSerializable(result).getStatusList().get(0).getErrorCode();
        // The code read back is the declared instance.
        assertTrue(code == TransportError.SEND_ERROR);

        ExceptionResponse error = new ExceptionResponse(null);
        error.setCause(new BradatoException(KernelError.NETWORK_ERROR, new IOException("refused"), "cannot reach %s", "node-2"));
        // The exception response goes through XMLSerializer directly and is cast back. Its cause
        // must keep the code, the message with its parameter already filled in, and the nested
        // IOException's message.
        BradatoException cause = ((ExceptionResponse) XMLSerializer.getInstance()
            .deserialize(XMLSerializer.getInstance().serialize(error))).getCause();
        assertEquals(KernelError.NETWORK_ERROR, cause.getErrorCode());
        assertEquals("cannot reach node-2", cause.getMessage());
        assertEquals("refused", cause.getCause().getMessage());
    }

    @Test
    public void documentsWithTypedFieldsAndTokens() throws Exception {
        BradatoDocument doc = new BradatoDocument("doc-1");
        StringField title = new StringField("title");
        // The token list is set on what addValue returns, so it travels with that value.
        title.addValue("Quick fox").setTokenList(tokens("quick", "fox"));
        doc.setField(title);
        IntegerField pages = new IntegerField("pages");
        pages.addValue(12);
        pages.addValue(14);
        doc.setField(pages);
        // A content pointer holding raw bytes is stored too, so the whole-document equality below
        // also covers binary content.
        doc.setField("attachment", new ByteArrayContentPointer("att-1", new byte[] { 1, 2, 3 }));

        assertEquals(doc, AssertUtils.assertSerializable(doc));
    }

    @Test
    public void w3cDomPayload() throws Exception {
        Document dom = XMLUtils.parseAsW3c("<order id=\"5\"><line qty=\"2\">pen</line></order>");
        // The DOM Document is serialized on its own and comes back as a Document.
        Document copy = (Document) XMLSerializer.getInstance().deserialize(XMLSerializer.getInstance().serialize(dom));
        // The converter pretty-prints, so only the elements, attributes and text are compared.
        Element line = (Element) copy.getElementsByTagName("line").item(0);
        assertEquals("5", copy.getDocumentElement().getAttribute("id"));
        assertEquals("2", line.getAttribute("qty"));
        assertEquals("pen", line.getTextContent());
    }

    @Test
    public void authenticationResponseByElementName() throws Exception {
        AuthenticationResponse response = new AuthenticationResponse();
        response.setPrincipal(new BradatoPrincipal("realm", "user-1", "user", BradatoPrincipal.PrincipalType.USER));
        String xml = XMLSerializer.getInstance().serialize(response);
        // The XML is the failure message. The root must be the authResponse element, and reading
        // that XML back must give an equal response.
        assertTrue(xml, xml.startsWith("<authResponse"));
        assertEquals(response, XMLSerializer.getInstance().deserialize(xml));
    }

    /**
     * Builds one Token per text, in turn, each added with 1 as the second argument.
     */
    private static TokenList tokens(String... texts) {
        TokenList list = new TokenList();
        for (String text : texts) {
            list.add(new Token(text), 1);
        }
        return list;
    }
}
