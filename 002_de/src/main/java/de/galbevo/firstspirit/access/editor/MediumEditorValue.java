package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;

/**
 * Superinterface for all EditorValues that return {@link Medium} instances. Any references in these media (e.g. EmbedSlave) declared
 * in form related to this EditorValue are added to the indexing hierarchy.
 *
 * @param <T> the type of media to be used for value instantiation
 */
public interface MediumEditorValue<T extends BinaryMedium> extends EditorValue<T> {
  /**
   * Key for the referenced StoreKey value (of type {@link StoreKey}).
   */
  String REFERENCE_KEY = "REF";

  /**
   * Key for the alternate text value (of type {@link String}).
   */
  String ALT_TEXT_KEY = "ALT";

  /**
   * Key for the RemoteName value (of type {@link String}).
   */
  String REMOTE_NAME_KEY = "REMOTE";

  /**
   * Returns the file or media element of the schema version that
   * this value object wraps.
   */
  @Override
  GomFile getForm();

}
