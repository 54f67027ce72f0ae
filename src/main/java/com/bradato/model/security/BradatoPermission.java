/*
 * Represents one permission of an ACL entry as a plain type string, compared, hashed and printed
 * by that string alone.
 */
package com.bradato.model.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * A permission of an ACL entry, named by its type (e.g. "read").
 */
public class BradatoPermission implements Serializable {
  private static final long serialVersionUID = -5406011245185396375L;

  private final String permissionType;

  public BradatoPermission(String permissionType) {
    this.permissionType = permissionType;
  }

  public String getPermissionType() {
    return permissionType;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    // The comparison is exact and case-sensitive, so "read" and "Read" are different permissions;
    // two null types are equal.
    return Objects.equals(permissionType, ((BradatoPermission) obj).permissionType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(permissionType);
  }

  @Override
  public String toString() {
    // Returns null when the type is null.
    return permissionType;
  }
}
