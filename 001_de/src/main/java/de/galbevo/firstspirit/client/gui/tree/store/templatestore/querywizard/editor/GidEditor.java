/*
 * Edits a UUID as text on top of StringEditor, offering only equality and null-check operators.
 * setValue puts the UUID's string form in the field; getValue parses the text back and returns
 * null for empty or malformed text.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.OperatorValueWrapper;

import java.util.UUID;

public class GidEditor
  extends StringEditor
{
  private static final Class TYPE = UUID.class;

  private static final Operator[] OPERATORS = new Operator[]{
    Operator.NO_OPERATOR,
    Operator.EQUALS,
    Operator.NOT_EQUALS,
    Operator.IS_NULL,
    Operator.NOT_NULL
  };

  /**
   * Creates a new {@link GidEditor}.
   */
  public GidEditor() {
    this(true);
  }

  /**
   * Creates a new {@link GidEditor}.
   *
   * @param useOperators <code>true</code> if the editor should use operators.
   */
  public GidEditor(boolean useOperators) {
    super(TYPE, OPERATORS, useOperators);
  }

  @Override
  protected void checkValueType(OperatorValueWrapper wrapper) {
    // Only delegates, leaving all checking to StringEditor.
    super.checkValueType(wrapper);
  }

  @Override
  public void setValue(Object value) {
    if (value instanceof UUID) {
      super.setValue(value.toString());
    } else {
      // Anything that is not a UUID, null included, sets the field to an empty string.
      super.setValue("");
    }
  }

  @Override
  public UUID getValue() {
    final Object value = super.getValue();

    // For example, "abc" makes fromString throw IllegalArgumentException and gives null, the same
    // as an empty field.
    if (value instanceof String && !((String) value).isEmpty()) {
      try {
        return UUID.fromString((String) value);
      } catch (IllegalArgumentException e) {
        return null;
      }
    } else {
      return null;
    }

  }
}
