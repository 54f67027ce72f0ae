/*
 * Holds a named access control list as an ordered list of entries that callers append to in
 * batches and read back by iterating. Equality and hashing cover the name and every entry in
 * order, so the same entries in another order make a different list.
 */
package com.bradato.model.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A named access control list: its entries, in order.
 */
public class BradatoAcl implements Iterable<BradatoAclEntry>, Serializable {
  private static final long serialVersionUID = -2965306167733581436L;

  private final String name;
  private final List<BradatoAclEntry> entries = new ArrayList<BradatoAclEntry>();

  public BradatoAcl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Appends the entries after those already present. */
  public void addEntries(List<BradatoAclEntry> entries) {
    // Duplicates are kept, and a null list throws NullPointerException from addAll.
    this.entries.addAll(entries);
  }

  @Override
  public Iterator<BradatoAclEntry> iterator() {
    return entries.iterator();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    BradatoAcl other = (BradatoAcl) obj;
    return Objects.equals(name, other.name) && entries.equals(other.entries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, entries);
  }
}
