package com.bradato.model.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Restricts a query to the documents the searching principal may see. The ACL key names the field
 * holding each document's ACLs; the allow and deny expressions select the permissions that grant
 * or revoke access; the ACL and principal queries select the ACLs and principals that apply; the
 * anonymous ACL applies to documents without one; documents in an unsecured zone are not
 * restricted.
 */
@SuppressWarnings("rawtypes")
public class AccessControlQuery extends Query {
  private static final long serialVersionUID = -7395112462770916534L;

  private String aclKey;
  private String allowExpression;
  private String denyExpression;
  private String anonymousAcl;
  private Query query;
  private Query aclQuery;
  private Query principalQuery;
  private List<String> unsecuredZones;

  public AccessControlQuery() {
  }

  public String getAclKey() {
    return aclKey;
  }

  public void setAclKey(String aclKey) {
    this.aclKey = aclKey;
  }

  public String getAllowExpression() {
    return allowExpression;
  }

  public void setAllowExpression(String allowExpression) {
    this.allowExpression = allowExpression;
  }

  public String getDenyExpression() {
    return denyExpression;
  }

  public void setDenyExpression(String denyExpression) {
    this.denyExpression = denyExpression;
  }

  public String getAnonymousAcl() {
    return anonymousAcl;
  }

  public void setAnonymousAcl(String anonymousAcl) {
    this.anonymousAcl = anonymousAcl;
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public Query getAclQuery() {
    return aclQuery;
  }

  public void setAclQuery(Query aclQuery) {
    this.aclQuery = aclQuery;
  }

  public Query getPrincipalQuery() {
    return principalQuery;
  }

  public void setPrincipalQuery(Query principalQuery) {
    this.principalQuery = principalQuery;
  }

  /**
   * @return the unsecured zones, or null if none were set
   */
  public List<String> getUnsecuredZones() {
    return unsecuredZones;
  }

  public void setUnsecuredZones(List<String> unsecuredZones) {
    this.unsecuredZones = unsecuredZones;
  }

  @Override
  public AccessControlQuery clone() {
    AccessControlQuery clone = (AccessControlQuery) super.clone();
    clone.query = copyOf(query);
    clone.aclQuery = copyOf(aclQuery);
    clone.principalQuery = copyOf(principalQuery);
    clone.unsecuredZones = unsecuredZones != null ? new ArrayList<>(unsecuredZones) : null;
    return clone;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    AccessControlQuery other = (AccessControlQuery) o;
    return Objects.equals(aclKey, other.aclKey) && Objects.equals(allowExpression, other.allowExpression)
        && Objects.equals(denyExpression, other.denyExpression) && Objects.equals(anonymousAcl, other.anonymousAcl)
        && Objects.equals(query, other.query) && Objects.equals(aclQuery, other.aclQuery)
        && Objects.equals(principalQuery, other.principalQuery) && Objects.equals(unsecuredZones, other.unsecuredZones);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), aclKey, allowExpression, denyExpression, anonymousAcl, query, aclQuery,
        principalQuery, unsecuredZones);
  }
}
