package com.bradato.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the static-analysis warnings that a method is known to raise and may ignore.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressWarnings {
	String[] value();
}
