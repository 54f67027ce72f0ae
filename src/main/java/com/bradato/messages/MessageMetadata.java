package com.bradato.messages;

import com.bradato.util.PropertyMap;

/**
 * The metadata properties of a message, by name, in the order they were set. The typed getters
 * accept a value stored as that type or as its text.
 */
public class MessageMetadata extends PropertyMap {
    private static final long serialVersionUID = -2871063305536918375L;

    public void setProperty(String name, Object value) {
        put(name, value);
    }

    /**
     * @param name the property name
     * @return the value, or null when the property is not set
     */
    public Object getProperty(String name) {
        return get(name);
    }

    public String getProperty(String name, String defaultValue) {
        Object value = get(name);
        return value != null ? value.toString() : defaultValue;
    }

    public boolean getProperty(String name, boolean defaultValue) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null ? Boolean.parseBoolean(value.toString()) : defaultValue;
    }

    public int getProperty(String name, int defaultValue) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value != null ? Integer.parseInt(value.toString()) : defaultValue;
    }

    public long getProperty(String name, long defaultValue) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value != null ? Long.parseLong(value.toString()) : defaultValue;
    }
}
