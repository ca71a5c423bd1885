package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.reference.Reference;

import java.util.List;

/**
 * An interface provided by {@link ValueEngineer}s that support the retrieval of references as defined in
 * {@link ReferenceHolder}.
 *
 * @param <T> type of the value supported by the {@link ValueEngineer}
 */
public interface ReferenceContaining<T> {

  /**
   * Type for {@link ValueEngineer#getAspectOfType(ValueEngineerAspectType)}.
   */
  public static final ValueEngineerAspectType<ReferenceContaining<?>> TYPE =
    new ValueEngineerAspectType<ReferenceContaining<?>>() {};

  /**
   * Return a list of all the references within the value.
   *
   * @param value value of this editor value; may be {@code null}
   * @return list of all references contained
   */
  List<Reference> collectReferences(T value);

}
