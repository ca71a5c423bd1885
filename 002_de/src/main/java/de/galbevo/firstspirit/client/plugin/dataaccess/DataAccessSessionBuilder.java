package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionBuilderAspectType;

/**
 * Aspects obtained from the builder have to be configured before createSession. DataAccessSessions
 * sets release, revision and configuration that way.
 */
public interface DataAccessSessionBuilder<D>
{
  /**
   * Returns the corresponding Aspect instance for a certain aspect type. This is for convenience and type safety.
   *
   * @param type Aspect type.
   * @param <A>  Aspect type.
   *
   * @return Aspect instance.
   */
  <A> A getAspect( SessionBuilderAspectType<A> type );

  /**
   * Build the actual session for data access. This is a session for a specific source (e.g. the local server) with
   * possible further configuration (e.g. release version or revision) available via the session's aspects.
   *
   * @param context The client context.
   *
   * @return The new data access session.
   */
  DataAccessSession<D> createSession( BaseContext context );
}
