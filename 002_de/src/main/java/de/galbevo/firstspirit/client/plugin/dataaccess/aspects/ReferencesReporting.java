package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.Set;

/**
 * Control aspect that reports the relations of the provided handles. It unifies the former {@link ModelReferencing}
 * and {@link ValueReferencing} aspect interfaces.
 *
 */
public interface ReferencesReporting
{
  /**
   * The session aspect for the shared project-wide available aspect type.
   */
  static final SessionAspectType<ReferencesReporting> TYPE = SessionAspectType.create( ReferencesReporting.class );


  /**
   * The plugin iterates the given identifiers and acquires the references of every
   * dataset which is referenced by the elements. Does nothing by default.
   *
   * @param journal the collector to store the references to
   * @param identifiers the identifiers to perform the acquisition for
   */
  default void reportValueReferences( final ValueReferencesJournal journal, final Set<String> identifiers )
  {
  }

  /**
   * The plugin acquires the references it depends to in the scope of the current session.
   * Does nothing by default.
   *
   * @param journal the collector to store the references to
   */
  default void reportModelReferences( final ModelReferencesJournal journal )
  {
  }
}
