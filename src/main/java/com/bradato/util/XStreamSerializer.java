package com.bradato.util;

import com.bradato.util.serialization.AbstractConverter;
import com.bradato.util.serialization.ThrowableConverter;
import com.thoughtworks.xstream.XStream;

/**
 * An XStream instance with the API's aliases and converters registered on it.
 */
public class XStreamSerializer {

	protected final XStream xstream;

	public XStreamSerializer(XStream xstream) {
		this.xstream = xstream;
		// Only the API's own types, besides XStream's defaults, may be read back.
		xstream.allowTypesByWildcard(new String[] { "com.bradato.**" });
		// XStream's own throwable converter needs reflection into the JDK, which Java 17 denies.
		registerConverter(ThrowableConverter.class);
	}

	/** Reads and writes the class under this element name. */
	public void addAlias(String name, Class<?> type) {
		xstream.alias(name, type);
	}

	/** Like addAlias, and the name applies to the classes that extend or implement the type. */
	public void addAliasType(String name, Class<?> type) {
		xstream.aliasType(name, type);
	}

	/** Creates the converter and registers it with this serializer's mapper. */
	public void registerConverter(Class<? extends AbstractConverter> converterType) {
		AbstractConverter converter;
		try {
			converter = converterType.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create converter " + converterType.getName(), e);
		}
		converter.setMapper(xstream.getMapper());
		xstream.registerConverter(converter);
	}
}
