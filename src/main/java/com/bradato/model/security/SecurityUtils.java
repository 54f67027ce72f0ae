package com.bradato.model.security;

import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;

/**
 * Helpers for security principals.
 */
public final class SecurityUtils {

  /** Bytes before the sub-authorities: the revision and the 6-byte identifier authority. */
  private static final int SID_HEADER_LENGTH = 7;

  private SecurityUtils() {
  }

  /**
   * Formats a binary Windows security identifier as "S-revision-authority-sub1-sub2...". The
   * layout is: one byte revision, a 6-byte big-endian identifier authority, then the
   * sub-authorities as little-endian 32-bit unsigned words; a last word shorter than four bytes
   * takes the bytes present. For example the bytes 01 00 00 00 00 00 00 00 give "S-1-0-0".
   *
   * @param sid the SID bytes
   * @return the string form
   * @throws IllegalArgumentException if the bytes are too few for the revision and the authority
   */
  public static String getSidString(byte[] sid) {
    if (sid.length < SID_HEADER_LENGTH) {
      throw new IllegalArgumentException("Invalid SID: " + sid.length + " bytes, at least "
          + SID_HEADER_LENGTH + " are needed");
    }
    StringBuilder buffer = new StringBuilder("S-");
    buffer.append(sid[0] & 0xFF);

    long authority = 0;
    for (int i = 1; i < SID_HEADER_LENGTH; i++) {
      authority = (authority << 8) | (sid[i] & 0xFF);
    }
    buffer.append('-').append(authority);

    for (int i = SID_HEADER_LENGTH; i < sid.length; i += 4) {
      long subAuthority = 0;
      for (int j = Math.min(i + 3, sid.length - 1); j >= i; j--) {
        subAuthority = (subAuthority << 8) | (sid[j] & 0xFF);
      }
      buffer.append('-').append(subAuthority);
    }
    return buffer.toString();
  }

  /** The field of a document that holds its access control list. */
  public static final String ACL_FIELD = ".acl";

  /** The field of a principal's document that holds the principal. */
  public static final String PRINCIPAL_FIELD = ".principal";

  /**
   * Sets the access control list on the document.
   *
   * @return the document
   */
  public static BradatoDocument attachAcl(BradatoDocument doc, BradatoAcl acl) {
    doc.setField(ACL_FIELD, acl);
    return doc;
  }

  /** The document that feeds the principal, its id the principal's key ("realm:principal"). */
  public static BradatoDocument createIngestDocument(BradatoPrincipal principal) {
    BradatoDocument doc = new BradatoDocument(principal.getRealmId() + ":" + principal.getPrincipalId());
    doc.setCorrelationId(principal.getCorrelationId());
    doc.setField(PRINCIPAL_FIELD, principal);
    return doc;
  }

  /** The document that deletes the principal of the key. */
  public static BradatoDocument createDeleteDocument(BradatoPrincipalKey key) {
    BradatoDocument doc = new BradatoDocument(key.toString());
    doc.setMode(DocumentMode.DELETE);
    return doc;
  }
}
