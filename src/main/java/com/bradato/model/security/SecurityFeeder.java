package com.bradato.model.security;

/**
 * Feeds security principals and access control lists along with documents.
 */
public interface SecurityFeeder {
}
