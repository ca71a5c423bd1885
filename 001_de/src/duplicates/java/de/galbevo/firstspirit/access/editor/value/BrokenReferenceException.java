package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.EditorValue;

/**
 * Exception for broken references.
 *
 */
public class BrokenReferenceException extends InvalidValueException {

  private static final long serialVersionUID = 1L;

  /** descriptor for exception text */
  public static final String BROKEN_REFERENCE_DESCRIPTOR = "fs-resource.fs.access.editor.value.BrokenReferenceException";

  /**
   * Constructor for broken references.
   *
   * @param editorValue EditorValue
   * @param reference   Reference
   */
  public BrokenReferenceException(final EditorValue<?> editorValue, final String reference) {
    super(editorValue, BROKEN_REFERENCE_DESCRIPTOR);
    // The name must be "reference" to match the ${reference} placeholder in getMessage.
    addParameter("reference", reference);
  }

  /**
   * @see #BROKEN_REFERENCE_DESCRIPTOR
   */
  @Override
  public String getMessage() {
    // ${editorname} and ${type} are filled from parameters that this class does not add itself.
    return toFormattedString("The referenced element '${reference}' "
        + "does not exist! Editor: ${editorname}, " + "Type: ${type}.");
  }
}
