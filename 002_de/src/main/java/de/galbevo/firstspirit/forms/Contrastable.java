package de.galbevo.firstspirit.forms;

import de.galbevo.firstspirit.client.access.editor.Difference;

import java.util.List;

/**
 * Should be implemented by implementations of {@link de.galbevo.firstspirit.store.access.Data}
 * that are editable with the contrast editor ({@see de.galbevo.firstspirit.client.gui.editdock.ContrastFormEditor}).
 *
 */
public interface Contrastable
{
  /**
   * Compares this data with the given argument and lists each difference found; an empty list
   * means nothing differs.
   */
  List<Difference> contrastWith( Object argument );


}
