package de.galbevo.firstspirit.client.gui.applications.gdata;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.docs.DocumentListEntry;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.applications.ModificationContext;
import de.galbevo.firstspirit.client.gui.media.MediaFileAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * Th implementation of the FirstSpirit ModificationContext that stores
 * that user and the {@link GDataContext} and polls periodically for modifications.
 * </p>
 * <p>
 * The modification of the document will be tracked using the timestamp.
 * </p>
 */
public final class DocsModificationContext implements ModificationContext
{
  private static final Class<?> LOGGER = DocsModificationContext.class;
  /**
   * Listeners are copied before each notification so a listener may add or remove listeners while
   * being called.
   */
  private final List<ContextListener> _listener;
  private MediaFileAccessor _accessor;
  private final GDataContext _context;
  private final Thread _pollingThread;
  /**
   * Non-null means a change was seen and not yet saved; set by the polling thread and cleared on
   * save, hence atomic.
   */
  private final AtomicReference<DateTime> _modified;
  private boolean _active;

  /**
   * Creates a new ModificationContext with the provided Accessor and GDataContext.
   *
   * @param context  The Gdata context.
   * @param accessor The MediaFileAccessor representing the file in this connection.
   */
  public DocsModificationContext(GDataContext context, MediaFileAccessor accessor)
  {
    _accessor = accessor;
    _context = context;
    _active = true;
    _modified = new AtomicReference<DateTime>();
    _listener = new ArrayList<ContextListener>(3);
    // Polling starts in the constructor; the daemon flag keeps it from blocking JVM exit if
    // tearDown is never called.
    _pollingThread = new Thread(new DocumentPoll(this), "GDataDocumentPolling");
    _pollingThread.setDaemon(true);
    _pollingThread.start();
  }

  /**
   * Not synchronized; the polling thread reads the accessor on each cycle and picks up the new one
   * on a later pass.
   */
  public void setAccessor(MediaFileAccessor accessor)
  {
    _accessor = accessor;
  }

  /**
   * Says whether the document can be modified and saved.
   *
   * @return false if the MediaFileAccessor is opened with a ReadOnly client
   */
  @Override
  public boolean canModify()
  {
    return !_accessor.isReadOnly();
  }


  /**
   * Saves the document. There is nothing special to do here and the notifications are send manually.
   */
  @Override
  public void save()
  {
    // Nothing is written here; listeners do the actual saving and the modified flag is cleared
    // afterwards when all of them succeed.
    onSaveNotify();
  }

  /**
   * supportsModifyState tells FirstSpirit wether it has to do
   * other actions on isModified requests.
   * This implementation always returns false.
   *
   * @return false
   */
  @Override
  public boolean supportsModifyState()
  {
    return false;
  }

  /**
   * GDatan has automatic save logic but still lots do not know
   * the proper save procedures so we have to use the modified checker.
   *
   * @return true if there is a modification.
   */
  @Override
  public boolean isModified()
  {
    return _modified.get() != null;
  }

  /**
   * Adds an listener for changes or save modifications. You can pass null but you will not be notified.
   *
   * @param listener the new listener
   */
  public void addContextListener(ContextListener listener)
  {
    _listener.add(listener);
  }

  /**
   * Removes an listener that should be notified.
   *
   * @param listener Notifed listener.
   */
  public void removeContextListener(ContextListener listener)
  {
    _listener.remove(listener);
  }

  private void onSaveNotify()
  {
    Iterable<ContextListener> copy = new ArrayList<ContextListener>(_listener);
    boolean failed = false;
    for (ContextListener contextListener : copy)
    {
      try
      {
        contextListener.onSave();
      }
      catch (IllegalStateException e)
      {
        // A failing listener is logged and the remaining listeners still run; the modified flag
        // stays set so the change is not reported as saved.
        failed = true;
        Logging.logDebug("Save failed.", e, LOGGER);
      }
    }

    if (!failed)
    {
      resetModfied();
    }
  }

  /**
   * Fires a modification for the Document entry.
   */
  void onChangeNotify()
  {
    Iterable<ContextListener> copy = new ArrayList<ContextListener>(_listener);
    for (ContextListener contextListener : copy)
    {
      try
      {
        contextListener.onChange();
      }
      catch (IllegalStateException e)
      {
        Logging.logDebug("Save failed.", e, LOGGER);
      }
    }
  }

