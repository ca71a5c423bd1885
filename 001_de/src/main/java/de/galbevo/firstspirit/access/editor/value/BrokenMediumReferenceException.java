package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.EditorValue;

/**
 * Exception for invalid references.
 *
 */
public class BrokenMediumReferenceException extends InvalidValueException {

  private static final long serialVersionUID = 1L;

  /** descriptor for exception text */
  public static final String BROKEN_MEDIUM_REFERENCE_DESCRIPTOR =
      "fs-resource.fs.access.editor.value.BrokenMediumReferenceException";

  /**
   * Constructor with editor value and reference.
   *
   * @param editorValue EditorValue
   * @param reference    Reference
   */
  public BrokenMediumReferenceException(final EditorValue<?> editorValue, final String reference) {
    super(editorValue, BROKEN_MEDIUM_REFERENCE_DESCRIPTOR);
    // Stored under the name "reference" so that ${reference} in getMessage gets filled in.
    addParameter("reference", reference);
  }

  /**
   * @see #BROKEN_MEDIUM_REFERENCE_DESCRIPTOR
   */
  @Override
  public String getMessage() {
    // ${editorname} and ${type} are not set in this class. Their values must come from the
    // parameters added by the superclass.
    return toFormattedString("The referenced medium '${reference}' "
        + "does not exist! Editor: ${editorname}, " + "Type: ${type}.");
  }
}
