package com.bradato.model.document;

import java.util.Locale;

/**
 * What a document sent for ingestion does with the stored document of the same id, or, for
 * RESULT, that the document is a search result. The external form is the constant's name, as
 * written by {@link #toString()}; {@link #fromExternal(String)} reads it in any letter case.
 */
public enum DocumentMode {
  /** Adds the document, replacing a stored document of the same id. */
  ADD,
  /** Deletes the stored document of that id. */
  DELETE,
  /** Updates the given fields of the stored document. */
  PARTIAL,
  /** Adds the document only if none of that id is stored. */
  CREATE,
  /** A document returned by a search. */
  RESULT;

  /**
   * The mode named by the text, in any letter case.
   *
   * @throws IllegalArgumentException for an unknown name
   */
  public static DocumentMode fromExternal(String value) {
    return valueOf(value.trim().toUpperCase(Locale.ROOT));
  }
}
