package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;

/**
 * Supplies label/value entries for option lists; the Cloneable type argument makes clone return a
 * GomFormElement.
 */
public interface GomEntryProvider extends OptionFactoryProvider, de.galbevo.common.Cloneable<GomFormElement>
{
  /**
   * Returns list of label/value pairs.<br/>
   * Wildcard entries will be ignored.
   *
   * @return list of label/value pairs.
   */
  GomList<GomLabeledValueEntry> getEntries();

  /**
   * Creates a deep copy of this element.
   *
   * @return cloned element.
   */
  @Override
  GomFormElement clone();
}
