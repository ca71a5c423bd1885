package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;

/**
 * Represents the editor value for the ReferenceEditor Plugin.
 * <p/>
 * It contains the "reference" to the field. A reference is basically is a combination of four values: <br>
 * 1) A {@link de.galbevo.common.base.Identifyable UID} of the referenced element. <br>
 * 2) A string representing the target category this field references. This value does not need to match the actual type of the referenced
 * element. It is typically used to provide a different "category" of the referenced value. <br>
 * 3) A string representing a remote name of the referenced element. This allows to have a 'serial' id that is not directly related to the
 * ID of an element. <br>
 * 4) A string representing an anchor. This is used in most link types to direct the user's view to a specific position within the
 * individual content structure of a node.
 * </p>
 *
 */
public interface ReferenceEditorValue extends EditorValue<TargetReference> {

  /**
   * Key for the target identifier value (of type {@link de.galbevo.common.base.Identifyable}).
   */
  String REF_KEY = "TARGET";

  /**
   * Key for the target identification string value (of type {@link String}).
   */
  String UID_KEY = "UID";

  /**
   * Key for the target type hint (of type {@link String}).
   */
  String UID_TYPE_KEY = "UIDTYPE";

  /**
   * Key for the target remote name value (of type {@link String}).
   */
  String REMOTE_NAME_KEY = "REMOTE";

  /**
   * Key for the target anchor value (of type {@link String}).
   */
  String SECTION_KEY = "SECTION";

  /**
   * {@inheritDoc}
   */
  @Override
  GomReference getForm();

  /**
   * Returns an "empty" reference.
   *
   * @return an empty reference
   */
  TargetReference getEmpty(Language lang);

  /**
   * Returns true if the reference is empty: i.e. it contains no section, no remote name, and no target reference. Overrides the
   * implementation of {@link EditorValue#isEmpty(Object)} because ReferenceEditorValues need a different implementation of empty
   * values.
   *
   * @param value The value to be tested
   * @return true if the value is empty. False if not
   */
  @Override
  boolean isEmpty(TargetReference value);
}
