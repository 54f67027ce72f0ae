package com.bradato.model.request;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A message a stage of the search workflow returns with a response, such as a spelling
 * suggestion, with named properties.
 */
public class QueryFeedback implements Serializable, Cloneable {
  private static final long serialVersionUID = -2279540863591807626L;

  private final String stageName;
  private final String messageName;
  private String message;
  private LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

  /**
   * @param stageName the workflow stage that gave the feedback
   * @param messageName the name of the message
   * @param message the text of the message
   */
  public QueryFeedback(String stageName, String messageName, String message) {
    this.stageName = stageName;
    this.messageName = messageName;
    this.message = message;
  }

  public String getStageName() {
    return stageName;
  }

  public String getMessageName() {
    return messageName;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * @return the properties, in the order they were first set; a value may be null
   */
  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  /**
   * A copy with its own property map; the values are shared.
   */
  @Override
  public QueryFeedback clone() {
    try {
      QueryFeedback clone = (QueryFeedback) super.clone();
      clone.properties = new LinkedHashMap<>(properties);
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen: QueryFeedback implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof QueryFeedback)) {
      return false;
    }
    QueryFeedback other = (QueryFeedback) o;
    return Objects.equals(stageName, other.stageName) && Objects.equals(messageName, other.messageName)
        && Objects.equals(message, other.message) && properties.equals(other.properties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(stageName, messageName, message, properties);
  }
}
