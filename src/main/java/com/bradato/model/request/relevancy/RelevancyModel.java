package com.bradato.model.request.relevancy;

import java.io.Serializable;
import java.util.Objects;

/**
 * A relevancy model sent with a query request, carried in its text form; the search engine
 * interprets the text.
 */
public class RelevancyModel implements Serializable {
  private static final long serialVersionUID = -8617399185062306255L;

  private final String model;

  /**
   * @param model the text form of the model
   */
  public RelevancyModel(String model) {
    this.model = model;
  }

  /**
   * The model of the given text form, the inverse of {@link #toString()}.
   */
  public static RelevancyModel valueOf(String model) {
    return new RelevancyModel(model);
  }

  /**
   * @return the text form of the model
   */
  @Override
  public String toString() {
    return model;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RelevancyModel && Objects.equals(model, ((RelevancyModel) o).model);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(model);
  }
}
