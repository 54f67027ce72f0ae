package com.bradato.util.serialization;

import com.bradato.model.ContentPointer;

/**
 * The interface for simple serializable methods that convert values into a {@link ContentPointer} object.
 *
 */
public interface ContentPointerDeserializer
{

    ContentPointer createContentPointer(String id, String uri, String storeName);

}
