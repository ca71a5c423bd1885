/*
 * Replaces the system AWT event queue with one shared subclass that sends mouse and key events to
 * dedicated dispatchers first and uses normal dispatch only when they decline. After each dispatch
 * the event is offered to filter listeners, which are kept in static per-event-type queues keyed
 * by the filters each listener reports. The event's type is found from its own class or its direct
 * superclass, and the listeners in that queue are then matched by substring against the class name
 * or the event's paramString. install pushes the singleton onto the system queue, and uninstall
 * pops it.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.keymap.KeyEventDispatcher;
import de.galbevo.firstspirit.client.keymap.MouseEventDispatcher;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InvocationEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is General Java Desktop Swing EventQueue with dispatching functionality
 */
public class AWTDispatchingEventQueue extends EventQueue
{
  private static final Class<?> LOGGER = AWTDispatchingEventQueue.class;
  private static final AWTDispatchingEventQueue INSTANCE = new AWTDispatchingEventQueue();
  /**
   * Filled with one empty queue per EventType in the static block, so get never returns null for a
   * real type. ConcurrentLinkedQueue lets listeners be added or removed while notifyFilterListener
   * iterates, without a ConcurrentModificationException.
   */
  private static final Map<AWTEventFilter.EventType, Collection<EventFilterListener>> _filters;

  /**
   * Instance fields rather than finals so reinstallEventDispatcher can swap in fresh dispatchers
   * at runtime.
   */
  private MouseEventDispatcher _mouseEventDispatcher = new MouseEventDispatcher();
  private KeyEventDispatcher _keyEventDispatcher = new KeyEventDispatcher();

  /**
   * Set only after a successful push, so a failed install can be retried by a later call.
   */
  private static boolean _installed = false;

  static
  {
    _filters = new EnumMap<>(AWTEventFilter.EventType.class);
    for (AWTEventFilter.EventType eventType : AWTEventFilter.EventType.values())
    {
      _filters.put(eventType, new ConcurrentLinkedQueue<EventFilterListener>());
    }
  }


  private AWTDispatchingEventQueue()
  {
    // singleton
  }

  public static AWTDispatchingEventQueue getInstance()
  {
    return INSTANCE;
  }

  /**
   * Recreates the mouse and key event dispatchers.
   */
  private void createEventDispatcher()
  {
    // Replaces both dispatchers together; events dispatched afterwards reach only the new
    // instances.
    _mouseEventDispatcher = new MouseEventDispatcher();
    _keyEventDispatcher = new KeyEventDispatcher();
  }

  public static void reinstallEventDispatcher()
  {
    INSTANCE.createEventDispatcher();
  }

  public static void install()
  {
    if (!_installed)
    {
      Logging.logTrace("\tInstalling AWTDispatchingEventQueue", LOGGER);
      try
      {
        // Once pushed, events posted to the system queue are dispatched through this instance's
        // dispatchEvent.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(INSTANCE);
        _installed = true;
      }
      catch (Exception e)
      {
        Logging.logTrace("\tAWTDispatchingEventQueue disabled.", e, LOGGER);
      }
      Logging.logTrace("\tAWTDispatchingEventQueue installed.", LOGGER);
    }
  }


  public static void uninstall()
  {
    try
    {
      // EventQueue.pop throws EmptyStackException when nothing was pushed beneath this queue; in
      // that case _installed keeps its value.
      INSTANCE.pop();
      _installed = false;
    }
    catch (EmptyStackException e)
    {
      Logging.logDebug("Could not uninstall AWTDispatchingeventQueue", e, LOGGER);
    }
  }

