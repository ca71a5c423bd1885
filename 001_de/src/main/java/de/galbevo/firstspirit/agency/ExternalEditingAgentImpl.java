/*
 * Writes an editable's content into a uniquely named temporary file, opens that file with the
 * operating system, and polls the file's modification time so edits can be written back into the
 * editable, either automatically or when the user asks. Each open edit is a HandleImpl keyed by a
 * random UUID in a concurrent map that is shared by the polling task, the dialog and getHandles. A
 * handle enters that map only after its asynchronous load succeeds. At that point its baseline
 * timestamp is recorded, it is shown in the dialog, and the file is opened. The polling task
 * starts with the first observed handle and is cancelled when the last one is removed. The dialog
 * lists the open handles and lets the user store them, store and close them, or dismiss them.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.AsyncCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ExternalEditingAgentImpl implements ExternalEditingAgent {

  /**
   * Passed to the scheduler as both the initial delay and the period between refresh rounds.
   */
  private static final long OBSERVER_INTERVAL = 500;

  private final SpecialistsBroker _broker;
  /**
   * Holds only handles whose load has succeeded, because startObserving is the only place that
   * puts entries here.
   */
  private final Map<String, HandleImpl> _handles;
  /**
   * Read by every handle's refresh on each polling round; starts out true and is flipped by the
   * dialog's checkbox.
   */
  private boolean _autoSave;
  /**
   * Null whenever no handle is being observed; startObserving and stopObserving create and cancel
   * it.
   */
  private ScheduledFuture<?> _observer;
  private ExternalEditingDialog _externalEditingDialog;

  public ExternalEditingAgentImpl(final SpecialistsBroker broker) {
    _broker = broker;
    _autoSave = true;
    _handles = new ConcurrentHashMap<String, HandleImpl>();
  }

  /**
   * Returns the handle at once, before the asynchronous load finishes, so getHandles and the
   * dialog see it only after onSuccess runs. The temp file is named after the UUID, e.g.
   * "<uuid>.xml" for the extension "xml".
   */
  public Handle startEditing(final Editable editable) {
    String uuid = null;

    // Starting from null forces at least one draw, and further draws happen only if the UUID
    // already keys a live handle.
    while (uuid == null || _handles.containsKey(uuid)) {
      uuid = UUID.randomUUID().toString();
    }

    final File tempFile = FileUtilities.createTempFile(uuid + '.' + editable.getExtension());
    final HandleImpl handle = new HandleImpl(uuid, editable, tempFile);

    try {
      final FileOutputStream out = new FileOutputStream(tempFile);
      editable.load(out, new AsyncCallback() {

        @Override
        public void onSuccess() {
          // The baseline timestamp is taken after the load has written the file, so the load's own
          // write is not reported as a user change.
          handle.onAfterLoad();
          startObserving(handle);
          startEditing(handle);
          IoUtil.safeClose(out);
        }

        @Override
        public void onFailure(Throwable t) {
          IoUtil.safeClose(out);
          Logging.logError("Failure loading editable", t, ExternalEditingAgentImpl.class);
        }
      });
    } catch (IOException e) {
      // Only the FileOutputStream constructor can throw here, and its exception is rethrown
      // unchecked.
      throw new IoError(e);
    }

    return handle;
  }

  /**
   * Filters the live handles by comparing each editable's model with the given one; the result is
   * a new list that is empty when nothing matches.
   */
  public Collection<Handle> getHandles(Object model) {
    final List<Handle> handles = new ArrayList<Handle>();

    for (final HandleImpl handle : _handles.values()) {
      final Editable editable = handle.getEditable();

      if (NullSafe.equal(model, editable.getModel())) {
        handles.add(handle);
      }
    }

    return handles;
  }

  /**
   * Resolves the canonical path and asks the OS agent to open it through GuiUtil.execute; an
   * IOException from path resolution surfaces inside that runnable as an IoError.
   */
  private void startEditing(final HandleImpl handle) {
    GuiUtil.execute(new Runnable() {
      public void run() {
        try {
          final String canonicalPath = handle.getFile().getCanonicalPath();
          _broker.requireSpecialist(OSAgent.TYPE).openFile(canonicalPath);
        } catch (IOException e) {
          throw new IoError(e);
        }
      }
    });
  }

  /**
   * Registers the handle and adds it to the dialog, which makes the dialog visible. It then starts
   * one shared task that calls refresh on every current handle each round.
   */
  private void startObserving(final HandleImpl handle) {
    _handles.put(handle.getUUID(), handle);
    getDialog().add(handle);

    if (_observer == null) {
      _observer = GuiUtil.scheduleWithFixedDelay(new Runnable() {
        public void run() {
          for (HandleImpl handle : _handles.values()) {
            handle.refresh();
          }
        }
      }, OBSERVER_INTERVAL, OBSERVER_INTERVAL);
    }
  }

  /**
   * Once the map is empty, the task is cancelled with interruption and the field is cleared, so
   * the next startObserving creates a fresh task.
   */
  private void stopObserving(final HandleImpl handle) {
    _handles.remove(handle.getUUID());
    getDialog().remove(handle);

    if (_handles.isEmpty()) {
      final ScheduledFuture<?> observer = _observer;
      if (observer != null) {
        observer.cancel(true);
      }
      _observer = null;
    }
  }

  private void setAutoSaveEnabled(final boolean enabled) {
    _autoSave = enabled;
  }

  /**
   * Created lazily on first use and owned by the application window obtained from the UI agent.
   */
  private ExternalEditingDialog getDialog() {
    if (_externalEditingDialog == null) {
      final Window applicationWindow = _broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
      _externalEditingDialog = new ExternalEditingDialog(applicationWindow, _broker);
    }

    return _externalEditingDialog;
  }

  /**
   * Represents one edit session; a _lastModified value of -1 means loading has not finished, and
   * until then refresh ignores the file.
   */
  private class HandleImpl implements ExternalEditingAgent.Handle {

    private final String _uuid;
    private final Editable _editable;
    private final File _file;
    /**
     * Listeners are stored only as weak keys, with unused values, so registering a listener does
     * not keep it alive; the map is created on the first addListener.
     */
    private WeakHashMap<Listener, Object> _listeners;
    private long _lastModified;
    private boolean _modified;

    HandleImpl(final String uuid, final Editable editable, final File file) {
      _uuid = uuid;
      _editable = editable;
      _file = file;
      _lastModified = -1;
    }

    public void onAfterLoad() {
      _lastModified = _file.lastModified();
      _modified = false;
    }

    public String getUUID() {
      return _uuid;
    }

    public Editable getEditable() {
      return _editable;
    }

    public File getFile() {
      return _file;
    }

    public boolean isModified() {
      return _modified;
    }

    /**
     * Notifies only on a real transition, so refresh rounds that find no change stay silent.
     */
    private void beModified(final boolean modified) {
      if (_modified != modified) {
        _modified = modified;
        notifyModification();
      }
    }

    public void store() {
      store(false);
    }

    /**
     * Passes the whole temp file to the editable and then clears the modified flag. An IOException
     * is rethrown as IoError, and the stream is closed in finally even when the store fails.
     */
    private void store(final boolean autoSave) {
      FileInputStream in = null;
      try {
        final FileInputStream in2 = new FileInputStream(_file);
        in = in2;
        _editable.store(in2, autoSave);
        beModified(false);
      } catch (IOException e) {
        throw new IoError(e);
      } finally {
        IoUtil.safeClose(in);
      }
    }

    /**
     * Unregistering first may hide the dialog and stop polling; listeners are told onClose
     * afterwards.
     */
    public void close() {
      stopObserving(this);
      Logging.logDebug("Closed handle: " + getUUID(), ExternalEditingAgentImpl.class);
      if (_listeners != null) {
        for (final Listener listener : _listeners.keySet()) {
          listener.onClose();
        }
      }
    }

    public void addListener(final Listener listener) {
      if (_listeners == null) {
        _listeners = new WeakHashMap<Listener, Object>();
      }

      _listeners.put(listener, null);
    }

    /**
     * Example: with a baseline of 1000 and a file timestamp of 1500, the handle is marked modified
     * and the baseline becomes 1500. With autosave on, store(true) then clears the flag again, so
     * listeners receive two notifications for that one change.
     */
    void refresh() {
      final long lastModified = _file.lastModified();
      if (_lastModified != -1 && _lastModified != lastModified) {
        beModified(true);
        _lastModified = lastModified;

        if (_autoSave) {
          store(true);
        }
      }
    }

    /**
     * Listener notification runs on whatever thread called beModified; only the dialog update is
     * moved onto the event dispatch thread.
     */
    private void notifyModification() {
      Logging.logDebug("Modified handle: " + getUUID(), ExternalEditingAgentImpl.class);
      if (_listeners != null) {
        for (final Listener listener : _listeners.keySet()) {
          listener.onModification();
        }
      }

      getDialog().onModification();
    }
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////
  // ////// DIALOG ///////////////////////////////////////////////////////////////////////////////
  // /////////////////////////////////////////////////////////////////////////////////////////////

  private class ExternalEditingDialog extends SelfDisposingDialog {

    /**
     * The list's elements are HandleImpl objects; the renderer and getSelectedHandles rely on this
     * and cast them.
     */
    private final DefaultListModel _listModel;
    private final JList _list;

    ExternalEditingDialog(final Window owner, final SpecialistsBroker broker) {
      super(owner);

      // Closing is handled by the windowClosing listener added at the end of the constructor.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      
      final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

      setTitle(localizationAgent.getMessage("fs-resource.fs.client.action.ExternEditAction.OpenContentsDialog_Title"));

      final JPanel container = new JPanel(new BorderLayout(10, 10));
      container.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

      final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      final JButton saveLocalCopyAndClose = new JButton(localizationAgent.getMessage("de.galbevo.firstspirit.client.template.saveLocalCopyAndClose"));
      // All three buttons start disabled and are enabled by the selection listener below.
      saveLocalCopyAndClose.setEnabled(false);
      saveLocalCopyAndClose.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          for (final HandleImpl handle : getSelectedHandles()) {
            handle.store(false);
            handle.close();
          }
        }
      });
      buttons.add(saveLocalCopyAndClose);

      final JButton saveLocalCopy = new JButton(localizationAgent.getMessage("de.galbevo.firstspirit.client.template.saveLocalCopy"));
      saveLocalCopy.setEnabled(false);
      saveLocalCopy.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          for (final HandleImpl handle : getSelectedHandles()) {
            handle.store(false);
          }
        }
      });
      buttons.add(saveLocalCopy);

      final JButton dismissLocalCopy = new JButton(localizationAgent.getMessage("de.galbevo.firstspirit.client.template.dismissLocalCopy"));
      dismissLocalCopy.setEnabled(false);
      dismissLocalCopy.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          for (final HandleImpl handle : getSelectedHandles()) {
            handle.close();
          }
        }
      });
      buttons.add(dismissLocalCopy);
      container.add(buttons, BorderLayout.NORTH);

      _listModel = new DefaultListModel();
      _list = new JList(_listModel);
      _list.setCellRenderer(new HandleRenderer(broker));
      _list.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          // Intermediate adjusting events are skipped, so the buttons update once per finished
          // selection.
          if (!e.getValueIsAdjusting()) {
            final boolean anythingSelected = _list.getSelectedValue() != null;
            saveLocalCopyAndClose.setEnabled(anythingSelected);
            saveLocalCopy.setEnabled(anythingSelected);
            dismissLocalCopy.setEnabled(anythingSelected);
          }
        }
      });
      container.add(new WheelingScrollPane(_list), BorderLayout.CENTER);

      // The box starts from the current flag, and each click flips the shared flag.
      final JCheckBox autoSave = new JCheckBox(localizationAgent.getMessage("de.galbevo.firstspirit.client.template.autosaveChanges"), _autoSave);
      autoSave.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          setAutoSaveEnabled(!_autoSave);
        }
      });
      container.add(autoSave, BorderLayout.SOUTH);

      add(container);
      pack();

      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          // With no handles, the dialog simply hides. Otherwise the user is asked a yes/no
          // question: yes closes every handle and hides the dialog, while no leaves everything
          // open.
          if (_handles.isEmpty()) {
            setVisible(false);
          } else {
            RequestOperation requestOperation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
            requestOperation.setKind(RequestOperation.Kind.QUESTION);
            final RequestOperation.Answer yes = requestOperation.addYes();
            requestOperation.addNo();

            final RequestOperation.Answer answer1 = requestOperation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client_DiscardAllOpenFilesMsg"));

            if (yes.equals(answer1)) {
              // Closing removes entries from the map during this loop; that is allowed because
              // ConcurrentHashMap iterators are weakly consistent and never throw
              // ConcurrentModificationException.
              for (final HandleImpl handle : _handles.values()) {
                handle.close();
              }
              setVisible(false);
            }
          }
        }
      });
    }

    /**
     * Returns the selected handles in list order, or an empty list when nothing is selected.
     */
    private List<HandleImpl> getSelectedHandles() {
      final List<HandleImpl> handles = new ArrayList<HandleImpl>();

      for (final Object value : _list.getSelectedValues()) {
        handles.add((HandleImpl) value);
      }

      return handles;
    }

    /**
     * Adding the first handle makes the dialog visible again after an earlier hide.
     */
    void add(final HandleImpl handle) {
      _listModel.addElement(handle);
      if (!isVisible()) {
        setVisible(true);
      }
    }

    /**
     * Removing the last handle hides the dialog.
     */
    void remove(final HandleImpl handle) {
      _listModel.removeElement(handle);
      if (_listModel.isEmpty()) {
        setVisible(false);
      }
    }

    /**
     * Sets the same model again on the event dispatch thread so the list re-renders its cells and
     * shows the changed modification icons.
     */
    public void onModification() {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        public void run() {
          _list.setModel(_listModel);
        }
      });
    }
  }

  private static class HandleRenderer extends DefaultListCellRenderer {

    private final SpecialistsBroker _broker;

    public HandleRenderer(final SpecialistsBroker broker) {
      super();
      _broker = broker;
    }

    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      if (value instanceof HandleImpl) {
        final HandleImpl handle = (HandleImpl) value;
        final Editable editable = handle.getEditable();
        final Object model = editable.getModel();
        // The icon and the display name both come from the UI control that belongs to the
        // editable's model.
        final EditorialViewControlAgent.UIControl control = _broker.requireSpecialist(EditorialViewControlAgent.TYPE).requireControl(model);
        final Icon icon = control.getIcon();

        // A modified handle gets the lock-changed overlay on top of its icon, or the overlay alone
        // when the control has no icon.
        if (handle.isModified()) {
          if (icon != null) {
            setIcon(IconLibrary.getCachedOverlay(icon, IconLibrary.treeOverlayLockChanged));
          } else {
            setIcon(IconLibrary.treeOverlayLockChanged);
          }
        } else {
          setIcon(icon);
        }

        // Produces text such as "Control - Editable - <uuid>.xml", joining the control name,
        // editable name and temp file name.
        setText(control.getDisplayName() + " - " + editable.getDisplayName() + " - " + handle.getFile().getName());
      }

      return this;
    }
  }
}
