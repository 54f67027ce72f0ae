/*
 * Checks that common message, request, facet, schema and document objects survive serialization by
 * handing each one to AssertUtils.assertSerializable, so any failure there fails the test. Many
 * cases set a field to null first, so the test also covers empty optional values. One test builds
 * its own XStream around BradatoDocumentConverter and checks that the document mode comes back
 * after a toXML/fromXML round trip. The tests share no state and can run in any order.
 */
package com.bradato.util.serialization;

import com.bradato.AssertUtils;
import com.bradato.messages.Backup;
import com.bradato.messages.QueryRequest;
import com.bradato.messages.QueryResponse;
import com.bradato.messages.StringMessage;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.geometry.Point;
import com.bradato.model.query.QueryString;
import com.bradato.model.request.FacetResponse;
import com.bradato.model.request.FilterBasedBucket;
import com.bradato.model.request.FilterBasedFacetRequest;
import com.bradato.model.request.NumericBucket;
import com.bradato.model.request.QueryFeedback;
import com.bradato.model.request.RangeBucket;
import com.bradato.model.request.Sort;
import com.bradato.model.request.facet.FacetStatistics;
import com.bradato.model.request.relevancy.RelevancyModel;
import com.bradato.model.schema.Schema;
import com.thoughtworks.xstream.XStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests that various commonly serialized objects can be serialized and deserialized.
 */
public class ApiSerializationTest {

    @Test
    public void testBackup() throws Exception {
        // A Backup built with its no-argument constructor, with no fields set.
        AssertUtils.assertSerializable(new Backup());
    }

    @Test
    public void testFacetBucket() throws Exception {
        // NumericBucket is built with a Point and with each boxed numeric type, so every value
        // type a term bucket may hold goes through serialization.
        AssertUtils.assertSerializable(new NumericBucket(new Point(0.1, 0.2), 5));
        AssertUtils.assertSerializable(new NumericBucket(Integer.valueOf(10), 5));
        AssertUtils.assertSerializable(new NumericBucket(Long.valueOf(10), 5));
        AssertUtils.assertSerializable(new NumericBucket(Float.valueOf(10), 5));
        AssertUtils.assertSerializable(new NumericBucket(Double.valueOf(10), 5));

        // RangeBucket repeats the same four boxed types for its lower and upper bounds, each with
        // the label "Label" and count 5.
        AssertUtils.assertSerializable(new RangeBucket("Label", Integer.valueOf(5), Integer.valueOf(10), 5));
        AssertUtils.assertSerializable(new RangeBucket("Label", Long.valueOf(5), Long.valueOf(10), 5));
        AssertUtils.assertSerializable(new RangeBucket("Label", Float.valueOf(5), Float.valueOf(10), 5));
        AssertUtils.assertSerializable(new RangeBucket("Label", Double.valueOf(5), Double.valueOf(10), 5));
        // FilterBasedBucket is checked once with a query and once with a null query.
        AssertUtils.assertSerializable(new FilterBasedBucket("Label", new QueryString("*:*"), 10));
        AssertUtils.assertSerializable(new FilterBasedBucket("Label", null, 10));
    }

    @Test
    public void testStringMessage() throws Exception {
        AssertUtils.assertSerializable(new StringMessage());
    }

    @Test
    public void testFacetRequest() throws Exception {
        // The request holds one labelled filter, so the serialized form includes a non-empty entry
        // list.
        FilterBasedFacetRequest r = new FilterBasedFacetRequest("Test Facet");
        r.add("Label", new QueryString("*:*"));
        AssertUtils.assertSerializable(r);
    }

    @Test
    public void testQueryResponse() throws Exception {
        QueryResponse response = new QueryResponse(new QueryRequest());
        // The response is built from a request and then the request is cleared, so only the
        // response itself is serialized.
        response.setQueryRequest(null);
        AssertUtils.assertSerializable(response);
    }

    @Test
    public void testFacetStatistics() throws Exception {
        FacetResponse r = new FacetResponse("blah", "blah");
        FacetStatistics s = new FacetStatistics();
        s.setMin(5d);
        // The first round stores min and max as doubles (5d, 10d).
        s.setMax(10d);
        r.setStatistics(s);

        AssertUtils.assertSerializable(r);

        s = new FacetStatistics();
        // The second round stores longs (5l, 10l) in a new statistics object. Because
        // setStatistics replaces the earlier one on the same response, the second assertion covers
        // only the long values.
        s.setMin(5l);
        s.setMax(10l);
        r.setStatistics(s);

        AssertUtils.assertSerializable(r);
    }

    @Test
    public void testQueryFeedback() throws Exception {
        QueryFeedback f = new QueryFeedback("a", "b", "c");
        // The property is given a null value, which must serialize.
        f.setProperty("test", null);
        AssertUtils.assertSerializable(f);
    }

    @Test
    public void testSort() throws Exception {
        // Serialization must cope with a null sort field.
        Sort sort = new Sort(null, Sort.SortOrder.ASCENDING);
        AssertUtils.assertSerializable(sort);
    }

    @Test
    public void testQueryRequest() throws Exception {
        QueryRequest request = new QueryRequest("*:*");
        // This leaves the request with no query object, which must still serialize.
        request.setQuery(null);
        request.setPartialResults(true);
        // The argument is the four-character string "null", not a null reference.
        request.setRelevancyModel(new RelevancyModel("null"));
        request.setSeed(583298);
        request.addField("test");
        request.addScoreFunction("test");
        AssertUtils.assertSerializable(request);
    }

    @Test
    public void testBradatoDocument() throws Exception {
        BradatoDocument doc = new BradatoDocument("1");
        doc.setMode(DocumentMode.CREATE);
        doc.addValue("a", "a");
        AssertUtils.assertSerializable(doc);
    }
    
    @Test
    public void testBradatoDocumentInConverterDefaultMode() throws Exception {
        // The converter gets PARTIAL as its mode. The document is also set to PARTIAL, so the
        // final assertion holds whether the mode is written out or supplied by the converter.
        BradatoDocumentConverter converter = new BradatoDocumentConverter(DocumentMode.PARTIAL);
        XStream xstream = new XStream();
        // Only BradatoDocument is added to this XStream's allowed types, and that is the only type
        // fromXML must build here.
        xstream.allowTypes(new Class[] { BradatoDocument.class });
        // The converter is given this XStream's mapper before it is registered with it.
        converter.setMapper(xstream.getMapper());
        xstream.registerConverter(converter);
        BradatoDocument doc = new BradatoDocument("1");
        doc.setMode(DocumentMode.PARTIAL);
        BradatoDocument copy = (BradatoDocument) xstream.fromXML(xstream.toXML(doc));
        Assert.assertEquals(DocumentMode.PARTIAL, copy.getMode());
    }

    @Test
    public void testSchema() throws Exception {
        Schema schema = new Schema("default");
        // The schema is checked with a null default search field.
        schema.setDefaultSearchField(null);
        AssertUtils.assertSerializable(schema);
    }
}