  /**
   * Use this method for adding listeners to the AWTDispatchingEventQueue.
   *
   * @param listener the listener added
   */
  public static void addEventQueueListener(EventFilterListener listener)
  {
    // A listener lands once in each queue its filters name. The contains check stops duplicates
    // when two filters share a type, e.g. MOUSE_PRESSED and MOUSE_RELEASED both on MOUSEEVENT give
    // a single entry.
    for (AWTEventFilter awtEventFilter : listener.getFilter())
    {
      Collection<EventFilterListener> filterListeners = _filters.get(awtEventFilter.getType());
      if (!filterListeners.contains(listener))
      {
        filterListeners.add(listener);
      }
      Logging.logTrace("added listener: " + listener.getClass().getSimpleName() + " for AWTEventClass " + awtEventFilter.getType()
                  + " FilterString is (" + awtEventFilter.getFilterType().getFilterString() + ")",
              LOGGER);
    }
  }

  public static void removeEventQueueListener(EventFilterListener listener)
  {
    for (AWTEventFilter awtEventFilter : listener.getFilter())
    {
      // Removal walks the listener's current getFilter, so that list must name the same event
      // types as when the listener was added, or it stays in the other queues.
      _filters.get(awtEventFilter.getType()).remove(listener);
      Logging.logTrace("removed listener: " + listener.getClass().getSimpleName() + " for AWTEventClass " + awtEventFilter.getType()
                  + " FilterString is (" + awtEventFilter.getFilterType().getFilterString() + ")",
              LOGGER);
    }
  }

  /**
   * Removes all Listeners which were registered in this EventQueue
   */
  public static void clearEventQueueListener()
  {
    for (Collection<EventFilterListener> filterListeners : _filters.values())
    {
      filterListeners.clear();
    }
  }

  @Override
  protected void dispatchEvent(AWTEvent e)
  {
    _dispatchEvent(e);
  }

  private void _dispatchEvent(AWTEvent e)
  {
    // A true result from a dispatcher means it handled the event and default dispatch is skipped.
    // MouseWheelEvent is a MouseEvent, so it also goes to the mouse dispatcher.
    if (e instanceof MouseEvent)
    {
      if (!_mouseEventDispatcher.dispatchMouseEvent((MouseEvent) e))
      {
        defaultDispatchEvent(e);
      }
    }
    else if (e instanceof KeyEvent)
    {
      if (!_keyEventDispatcher.dispatchKeyEvent((KeyEvent) e))
      {
        defaultDispatchEvent(e);
      }
    }
    else
    {
      defaultDispatchEvent(e);
    }

    // Listeners are notified whether or not a dispatcher consumed the event.
    notifyFilterListener(e);
  }

  /**
   * Base dispatch method; continues upstream processing of the given AWTEvent.
   *
   * @param event the AWTEvent
   */
  private void defaultDispatchEvent(AWTEvent event)
  {
    try
    {
      final boolean macOSX = OsUtil.isMacOSX();
      // On macOS with Java 7 or newer, events whose class name contains "Ungrab" and that come
      // from a SelfDisposingWindow named "TooltipWindow" are dropped here and never reach
      // super.dispatchEvent.
      if (macOSX && OsUtil.isJava7orNewer())
      {
        if (event.getClass().getName().contains("Ungrab") && event.getSource() instanceof SelfDisposingWindow)
        {
          final Component context = (Component) event.getSource();
          if (context.getName().equals("TooltipWindow")) // swallow ungrab events
          {
            return;
          }
        }
      }
      super.dispatchEvent(event);
    }
    catch (RuntimeException e)
    {
      // Catching here stops one failing event from escaping into the event loop; handle decides
      // where it is reported.
      handle(e);
    }
    catch (Error e)
    {
      handle(e);
    }
  }

  private void handle(Throwable t)
  {
    // Prefers the dispatch thread's own handler so failures are reported the same way as other
    // uncaught exceptions; logs only when none is set.
    Thread.UncaughtExceptionHandler exceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
    if (exceptionHandler != null)
    {
      exceptionHandler.uncaughtException(Thread.currentThread(), t);
    }
    else
    {
      Logging.logError("Error during dispatching of " + t, t, LOGGER);
    }
  }

