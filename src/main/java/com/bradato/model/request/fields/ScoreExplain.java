package com.bradato.model.request.fields;

/**
 * An explanation of how the score of the document was computed, as plain text or as HTML.
 */
public class ScoreExplain extends FieldExpression {
  private static final long serialVersionUID = 5567310938021645290L;

  private final boolean html;

  public ScoreExplain(boolean html, String alias) {
    super(alias);
    this.html = html;
  }

  public boolean isHTML() {
    return html;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && html == ((ScoreExplain) o).html;
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Boolean.hashCode(html);
  }
}
