package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.agency.LegacyAgent;
import de.galbevo.firstspirit.agency.PluginsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.GomConfigurable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.RevisionConfigurable;
import de.galbevo.firstspirit.storage.Revision;

/**
 * Utility methods for {@link DataAccessSession}s.
 *
 * @see DataAccessSession
 */
public enum DataAccessSessions
{
  /**
   * No constants are declared, so the enum cannot be instantiated and serves only as a holder for
   * static methods.
   */
  ;

  /**
   * Executes the creation of a new session for the given parameters.
   *
   * @param name          The name of the plug-in to create the session for.
   * @param configuration An optional configuration element.
   * @param release       Whether to run the session on a specific release.
   * @param context       The context to run the session on.
   *
   * @return The created session.
   */
  @SuppressWarnings( "unchecked" )
  public static <T> DataAccessSession<T> createSession( String name, GomElement configuration, boolean release, BaseContext context )
  {
    // The cast is unchecked. T is chosen by the caller and is not compared with the plug-in's data
    // type, so a mismatch only surfaces later as a ClassCastException. An unknown name throws
    // IllegalPluginException.
    final DataAccessSessionBuilder<T> sessionBuilder = (DataAccessSessionBuilder<T>) getDataAccess( name, context ).createSessionBuilder();
    final RevisionConfigurable revisionConfigurable = sessionBuilder.getAspect( RevisionConfigurable.TYPE );
    // Aspects are optional. A builder without revision support ignores both release and revision.
    if( null != revisionConfigurable )
    {
      revisionConfigurable.setRelease( release );

      //Set revision
      final LegacyAgent legacyAgent = context.requireSpecialist( LegacyAgent.TYPE );
      Revision revision = legacyAgent.getUserService().getRevision();
      // The revision is set only when the user service has one; otherwise the builder keeps its
      // own default.
      if( null != revision )
      {
        revisionConfigurable.setRevision( revision );
      }
    }

    final GomConfigurable gomConfigurable = sessionBuilder.getAspect( GomConfigurable.TYPE );

    // Without a configurable aspect or a configuration element, the builder's configuration is
    // left untouched.
    if( null != gomConfigurable && null != configuration )
    {
      gomConfigurable.setConfiguration( configuration );
    }
    // Every aspect is configured before this call so that the settings reach the new session.
    return sessionBuilder.createSession( context );
  }

  /**
   * Retrieves the plug-in with the given <code>name</code>.
   *
   * @param name   The name of the plug-in.
   * @param broker The broker to use.
   *
   * @return The plugin.
   */
  public static DataAccessPlugin<?> getDataAccess( String name, SpecialistsBroker broker ) throws IllegalPluginException
  {
    try
    {
      return broker.requireSpecialist( PluginsAgent.TYPE ).getPlugin( name, DataAccessPlugin.class );
    }
    catch( PluginsAgent.NoSuchPluginException e )
    {
      // The lookup failure is rethrown as an IllegalStateException subtype that still carries the
      // requested name.
      throw new IllegalPluginException( name );
    }
  }

  /**
   * Exception indicating that no {@link DataAccessPlugin} with the given name is available.
   */
  public static class IllegalPluginException extends IllegalStateException
  {
    private static final long serialVersionUID = 1L;
    private final String _name;

    IllegalPluginException( String name )
    {
      super( "No such plug-in named '" + name + "'." );

      _name = name;
    }

    /**
     * Returns the name of the plug-in that is not available.
     *
     * @return The name of the plug-in.
     */
    public String getName()
    {
      return _name;
    }
  }
}
