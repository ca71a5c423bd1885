package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.forms.FormData;

/**
 * This interface is the definition of associations, which allow to easily index arbitrary
 * referenced entities using the {@link de.galbevo.firstspirit.access.editor.CoreValueIndexer}
 * and {@link de.galbevo.firstspirit.access.editor.ValueIndexer} classes.
 *
 */
public interface Associate
{
  /**
   * The type of this association, implementations need to ensure {@link #equals(Object)}
   * and {@link #hashCode()} are implemented properly for this type, as {@link ForkValueIndexer}
   * will use this to determine what to follow, when {@link ForkValueIndexer#associate(Associate)}
   * is called.
   *
   * @return the type of this association
   */
  Object getType();

  /**
   * Gets the index term for this association. The index term is supposed to be a string
   * containing necessary details for the indexed entity to be identified easily, like gid,
   * pagecode or similar.
   *
   * @return the index term for this association
   */
  String getIndexTerm();

  /**
   * Gets the form data of the object that is associated, can be {@code null},
   * if the object does not provide form data for indexing.
   *
   * @return the form data or {@code null} if there is none
   */
  FormData getFormData();
}
