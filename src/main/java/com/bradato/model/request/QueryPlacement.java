/*
 * Holds five optional text fields for placed content: a label, a link address, link text, an image
 * address and markup. Each field is set and read through its own accessor pair. Every field starts
 * null, because no constructor assigns them, and equality and hash code compare all five.
 */
package com.bradato.model.request;

import java.io.Serializable;
import java.util.Objects;

/**
 * Content placed beside the results of a query, such as a promoted link or banner.
 */
public class QueryPlacement implements Serializable {
  private static final long serialVersionUID = 7180564392001773290L;

  private String label;
  private String linkUrl;
  private String linkText;
  private String imageUrl;
  private String markup;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLinkUrl() {
    return linkUrl;
  }

  public void setLinkUrl(String linkUrl) {
    this.linkUrl = linkUrl;
  }

  public String getLinkText() {
    return linkText;
  }

  public void setLinkText(String linkText) {
    this.linkText = linkText;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public String getMarkup() {
    return markup;
  }

  public void setMarkup(String markup) {
    this.markup = markup;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The instanceof test lets an instance of a subclass compare equal to a plain placement with
    // the same five fields.
    if (!(o instanceof QueryPlacement)) {
      return false;
    }
    QueryPlacement other = (QueryPlacement) o;
    return Objects.equals(label, other.label) && Objects.equals(linkUrl, other.linkUrl)
        && Objects.equals(linkText, other.linkText) && Objects.equals(imageUrl, other.imageUrl)
        && Objects.equals(markup, other.markup);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal placements hash alike.
    return Objects.hash(label, linkUrl, linkText, imageUrl, markup);
  }
}