  private static void notifyFilterListener(AWTEvent e)
  {
    AWTEventFilter.EventType type = null;
    @SuppressWarnings("unchecked")
    Class<? extends AWTEvent> clazz = (Class<? extends AWTEvent>) e.getClass();
    Class<?> superClass = clazz.getSuperclass();

    // Exact class match first: a MouseWheelEvent becomes MOUSEWHEELEVENT from its upper-cased
    // simple name. This works only because each constant name equals the upper-cased simple name
    // of its class.
    if (AWTEventFilter.EventType.containsType(clazz))
    {
      String className = clazz.getSimpleName().toUpperCase(Locale.ENGLISH);
      type = AWTEventFilter.EventType.valueOf(className);
    }
    else
    {
      // Falls back one level only: an unlisted MouseEvent subclass resolves to MOUSEEVENT through
      // its superclass. If neither matches, type stays null and EnumMap.containsKey(null) is
      // false, so no listener is called.
      String superClassName = superClass.getSimpleName().toUpperCase(Locale.ENGLISH);
      if (AWTEventFilter.EventType.containsType(superClass))
        type = AWTEventFilter.EventType.valueOf(superClassName);
    }

    // Each filter of a listener is tested, including filters for other event types, and redispatch
    // runs once per matching filter. Matching is by substring: class name against the filter
    // string (DRAGDROP matches a SunDropTargetEvent), then paramString against the filter string,
    // then paramString against the constant name.
    if (_filters.containsKey(type))
    {
      for (EventFilterListener listener : _filters.get(type))
      {
        for (AWTEventFilter filter : listener.getFilter())
        {
          if (e.getClass().getName().contains(filter.getFilterType().getFilterString()))
          {
            listener.redispatch(e);
            if (Logging.isTraceEnabled(LOGGER))
              Logging.logTrace("dispatched AWTEvent to: " + listener.getClass().getSimpleName() + " for AWTEvent " +
                      (type != null ? type.getType() : "<unknown>") + " and filterString " + filter.getFilterType().getFilterString() + " event[" + e + "]", LOGGER);
          }
          else if (e.paramString().contains(filter.getFilterType().getFilterString()))
          {
            listener.redispatch(e);
            if (Logging.isTraceEnabled(LOGGER))
              Logging.logTrace("dispatched AWTEvent to: " + listener.getClass().getSimpleName() + " for AWTEvent " +
                      (type != null ? type.getType() : "<unknown>") + " and filterString " + filter.getFilterType().getFilterString() + " event[" + e + "]", LOGGER);
          }
          else if (e.paramString().contains(filter.getFilterType().name()))
          {
            listener.redispatch(e);
            if (Logging.isTraceEnabled(LOGGER))
              Logging.logTrace("dispatched AWTEvent to: " + listener.getClass().getSimpleName() + " for AWTEvent " +
                      (type != null ? type.getType() : "<unknown>") + " and filterString " + filter.getFilterType().getFilterString() + " event[" + e + "]", LOGGER);
          }
        }
      }


    }
  }

  /**
   * getFilter is called on add, on remove and for every notified event, so it should return a
   * stable list.
   */
  public interface EventFilterListener
  {
    /**
     * Dispatch method for {@Link AWTDispatchingEventQueue }
     *
     * @param e the AWTEvent e which is dispatched
     */
    void redispatch(AWTEvent e);

    /**
     * the oracle providing all filterOptions
     *
     * @return a List of the type {@Link AWTEventFilter }
     */
    List<AWTEventFilter> getFilter();
  }

  /**
   * Pairs what to look for in an event (FilterType) with the listener queue it is registered in
   * (EventType).
   */
  public static class AWTEventFilter
  {
    private final FilterType _filterType;
    private final EventType _eventType;

    public AWTEventFilter(FilterType filterType, String filterString, EventType eventType)
    {
      // FilterType constants are shared enum singletons, so this changes the filter string for
      // every filter using that constant, including ones created earlier.
      filterType.setFilterString(filterString);
      this._filterType = filterType;
      this._eventType = eventType;
    }

    public AWTEventFilter(FilterType filterType, EventType eventType)
    {
      this._filterType = filterType;
      this._eventType = eventType;
    }

