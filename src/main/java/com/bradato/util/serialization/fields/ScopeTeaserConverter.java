package com.bradato.util.serialization.fields;

import com.bradato.model.request.fields.FieldExpression;
import com.bradato.model.request.fields.ScopeField;
import com.bradato.model.request.fields.ScopeTeaser;
import com.bradato.model.request.fields.Teaser;

/**
 * {@link ScopeTeaser} fields have a lot of the same properties as {@link Teaser} fields,
 * so we'll just extend the converter for this field.
 * 
 *
 */
public class ScopeTeaserConverter extends TeaserConverter {
  
  @Override
  public boolean canConvert(Class type) {
    // Exact match, so plain Teaser objects still go to TeaserConverter.
    return ScopeTeaser.class.equals(type);
  }
  
  @Override
  protected Teaser newTeaser(FieldExpression arg, String alias) {
    // The mode is always DEFAULT here. A scopeMode attribute is applied afterwards by the
    // inherited unmarshal.
    return new ScopeTeaser(ScopeField.ScopeMode.DEFAULT, arg, null, alias);
  }

}
