package com.bradato.model.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * States that a principal is a member of a group, both given by their keys.
 */
public class BradatoGroupMembership implements Serializable {
  private static final long serialVersionUID = 8816383640413373340L;

  private final BradatoPrincipalKey principalKey;
  private final BradatoPrincipalKey groupKey;

  public BradatoGroupMembership(BradatoPrincipalKey principalKey, BradatoPrincipalKey groupKey) {
    this.principalKey = principalKey;
    this.groupKey = groupKey;
  }

  /** The member. */
  public BradatoPrincipalKey getPrincipalKey() {
    return principalKey;
  }

  /** The group the member belongs to. */
  public BradatoPrincipalKey getGroupKey() {
    return groupKey;
  }

  /** A membership and an alias with the same keys are not equal. */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    BradatoGroupMembership other = (BradatoGroupMembership) obj;
    return Objects.equals(principalKey, other.principalKey) && Objects.equals(groupKey, other.groupKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), principalKey, groupKey);
  }

  @Override
  public String toString() {
    return principalKey + " is-member-of " + groupKey;
  }
}
