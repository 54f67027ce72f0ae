package com.bradato.util;

import java.util.LinkedHashMap;

/**
 * Named property values, in the order they were put.
 */
public class PropertyMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 5188264106425592817L;
}
