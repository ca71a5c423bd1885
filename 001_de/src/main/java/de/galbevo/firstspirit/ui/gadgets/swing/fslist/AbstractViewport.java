/*
 * Lazily builds the panes of an fslist, one subform at a time. A background Loader thread polls
 * view indexes from a FIFO queue and reads each index from the LazyViewportModel, which builds the
 * subform on first access. It then sleeps for a fixed interval before polling again. addFormData
 * and remove keep the model's id list aligned with the gadget's view order and call the abstract
 * addPane/removePane that subclasses implement. loadSubForm either shows an existing subform at
 * once and notifies loading listeners, or starts a loader when needed and queues the index. The
 * loader ends when its component leaves the hierarchy or after 20 seconds without queued work.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Util;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollPanel;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.NoSuchSubFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.DefaultSubForm;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * This class provides functionality for lazy rendering of subForms of an fslist.<br>
 * A FIFO loading queue ensures that the subform will be loaded when the corresponding
 * pane is selected in the -> {@link #getComponent() Component} of this ViewPort.
 * The loading happens with a delay (by default 120ms) between two subsequent elements
 * are loaded. The rendered elements are cached through the model.
 *
 */
public abstract class AbstractViewport implements FsListViewport {

  /**
   * Used only as the logging category passed to Logging.
   */
  private static final Class<?> LOGGER = AbstractViewport.class;
  /**
   * Starts with no ids; holds subform ids in view order and caches the SubForm built for each.
   */
  private final LazyViewportModel _model;

  protected final FsListGadgetUI _gadgetUI;
  /**
   * Volatile because loadSubForm replaces it while other methods read it; null until loadSubForm
   * first starts a loader.
   */
  private volatile Loader _loader;
  /**
   * Copied into each new Loader at creation, so a changed interval affects only loaders started
   * afterwards.
   */
  private int _interval;

  /**
   * Creates a new viewport for the given GadgetUI.
   *
   * @param gadgetUI the GadgetUI to create the viewport from
   */
  protected AbstractViewport(final FsListGadgetUI gadgetUI) {
    _gadgetUI = gadgetUI;
    _interval = Loader.DEFAULT_INTERVAL;
    _model = new LazyViewportModel(Collections.<Long>emptyList(), gadgetUI.getGadget());
  }

  @Override
  public boolean queueEmpty() {
    // Also reports empty when no loader has been created yet.
    return _loader == null || _loader.isEmpty();
  }

  @Override
  public void addFormData(final IdProvidingFormData formData) {
    if (_model == null) {
      throw new IllegalStateException("No viewport model set.");
    }

    final FsListSwingGadget gadget = _gadgetUI.getGadget();
    // The model position is taken from the gadget, so formData must already be in the gadget;
    // inserting the id at that index keeps model and view indexes aligned.
    final int viewIndex = gadget.indexOf(formData);
    _model.addId(viewIndex, formData.getId());
    addPane(viewIndex);
  }

  @Override
  public void remove(final IdProvidingFormData formData, final int viewIndex) {
    // A pending load for this index is dropped before the model entry disappears; indexes that go
    // stale anyway end up in the loader's IndexOutOfBoundsException handler.
    if (_loader != null) {
      _loader.deQueue(viewIndex);
    }

    final Long longId = formData.getId();
    // The id may not be in the model, so it is removed only when indexOfId finds it; the pane is
    // removed in either case.
    if (_model.indexOfId(longId) > -1) {
      _model.remove(longId);
    }
    removePane(longId, viewIndex);
  }

  @Override
  public void remove(final Long subFormLongId) {
    final int viewIndex = _model.indexOfId(subFormLongId);

    if (_loader != null) {
      _loader.deQueue(viewIndex);
    }
    _model.remove(subFormLongId);
    removePane(subFormLongId, viewIndex);
  }

  @Override
  public boolean swap(final int a, final int b) {
    return _swap(a, b);
  }

