package com.bradato.model.security;

/**
 * A membership stating that the principal is another name for the "group" principal, e.g. the
 * same user in another realm.
 */
public class BradatoPrincipalAlias extends BradatoGroupMembership {
  private static final long serialVersionUID = -1416720416905925322L;

  public BradatoPrincipalAlias(BradatoPrincipalKey principalKey, BradatoPrincipalKey aliasKey) {
    super(principalKey, aliasKey);
  }
}
