package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.common.icons.ToolTipIcon;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabAppearance;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabAppearanceImpl;
import de.galbevo.firstspirit.client.gui.applications.ModificationContext;
import de.galbevo.firstspirit.client.gui.applications.MultiApplication;
import de.galbevo.firstspirit.client.gui.applications.TabListener;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.views.AuxiliaryControl;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Tab of media store entries.
 */
class MediaTab implements TabListener {
  /**
   * Polling period in milliseconds of the modify monitor; each pass sleeps this long, so a change
   * in a sub tab shows up within about 200 ms.
   */
  private static final long MODIFY_MONITOR_INTERVAL = 200L;

  private final GuiHost _host;
  private final ActionProcessor _processor;
  private final List<MediaSubTab> _subTabs;
  private final ApplicationTab<MultiApplication> _rootMultiAppTab;
  private Media _media;
  private ModifyMonitorThread _modifyMonitorThread;
  /**
   * Read by the monitor thread and written from UI callbacks without synchronization; it only
   * moves to true in the monitor and back to false on store or unlock.
   */
  private boolean _modifyState;
  /**
   * True while the media is locked for editing; the monitor only looks for changes while this is
   * set, and the tab title is bold.
   */
  private boolean _lockState;
  private ImageIcon _iconSaved;
  private ToolTipOverlayIcon _iconUnsaved;
  private IDProvider _source;
  private EditorialViewControlAgent.ControlRegistration _controlRegistration;
  private MediaTabControl _mediaTabControl;

  MediaTab(GuiHost host, ActionProcessor processor, ApplicationTab<MultiApplication> rootMultiAppTab) {
    _host = host;
    _processor = processor;
    _rootMultiAppTab = rootMultiAppTab;
    // Registers before the sub tab list exists, so a tab event arriving during construction would
    // reach clear() with a null list.
    _rootMultiAppTab.addTabListener(this);
    _subTabs = new ArrayList<MediaSubTab>();
  }

  /**
   * Sets up this tab for the given media.
   *
   * @param media Media managed by this tab.
   * @param source Element the media was opened from.
   */
  void setup(final Media media, final IDProvider source) {
    // If current instance is already managing a media then
    // there is a cleanup required.
    if (_media != null) {
      // Stop any running threads.
      if (_modifyMonitorThread != null) {
        // Only sets the cancel flag; the old thread may finish one more pass, reading the new
        // media fields, before it stops.
        _modifyMonitorThread.cancel();
      }
      // Clean up registration.
      if (_controlRegistration != null) {
        _controlRegistration.cancel();
        _controlRegistration = null;
      }
    }

    _source = source;
    _media = media;
    // Taken once here and afterwards only changed through setEnabled, not by polling the media
    // again.
    _lockState = _media.isLocked();
    _mediaTabControl = new MediaTabControl();

    // We retrieve the editorial view for the media on request.
    GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
    EditorialViewControlAgent ctrlAgent = broker.requireSpecialist(EditorialViewControlAgent.TYPE);
    final EditorialViewControlAgent.UIControl control = ctrlAgent.requireControl(_media);
    // The registration is kept so it can be cancelled when the tab closes or is set up again;
    // without that the editorial view would keep a stale control.
    _controlRegistration = control.registerAuxiliaryControl(_mediaTabControl);

    // Create icons for saved and unsaved state.
    _iconSaved = StoreElementIcons.getIcon(_media);
    // Built on the saved icon so both states look alike except for the overlay.
    _iconUnsaved = new ToolTipOverlayIcon(_iconSaved);

    // A refresh of the UI is now required to meet some
    // changes in the current setup.
    _rootMultiAppTab.setAppearance(createAppearance());

    // Start monitoring the sub tabs for modifications.
    _modifyMonitorThread = new ModifyMonitorThread(_media.getUid());
    // A fresh thread is started on every setup, because a cancelled thread cannot be restarted.
    _modifyMonitorThread.start();
  }

  public Media getMedia() {
    return _media;
  }

  public IDProvider getSource() {
    return _source;
  }

  /**
   * Compares by count and by language only; two expected definitions with the same language
   * collapse into one map entry, so the count check alone decides such cases.
   */
  public boolean isUpToDate(List<MediaSubTabDefinition> expectedSubTabs) {
    if (_subTabs.size() != expectedSubTabs.size()) {
      return false;
    }

    final Map<Language, MediaSubTabDefinition> lang2spec = new HashMap<Language, MediaSubTabDefinition>();
    for (MediaSubTabDefinition spec : expectedSubTabs) {
      lang2spec.put(spec.getLanguage(), spec);
    }

    for (MediaSubTab subTab : _subTabs) {
      final MediaSubTabDefinition spec = subTab.getSpec();
      if (!lang2spec.containsKey(spec.getLanguage())) {
        return false;
      }

      final MediaFileAccessor accessor = spec.getAccessor();
      // One stale accessor is enough to make the whole tab out of date.
      if (!accessor.isUpToDate()) {
        return false;
      }
    }

    return true;
  }

