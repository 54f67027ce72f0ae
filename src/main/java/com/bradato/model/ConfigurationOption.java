package com.bradato.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a configurable type, or the option that a getter exposes: on the command line
 * (<code>shortOpt</code>, <code>longOpt</code>, <code>required</code>) and in forms
 * (<code>displayName</code>, <code>hidden</code>, <code>formEntryClass</code>).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ConfigurationOption {
    String description() default "";

    String shortOpt() default "";

    String longOpt() default "";

    boolean required() default false;

    String displayName() default "";

    boolean hidden() default false;

    String formEntryClass() default "";
}
