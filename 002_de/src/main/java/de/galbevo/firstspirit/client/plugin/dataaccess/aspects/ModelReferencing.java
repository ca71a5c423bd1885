package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Control aspects interface that allows pulse to examine the internal model references
 * of the knowledge base but without quantity in any way.
 *
 * @deprecated it is superseded by {@link ReferencesReporting} aspect, which is merely used to find
 * out where a knowledge of the project is used, within the scope of a project.
 *
 */
@Deprecated
public interface ModelReferencing
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<ModelReferencing> TYPE = SessionAspectType.create( ModelReferencing.class );

  /**
   * <p>Performs the retrieval of the references in the given objects model and registers
   * them in the given collector.</p>
   * <p/>
   * <p>The references covered by implementation of this method are specific to the
   * supported model overall and vary for the particular schema implementations.</p>
   *
   * @param journal the journal / collector to write the references to.
   */
  void appendModelReferences( final ModelReferencesCollector journal );

  /**
   * The general interface that allows pulse to examine the internal model references of the
   * knowledge base but without quantity in any way.
   */
  public interface ModelReferencesCollector
  {
    /**
     * Registers a particular model element that is referenced by this node.
     *
     * @param element element to register
     */
    void addModelElement( IDProvider element ) throws IllegalArgumentException;
  }
}
