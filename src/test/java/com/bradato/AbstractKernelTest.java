package com.bradato;

/**
 * Base of the tests of the kernel's API objects.
 */
public abstract class AbstractKernelTest {
}