  /**
   * Arguments are normalised so a <= b before the bounds checks. For example, swap(3, 1) becomes
   * _swap(1, 3), which with a model size of 3 returns false because 3 >= 3.
   */
  private boolean _swap(final int a, final int b) {
    if (a > b) {
      return _swap(b, a);
    }
    if (a < 0) {
      return false;
    }
    if (b >= _model.size()) {
      return false;
    }

    // Both entries are read before either is written, so neither is overwritten; reading through
    // get also builds unloaded subforms and schedules a loading notification for each.
    final SubForm subFormA = _model.get(a);
    final SubForm subFormB = _model.get(b);
    _model.set(b, subFormA);
    _model.set(a, subFormB);
    return true;
  }

  @Override
  public void loadSubForm(final Long subFormId) {
    // Without an existing subform, the form data is shown directly instead of being queued.
    // Otherwise the id is mapped to a view index through its form data, falling back to
    // subFormModel2View when that form data is not in the gadget's list.
    final DefaultSubForm subForm = _gadgetUI.getGadget().getSubFormModel().getSubForm(subFormId);
    if (subForm == null) {
      final FormData formData = _gadgetUI.getGadget().getFormDataById(subFormId);
      _gadgetUI.getGadget().showSubForm(formData);
    } else {
      final int index = _gadgetUI.getGadget().indexOf(_gadgetUI.getGadget().getSubForm(subFormId).getFormData());
      if (index > -1) {
        loadSubForm(index);
      } else {
        final int pos = _gadgetUI.getGadget().subFormModel2View(subFormId);
        loadSubForm(pos);
      }
    }
  }

  public void loadSubForm(final int viewIndex) {
    // Indexes past the gadget's end are ignored.
    if (viewIndex >= _gadgetUI.getGadget().size()) {
      return;// the list may have shrunk in the meantime
    }
    final Long subFormIdentifier = _gadgetUI.getGadget().get(viewIndex).getId();
    final DefaultSubForm subForm = _gadgetUI.getGadget().getSubFormModel().getSubForm(subFormIdentifier);
    try {
      // A new loader is started only if the subform is missing or the model has entries, and only
      // if there is no loader, it was interrupted, or its run loop has ended.
      if ((subForm == null || !_model.isEmpty()) && (_loader == null || !_loader.isAlive() || !_loader.isRunning())) {
        _loader = new Loader(_model);
        _loader.setInterval(_interval);
        final Thread loaderThread = new Thread(_loader, "Viewport.Loader=" + toString());
        // Daemon, so a loader still waiting does not keep the JVM running.
        loaderThread.setDaemon(true);
        loaderThread.start();
        // Each started loader gets its own teardown listener on the current component.
        installTearDownListener();
      }
    } catch (final IllegalThreadStateException e) {
      // Only logged; the finally block still runs.
      Util.initCallerStack(e, new CallerStack());
      Logging.logDebug("Loader already started, should never happen - viewIndex=" + viewIndex, e, LOGGER);
    } finally {
      // Runs even when starting the thread failed. A missing subform is queued for the loader to
      // build. An existing one is shown at once, and listeners are told synchronously without
      // going through the queue.
      if (subForm == null) {
        _loader.queue(viewIndex);
      } else {
        _gadgetUI.getGadget().showSubForm(subForm.getFormData());
        _model.notifyListener(subFormIdentifier);
      }
    }
  }

  private void installTearDownListener() {
    final JComponent component = getComponent();
    //noinspection unused
    final LoaderTearDownListener loaderTearDownListener = new LoaderTearDownListener(component, _loader);
  }

  public Long getId(final int index) {
    return _model.getId(index);
  }

  public void removeAll() {
    _model.removeAll();
  }

  /**
   * Get the title for a specific subform. Don't call this method from EDT.
   *
   * @param index the index
   *
   * @return the Title of the requested subform
   */
  @SuppressWarnings({"check", "ConstantConditions"})
  protected String getTitle(final int index) {
    // The title is built from the gadget's form data at this view index, in the context's display
    // language.
    final FsListSwingGadget gadget = _gadgetUI.getGadget();
    final FormData data = gadget.get(index);
    return FsListUtil.getDisplayString(_gadgetUI.getForm(), data, gadget.getContext().getDisplayLanguage());
  }

  @Override
  public void addLoadingListener(final SubFormLoadingListener subFormLoadingListener) {
    _model.addLoadingListener(subFormLoadingListener);
  }

  @Override
  public void removeLoadingListener(final SubFormLoadingListener subFormLoadingListener) {
    _model.removeLoadingListener(subFormLoadingListener);
  }

