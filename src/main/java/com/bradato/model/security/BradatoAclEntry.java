package com.bradato.model.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One entry of an ACL: the permissions a principal is granted, or denied when the entry is
 * negative.
 */
public class BradatoAclEntry implements Serializable {
  private static final long serialVersionUID = 7001427153340213914L;

  private BradatoPrincipal principal;
  private final List<BradatoPermission> permissions = new ArrayList<BradatoPermission>();
  private boolean negative = false;

  public BradatoAclEntry() {
  }

  public BradatoPrincipal getBradatoPrincipal() {
    return principal;
  }

  public void setPrincipal(BradatoPrincipal principal) {
    this.principal = principal;
  }

  /** The permissions in the order they were added; the list is the entry's own. */
  public List<BradatoPermission> getPermissions() {
    return permissions;
  }

  public void addPermission(BradatoPermission permission) {
    permissions.add(permission);
  }

  /** True if the permissions are denied rather than granted. */
  public boolean isNegative() {
    return negative;
  }

  /** Makes this entry deny its permissions. */
  public void setNegativePermissions() {
    negative = true;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    BradatoAclEntry other = (BradatoAclEntry) obj;
    return negative == other.negative
        && Objects.equals(principal, other.principal)
        && permissions.equals(other.permissions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, permissions, negative);
  }
}
