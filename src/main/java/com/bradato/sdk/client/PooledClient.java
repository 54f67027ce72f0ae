package com.bradato.sdk.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Predicate;

/**
 * Marks a client class (or service interface) whose calls are served from a pool of client
 * instances. An instance whose call threw an exception that one of the transient predicates
 * accepts is discarded and replaced.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PooledClient {

	/** Predicates (with no-arg constructors) telling which exceptions make an instance unusable. */
	Class<? extends Predicate<Throwable>>[] transientPredicate() default {};
}