  /**
   * Returns the attached GDataContext.
   *
   * @return the attached GDataContext.
   */
  GDataContext getContext()
  {
    return _context;
  }

  /**
   * Gets the last modification timestamp provided by the server.
   *
   * @return the last modification of the document.
   */
  AtomicReference<DateTime> getModified()
  {
    return _modified;
  }

  /**
   * Sets the modification timestamp to null to notify FirstSpirit that the document is save.
   * It is not possible to use the setModificationState function, since this handles on other problem.
   */
  void resetModfied()
  {
    _modified.set(null);
  }

  /**
   * Returns the current accessor.
   *
   * @return the current accessor.
   */
  MediaFileAccessor getAccessor()
  {
    return _accessor;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("DocsModificationContext");
    sb.append("{_listener=").append(_listener);
    sb.append(", _accessor=").append(_accessor);
    sb.append(", _context=").append(_context);
    sb.append(", _pollingThread=").append(_pollingThread);
    sb.append(", _modified=").append(_modified);
    sb.append(", _active=").append(_active);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Stops the thread for the poll query.
   */
  public void tearDown()
  {
    // Interrupting wakes the thread from its sleep; the flag alone would only be seen after up to
    // one poll interval.
    _pollingThread.interrupt();
    _active = false;
  }

  /**
   * Returns the status of the modification context.
   *
   * @return true, when the modification context is active. Otherwise it returns false.
   */
  public boolean isActive()
  {
    return _active;
  }

  /**
   * Thread for polling over the http to get the updated status for the current working document.
   */
  private static class DocumentPoll implements Runnable
  {
    private static final Class<?> LOGGER = DocumentPoll.class;
    private static final int POLL_INTERVAL = 5000;
    private final DocsModificationContext _context;
    /**
     * Starts at construction time, so only server updates newer than the moment this context was
     * created count as modifications.
     */
    private long _lastSeen;

    private DocumentPoll(DocsModificationContext docsModificationContext)
    {
      _context = docsModificationContext;
      _lastSeen = System.currentTimeMillis();
    }

    @Override
    public void run()
    {
      // Each cycle fetches the current document, refreshes it, and compares its server update time
      // with the last one seen; one cycle is followed by a 5000 ms sleep.
      while (_context.isActive())
      {
        try
        {
          GDataContext dataContext = _context.getContext();
          DocumentListEntry documentListEntry = dataContext.getCurrentDocument(true);
          if (documentListEntry != null)
          {
            documentListEntry = Util.updateDocument(dataContext, documentListEntry, _context.getAccessor());
            long lastSeen = documentListEntry.getUpdated().getValue();

            // For a read-only accessor the last-seen time is not advanced, so the same update is
            // logged again on every poll until a newer check happens with write access.
            if (lastSeen > _lastSeen)
            {
              Logging.logDebug("Found modification for uid="
                               + _context.getAccessor().getMedia().getUid() + " modifiedBy=" + documentListEntry.getLastModifiedBy().getEmail(), LOGGER);
              _context.getContext().setDocument(documentListEntry);
              if (!_context.getAccessor().isReadOnly())
              {
                _context.getModified().set(documentListEntry.getUpdated());
                _context.onChangeNotify();
                _lastSeen = lastSeen;
              }
              else
              {
                Logging.logDebug("Not saved, readOnly. modification uid=" + _context.getAccessor().getMedia().getUid(), LOGGER);
              }
            }
          }
        }
        catch (IOException e)
        {
          // Network and service errors are only logged and polling continues on the next cycle.
          Logging.logDebug("Error communicating with the GData service.", e, LOGGER);
        }
        // Every cycle, failed or not, is followed by the pause, so a lasting error does not poll
        // the service without a break.
        try
        {
          Thread.sleep(POLL_INTERVAL);
        }
        catch (InterruptedException ignore)
        {
          //noinspection ResultOfMethodCallIgnored
          Thread.interrupted();
          break;
        }
      }
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("DocumentPoll");
      sb.append("{_context=").append(_context);
      sb.append(", _lastSeen=").append(_lastSeen);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Listener for changes of the state changes of the document provided by this ModificationContext.
   */
  public interface ContextListener
  {
    /**
     * Called, when an save of the document must be done.
     *
     * @throws IllegalStateException Exception, if the save is not done successfully.
     */
    void onSave() throws IllegalStateException;

    /**
     * Called, when another uiSession has changed the document.
     */
    void onChange();
  }
}