  protected abstract void addPane(final int index);

  protected abstract void removePane(final Long subFormId, final int index);

  /**
   * Does nasty validation shit to trigger all swing callback actions to the top parent component.
   * For now this is done for {@link de.galbevo.firstspirit.common.gui.WheelingScrollPane} and
   * {@link de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollPanel}.
   *
   * @param child the component to revalidate and validate its ancestors
   */
  protected static void validateParentHierarchy(final Component child) {
    // Each ancestor is looked up by class and handled only if present; the scroll pane is also
    // repainted, the autoscroll panel only revalidated.
    final JComponent scrollPane = (JComponent) SwingUtilities.getAncestorOfClass(WheelingScrollPane.class, child);
    if (scrollPane != null) {
      scrollPane.revalidate();
      scrollPane.repaint();
    }
    final JComponent panel = (JComponent) SwingUtilities.getAncestorOfClass(AutoscrollPanel.class, child);
    if (panel != null) {
      panel.revalidate();
    }
  }

  @Override
  @SuppressWarnings("unused")
  public void tearDown() {
  }

  @Override
  @SuppressWarnings({"unused", "RefusedBequest"})
  public void onValidation(final ValueState state) {
  }

  @Override
  public void processSynchronization(final SynchronizeSubForm synchronizeSubForm) {
    // Events raised by this viewport are ignored, so its own synchronizations do not come back to
    // it.
    if (synchronizeSubForm.getSource() == this) {
      return;
    }
    final FsListSwingGadget gadget = _gadgetUI.getGadget();
    final int synchronizeViewIndex = synchronizeSubForm.index();
    // Indexes past the end are dropped: with gadget size 3 and index 3, 3 - 1 < 3 returns early.
    // -1 is dropped by the next check.
    if (gadget.size() - 1 < synchronizeViewIndex) {
      return;
    }
    if (synchronizeViewIndex == -1) {
      return;
    }
    final IdProvidingFormData subForm = _gadgetUI.getGadget().get(synchronizeSubForm.index());
    //noinspection NestedAnonymousClass,AnonymousClass
    addLoadingListener(new SubFormLoadingListener() {
      @Override
      public void loadingDone(final Long subFormId) {
        if (subFormId.equals(subForm.getId())) {
          removeLoadingListener(this);
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            public void run() {
              setSelectedIndex(synchronizeSubForm.index(), synchronizeSubForm.show());
            }
          });
        }
      }
    });

    loadSubForm(subForm.getId());
  }

  @Override
  public void setProblems(final Map<Integer, StatefulProblem> problems) {

  }

  @Override
  public void onIdentifierModification(final Long oldSubFormIdentifier, final Long newSubFormIdentifier) {

  }

  /**
   * Selects the pane at the given view index.
   * @param viewIndex to set to selected
   * @param textfocus flag to gain the focus
   */
  public abstract void setSelectedIndex(int viewIndex, Boolean textfocus);

  /**
   * Set time to wait between two subsequent loading iterations.
   * @param loadingInterval the interval time to wait
   */
  protected void setLoadingInterval(final int loadingInterval) {
    _interval = loadingInterval;
  }

  /**
   * Runnable that builds subforms for queued view indexes until it is interrupted or idle for
   * LAST_SEEN_TIMEOUT.
   */
  private static class Loader implements Runnable {
    private static final Class<?> LOGGER = Loader.class;
    /**
     * Idle limit in milliseconds: 20000 ms, or 20 s.
     */
    private static final int LAST_SEEN_TIMEOUT = 20000;
    public static final int DEFAULT_INTERVAL = 120; // The interval between two loading actions
    /**
     * FIFO of view indexes; queue() keeps out duplicates.
     */
    private final ConcurrentLinkedQueue<Integer> _loadingQueue = new ConcurrentLinkedQueue<Integer>();
    private LazyViewportModel _model;
    private volatile boolean _interrupted;
    /**
     * Refreshed on every queue() call and every polled index; shouldStop measures idleness from
     * it.
     */
    private long _lastSeen;
    private int _interval;
    private boolean _running;

    private Loader(final LazyViewportModel model) {
      _interval = DEFAULT_INTERVAL;
      _lastSeen = System.currentTimeMillis();
      _model = model;
    }

    public synchronized void requestInterrupt() {
      // The queue is cleared as well, so at most the current iteration finishes; the loop exits on
      // its next check.
      _interrupted = true;
      _loadingQueue.clear();
    }

    public boolean isAlive() {
      // Reports only whether an interrupt was requested, not whether the thread is still alive.
      return !_interrupted;
    }

    public synchronized void queue(final int viewIndex) {
      // Updated before the duplicate check, so queueing an index already present still extends the
      // loader's life.
      _lastSeen = System.currentTimeMillis();
      if (_loadingQueue.contains(viewIndex)) {
        return;
      }
      _loadingQueue.add(viewIndex);
    }

    public boolean isEmpty() {
      return _loadingQueue.isEmpty();
    }

    public synchronized boolean deQueue(final int viewIndex) {
      // The int is boxed, so this removes the queued value equal to viewIndex, not the element at
      // that position.
      return _loadingQueue.remove(viewIndex);
    }

    @findbugs.SuppressWarnings({"NS_NON_SHORT_CIRCUIT", "IS2_INCONSISTENT_SYNC"})
    @Override
    public void run() {
      _running = true;
      Integer index;
      while (!_interrupted && !shouldStop()) {
        // poll returns null when the queue is empty; the loop still sleeps, so an idle loader
        // wakes every interval until it times out.
        index = _loadingQueue.poll();
        try {
          if ((index != null) && !_interrupted) {
            _lastSeen = System.currentTimeMillis();
            // Reading the entry makes the model fetch and build the subform and schedule listener
            // notification; the result itself is used only for logging.
            final SubForm form = _model.get(index);
            if (Logging.isDebugEnabled(LOGGER) && form != null) {
              Logging.logDebug(
                      "Loaded Viewport.SubForm - " +
                              "index=" + index + ", longId=" + ((IdProvidingFormData) form.getFormData()).getId() +
                              ", " + this, LOGGER);
            }
          }

          Thread.sleep(_interval);

        } catch (final IndexOutOfBoundsException e) {
          Util.initCallerStack(e, new CallerStack());
          Logging.logDebug("May be no problem - ViewportModel - lazy loading error. " +
                  "index=" + index + " - this may happen on removing elements from the loading queue.", e, LOGGER);
        } catch (final InterruptedException e) {
          Util.initCallerStack(e, new CallerStack());
          Logging.logDebug("Loader interrupted", e, LOGGER);
        }
      }
      // After the loop ends, the model reference is released, the queue cleared and the interval
      // reset, so this loader cannot be reused.
      _running = false;
      _model = null;
      _loadingQueue.clear();
      setInterval(DEFAULT_INTERVAL);
    }

    @SuppressWarnings("unused")
    private boolean isRunning() {
      return _running;
    }

    // Der Loader stoppt nur wenn innerhalb LAST_SEEN_TIMEOUT keine weiteren Elemente in queue gehangen wurden
    private synchronized boolean shouldStop() {
      // For example, with _lastSeen = 1000 the loader stops once the clock passes 21000.
      return System.currentTimeMillis() > _lastSeen + LAST_SEEN_TIMEOUT;
    }

    public void setInterval(final int interval) {
      _interval = interval;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("Loader");
      sb.append("{_loadingQueue=").append(_loadingQueue.size());
      sb.append(", _model=").append(_model);
      sb.append(", _interrupted=").append(_interrupted);
      sb.append(", _lastSeen=").append(_lastSeen);
      sb.append(", _interval=").append(_interval);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * Lazy list from subform ids to SubForms; fetch turns requested ids into built subforms through
   * the gadget.
   */
  private static class LazyViewportModel extends AbstractLazyList<Long, SubForm> {

    private final FsListSwingGadget _gadget;
    /**
     * Concurrent set, because it is modified and iterated from the loader thread and the event
     * thread.
     */
    private final ConcurrentHashSet<SubFormLoadingListener> _loadingListener;

    protected LazyViewportModel(final Collection<Long> ids, final FsListSwingGadget gadget) {
      super(ids, 1, null);
      _gadget = gadget;
      _loadingListener = new ConcurrentHashSet<SubFormLoadingListener>();
    }

    @Override
    protected SubForm[] fetch(final List<Long> ids) {
      final SubForm[] result = new SubForm[ids.size()];
      // The gadget is fully populated before any id is resolved.
      _gadget.ensureGadgetFullyPopulated();
      for (int i = 0, idsSize = ids.size(); i < idsSize; i++) {
        final Long id = ids.get(i);
        // Form data comes from the gadget, or else from an existing subform. showSubForm builds
        // the subform, and getSubForm then reads it back.
        FormData formData = _gadget.getFormDataById(id);
        if (formData == null) {
          final DefaultSubForm subForm = _gadget.getSubFormModel().getSubForm(id);
          if (subForm != null) {
            formData = subForm.getFormData();
          }
        }
        _gadget.showSubForm(formData);
        try {
          result[i] = _gadget.getSubForm(id);
        } catch (NoSuchSubFormException ignore) {
          Logging.logDebug("SuForm with id='" + id + "' already deleted. No problem, we do not need the old subForm value of 'remove'-call if any. Model is already cleaned up.", LOGGER);
        }
      }
      return result;
    }

    @Override
    public SubForm get(final int index) {
      final SubForm form = super.get(index);
      // Only non-null forms schedule a notification, so deleted slots never notify.
      if (form != null) {
        //noinspection NestedAnonymousClass,AnonymousClass
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          public void run() {
            notifyListener(getId(form));
          }
        });
      }
      return form;
    }

    @Override
    protected Long getId(final SubForm subForm) {
      // Assumes every subform's form data implements IdProvidingFormData; otherwise the cast
      // fails.
      final IdentifiedFormData data = (IdProvidingFormData) subForm.getFormData();
      return data.getId();
    }

    public void remove(final Long subFormId) {
      final int indexOf = indexOfId(subFormId);
      remove(indexOf);
    }

    public void removeAll() {
      // Removes from the end until the list is empty.
      while (size() > 0) {
        remove(size() - 1);
      }
    }

    public void addLoadingListener(final SubFormLoadingListener subFormLoadingListener) {
      _loadingListener.add(subFormLoadingListener);
    }

    public void removeLoadingListener(final SubFormLoadingListener subFormLoadingListener) {
      // Removes only the first equal listener; a null argument removes nothing.
      for (final Iterator<SubFormLoadingListener> iterator = _loadingListener.iterator(); iterator.hasNext(); ) {
        final SubFormLoadingListener loadingListener = iterator.next();
        if (subFormLoadingListener != null && subFormLoadingListener.equals(loadingListener)) {
          iterator.remove();
          break;
        }
      }
    }

    private void notifyListener(final Long subFormId) {
      for (final SubFormLoadingListener loadingListener : _loadingListener) {
        // Null entries are skipped; every other listener gets the id, whether or not it is waiting
        // for it.
        if (loadingListener != null) {
          loadingListener.loadingDone(subFormId);
        }
      }
    }
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "_loader=" + _loader +
            " ,_persistencyLanguage=" + _gadgetUI.getGadget().getContext().getPersistencyLanguage() +
            " ,_displayLanguage=" + _gadgetUI.getGadget().getContext().getDisplayLanguage() +
            " ,_formUid=" + _gadgetUI.getGadget().getContext().getFormUid() +
            '}';
  }

  /**
   * Stops the loader as soon as the component is removed from its ancestor hierarchy.
   */
  private static class LoaderTearDownListener implements AncestorListener {
    /**
     * Both fields are cleared in _tearDown, so teardown takes effect once.
     */
    private JComponent _component;
    private Loader _loader;

    public LoaderTearDownListener(final JComponent component, final Loader loader) {
      _component = component;
      _loader = loader;
      component.addAncestorListener(this);
    }

    @Override
    public void ancestorAdded(final AncestorEvent event) {
    }

    @Override
    public void ancestorRemoved(final AncestorEvent event) {
      // Removal from the hierarchy stops the loader; added and moved events are ignored.
      _tearDown();
    }

    @Override
    public void ancestorMoved(final AncestorEvent event) {
    }

    private void _tearDown() {
      // Read into a local before the field is cleared.
      final Loader loader = _loader;
      if (loader != null) {
        loader.requestInterrupt();
        _loader = null;
      }
      if (_component != null) {
        _component.removeAncestorListener(this);
        _component = null;
      }
    }
  }

}
