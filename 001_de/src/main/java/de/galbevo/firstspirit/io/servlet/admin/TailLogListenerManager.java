package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.logging.LogInfo;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.LogEventFilter;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Manages all listeners that are running in TailLog mode.
 */
public class TailLogListenerManager implements HttpSessionListener
{
  static final String NAME = "tailLogListenerManager";

  private static final String TAIL_ON_ATTRIBUTE = "tailOn";

  /**
   * One listener and buffer are shared by all sessions of the application; only its registration
   * with the event manager follows the session count.
   */
  private TailLogListener logEventListener = new TailLogListener();
  private int count;

  /**
   * {@inheritDoc}
   */
  @Override
  public void sessionCreated(final HttpSessionEvent se)
  {
    // Every new session gets a reference to this manager so servlets can reach it from the
    // session.
    se.getSession().setAttribute(NAME, this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sessionDestroyed(final HttpSessionEvent se)
  {
    final HttpSession session = se.getSession();
    // Only sessions that were counted by incCounter decrement the count, so sessions that never
    // tailed the log cannot unregister the listener.
    if  (session.getAttribute(TAIL_ON_ATTRIBUTE) != null)
    {
      synchronized (this)
      {
        // The count is never allowed below zero, even if a marked session is destroyed after the
        // count has already dropped.
        if (count > 0)
        {
          count--;
          if (count == 0) removeListener(session.getServletContext());
        }
      }
    }
  }

  /**
   * Returns all log infos that have been received since the given timestamp.
   *
   * @param from the timestamp from which on all log infos should be collected
   * @return the list of log infos
   */
  public List<LogInfo> getAll(final long from)
  {
    return logEventListener.getAll(from);
  }

  /**
   * Returns all log infos that have been received since the given timestamp,
   * filtered by the given filter.
   *
   * @param from the timestamp from which on all log infos should be collected
   * @param filter the filter (may be <code>null</code>)
   * @return the list of filtered log infos
   */
  public List<LogInfo> getFiltered(final long from, Filter<LogInfo> filter)
  {
    return logEventListener.getFiltered(from, filter);
  }

  /**
   * Marks the session as listening and increments the counter of listening
   * sessions; the log listener is registered for the first one.
   *
   * @param session the session of the listening connection
   */
  public synchronized void incCounter(final HttpSession session)
  {
    // The session attribute makes the call idempotent: repeated calls from one session count it
    // only once.
    if (session.getAttribute(TAIL_ON_ATTRIBUTE) == null)
    {
      session.setAttribute(TAIL_ON_ATTRIBUTE, Boolean.TRUE);
      count++;
      // The listener is registered only on the transition from zero to one tailing session and
      // removed again when the last one ends.
      if (count == 1) registerListener(session.getServletContext());
    }
  }

  private void registerListener(final ServletContext context)
  {
    final ManagerProvider managerProvider = WebAuthentication.getManagerProvider(context);
    // Without a manager provider in the servlet context nothing is registered, but the count still
    // rises, so the log buffer simply stays empty.
    if (managerProvider != null)
    {
      managerProvider.getManager(EventManager.class).addEventListener(new LogEventFilter(), logEventListener);
    }
  }

  private void removeListener(final ServletContext context)
  {
    final ManagerProvider managerProvider = WebAuthentication.getManagerProvider(context);
    if (managerProvider != null)
    {
      managerProvider.getManager(EventManager.class).removeEventListener(logEventListener);
    }
  }
}
