package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;

/**
 * Session aspect for plugins that want to be notified when their report is started.
 *
 */
public interface ReportingStartAware
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<ReportingStartAware> TYPE = SessionAspectType.create( ReportingStartAware.class );

  /**
   * This method is called when a report has been selected for this plugin from the report list.
   *
   * @param context the client context in which the report has been selected
   */
  void onStart( final BaseContext context );
}
