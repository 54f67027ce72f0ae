package com.bradato.model.document;

import com.bradato.model.ContentPointer;

/**
 * A field whose values are content pointers: references to content held elsewhere, or the
 * content itself.
 */
public class ContentPointerField extends Field<ContentPointer> {
  private static final long serialVersionUID = 5521883590171470163L;

  public ContentPointerField(String name) {
    super(name);
  }

  @Override
  public Class<ContentPointer> getFieldType() {
    return ContentPointer.class;
  }
}
