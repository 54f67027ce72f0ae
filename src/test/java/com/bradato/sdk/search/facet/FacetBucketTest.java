/*
 * Checks facet buckets and the filters built from them. Each test builds a FacetResponse named
 * "test", turns a StringBucket or RangeBucket into a FacetFilter with getFacetFilter, and compares
 * it with a filter that FacetFilter.valueOf parses from text of the form name:value or name:[low
 * TO high], optionally followed by =count. Responses, buckets and filters are also round-tripped
 * through AssertUtils.assertSerializable, which returns the restored copy. Malformed filter
 * strings must raise IllegalArgumentException.
 */
package com.bradato.sdk.search.facet;

import com.bradato.AbstractKernelTest;
import com.bradato.AssertUtils;
import com.bradato.model.request.FacetResponse;
import com.bradato.model.request.NumericBucket;
import com.bradato.model.request.RangeBucket;
import com.bradato.model.request.StringBucket;
import com.bradato.util.XMLSerializer;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class FacetBucketTest extends AbstractKernelTest {
    @Test
    public void testResponseAttributes() throws Exception {
        // Attributes of several types (String, Boolean, Double, Long, BigDecimal, Date) go on one
        // response, so a single round trip covers them all.
        FacetResponse response = new FacetResponse("test");
        response.setAttribute("hello", "world");
        response.setAttribute("flag", true);
        response.setAttribute("number", 5.5);
        response.setAttribute("values", 500L);
        response.setAttribute("decimal", new BigDecimal("5.6"));

        response.setAttribute("now", new Date());

        // After the round trip only the string attribute is compared; the other types just have to
        // survive serialization without error.
        FacetResponse out = AssertUtils.assertSerializable(response);

        Assert.assertEquals("world", out.getAttribute("hello"));

        // The XML form is written to standard error for inspection, and nothing is asserted on it.
        String xml = XMLSerializer.getInstance().serialize(response);
        System.err.println(xml);
    }

    @Test
    public void testDecimalBucket() throws Exception {
        // The value keeps four decimal places, so serialization of a BigDecimal with trailing
        // zeros is exercised.
        NumericBucket expected = new NumericBucket(new BigDecimal("5.5000"), 5);
        AssertUtils.assertSerializable(expected);
    }

    @Test
    public void testStringBucket() throws Exception {
        FacetResponse facet = new FacetResponse("test");

        FacetFilter expected = facet.getFacetFilter(new StringBucket("value", 5));
        // The unquoted and the quoted value parse to the same filter, so quotes around a value are
        // optional.
        Assert.assertEquals(expected, FacetFilter.valueOf("test:value=5"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:\"value\"=5"));
        // The count after = is not part of filter equality: value=6 still equals the bucket with
        // count 5, while a different value or facet name does not.
        Assert.assertTrue(expected.equals(FacetFilter.valueOf("test:value=6")));
        Assert.assertFalse(expected.equals(FacetFilter.valueOf("test:value1=5")));
        Assert.assertFalse(expected.equals(FacetFilter.valueOf("test1:value=5")));

        // A count of zero matches a string that has no =count part at all.
        expected = facet.getFacetFilter(new StringBucket("value", 0));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:value"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:\"value\""));

        // A bucket with a null value must still serialize.
        AssertUtils.assertSerializable(new StringBucket(null, 5));
        try {
            // Without the colon separating the facet name from the value, the string cannot be
            // parsed.
            FacetFilter.valueOf("testthis");
            Assert.fail("Expected Exception");
        } catch (IllegalArgumentException ex) {
            // ignore
        }
        // A lone opening quote with no closing quote stays part of the value, so the value here is
        // "this, including the quote character.
        Assert.assertEquals(facet.getFacetFilter(new StringBucket("\"this", 0)), FacetFilter.valueOf("test:\"this"));
    }

    @Test
    public void testIntegerRangeBucket() throws Exception {
        FacetResponse facet = new FacetResponse("test");

        RangeBucket bucket = new RangeBucket("1 to 2", 1, 2, 5);
        FacetFilter expected = facet.getFacetFilter(bucket);
        // The test expects the same filter even with a space after the colon, so the parser must
        // tolerate it.
        Assert.assertEquals(expected, FacetFilter.valueOf("test: " + bucket.toString()));
    }

    @Test
    public void testDecimalRangeBucket() throws Exception {
        FacetResponse facet = new FacetResponse("test");

        // Decimal bounds go through the same toString and valueOf round trip as the integer and
        // long bounds in the neighbouring tests.
        RangeBucket bucket = new RangeBucket("1.52 to 5.99", new BigDecimal("1.52"), new BigDecimal("5.99"), 5);
        FacetFilter expected = facet.getFacetFilter(bucket);
        Assert.assertEquals(expected, FacetFilter.valueOf("test:" + bucket.toString()));

        AssertUtils.assertSerializable(expected);
        AssertUtils.assertSerializable(bucket);
    }

    @Test
    public void testLongRangeBucket() throws Exception {
        FacetResponse facet = new FacetResponse("test");

        RangeBucket bucket = new RangeBucket("1 to 2", 1L, 2L, 5);
        FacetFilter expected = facet.getFacetFilter(bucket);
        Assert.assertEquals(expected, FacetFilter.valueOf("test:" + bucket.toString()));
    }

    @Test
    public void testRangeBucket() throws Exception {
        FacetResponse facet = new FacetResponse("test");

        FacetFilter expected = facet.getFacetFilter(new RangeBucket("1 to 2", 1, 2, 5));
        // Square and curly brackets are interchangeable at either end: all four combinations give
        // a filter equal to the 1 to 2 bucket, so bracket shape does not enter equality.
        Assert.assertEquals(expected, FacetFilter.valueOf("test:[1 TO 2]=5"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:[1 TO 2}=5"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:{1 TO 2]=5"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:{1 TO 2}=5"));

        expected = facet.getFacetFilter(new RangeBucket("1 to 2", 1, 2, 0));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:[1 TO 2]"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:[1 TO 2}"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:{1 TO 2]"));
        Assert.assertEquals(expected, FacetFilter.valueOf("test:{1 TO 2}"));

        AssertUtils.assertSerializable(new RangeBucket(null, 1, 2, 5));
        // An asterisk stands for an open bound and matches a null low or high value in the bucket.
        Assert.assertEquals(facet.getFacetFilter(new RangeBucket("1 to *", 1, null, 0)), FacetFilter.valueOf("test:[1 TO *]"));
        Assert.assertEquals(facet.getFacetFilter(new RangeBucket("* to 2", null, 2, 0)), FacetFilter.valueOf("test:[* TO 2]"));

        try {
            // A range without TO is rejected.
            FacetFilter.valueOf("test:[1 2]");
            Assert.fail("Expected Exception");
        } catch (IllegalArgumentException ex) {
            // ignore
        }

        try {
            // Round parentheses are not accepted as range delimiters at either end.
            FacetFilter.valueOf("test:(1 TO 2]");
            Assert.fail("Expected Exception");
        } catch (IllegalArgumentException ex) {
            // ignore
        }

        try {
            FacetFilter.valueOf("test:[1 TO 2)");
            Assert.fail("Expected Exception");
        } catch (IllegalArgumentException ex) {
            // ignore
        }
    }
}