    public FilterType getFilterType()
    {
      return _filterType;
    }

    public EventType getType()
    {
      return _eventType;
    }

    public enum EventType
    {
      INVOCATIONEVENT(InvocationEvent.class),
      MOUSEEVENT(MouseEvent.class),
      MOUSEWHEELEVENT(MouseWheelEvent.class),
      KEYEVENT(KeyEvent.class),
      ITEMEVENT(ItemEvent.class),
      ACTIONEVENT(ActionEvent.class),
      WINDOWEVENT(WindowEvent.class);

      private final Class<? extends AWTEvent> _type;

      private EventType(Class<? extends AWTEvent> type)
      {
        this._type = type;
      }

      public Class<? extends AWTEvent> getType()
      {
        return _type;
      }

      /**
       * Requires exact class equality, not assignability; subclasses return false here.
       */
      public static boolean containsType(Class<?> type)
      {
        for (EventType eventType : values())
        {
          if (type.equals(eventType.getType()))
            return true;
        }
        return false;
      }

      /**
       * Resolves from the simple name, then from the superclass's simple name. If neither names a
       * constant, it returns MOUSEEVENT, e.g. for an ActionEvent subclass with an unrelated name.
       */
      public static EventType valueOf(Class<? extends AWTEvent> clazz)
      {
        try
        {
          return valueOf(clazz.getSimpleName().toUpperCase(Locale.ENGLISH));
        }
        catch (IllegalArgumentException ignore)
        {
          // fall back to the superclass name
        }
        try
        {
          return valueOf(clazz.getSuperclass().getSimpleName().toUpperCase(Locale.ENGLISH));
        }
        catch (IllegalArgumentException ignore)
        {
          return EventType.MOUSEEVENT;
        }
      }
    }

    /**
     * Most filter strings equal the constant name. DRAGDROP, ITEM_SELECTED and ITEM_DESELECTED
     * differ, so the name-based check in notifyFilterListener can match where the filter string
     * does not.
     */
    public enum FilterType
    {
      /* Mouse Events */
      MOUSE_CLICKED("MOUSE_CLICKED"),
      MOUSE_PRESSED("MOUSE_PRESSED"),
      MOUSE_RELEASED("MOUSE_RELEASED"),
      MOUSE_DRAGGED("MOUSE_DRAGGED"),
      MOUSE_MOVED("MOUSE_MOVED"),
      MOUSE_WHEEL("MOUSE_WHEEL"),
      /* Key Events */
      KEY_PRESSED("KEY_PRESSED"),
      KEY_TYPED("KEY_TYPED"),
      KEY_RELEASED("KEY_RELEASED"),
      /* Drag Events */
      DRAGDROP("SunDropTargetEvent"),
      /* Item Events */
      ITEM_SELECTED("SELECTED"),
      ITEM_DESELECTED("DESELECTED"),
      /* Action Events */
      ACTION_PERFORMED("ACTION_PERFORMED"),
      /* Window Events */
      WINDOW_GAINED_FOCUS("WINDOW_GAINED_FOCUS"),
      WINDOW_LOST_FOCUS("WINDOW_LOST_FOCUS"),
      WINDOW_CLOSED("WINDOW_CLOSED"),
      WINDOW_OPENED("WINDOW_OPENED"),
      WINDOW_ACTIVATED("WINDOW_ACTIVATED"),
      WINDOW_DEACTIVATED("WINDOW_DEACTIVATED"),
      WINDOW_ICONIFIED("WINDOW_ICONIFIED"),
      WINDOW_STATE_CHANGED("WINDOW_STATE_CHANGED");

      /**
       * Not final, because setFilterString can replace it for every user of the constant.
       */
      private String _filterString;

      private FilterType(String filterString)
      {
        this._filterString = filterString;
      }

      public void setFilterString(String filterString)
      {
        this._filterString = filterString;
      }

      public String getFilterString()
      {
        return _filterString;
      }
    }
  }
}