  public void add(MediaSubTabDefinition spec, ApplicationTab<?> tab) {
    _subTabs.add(new MediaSubTab(spec, tab));
  }

  public ApplicationTab<MultiApplication> getApplication() {
    return _rootMultiAppTab;
  }

  public void clear() {
    // Close application tab for every subtab.
    for (MediaSubTab subTab : _subTabs) {
      // Closing each sub tab here is what drops them from the multi application; the list is
      // cleared only afterwards, so every tab is reached.
      subTab.getTab().close();
    }

    // Get rid of spec references.
    _subTabs.clear();
  }

  @Override
  public void tabSelected() {
  }

  @Override
  public void tabDeselected() {
  }

  @Override
  public void tabClosed() {
    // If there is a modify monitor thread we cancel it.
    if (_modifyMonitorThread != null) {
      _modifyMonitorThread.cancel();
    }

    // Get rid of thread reference. It will be canceled automatically.
    _modifyMonitorThread = null;

    // Cancel registration to editorial view controller agent.
    if (_controlRegistration != null) {
      _controlRegistration.cancel();
      _controlRegistration = null;
    }

    // Cleanup structure to get rid of open tabs we may managing.
    clear();
  }

  private ApplicationTabAppearance createAppearance() {
    final ApplicationTabAppearance.Builder builder = ApplicationTabAppearance.GENERATOR.invoke();
    builder.borderType(Store.Type.MEDIASTORE);

    // Bold marks a locked, editable media; plain marks a read-only one.
    if (_lockState) {
      builder.fontStyle(ApplicationTabAppearance.FontStyle.BOLD);
    }
    else {
      builder.fontStyle(ApplicationTabAppearance.FontStyle.PLAIN);
    }

    builder.title(AccessImplUtil.getDisplayName(_host, _media));
    if (_modifyState) {
      builder.icon(_iconUnsaved);
    }
    else {
      builder.icon(_iconSaved);
    }

    // The source button and menu entry are only offered when the media was opened from a folder.
    if (getSource() instanceof MediaFolder) {
      final SourceTabPlugin sourceTabPlugin = new SourceTabPlugin(_host, _processor, getSource());
      // The cast assumes the builder produces the implementation class, which is the only type
      // with plugin setters.
      final ApplicationTabAppearanceImpl appearance = (ApplicationTabAppearanceImpl)builder.get();
      appearance.setButtonPlugins(Collections.singletonList(sourceTabPlugin));
      appearance.setMenuPlugins(Collections.singletonList(sourceTabPlugin));
    }

    // Relies on get() returning the same instance that received the plugins above; otherwise the
    // plugins would be lost.
    return builder.get();
  }

  /**
   * Listeners are told only on a real state change, so repeated calls with the same value stay
   * silent.
   */
  private void beModified(boolean modified) {
    if (_modifyState != modified) {
      _modifyState = modified;
      _mediaTabControl.notifyModification();
    }
  }

  /**
   * Monitors changes on sub tab.
   */
  private class ModifyMonitorThread extends Thread {

    private volatile boolean _canceled = false;

    ModifyMonitorThread(String mediaUId) {
      setName("ModifyMonitorThread(" + mediaUId + ")");
    }

    @Override
    public void run() {
      // Runs until cancelled or interrupted; both paths end the loop after the current pass.
      while (!_canceled && !Thread.currentThread().isInterrupted()) {
        // Notice that we want to monitor changes on subtabs only
        // if media is in a writeable (locked) state and main tab
        // isn't already in modified state.
        if (_lockState && !_modifyState) {
          // Works on a copy so add() or clear() on the UI thread cannot break the iteration with a
          // concurrent modification.
          for (MediaSubTab subTab : new ArrayList<MediaSubTab>(_subTabs)) {
            final MediaFileAccessor accessor = subTab.getSpec().getAccessor();
            final ModificationContext context = accessor.getContext();

            // If context can't be modified skip to next.
            if (context == null || !context.canModify()) {
              continue;
            }

            // Contexts without modify state count as modified.
            final boolean hasModifyState = context.supportsModifyState();
            // A context that cannot report its state is treated as modified as soon as it can be
            // modified, so the tab shows unsaved right away.
            if (!hasModifyState || context.isModified()) {
              beModified(true);
              _rootMultiAppTab.setAppearance(createAppearance());
              // One modified sub tab is enough; afterwards the loop skips checking until the state
              // is reset.
              break;
            }
          }
        }

        try {
          sleep(MODIFY_MONITOR_INTERVAL);
        }
        catch (InterruptedException e) {
          // Turns an interrupt into a cancel, because the interrupt flag is cleared when the
          // exception is thrown.
          cancel();
        }
      }

      // If we reach this line, thread was interrupted, canceled or simply
      // run down. In either way we cancel as soon as possible.
      cancel();
    }

