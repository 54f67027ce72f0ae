package com.bradato.model.security;

import com.bradato.model.BaseTypesMap;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A user or group of a security realm: its key (realm id and principal id), name and type, the
 * groups it is a member of or an alias of, and string properties. Principals compare by all of
 * these and the correlation id.
 */
public class BradatoPrincipal implements Serializable {
  private static final long serialVersionUID = 5130744562386474291L;

  /**
   * The kind of principal. The external form is the lower-case name, e.g. "user", as written by
   * {@link #toString()} and read by {@link #fromExternal(String)}.
   */
  public enum PrincipalType {
    USER,
    GROUP,
    UNKNOWN;

    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The type named by the text, in any letter case.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static PrincipalType fromExternal(String value) {
      return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
  }

  private final String realmId;
  private final String principalId;
  private final String name;
  private final PrincipalType principalType;
  private String correlationId;
  private final Set<BradatoGroupMembership> groupMemberships = new LinkedHashSet<BradatoGroupMembership>();
  private final BaseTypesMap<String, Object> properties = new BaseTypesMap<String, Object>();

  public BradatoPrincipal(String realmId, String principalId, String name, PrincipalType principalType) {
    this.realmId = realmId;
    this.principalId = principalId;
    this.name = name;
    this.principalType = principalType;
  }

  public BradatoPrincipal(BradatoPrincipalKey key, String name, PrincipalType principalType) {
    this(key.getRealmId(), key.getPrincipalId(), name, principalType);
  }

  public String getRealmId() {
    return realmId;
  }

  public String getPrincipalId() {
    return principalId;
  }

  public String getName() {
    return name;
  }

  public PrincipalType getPrincipalType() {
    return principalType;
  }

  /** The correlation id in its string form, or null if none was set. */
  public String getCorrelationId() {
    return correlationId;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  /** Stores the UUID in its string form; null clears the correlation id. */
  public void setCorrelationId(UUID correlationId) {
    this.correlationId = correlationId != null ? correlationId.toString() : null;
  }

  /** The memberships and aliases in the order they were added; the set is the principal's own. */
  public Set<BradatoGroupMembership> getGroupMemberships() {
    return groupMemberships;
  }

  public void addGroupMembership(BradatoGroupMembership membership) {
    groupMemberships.add(membership);
  }

  /** The properties in the order they were set; the map is the principal's own. */
  public BaseTypesMap<String, Object> getProperties() {
    return properties;
  }

  /** Sets a property; a null value is kept as a property without value. */
  public void setProperty(String key, String value) {
    properties.put(key, value);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    BradatoPrincipal other = (BradatoPrincipal) obj;
    return Objects.equals(realmId, other.realmId)
        && Objects.equals(principalId, other.principalId)
        && Objects.equals(name, other.name)
        && principalType == other.principalType
        && Objects.equals(correlationId, other.correlationId)
        && groupMemberships.equals(other.groupMemberships)
        && properties.equals(other.properties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(realmId, principalId, name, principalType, correlationId, groupMemberships, properties);
  }

  @Override
  public String toString() {
    return "BradatoPrincipal[realm-id=" + realmId + ", principal-id=" + principalId + ", name=" + name
        + ", type=" + principalType + ", correlation-id=" + correlationId + ", memberships=" + groupMemberships
        + ", properties=" + properties + "]";
  }
}
