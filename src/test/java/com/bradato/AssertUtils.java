package com.bradato;

import static org.junit.Assert.assertEquals;

import com.bradato.util.XMLSerializer;

/**
 * Assertions shared by the tests.
 */
public final class AssertUtils {

    private AssertUtils() {
    }

    /**
     * Writes the object as XML, reads it back, asserts the copy equals the original and returns
     * the copy.
     */
    @SuppressWarnings("unchecked")
    public static <T> T assertSerializable(T original) throws ClassNotFoundException {
        String xml = XMLSerializer.getInstance().serialize(original);
        T copy = (T) XMLSerializer.getInstance().deserialize(xml);
        assertEquals(xml, original, copy);
        return copy;
    }
}
