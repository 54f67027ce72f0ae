/*
 * Identifies a principal by realm id and principal id, an immutable pair that works as a map key
 * or set element because equals and hashCode both cover the two ids.
 */
package com.bradato.model.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a principal by the realm it belongs to and its id within that realm.
 */
public class BradatoPrincipalKey implements Serializable {
  private static final long serialVersionUID = -4739145766374958121L;

  private final String realmId;
  private final String principalId;

  public BradatoPrincipalKey(String realmId, String principalId) {
    this.realmId = realmId;
    this.principalId = principalId;
  }

  public String getRealmId() {
    return realmId;
  }

  public String getPrincipalId() {
    return principalId;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    BradatoPrincipalKey other = (BradatoPrincipalKey) obj;
    // Both ids must match, and a null id equals only another null id.
    return Objects.equals(realmId, other.realmId) && Objects.equals(principalId, other.principalId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(realmId, principalId);
  }

  @Override
  public String toString() {
    // Joins the ids with a colon, so realm "corp" and id "42" give "corp:42"; a null id prints as
    // "null".
    return realmId + ":" + principalId;
  }
}
