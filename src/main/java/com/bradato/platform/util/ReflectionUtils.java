package com.bradato.platform.util;

import java.lang.annotation.Annotation;

/**
 * Reflection helpers. An annotation counts as present on a class when the class, one of its
 * superclasses or one of the interfaces they implement carries it, so an annotation on a service
 * interface also applies to the classes implementing it.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static boolean isAnnotationPresent(Class<?> clazz, Class<? extends Annotation> annotationClass) {
        return getAnnotation(clazz, annotationClass) != null;
    }

    /**
     * The annotation found first on the class itself, then on its interfaces, then on its
     * superclass and so on up; null when none carries it.
     */
    public static <A extends Annotation> A getAnnotation(Class<?> clazz, Class<A> annotationClass) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            A annotation = c.getAnnotation(annotationClass);
            if (annotation != null) {
                return annotation;
            }
            for (Class<?> iface : c.getInterfaces()) {
                annotation = getAnnotation(iface, annotationClass);
                if (annotation != null) {
                    return annotation;
                }
            }
        }
        return null;
    }
}
