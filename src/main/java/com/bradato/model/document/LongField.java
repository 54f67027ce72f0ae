package com.bradato.model.document;

/**
 * A field whose values are longs.
 */
public class LongField extends Field<Long> {
  private static final long serialVersionUID = 4018512291347723815L;

  public LongField(String name) {
    super(name);
  }

  @Override
  public Class<Long> getFieldType() {
    return Long.class;
  }
}