    public void cancel() {
      _canceled = true;
    }
  }

  /**
   * Small implementation of overlay icon with
   * support of tooltip texts.
   */
  private static class ToolTipOverlayIcon extends OverlayIcon implements ToolTipIcon {

    ToolTipOverlayIcon(Icon icon) {
      // Adds the lock-changed overlay that marks unsaved changes.
      super(icon, IconLibrary.treeOverlayLockChanged);
    }

    @Override
    public String getToolTipText() {
      // No tooltip text is given for the unsaved icon.
      return null;
    }
  }

  /**
   * Auxiliary control for media tab providing the data processing
   * and modifiable aspects.
   */
  private class MediaTabControl implements AuxiliaryControl {

    private final AspectMap _aspects;
    private final MediaTabModifiable _modifiable;

    MediaTabControl() {
      _aspects = new AspectMap();
      _aspects.put(DataProcessing.TYPE, new MediaTabDataProcessing());
      _modifiable = new MediaTabModifiable();

      _aspects.put(Modifiable.TYPE, _modifiable);
    }

    @SuppressWarnings("unchecked")
    public <T> T getAspect(AspectType<T> aspect) {
      // Safe because each aspect is stored under its own type key in the constructor.
      return _aspects.get(aspect);
    }

    void notifyModification() {
      _modifiable.notifyModification();
    }
  }

  /**
   * Slim implementation of data processing for the auxiliary control.
   */
  private class MediaTabDataProcessing extends DataProcessing.Adapter {
    @Override
    public void setEnabled(boolean enable) {
      // Enabling means the media is now locked; the reload request makes the views pick up the new
      // lock state.
      _lockState = enable;
      _processor.process(MediaApplicationHandler.reload(_media));

      // If media were unlocked reset modify state.
      if (!enable) {
        beModified(false);
      }

      // simply trigger refresh of icon and plugins.
      _rootMultiAppTab.setAppearance(createAppearance());
    }

    @Override
    public void store() {
      // Saving only happens while locked; otherwise nothing is stored and the modify state stays
      // as it is.
      if (_media.isLocked()) {
        for (MediaSubTab subTab : _subTabs) {
          final MediaFileAccessor accessor = subTab.getSpec().getAccessor();
          final ModificationContext context = accessor.getContext();

          // If context can't be modified skip to next.
          if (context == null || !context.canModify()) {
            continue;
          }

          // Save contexts that are modified or have no modify state.
          if (!context.supportsModifyState() || context.isModified()) {
            context.save();
          }
        }

        // everything saved -> reset modify state.
        beModified(false);
        _rootMultiAppTab.setAppearance(createAppearance());
      }
    }
  }

  /**
   * Modifiable aspect of MediaTabControl, notifying listeners
   * about modifications.
   */
  private class MediaTabModifiable implements Modifiable {
    /**
     * Copy-on-write lets listeners be added or removed while another thread is notifying them.
     */
    private final CopyOnWriteArrayList<SignalListener> _signalListeners;

    MediaTabModifiable() {
      _signalListeners = new CopyOnWriteArrayList<SignalListener>();
    }

    public boolean isModified() {
      return _modifyState;
    }

    @Override
    public void addModificationListener(SignalListener listener) {
      // addIfAbsent keeps duplicates out, so a listener is called once per change.
      _signalListeners.addIfAbsent(listener);
    }

    @Override
    public void removeModificationListener(SignalListener listener) {
      _signalListeners.remove(listener);
    }

    void notifyModification() {
      for (SignalListener signalListener : _signalListeners) {
        signalListener.onEvent();
      }
    }
  }

  /**
   * Small internal wrapper class for spec tab tuple.
   */
  private static class MediaSubTab {
    private final MediaSubTabDefinition _spec;
    private final ApplicationTab<?> _tab;

    MediaSubTab(MediaSubTabDefinition spec, ApplicationTab<?> tab) {
      _spec = spec;
      _tab = tab;
    }

    public MediaSubTabDefinition getSpec() {
      return _spec;
    }

    public ApplicationTab<?> getTab() {
      return _tab;
    }
  }
}
