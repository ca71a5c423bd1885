/*
 * Wraps one repository element as a node of the client's tree and runs the editing operations on
 * it: lock, save, unlock with an optional revision comment, delete, rename, drag-and-drop copy,
 * move and link, and preview. The node does not hold the element itself, only an IDProviderRef
 * with id, store and hash, and getStoreElement fetches the live element again on each call. Most
 * state-changing calls first resolve getChiefElement and hand the work to that node, so a group of
 * nodes shares one lock-and-save cycle. Per-element editing work goes to the UI controls of the
 * EditorialViewControlAgent. Results reach registered GuiStoreElementListeners and the action
 * event system. setGuiHost must be called before most methods, because getHost throws while no
 * host is set.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.ContextProvider;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.ServerActionNotFoundException;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.CopyProgress;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.ElementValidationReport;
import de.galbevo.firstspirit.agency.ElementValidationReportsException;
import de.galbevo.firstspirit.agency.ExternalEditingAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.UndeleteAgent;
import de.galbevo.firstspirit.agency.ValidationAgent;
import de.galbevo.firstspirit.agency.ViewFocus;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.EditorIdentifiers;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.Localizables;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.dialog.StoreElementListDialog;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.Previewable.DisplayLogMode;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPage;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.PreviewLogComponent;
import de.galbevo.firstspirit.client.gui.tree.store.sitestore.GuiPageRefFolder;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.common.gui.ServerActionProgressDialog;
import de.galbevo.firstspirit.impl.access.GuiScriptContextImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.reference.ReferenceUtil;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ChannelIdentifier;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import java.awt.Color;
import java.awt.Frame;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * <p>Base class for all GUI tree nodes, wrapping access objects.</p>
 *
 * <p>Subclasses should override wrapper methods for all relevant extended API
 * access method.</p>
 *
 * <p>Additionally, subclasses should override the methods defined in
 * <code>GuiStoreElement</code>.</p>
 */
public abstract class AbstractGuiStoreElement implements GuiStoreElement, ContextProvider {
  /**
   * Passed as the logging category to every Logging call in this class and its nested classes.
   */
  private static final Class<?> LOGGER = AbstractGuiStoreElement.class;

  public static final String ACTION_NEW_LEAF_TEXT_PROPERTY = "ACTION_NEW_LEAF_TEXT";
  public static final String ACTION_NEW_LEAF_TOOLTIP_PROPERTY = "ACTION_NEW_LEAF_TOOLTIP";
  public static final String ACTION_NEW_LEAF_ICON_PROPERTY = "ACTION_NEW_LEAF_ICON";
  public static final String ACTION_NEW_NODE_TEXT_PROPERTY = "ACTION_NEW_NODE_TEXT";
  public static final String ACTION_NEW_NODE_TOOLTIP_PROPERTY = "ACTION_NEW_NODE_TOOLTIP";

  /**
   * Reassigned only by setStoreElement. It holds the id, store and creation-time hash of the
   * element, and the element is looked up through it on each access.
   */
  private IDProviderRef _idProviderRef;
  /**
   * Returned as is by getIcon, and used by getStoreElementIcon when StoreElementIcons has no icon
   * for the element or no element can be fetched.
   */
  private Icon _icon;
  private String _helpKey;
  /**
   * Null until setGuiHost is called. getHost throws while it is null, but _getHost, selectNode and
   * hasForeignLock read it directly and tolerate null.
   */
  private GuiHost _host;
  /**
   * One shared placeholder value for every entry in the listener cache, which is used only as a
   * set of listener keys.
   */
  private static final Object LISTENER = new Object();
  /**
   * Its keys are the registered listeners. Every notification loop below iterates keys() and skips
   * null keys before calling a listener.
   */
  private final WeakKeyCache<GuiStoreElementListener, Object> _guiElementListener;
  private boolean _dragOverTargetEnabled;
  /**
   * May be injected through setActionProcessor. Otherwise getActionProcessor fills it lazily from
   * LookUp on first use.
   */
  private ActionProcessor _actionProcessor;

  /**
   * Whether the data has been saved since the element was locked.
   */
  private boolean _saved;
  /**
   * Created and registered with the ActionEventsAgent when notifyLockStatusChanged reports a lock.
   * It is unregistered and set back to null when an unlock is reported, so view events are
   * followed only while this node is locked.
   */
  private ViewEventsHandler _viewEventsHandler;

  /**
   * Set by ensureLockAndBeChanged and cleared by beUnchanged after a store or on unlock. It is
   * volatile and is also read through another node's reference in hasChanges(IDProvider).
   */
  private volatile boolean _changed;
  /**
   * Registered with the element's UI control as an auxiliary control while the node is locked.
   * beModified flags it, so changes made outside the view controls, such as a rename under an
   * existing lock, show up as modifications.
   */
  private final ModificationControl _modificationControl;
  /**
   * Non-null only while an auxiliary registration is active. updateControlRegistration cancels it
   * and replaces it.
   */
  private EditorialViewControlAgent.ControlRegistration _modificationControlRegistration;

  /**
   * The element must be non-null and an IDProvider, because IDProviderRef.create casts it and
   * reads its hash, id, store and deleted state right away.
   */
  protected AbstractGuiStoreElement(StoreElement storeElement, Icon icon, String helpKey) {
    _idProviderRef = IDProviderRef.create(storeElement);
    _icon = icon;
    _helpKey = helpKey;
    _guiElementListener = new WeakKeyCache<GuiStoreElementListener, Object>();
    _modificationControl = new ModificationControl();
  }

  /**
   * Maps any store element to the tree node the host keeps for it. This depends on _host being set
   * and is used by every recursive child walk below.
   */
  public GuiStoreElement getGuiStoreElement(StoreElement e) {
    return _host.getGuiStoreElement(e);
  }

  public void setGuiHost(GuiHost value) {
    _host = value;
  }

  /**
   * Fails fast with IllegalStateException so that callers which need dialogs, bundles or services
   * never work with a missing host.
   */
  public GuiHost getHost() {
    if (_host == null) {
      throw new IllegalStateException("host not set");
    }
    return _host;
  }

  /**
   * Builds a broker from the current host on every call, so specialists always resolve against the
   * host that is set now.
   */
  protected final SpecialistsBroker getBroker() {
    return GuiHostDelegatingSpecialistsBroker.from(getHost());
  }

  protected final EditorialViewControlAgent getControlAgent() {
    // Supplies the UI control for an element. Every change check, lifecycle hook and refresh in
    // this class goes through the controls it returns.
    return getBroker().requireSpecialist(EditorialViewControlAgent.TYPE);
  }

  public void setActionProcessor(ActionProcessor processor) {
    _actionProcessor = processor;
  }

  /**
   * Lazily falls back to the global ActionProcessor from LookUp when none was injected, and caches
   * it. Note that preview() looks up its own processor instead of using this one.
   */
  public ActionProcessor getActionProcessor() {
    if (_actionProcessor == null) {
      _actionProcessor = LookUp.getNotNull(ActionProcessor.class);
    }
    return _actionProcessor;
  }

  /**
   * Unlike getHost, this returns null when no host is set, for callers that must handle a missing
   * host themselves.
   */
  protected GuiHost _getHost() {
    return _host;
  }

  /**
   * An element that provides its own script context is asked directly with the given host.
   * Otherwise the context is built from this node's own host through getHost(), not from the host
   * argument.
   */
  public GuiScriptContext getScriptContext(GuiHost host, Script script) {
    StoreElement storeElement = getStoreElement();
    if (storeElement instanceof ContextProvider) {
      return ((ContextProvider)storeElement).getScriptContext(host, script);
    } else {
      return GuiScriptContextImpl.createContext(getHost(), script, storeElement);
    }
  }

  /**
   * Selects this node.
   */
  public boolean selectNode() {
    // With no host there is nothing to navigate, and the method reports success without moving the
    // selection.
    if (_host == null) {
      return true;
    }
    return _host.gotoNode(this);
  }

  /**
   * Empty hook; subclasses may react to lock failures here.
   */
  public void handleLockException(LockException ex) {
  }

  public Icon getIcon() {
    return _icon;
  }

  /**
   * Prefers the element-specific icon from StoreElementIcons. It falls back to the constructor
   * icon when the element cannot be fetched or has no icon of its own.
   */
  protected Icon getStoreElementIcon() {
    IDProvider element = getStoreElement();
    if (element != null) {
      ImageIcon icon = StoreElementIcons.getIcon(element);
      if (icon != null) {
        return icon;
      }
    }
    return _icon;
  }

  /**
   * Removes a media node whose content could not be created. Drop handling calls it with false and
   * skips the confirmation. A lock taken here is released in finally unless deletion succeeded or
   * a lock or deletion error shows the lock is not ours to release. Afterwards the host moves to
   * the parent and the parent is refreshed.
   */
  public boolean deleteOnEmptyMedia(boolean showConfirmDialog) {
    // The node unlocks afterwards only if it was unlocked on entry, so a lock that already
    // belonged to the user is left alone.
    boolean mustUnlockAfterDelete = !isLocked();
    try {
      // showConfirmDialog param is set to false for Drag&Drop-Handling

      if (showConfirmDialog && !_confirmDeleteEmptyMedia()) {
        return false;
      }

      if (mustUnlockAfterDelete) {
        setLock(true, true);
      }

      // The parent is read before deletion so the host can move the selection there once the
      // element is gone.
      GuiStoreElement parent = getParent();
      final boolean result = _delete();

      // A deleted element has nothing left to unlock, so the finally block is told to skip.
      if (result) {
        mustUnlockAfterDelete = false;
      }

      getHost().gotoNode(parent);
      parent.refresh();
      return result;
    } catch (IOException e) {
      Logging.logError("delete - " + e, e, LOGGER);
      CMSDialog.showErrorDialog(getHost().getMasterFrame(), e.toString());
    } catch (LockException e) {
      // - die LockException nicht mit einem remove lock beantworten
      mustUnlockAfterDelete = false;

      // The message is filled with "label (ID=n)" and the login name of the user who holds the
      // lock.
      String user = e.getUserLoginName();
      String nodemsg = getLabel() + " (ID=" + getId() + ")";
      String msg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedByMsg", new String[]{nodemsg, user});
      CMSDialog.showInfoDialog(getHost().getMasterFrame(),
                               getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
    } catch (ElementDeletedException e) {
      // The element was already removed by someone else, so there is no lock of ours to release.
      mustUnlockAfterDelete = false;
      CMSDialog.showInfoDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeWasDeleted"));
    } finally {
      // Only a lock taken by this method is released, and errors during that release are ignored.
      if (mustUnlockAfterDelete) {
        try {
          setLock(false, true);
        } catch (Exception ignore) {
        }
      }
    }
    // Reached only after a handled exception, or from the handled cases that did not return
    // earlier.
    return false;
  }

  /**
   * Asks for confirmation first and takes a recursive lock only after the user agreed. If the lock
   * cannot be obtained, the method returns false. The finally block then tries an unlock, which is
   * a no-op because the private setLock acts only when the lock state differs.
   */
  public boolean delete() {
    boolean mustUnlockAfterDelete = !isLocked();
    try {
      if (confirmDelete()) {
        if (mustUnlockAfterDelete) {
          setLock(true, true);
          if (!isLocked()) {
            return false;
          }
        }

        // If _delete reports success, the finally block leaves the deleted element alone. A false
        // result keeps the unlock pending.
        final boolean result = _delete();
        if (result) {
          mustUnlockAfterDelete = false;
        }
        return result;
      }
    } catch (IOException e) {
      Logging.logError("delete - " + e, e, LOGGER);
      CMSDialog.showErrorDialog(getHost().getMasterFrame(), e.toString());
    } catch (WorkflowLockException e) {
      // A workflow lock shows the host's localized message and resets the status bar. Since
      // mustUnlockAfterDelete stays unchanged here, the finally block still tries to release a
      // lock taken above.
      String msg = getHost().getLocalizedMessage(e);
      CMSDialog.showInfoDialog(msg);
      _host.setStatus(GuiHost.STATUS_DEFAULT);
    } catch (LockException e) {
      // - die LockException nicht mit einem remove lock beantworten
      mustUnlockAfterDelete = false;

      String user = e.getUserLoginName();
      String nodemsg = getLabel() + " (ID=" + getId() + ")";
      String msg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedByMsg", new String[]{nodemsg, user});
      CMSDialog.showInfoDialog(getHost().getMasterFrame(),
                               getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
    } catch (ElementDeletedException e) {
      mustUnlockAfterDelete = false;
      CMSDialog.showInfoDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeWasDeleted"));
    } finally {
      if (mustUnlockAfterDelete) {
        try {
          setLock(false, true);
        } catch (Exception ignore) {
        }
      }
    }
    return false;
  }

  /**
   * Only an explicit OK counts as consent. Cancel or closing the dialog returns false.
   */
  protected boolean _confirmDeleteEmptyMedia() {
    int res = CMSDialog.showOkCancelDialog(
            getHost().getMasterFrame(),
            getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_InformationMsg"),
            getHost().getResourceBundle().getString("fs-resource.fs.client.action.ObjectMediaNotCreated", getLabel()));
    return res == CMSDialog.OK;
  }

  /**
   * The reference check decides between two flows. With no references and nothing hidden, the user
   * gets a plain OK/Cancel. Otherwise project admins may still confirm, while other users only get
   * the reference list and the method returns false. Example: a page referenced by one visible
   * page and one element the user may not see has missingCanSeePermission set, so a non-admin sees
   * the list and deletion stops.
   */
  public boolean confirmDelete() {
    AtomicBoolean missingCanSeePermission = new AtomicBoolean(false);
    List<IDProvider> incoming = getIncomingReferences(missingCanSeePermission);
    StoreElement element = getStoreElement();
    if (element != null) {
      // ignore self reference (i.e. imagemap, metatag)
      Iterator<IDProvider> iterator = incoming.iterator();
      while (iterator.hasNext()) {
        if (element.equals(iterator.next())) {
          iterator.remove();
        }
      }
    }

    // Hidden references count too. An empty visible list still leads to the reference flow when
    // any reference could not be resolved or was forbidden.
    if (incoming.isEmpty() && !missingCanSeePermission.get()) {
      int res = CMSDialog.showOkCancelDialog(getHost().getMasterFrame(),
                                             getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ConfirmMsg"),
                                             getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ConfirmDeleteObjectMsg", getGuiStoreElementLogString()));
      return res == CMSDialog.OK;
    } else {
      Project project = getHost().getProject();
      // Checked only when assertions are enabled. The admin check below needs a project.
      assert project != null;

      if (getHost().getUserService().getUser().isProjectAdmin(project)) {
        int result = CMSDialog.showQuestionDialog(getHost().getMasterFrame(),
                                                  getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ConfirmMsg"),
                                                  getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ConfirmDeleteReferencedMsg", getLabel()),
                                                  getHost().getResourceBundle().getString("global_Yes"),
                                                  getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ShowReferences"),
                                                  getHost().getResourceBundle().getString("global_No"));
        if (result == CMSDialog.YES) {
          return true;
        }

        // The middle button, "show references", returns a value other than YES, NO or CANCEL. The
        // list is shown and false is returned, so the user has to start the delete again.
        if (result != CMSDialog.NO && result != CMSDialog.CANCEL) {
          showReferences(missingCanSeePermission, incoming);
        }
      } else {
        showReferences(missingCanSeePermission, incoming);
      }
      return false;
    }
  }

  /**
   * @return Never <code>null</code>.
   */
  protected final List<IDProvider> getIncomingReferences(AtomicBoolean missingCanSeePermission) {
    // The element's own references are always collected. For a non-folder, the direct children's
    // references are added as well, so references into an element's sub-parts also block deletion.
    // The list is mutable when an element exists, which confirmDelete needs for removal. The
    // immutable empty list is returned only when no element exists, and then confirmDelete skips
    // its removal loop.
    StoreElement element = getStoreElement();
    if (element != null) {
      List<IDProvider> incomingElements = getIncomingReferences(missingCanSeePermission, element);
      if (!isFolder()) {
        for (IDProvider child : element.getChildren(IDProvider.class)) {
          incomingElements.addAll(getIncomingReferences(missingCanSeePermission, child));
        }
      }
      return incomingElements;
    }
    return Collections.emptyList();
  }

  /**
   * @param element element to retrieve incoming reference elements for
   * @return list of referenced elements
   */
  protected List<IDProvider> getIncomingReferences(AtomicBoolean missingCanSeePermission, StoreElement element) {
    // Each incoming reference is resolved in the GUI language. Entries that resolve to null or
    // throw AccessSecurityException are left out of the list but set the shared flag, so callers
    // know the list is incomplete.
    List<IDProvider> elements = new ArrayList<IDProvider>();
    for (ReferenceEntry ref : element.getIncomingReferences()) {
      try {
        IDProvider storeElement = ReferenceUtil.getReferencedElement(ref, getHost().getGuiLanguage());
        if (storeElement != null) {
          elements.add(storeElement);
        } else {
          Logging.logWarning("couldn't get referenced object: " + ref, LOGGER);
          missingCanSeePermission.set(true);
        }
      } catch (AccessSecurityException e) {
        missingCanSeePermission.set(true);
      }
    }
    return elements;
  }

  /**
   * Produces text such as "Home (ID=42)". Without a fetchable element only the label is returned.
   */
  public String getGuiStoreElementLogString() {
    String logString = getLanguageSpecificLabel();
    IDProvider storeElement = getStoreElement();
    if (storeElement != null) {
      logString += " (ID=" + storeElement.getId() + ')';
    }
    return logString;
  }

  /**
   * The dialog receives the visible references, whether some were hidden, and whether this node
   * belongs to the template store.
   */
  protected final void showReferences(AtomicBoolean missingCanSeePermission, List<IDProvider> storeElements) {
    final String title = getHost().getResourceBundle().
            getString("fs.client.gui.tree.store.AbstractGuiStoreElement_ObjectReferencedTitle");
    final String label = getHost().getResourceBundle().
            getString("fs.client.gui.tree.store.AbstractGuiStoreElement_ObjectReferencedMsg");
    new StoreElementListDialog(getHost(), title, label, storeElements, missingCanSeePermission.get(),
                               getStoreType() == Store.Type.TEMPLATESTORE, false);
  }

  /**
   * Deletes on the server and then offers the element to the UndeleteAgent. requestSpecialist may
   * return null, and then undelete registration is skipped. The method reports true even when no
   * element could be fetched.
   */
  protected boolean _delete() throws IOException, LockException {
    IDProvider storeElement = getStoreElement();
    if (storeElement != null) {
      storeElement.delete();
      UndeleteAgent undeleteAgent = getBroker().requestSpecialist(UndeleteAgent.TYPE);
      if (undeleteAgent != null) {
        undeleteAgent.add(storeElement);
      }
    }
    return true;
  }

  /**
   * Non-chief nodes report their chief's state. Only a locked chief can have changes: first its
   * own element is checked, then, under a recursive edit lock, every descendant returned by
   * getChildren(..., true).
   */
  public boolean hasChanges() {
    GuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return false;
    }
    if (!equals(chiefElement)) {
      return chiefElement.hasChanges();
    }

    IDProvider element = getStoreElement();
    if (isLocked() && element != null) {
      if (hasChanges(element)) {
        return true;
      }
      if (isEditLockRecursive()) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          if (hasChanges(child)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public final boolean hasOwnChanges() {
    IDProvider element = getStoreElement();
    return isLocked() && element != null && hasChanges(element);
  }

  /**
   * Checks the _changed flag of whatever node the host keeps for the element, which may be a
   * different instance from this one. After that it asks the element's UI control. An element
   * without a control counts as unchanged.
   */
  private boolean hasChanges(IDProvider element) {
    GuiStoreElement guiElement = getGuiStoreElement(element);
    if (guiElement instanceof AbstractGuiStoreElement && ((AbstractGuiStoreElement)guiElement)._changed) {
      return true;
    } else {
      EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
      if (control != null && control.isModified()) {
        return true;
      }
    }
    return false;
  }

  public final void save() {
    // Saves with no comment, and saves children only when the edit lock is recursive.
    save(null, isEditLockRecursive());
  }

  public final void save(String comment, boolean saveChilds) {
    // Uses a fresh, non-closing saved event, so the preview refresh in storeAndNotify may fire.
    save(comment, saveChilds, createSaveEvent(false));
  }

  /**
   * Captures the id, store type and current previewable view now, so a later onAfterSave still
   * targets the view that was open at save time.
   */
  private StoreElementSavedEvent createSaveEvent(boolean closing) {
    return new StoreElementSavedEvent(getId(), getStoreType(), true, getPreviewableView(), closing);
  }

  /**
   * Delegation to the chief always passes saveChilds true, whatever the caller asked for. The
   * chief saves only when hasChanges is true, and then runs onFinishEditing, onBeforeStore and
   * storeAndNotify in that order. A Veto runs its callback and ends with AbortException. The
   * status bar is reset in every case.
   */
  private void save(String comment, boolean saveChilds, final StoreElementSavedEvent savedEvent) {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return;
    }
    if (!equals(chiefElement)) {
      chiefElement.save(comment, true, savedEvent);
    } else if (hasChanges()) {
      getHost().setStatus(GuiHost.STATUS_WAITING);

      try {
        onFinishEditing(saveChilds);
        onBeforeStore(saveChilds);
        storeAndNotify(comment, saveChilds, savedEvent);
      } catch (Veto veto) {
        // abort action
        veto.getCallback().run();
        throw new AbortException();
      } finally {
        getHost().setStatus(GuiHost.STATUS_DEFAULT);
      }
    }
  }

  /**
   * Stores through the controls and the server, runs the after-store hooks, and refreshes the
   * preview at most once per saved event. _saved is then set for the unlock comment logic, and
   * stored notifications are sent. A validation failure shows an error, opens the first reported
   * element and throws AbortException, so _saved and the changed flags stay as they were.
   */
  private void storeAndNotify(String comment, boolean saveChilds, StoreElementSavedEvent savedEvent) {
    try {
      store(comment, saveChilds);
      onAfterStore(saveChilds);
      // The same event object is passed through delegation layers, and isFired stops a second
      // preview refresh. Closing saves skip the refresh entirely.
      if (savedEvent != null && !savedEvent.isFired() && !savedEvent.isClosing()) {
        if (onAfterSave(savedEvent.getId(), savedEvent.getStoreType(), savedEvent.getView())) {
          savedEvent.beFired();
        }
      }
      _saved = true;
      notifyElementStored(saveChilds);

    } catch (ElementValidationReportsException ex) {
      final String message = getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.pagestore.GomModuleView_OpenIssues");
      CMSDialog.showErrorDialog(GuiUtil.getActiveWindow(null), message);
      Collection<? extends ElementValidationReport> elementReports = ex.getElementReports();
      if (!elementReports.isEmpty()) {
        SpecialistsBroker broker = getBroker();
        // Only the first report is shown, together with its first language that has issues.
        ElementValidationReport elementReport = elementReports.iterator().next();
        ClientUtil.ShowCommand show = ClientUtil.show(elementReport.getElement(broker));
        MultiFormValidationReport report = elementReport.getReport(ValidationAgent.ValidationScope.SAVE);
        if (report != null) {
          Iterator<Language> iterator = report.getLanguages(broker).iterator();
          if (iterator.hasNext()) {
            Language language = iterator.next();
            UIViewAgent viewAgent = broker.requireSpecialist(UIViewAgent.TYPE);
            LanguageIdentifier identifier = viewAgent.getIdentifier(language);
            // The focus targets the language tab of the first affected language, so the editor
            // opens where the issue is.
            ViewFocus viewFocus = viewAgent.createFocus(identifier, null);
            show.focusOn(viewFocus);
          }
        }
        // Runs even when the report has no SAVE scope or no language, and then only the element is
        // shown.
        show.execute();
      }
      throw new AbortException();
    }
  }

  /**
   * Asks for focus on the element's editor tab with TREAT_INTERNAL and TRIGGER_PREVIEW, so the
   * preview updates after saving. It returns false at the first missing piece (element, control,
   * view or editor id), and then the event stays unfired. It prefers the view captured in the
   * event over the control's current aspect.
   */
  protected boolean onAfterSave(long id, Store.Type storeType, PreviewableView view) {
    IDProvider target = getStoreElement();
    if (target == null) {
      return false;
    }
    EditorialViewControlAgent.UIControl uiControl = getControlAgent().requestControl(target);
    if (uiControl == null) {
      return false;
    }
    PreviewableView previewableView = view != null ? view : uiControl.getAspect(PreviewableView.TYPE);
    if (previewableView == null) {
      return false;
    }
    EditorIdentifier editorIdentifier = EditorIdentifiers.derive(target, false, null, null, null);
    if (editorIdentifier == null) {
      return false;
    }
    View.Identifier viewIdentifier = previewableView.getIdentifier();
    EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.of(FocusEvents.Qualifier.TREAT_INTERNAL, FocusEvents.Qualifier.TRIGGER_PREVIEW);
    ViewStateActionEvent event = FocusEvents.requestOn(editorIdentifier, FocusEvents.Source.EDITOR)
            .demandElement()
            .tab(viewIdentifier)
            .focus(true)
            .qualifiers(qualifiers)
            .toEvent();
    getBroker().requireSpecialist(ActionEventsAgent.TYPE).process(event, null);
    return true;
  }

  /**
   * Persists the element on the server with the comment. Nothing happens when no element can be
   * fetched.
   */
  public void writeToServer(String comment, boolean recursive) {
    StoreElement storeElement = getStoreElement();
    if (storeElement != null) {
      storeElement.save(comment, recursive);
    }
  }

  /**
   * Only DefaultStoreElement labels can be set. The second getLanguageInfo argument is true only
   * for a non-empty name, and when no language info comes back nothing is written.
   */
  public void setLabel(Language language, String displayName) {
    StoreElement element = getStoreElement();
    if (element instanceof DefaultStoreElement) {
      LanguageInfo langInfo = ((DefaultStoreElement)element).getLanguageInfo(language, displayName != null && displayName.length() > 0);
      if (langInfo != null) {
        langInfo.setDisplayName(displayName);
      }
    }
  }

  /**
   * The base node is its own chief. A subclass that returns another node makes this one delegate
   * lock, save, change and permission state to it. Returning null turns those methods into no-ops
   * or false.
   */
  public AbstractGuiStoreElement getChiefElement() {
    return this;
  }

  /**
   * Without a host this is false. Otherwise the host's node cache decides.
   */
  public boolean hasForeignLock() {
    return _host != null && _host.getGuiStoreElementCache().hasForeignLock(this);
  }

  public boolean canRename() {
    return getStoreElement() instanceof DefaultStoreElement && canChange();
  }

  /**
   * Locks the element non-recursively if needed and shows the naming dialog. The name field is
   * editable only for elements without a uid that carry a "name" attribute. If this method took
   * the lock, the result is saved right away. Under an existing lock it is only marked modified,
   * to be saved with the editor's next save. In every case the method unlocks what it locked and
   * refreshes the tree.
   */
  public void rename() {
    IDProvider storeElement = getStoreElement();
    if (storeElement instanceof DefaultStoreElement && canRename() && isPackagePoolChangeable(true)) {
      final boolean wasLocked = storeElement.isLocked();
      try {
        try {
          if (!wasLocked) {
            storeElement.setLock(true, false);
          }

          DefaultStoreElement toRename = (DefaultStoreElement)storeElement;
          boolean hasUid = toRename.hasUid();
          // Only the presence of the "name" attribute is tested; its value is read later through
          // getName.
          boolean hasName = toRename.getAttributePublic("name") != null;
          GuiHost host = getHost();
          String chooseNameMsg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ChooseNodeNameMsg");
          boolean nameEditable = !hasUid && hasName;
          NamingNodeDialog renameDialog = new NamingNodeDialog(host, chooseNameMsg, nameEditable, hasUid);

          // if it has an uid, just add it as suggestion:
          if (hasUid) {
            // The uid is only shown as a suggestion, because the dialog was built with the name
            // field not editable in that case.
            renameDialog.setUniqueIdentifier(toRename.getUid());
          } else {
            renameDialog.setUniqueIdentifier(toRename.getName());
          }

          // add the languages:
          for (Language language : getHost().getProject().getEditorialLanguages()) {
            LanguageInfo langInfo = toRename.getLanguageInfo(language, false);
            if (langInfo != null) {
              renameDialog.setDisplayName(language, langInfo.getDisplayName());
            }
          }

          if (renameDialog.getResult()) {
            NamingNodeComponent.NamingResultProperties result = renameDialog.getResultProperties();
            for (Language language : result.getLanguages()) {
              setLabel(language, result.getDisplayName(language));
            }
            if (!hasUid && hasName) {
              // Only the name attribute is rewritten. A uid is never changed here.
              toRename.setAttributePublic("name", result.getUidSuggestion());
            }

            if (!wasLocked) {
              // Example: an element with uid "home" is saved with the comment
              // "rename$objectUid=home".
              String comment = "rename$objectUid=" + (toRename.hasUid() ? toRename.getUid() : toRename.getName());
              toRename.save(comment, false);
            } else {
              // Registers the change through the auxiliary modification control, because display
              // names changed in the store do not mark any view control as modified.
              beModified();
            }
          }
        } catch (RuntimeException e) {
          Logging.logError("rename failed", e, LOGGER);
          CMSDialog.showErrorDialog(e.toString());
        } catch (WorkflowLockException e) {
          Logging.logInfo("rename failed - element is locked (workflow)", e, LOGGER);
          String msg = getHost().getLocalizedMessage(e);
          CMSDialog.showInfoDialog(msg);
        } catch (LockException e) {
          // Uses the static CMSResourceBundle instead of the host bundle, with label and id plus
          // the login name of the lock holder.
          String msg = CMSResourceBundle.getString("de.galbevo.firstspirit.client_NodeLockedByMsg", new String[]{getLanguageSpecificLabel() + " (ID=" + getId() + ")", e.getUserLoginName()});
          CMSDialog.showInfoDialog(getHost().getMasterFrame(), CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
        } catch (ElementDeletedException e) {
          CMSDialog.showErrorDialog(CMSResourceBundle.getString("de.galbevo.firstspirit.client_NodeWasDeleted"));
        }
      } finally {
        // unlock (if it wasn't locked before)
        if (!wasLocked) {
          // The unlock is tried only if the lock is still held, and unlock errors are logged
          // instead of thrown, so the tree refresh below always runs.
          if (storeElement.isLocked()) {
            try {
              storeElement.setLock(false, false);
            } catch (Exception e) {
              Logging.logError("unlock - " + e, e, LOGGER);
            }
          }
        }
        // The parent's structure listeners redraw the renamed child. A node without such a parent
        // only refreshes itself.
        GuiStoreElement parent = getParent();
        if (parent instanceof AbstractGuiStoreElement) {
          ((AbstractGuiStoreElement)parent).structureChanged();
        } else {
          refresh();
        }
      }
    }
  }

  /**
   * Deleted elements get a " (deleted)" suffix. When the element cannot be fetched, the
   * reference's "id=n" text is returned.
   */
  public String getName() {
    StoreElement element = getStoreElement();
    if (element != null) {
      if (element.isDeleted()) {
        return element.getName() + " (deleted)";
      } else {
        return element.getName();
      }
    }
    return _idProviderRef.toString();
  }

  /**
   * Live elements get the UIAgent display name, and deleted ones their raw name with " (deleted)".
   * Example: a deleted element named "news" gives "news (deleted)".
   */
  public String getLabel() {
    IDProvider element = getStoreElement();
    if (element != null) {
      if (element.isDeleted()) {
        return element.getName() + " (deleted)";
      } else {
        return getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(element);
      }
    }
    return _idProviderRef.toString();
  }

  /**
   * Unlike getLabel, deleted elements also get the UIAgent display name here. Without an element
   * it falls back to getLabel, which yields "id=n".
   */
  public String getLanguageSpecificLabel() {
    IDProvider element = getStoreElement();
    if (element != null) {
      return getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(element);
    }
    return getLabel();
  }

  /**
   * Nodes whose store has no type get plain gray instead of a store-specific colour.
   */
  public Color getStoreColor() {
    return (getStoreType() != null) ? GUIResources.getColor(getStoreType(), "basic") : Color.gray;
  }

  public void setEnableDragOverTarget(boolean enable) {
    _dragOverTargetEnabled = enable;
  }

  public boolean isDragOverEnabled() {
    return _dragOverTargetEnabled;
  }

  /**
   * Non-chief nodes report their chief's lock. A chief is locked only when its element exists,
   * supports locking and is locked.
   */
  public boolean isLocked() {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return false;
    }
    if (!equals(chiefElement)) {
      return chiefElement.isLocked();
    }

    IDProvider element = getStoreElement();
    return element != null && element.isLockSupported() && element.isLocked();
  }

  /**
   * Help key for this element.
   */
  public final String getHelpKey() {
    return _helpKey;
  }

  /**
   * The store was captured when the element was bound, so it is available even when the element
   * can no longer be fetched.
   */
  public Store getStore() {
    return _idProviderRef.getStore();
  }

  public Store.Type getStoreType() {
    Store store = getStore();
    return store != null ? store.getType() : null;
  }

  /**
   * Permissions are always evaluated on the chief, so every node in a lock group shares the same
   * rights.
   */
  private boolean checkPermission(int perm) {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return false;
    }
    if (!equals(chiefElement)) {
      return chiefElement.checkPermission(perm);
    }
    return checkOwnPermission(perm);
  }

  /**
   * A project that does not check permissions allows everything. Otherwise the element's
   * permission object decides, and a missing element or an UnsupportedOperationException from
   * getPermission denies access. Requires a host.
   */
  protected final boolean checkOwnPermission(int perm) {
    Project project = getHost().getProject();
    if (project != null && !project.checkPermissions()) {
      return true;
    }
    try {
      StoreElement element = getStoreElement();
      return element != null && element.getPermission().isAllowed(perm);
    } catch (UnsupportedOperationException e) {
      Logging.logError(getClass().getName(), e, LOGGER);
    }
    return false;
  }

  /**
   * Indicates if node is visible in tree.
   */
  public boolean isVisible() {
    // A node is shown in the tree only when CAN_SEE is granted on its chief.
    return checkPermission(Permission.CAN_SEE);
  }

  public final boolean isFolder() {
    StoreElement element = getStoreElement();
    return element != null && element.isFolder();
  }

  /**
   * The unchecked-project shortcut comes before the read-only/release test, so such projects allow
   * deletion even in temporal stores. Folders also need a parent, so a store's top folder cannot
   * be deleted. Unlike the other checks, this one reads this node's own element, not the chief's.
   */
  public boolean canDelete() {
    // it's possible to delete, if permissions aren't checked
    if (!getHost().getProject().checkPermissions()) {
      return true;
    }

    if (isTemporal()) {
      return false;
    }
    try {
      StoreElement element = getStoreElement();
      if (element == null) {
        return false;
      }
      Permission permission = element.getPermission();
      if (isFolder()) {
        return element.getParent() != null && permission.isAllowed(Permission.CAN_DELETE_FOLDER);
      }
      return permission.isAllowed(Permission.CAN_DELETE_LEAF);
    } catch (UnsupportedOperationException e) {
      Logging.logError(getClass().getName() + ".canDelete(): " + e, LOGGER);
    }
    return false;
  }

  public boolean canRead() {
    return checkPermission(Permission.CAN_READ);
  }

  /**
   * Read-only and release stores never allow changes, whatever the permissions are.
   */
  public boolean canChange() {
    return !isTemporal() && checkPermission(Permission.CAN_CHANGE);
  }

  @Override
  public boolean canCreateFolder() {
    return !isTemporal() && checkPermission(Permission.CAN_APPEND_FOLDER);
  }

  @Override
  public boolean canCreateLeaf() {
    return !isTemporal() && checkPermission(Permission.CAN_APPEND_LEAF);
  }

  /**
   * The base version only logs and returns null, so callers must cope with a null child.
   */
  public StoreElement createChild() throws LockException, ElementDeletedException, UploadRejectedException {
    Logging.logError(getClass().getName() + ".createChild() not implemented", LOGGER);
    return null;
  }

  /**
   * Re-appending an element that is already a child of this node is skipped and reported as false.
   * The argument must not be null.
   */
  public boolean appendChild(StoreElement element) {
    IDProvider thisElement = getStoreElement();
    if (thisElement != null && !thisElement.equals(element.getParent())) {
      thisElement.appendChild(element);
      return true;
    }
    return false;
  }

  public boolean canSeeMetaData() {
    return checkPermission(Permission.CAN_META_SEE);
  }

  public boolean canChangeMetaData() {
    return checkPermission(Permission.CAN_META_CHANGE);
  }

  /**
   * Nodes that delegate to another chief never allow permission changes. For a chief with an
   * element, project admins always may, and other users need CAN_CHANGE_PERMISSION.
   */
  public boolean canChangePermissions() {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement != null && !equals(chiefElement)) {
      return false;
    }
    StoreElement element = getStoreElement();
    return element != null && (getHost().getUserService().getUser().
            isProjectAdmin(getHost().getProject()) || element.getPermission().isAllowed(Permission.CAN_CHANGE_PERMISSION));
  }

  /**
   * Returns whether database id exists.
   */
  public boolean hasID() {
    // The reference always holds an id, so this is always true.
    return _idProviderRef.hasId();
  }

  public long getId() {
    return _idProviderRef.getId();
  }

  /**
   * Returns -1 when the element cannot be fetched.
   */
  public long getVersion() {
    return _idProviderRef.getRevisionId();
  }

  /**
   * Refreshes node data.
   */
  public final void refresh() {
    // Refreshes without invalidating controls, so open editors keep their current controls.
    refresh(false);
  }

  /**
   * Delegates to the chief. It can optionally invalidate the element's control so it is rebuilt,
   * and reloads the element's data. Then it fires refresh to this node's listeners. Under a
   * recursive edit lock, descendants get their controls invalidated if requested, and their nodes
   * fire refresh without reloading again.
   */
  public void refresh(boolean invalidateControl) {
    // - ensure loading persistent data to see external changes..
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement != null && !equals(chiefElement)) {
      chiefElement.refresh(invalidateControl);
      return;
    }

    StoreElement element = getStoreElement();
    EditorialViewControlAgent controlAgent = getControlAgent();
    if (element != null && invalidateControl) {
      controlAgent.invalidateControl(element);
    }
    StoreElements.refreshWithReferences(element);
    fireRefresh();
    if (element != null && isEditLockRecursive()) {
      for (IDProvider child : element.getChildren(IDProvider.class, true)) {
        if (invalidateControl) {
          getControlAgent().invalidateControl(child);
        }
        GuiStoreElement guiStoreElement = getGuiStoreElement(child);
        if (guiStoreElement instanceof AbstractGuiStoreElement) {
          ((AbstractGuiStoreElement)guiStoreElement).fireRefresh();
        }
      }
    }
  }

  /**
   * Rebinds the node to another element. hashCode is derived from the reference, so rebinding
   * changes this node's hash.
   */
  public void setStoreElement(StoreElement element) {
    _idProviderRef = IDProviderRef.create(element);
  }

  /**
   * Fetches the element from the store again on each call, unless it was already deleted when
   * bound. May return null when the store no longer finds the id.
   */
  public IDProvider getStoreElement() {
    return _idProviderRef.get();
  }

  /**
   * Drops the lock without storing, unlike unlock. It may be vetoed when external editors stay
   * open. Controls finish editing, the lock is released, and undo reverts this node and, when
   * recursive, every descendant node. Lock listeners are notified even when the element was not
   * locked, which still clears _changed and the view handler.
   */
  public void removeLock() throws LockException {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return;
    }
    if (!equals(chiefElement)) {
      chiefElement.removeLock();
      return;
    }

    IDProvider element = getStoreElement();
    boolean recursive = isEditLockRecursive();
    if (element != null && element.isLocked()) {
      if (vetoesLock(false)) {
        return;
      }
      onBeforeRemoveLock(element);
      try {
        onFinishEditing(recursive);
        element.setLock(false, recursive);
        onAfterRemoveLock(element);
        undo();
        if (recursive) {
          for (IDProvider child : element.getChildren(IDProvider.class, true)) {
            GuiStoreElement childGuiElement = getGuiStoreElement(child);
            if (childGuiElement != null) {
              childGuiElement.undo();
            }
          }
        }
      } catch (ElementDeletedException e) {
        Logging.logError("AbstractGuiStoreElement.removeLock() - " + e, e, LOGGER);
      }
    }
    notifyLockStatusChanged(false, recursive);
  }

  /**
   * Gives the element's control a chance to act before the lock is dropped. Elements without a
   * control are skipped.
   */
  protected void onBeforeRemoveLock(IDProvider element) {
    EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
    if (control != null) {
      control.onBeforeLockRemoval();
    }
  }

  /**
   * Counterpart of onBeforeRemoveLock, called only after the server lock was released without
   * error.
   */
  protected void onAfterRemoveLock(IDProvider element) {
    EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
    if (control != null) {
      control.onAfterLockRemoval();
    }
  }

  /**
   * Lock depth follows isEditLockRecursive.
   */
  public final void setLock(boolean lock) throws LockException, ElementDeletedException {
    setLock(lock, isEditLockRecursive());
  }

  /**
   * The chief runs the full lock logic with no comment and a fresh non-closing save event, so an
   * unlock through here may store pending changes and refresh the preview.
   */
  public final void setLock(boolean lock, boolean recursive) throws LockException, ElementDeletedException {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return;
    }
    if (!equals(chiefElement)) {
      // - make sure the hole lock-group gets locked (notifyLockStatusChanged fires events for all elements in group)
      chiefElement.setLock(lock, recursive);
    } else {
      setLock(lock, recursive, null, createSaveEvent(false));
    }
  }

  /**
   * Locks when needed, otherwise only repeats the lock notification, then marks this node changed
   * and tells modification listeners. If locking throws, the node is not marked changed.
   */
  public final void ensureLockAndBeChanged() throws LockException, ElementDeletedException {
    if (!isLocked()) {
      setLock(true);
    } else {
      // notify again if already locked
      notifyLockStatusChanged(true, false);
    }
    _changed = true;
    notifyModification();
  }

  public boolean isPackagePoolChangeable(boolean showInfoDialog) {
    StoreElement elementToCheck = getStoreElement();
    return _isPackagePoolChangeable(elementToCheck, showInfoDialog);
  }

  /**
   * Only package pool items that report themselves unchangeable are blocked. The error dialog with
   * the package name is optional. Every other element passes.
   */
  protected boolean _isPackagePoolChangeable(StoreElement elementToCheck, boolean showInfoDialog) {
    if (elementToCheck instanceof PackagePoolItem) {
      PackagePoolItem ppoolItem = (PackagePoolItem)elementToCheck;
      if (!ppoolItem.isChangeable()) {
        String pName = ppoolItem.getPackageName();
        if (showInfoDialog) {
          CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().getResourceBundle().
                  getString("firstspirit.gui.client.packagepool.PackagePoolItemReadOnlyMsg", new String[]{pName}));
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Locking never stores anything, so no save event is passed.
   */
  public final void lock(boolean recursive) throws LockException, ElementDeletedException {
    setLock(true, recursive, null, null);
  }

  /**
   * The closing flag is kept in the save event, and storeAndNotify skips the preview refresh for
   * closing saves.
   */
  public final void unlock(boolean recursive, String comment, boolean closing) throws LockException, ElementDeletedException {
    setLock(false, recursive, comment, createSaveEvent(closing));
  }

  /**
   * The main lock routine. It runs on the chief, stops silently on a veto, and acts only when the
   * element's lock state differs from the request, so repeated calls send no extra notifications.
   * Locking is a single server call. Unlocking finishes editing, may store and ask for a comment,
   * and then releases the lock. The status bar shows waiting throughout.
   */
  private void setLock(boolean lock, boolean recursive, String comment, final StoreElementSavedEvent savedEvent) throws LockException, ElementDeletedException {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return;
    }
    if (!equals(chiefElement)) {
      // - make sure the hole lock-group gets locked (notifyLockStatusChanged fires events for all elements in group)
      chiefElement.setLock(lock, recursive, comment, savedEvent);
      return;
    }

    if (vetoesLock(lock)) {
      return;
    }
    IDProvider element = getStoreElement();
    if (element != null && element.isLocked() != lock) {
      _host.setStatus(GuiHost.STATUS_WAITING);
      try {

        // Checked inside the try, so returning here still resets the status bar. A read-only
        // package item can be neither locked nor unlocked.
        if (!isPackagePoolChangeable(true)) {
          return;
        }

        if (lock) {
          element.setLock(true, recursive);
        } else {
          try {
            onFinishEditing(recursive);

            // The comment mode is set per store type. YES and OPTIONAL both show the comment
            // dialog.
            Project.CommentMode mode = getProject().getRevisionCommentMode(getStoreType());
            boolean requestComment = mode == Project.CommentMode.YES || mode
                    == Project.CommentMode.OPTIONAL;
            boolean hasChanged = hasChanges();
            // Example: the element was saved earlier under this lock, nothing changed since, and
            // the mode is YES. The dialog still opens, and a store happens only if a comment is
            // entered. With no changes and mode NO, the element is simply unlocked.
            if (hasChanged || (_saved && requestComment)) {
              // a comment is also requested if the element was saved while locked
              onBeforeStore(recursive);
              boolean needToStore = hasChanged;
              if (requestComment) {
                PropertyDialog dlg = new PropertyDialog(GuiUtil.getActiveWindow(null), getHost().getResourceBundle().
                        getString("de.galbevo.firstspirit.client_VersionCommentTitle"));
                PropertyDialog.InputComponent c = dlg.addEditor("comment",
                                                                getHost().getResourceBundle().
                                                                        getString("de.galbevo.firstspirit.client_VersionCommentMsg"),
                                                                PropertyDialog.TEXT);
                // The editor's "empty" property is "true" only in OPTIONAL mode.
                c.setProperty("empty", mode == Project.CommentMode.OPTIONAL ? "true" : "false");
                // Cancelling returns before the unlock, so the element stays locked and no lock
                // notification is sent. The status bar is still reset in finally.
                if (!dlg.getResult()) {
                  // abort unlock
                  return;
                }
                String editorComment = dlg.getValue("comment").toString();

                // A non-empty comment forces a store even without changes, so it is recorded. An
                // empty one leaves the decision to hasChanged.
                if (!editorComment.isEmpty()) {
                  needToStore = true;
                  comment = editorComment;
                }
              }
              if (needToStore) {
                storeAndNotify(comment, recursive, savedEvent);
              }
            }
            // Cleared before the unlock, so the next lock period starts without a pending comment
            // request.
            _saved = false;

            // unlock changes
            element.setLock(false, recursive);
          } catch (Veto veto) {
            // abort action
            veto.getCallback().run();
            throw new AbortException();
          } catch (ElementValidationReportsException ex) {
            final String message = getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.pagestore.GomModuleView_OpenIssues");
            CMSDialog.showErrorDialog(GuiUtil.getActiveWindow(null), message);
            // abort action
            notifyLockStatusChanged(element.isLocked(), recursive);
            throw new AbortException();
          }
        }

        // notify changes
        notifyLockStatusChanged(lock, recursive);
      } finally {
        _host.setStatus(GuiHost.STATUS_DEFAULT);
      }
    }
  }

  /**
   * Clears only this node's flag. Other nodes in the group are cleared by their own notifications.
   */
  private void beUnchanged() {
    _changed = false;
  }

  /**
   * Called before change detection and before storing, so whatever the controls do in
   * onFinishEditing is already done when hasChanges and store run. Descendants are included only
   * when asked.
   */
  private void onFinishEditing(boolean recursive) {
    IDProvider element = getStoreElement();
    if (element != null) {
      EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
      if (control != null) {
        control.onFinishEditing();
      }
      if (recursive) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          EditorialViewControlAgent.UIControl childControl = getControlAgent().requestControl(child);
          if (childControl != null) {
            childControl.onFinishEditing();
          }
        }
      }
    }
  }

  /**
   * A Veto thrown by any control stops the loop at that control and reaches the caller. Later
   * controls do not get onBeforeStore.
   */
  private void onBeforeStore(boolean recursive) throws Veto {
    IDProvider element = getStoreElement();
    if (element != null) {
      EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
      if (control != null) {
        control.onBeforeStore();
      }
      if (recursive) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          EditorialViewControlAgent.UIControl childControl = getControlAgent().requestControl(child);
          if (childControl != null) {
            childControl.onBeforeStore();
          }
        }
      }
    }
  }

  /**
   * Controls store their data before writeToServer, so the server save includes what the controls
   * wrote.
   */
  protected final void store(String comment, boolean recursive) {
    IDProvider element = getStoreElement();
    if (element != null) {
      EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
      if (control != null) {
        control.store();
      }
      if (recursive) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          EditorialViewControlAgent.UIControl childControl = getControlAgent().requestControl(child);
          if (childControl != null) {
            childControl.store();
          }
        }
      }
    }
    writeToServer(comment, recursive);
  }

  /**
   * Runs only after a store that did not throw, with the same recursion choice as that store.
   */
  private void onAfterStore(boolean recursive) {
    IDProvider element = getStoreElement();
    if (element != null) {
      EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
      if (control != null) {
        control.onAfterStore();
      }
      if (recursive) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          EditorialViewControlAgent.UIControl childControl = getControlAgent().requestControl(child);
          if (childControl != null) {
            childControl.onAfterStore();
          }
        }
      }
    }
  }

  /**
   * A chief itself reports false in this base class, since it equals its own chief. A non-chief
   * node reports its chief's answer. Subclasses override this to make lock, save and refresh
   * include descendants.
   */
  public boolean isEditLockRecursive() {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    return chiefElement != null && !equals(chiefElement) && chiefElement.isEditLockRecursive();
  }

  /**
   * Folders never support locking in this base class. Other nodes follow the element, through the
   * chief.
   */
  public boolean isLockSupported() {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return false;
    }
    if (!equals(chiefElement)) {
      return chiefElement.isLockSupported();
    }
    IDProvider element = getStoreElement();
    return element != null && !isFolder() && element.isLockSupported();
  }

  /**
   * Returns null for store roots and for nodes whose element cannot be fetched.
   */
  public GuiStoreElement getParent() {
    IDProvider element = getStoreElement();
    IDProvider parent = element != null ? element.getParent() : null;
    return parent != null ? getGuiStoreElement(parent) : null;
  }

  public GuiStoreElement createFolder(String uidSuggestion, Map<Language, String> lang2displayName) throws LockException, ElementDeletedException {
    throw new UnsupportedOperationException(getClass() + ".createFolder(String, Map<Language, String>)");
  }

  public boolean hasFolderChildUid() {
    return false;
  }

  /**
   * Reloads the element's stored state, has its control discard edits, refreshes listeners, and
   * re-registers the modification control, which also clears any beModified mark.
   */
  public void undo() {
    StoreElement element = getStoreElement();
    StoreElements.forceRefresh(element);

    if (element != null) {
      EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
      if (control != null) {
        control.revertChanges();
      }
    }

    fireRefresh();
    updateControlRegistration();
  }

  /**
   * <p>Returns a class whose instances indicate what is transferred to another
   * <code>GuiStoreElement</code>.</p>
   *
   * @return the class of this element's transferable representation
   */
  public Class<?> getTransferableRepresentationClass() {
    // Null means this node cannot be dropped anywhere, because isDropAllowedForClass rejects a
    // null representation.
    return null;
  }

  /**
   * <p>Returns classes of <code>GuiStoreElements</code> that indicate which may be added
   * to this <code>GuiStoreElement</code> using drag and drop operations.</p>
   *
   * @return classes that are allowed to be added to this <code>GuiStoreElement</code>
   */
  public Class<?>[] getAllowedTransferableClasses() {
    // Null means nothing may be dropped onto this node.
    return null;
  }

  /**
   * Drop checks run in order: permissions and package on this node, link handling, lock and self
   * checks, the dragged element's package, the ancestor path, and finally the transferable
   * classes. Example: a move of a locked page checked with includeLockCondition false returns
   * false. The two-argument overload passes true, which skips the lock and self check.
   */
  public boolean isDropAllowed(GuiStoreElement guiElement, int dropType, boolean includeLockCondition) {
    if (!isDropAllowedOnThisElement(guiElement, dropType)) {
      return false;
    }

    // done checking for permissions; this only checks transferable classes now

    if (dropType == DnDConstants.ACTION_LINK) {
      return isLinkDropAllowed(guiElement);
    }

    boolean isCopy = dropType == DnDConstants.ACTION_COPY;
    if (!isCopy && !includeLockCondition && (guiElement.isLocked() || guiElement == this)) {
      return false;
    }

    // Moving an element out of a read-only package is refused, while copying it is still allowed.
    if (!isCopy && guiElement instanceof AbstractGuiStoreElement && !((AbstractGuiStoreElement)guiElement).isPackagePoolChangeable(false)) {
      return false;
    }

    // done checking locked packageitem; this is only based on transferable classes now
    return isDropAllowedCheckParentPath(guiElement) && isDropAllowedForClass(guiElement, dropType);
  }

  /**
   * @return <code>true</code> if the permissions on this element allow the drop and this element
   * does not belong to a locked package
   */
  protected boolean isDropAllowedOnThisElement(GuiStoreElement guiElement, int dropType) {
    // A copy needs permission to append a folder or a leaf, matching the dragged element's kind.
    // Any other drop type needs CAN_CHANGE on this node. A node in a read-only package accepts no
    // drops.
    boolean isCopy = dropType == DnDConstants.ACTION_COPY;
    // check permissions
    // folders can only be added to folders
    if (isCopy) {
      if (guiElement.isFolder()) {
        if (!canCreateFolder()) {
          return false;
        }
      } else {
        if (!canCreateLeaf()) {
          return false;
        }
      }
    } else {
      if (!canChange()) {
        return false;
      }
    }

    // if the element belongs to a locked package, elements can only be removed from this element
    if (!isPackagePoolChangeable(false)) {
      return false;
    }
    return true;
  }

  /**
   * must not be called for drop-link
   * @return <code>true</code> if the StoreElement of {@code guiElement} is not a parent of this node
   */
  protected boolean isDropAllowedCheckParentPath(GuiStoreElement guiElement) {
    // check if the destination is in the same path - this case isn't allowed
    StoreElement element = getStoreElement();
    // The walk starts at this element's parent and compares by reference. Example: dragging folder
    // A onto its descendant A/B finds A in B's parent chain and returns false.
    StoreElement n = element != null ? element.getParent() : null;
    StoreElement parent = guiElement.getStoreElement();
    while (n != null) {
      if (parent == n) {
        return false;
      }
      n = n.getParent();
    }
    return true;
  }

  /**
   * must not be called for drop-link
   * @return <code>true</code> if the transferable class of the dragged guiElement equals one of getAllowedTransferableClasses()
   */
  protected boolean isDropAllowedForClass(GuiStoreElement guiElement, int dropType) {
    // The first allowed class equal to the dragged representation decides. Copies and moves go to
    // their own checks, and any other drop type is accepted.
    Class<?>[] allowedClasses = getAllowedTransferableClasses();
    if (allowedClasses == null) {
      return false;
    }

    // check transferable class

    Class<?> transferableClass = guiElement.getTransferableRepresentationClass();

    if (transferableClass == null) {
      return false;
    }

    for (Class<?> clazz : allowedClasses) {
      if (transferableClass.equals(clazz)) {
        switch (dropType) {
          case DnDConstants.ACTION_COPY:
            return isCopyDropAllowed(guiElement);
          case DnDConstants.ACTION_MOVE:
            return isMoveDropAllowed(guiElement);
          default:
            return true;
        }
      }
    }
    return false;
  }

  public boolean isDropAllowed(GuiStoreElement guiElement, int dropType) {
    return isDropAllowed(guiElement, dropType, true);
  }

  /**
   * @return <code>false</code>
   */
  public boolean isExternalDropAllowed() {
    return false;
  }

  /**
   * @throws UnsupportedOperationException
   */
  public void executeExternalDrop(Transferable transferable) {
    throw new UnsupportedOperationException("executeExternalDrop not allowed for " + getClass().getName());
  }

  /**
   * Checks whether link drop operation is allowed or not.
   *
   * @param guiElement element, which would be added/linked to this node
   *
   * @return <code>true</code>, if drop operation is allowed, otherwise <code>false</code>
   */
  protected boolean isLinkDropAllowed(GuiStoreElement guiElement) {
    // Links are refused unless a subclass overrides this, so isDropAllowed returns false for every
    // link drop by default.
    return false;
  }

  /**
   * Checks whether move drop operation is allowed or not.
   *
   * @param guiElement element, which would be moved to this node
   *
   * @return <code>true</code>, if drop operation is allowed, otherwise <code>false</code>
   */
  protected boolean isMoveDropAllowed(GuiStoreElement guiElement) {
    // check if the destination is in the same path - this case isn't allowed
    GuiStoreElement parent = this;
    // Walks the tree nodes from this one upwards and refuses when the dragged node is this node or
    // one of its ancestors.
    while (parent != null) {
      if (guiElement.equals(parent)) {
        return false;
      }
      parent = parent.getParent();
    }
    return true;
  }

  /**
   * Checks whether copy drop operation is allowed or not.
   *
   * @param guiElement element, which would be copied to this node
   *
   * @return <code>true</code>, if drop operation is allowed, otherwise <code>false</code>
   */
  protected boolean isCopyDropAllowed(GuiStoreElement guiElement) {
    // Copies carry no extra restriction in this base class.
    return true;
  }

  /**
   * Runs on this node's monitor. Every element is checked again at drop time, and a single element
   * that is missing, deleted or no longer allowed cancels the whole drop silently. Elements the
   * user may not read throw AccessSecurityException, except pages dropped onto page-ref folders.
   * Moves handle their own errors. Copy and link errors are turned into dialogs, or into IOError
   * for I/O failures.
   */
  public synchronized void executeDrop(GuiStoreElement[] elements, int dropType) {
    getHost().setStatus(GuiHost.STATUS_WAITING);

    try {
      // verify that the drop is still allowed - it might be invalid,
      // because the drop happened a few seconds after the initial drop
      // action and therefor the element(s) are being locked then

      if (elements == null || elements.length == 0) {
        return;
      }

      for (GuiStoreElement element : elements) {
        IDProvider storeElement = element.getStoreElement();
        if (storeElement == null || storeElement.isDeleted() || !isDropAllowed(element, dropType)) {
          return;
        }

        if (!element.canRead() && !(element instanceof GuiPage && (this instanceof GuiPageRefFolder))) {
          StringBuilder message = new StringBuilder(512);
          message.append("Access denied to StoreElement '");
          message.append(storeElement.getName());
          message.append("' with permission 2! ");
          message.append('(');
          message.append(storeElement.getClass().getName());
          message.append(", id=");
          message.append(storeElement.getId());
          message.append(')');
          throw new AccessSecurityException(message.toString(), storeElement, 2);
        }
      }

      // Moves go to executeMove, which handles its own lock and move exceptions, so they skip the
      // catch blocks below.
      if (dropType == DnDConstants.ACTION_MOVE) {
        executeMove(elements);
        return;
      }

      try {
        // Drop types other than copy and link do nothing here.
        switch (dropType) {
          case DnDConstants.ACTION_COPY:
            executeCopy(elements);
            break;
          case DnDConstants.ACTION_LINK:
            addLinks(elements);
            break;
        }
      } catch (IOException e) {
        Logging.logError("cannot perform drop to " + getLabel() + ": " + e, e, LOGGER);
        throw new IOError(e);
      } catch (LockException e) {
        Logging.logError("cannot perform drop to " + getLabel() + ": " + e, e, LOGGER);
        String msg = getHost().getLocalizedMessage(e);
        CMSDialog.showInfoDialog(msg);
      } catch (ElementDeletedException e) {
        Logging.logError("cannot perform drop to " + getLabel() + ": " + e, e, LOGGER);
        String msg = getHost().getLocalizedMessage(e);
        CMSDialog.showInfoDialog(msg);
      } catch (MediaConstraintsException e) {
        Logging.logError("cannot perform drop to " + getLabel() + ": " + e, e, LOGGER);

        // The exception names the media element created without content. The user is asked whether
        // to delete that empty node.
        GuiStoreElement targetMedia = getGuiStoreElement(e.getStoreElement());
        final ExtendedResourceBundle resourceBundle = getHost().getResourceBundle();
        final String message = Localizables.getExceptionMessage(e, getHost().getResourceBundle());

        int res = CMSDialog.showYesNoCancelDialog(GuiUtil.getActiveWindow(getHost().getMasterFrame()),
                                                  resourceBundle.getString("de.galbevo.firstspirit.client_InformationMsg"),
                                                  message + '\n' + resourceBundle.getString("fs-resource.fs.client.action.ObjectMediaNotCreated", targetMedia.getLabel()));

        if (res == CMSDialog.YES) {
          targetMedia.deleteOnEmptyMedia(false);
        }
      } catch (UploadRejectedException e) {
        // An upload rejection deletes the empty media node without asking, since the drop already
        // failed.
        Logging.logError("cannot perform drop to " + getLabel() + ": " + e, e, LOGGER);
        // same handling as media constraint exceptions
        getGuiStoreElement(e.getStoreElement()).deleteOnEmptyMedia(false);
      }
    } finally {
      getHost().setStatus(GuiHost.STATUS_DEFAULT);
    }
  }

  /**
   * Linking needs subclass support. Subclasses that allow link drops must also override this.
   */
  protected void addLinks(GuiStoreElement[] elements) throws IOException, LockException, ElementDeletedException {
    throw new UnsupportedOperationException(getClass().getName() + ".addLinks");
  }

  public void executeCopy(GuiStoreElement[] elements) {
    _executeCopy(elements, null);
  }

  /**
   * Uses the server-side copy only when neither this node nor any dragged node is locked.
   * Otherwise it uses the client-side export and import.
   */
  public void _executeCopy(GuiStoreElement[] elements, IDProvider beforeThis) {
    if (!isLocked() && !isLocked(elements)) {
      executeCopyServer(elements, beforeThis);
    } else {
      executeCopyClient(elements, beforeThis);
    }
  }

  /**
   * Refuses targets inside a locked package, looking at the parent when the target is a body. It
   * sends the ids of the reduced selection, with -1 as next-sibling id when no position is given,
   * to StoreManager.copyElements. CopyProgressRunner then polls the handle through
   * GuiUtil.execute. The package question is asked before the copy starts, so polling needs no
   * user prompt.
   */
  public void executeCopyServer(GuiStoreElement[] elements, IDProvider beforeThis) {
    DefaultStoreRoot store = (DefaultStoreRoot)getStore();
    assert store != null;
    DefaultStoreElement storeElement = (DefaultStoreElement)getStoreElement();
    assert storeElement != null;

    // A body is checked through its parent, which is the element that carries the package
    // membership.
    if (PackageHelper.elementIsPartOfLockedPackage(storeElement instanceof Body ? storeElement.getParent() : storeElement, getBroker())) {
      PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
      return;
    }

    long targetId = storeElement.getId();
    // check, if before 'nextSibling' shall be placed at first, last, or in between but always before this nextSibling
    long nextSiblingId = -1;
    if (beforeThis != null) {
      nextSiblingId = beforeThis.getId();
    }

    // remove elements which are resolved by other elements
    GuiStoreElement[] elementsToCopy = GuiUtil.trim(elements);
    long[] copyElementIds = new long[elementsToCopy.length];
    for (int i = 0; i < elementsToCopy.length; i++) {
      copyElementIds[i] = elementsToCopy[i].getId();
    }

    ServerConnection connection = (ServerConnection)getHost().getConnection();
    assert connection != null;

    StoreManager storeManager = connection.getManager(StoreManager.class);

    // Asked before starting the server action, and the runner uses the answer once the copy has
    // finished.
    boolean addToPackage = confirmAddToPackageAfterCopy(elementsToCopy);

    // trigger server copy and get handle
    ServerActionHandle<CopyProgress, Boolean> handle = (ServerActionHandle<CopyProgress, Boolean>) storeManager.copyElements(getProject().getId(), store.getType(), targetId, nextSiblingId, copyElementIds, connection.getSessionId());
    // start awt thread with handle
    GuiUtil.execute(new CopyProgressRunner(handle, storeElement, addToPackage));
  }

  /**
   * Copies the elements on the client by exporting and re-importing them. Used if this element
   * or one of the elements to copy is locked.
   */
  public void executeCopyClient(GuiStoreElement[] elements, IDProvider beforeThis) {
    // Checks the package, then walks up from this element and shows the first ancestor with a
    // write lock, this element included. Then it exports the reduced selection to a temporary zip
    // and imports it under this element before beforeThis. Each import is locked when needed,
    // adjusted, saved, optionally added to a package and unlocked. The temporary file is removed
    // at the end.
    IDProvider wfElement = getStoreElement();
    if (PackageHelper.elementIsPartOfLockedPackage(wfElement, getBroker())) {
      PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
      return;
    }
    // check locks (e.g. lock template which contains the page)
    while (wfElement != null) {
      if (wfElement.getWriteLock()) {
        List<IDProvider> list = new ArrayList<IDProvider>();
        list.add(wfElement);

        final String title = getHost().getResourceBundle().
                getString("de.galbevo.firstspirit.client_NodeLockErrorMsg");

        final String label = getHost().getResourceBundle().
                getString("fs.client.action.ToggleEditAction_WorkflowLockError");

        new StoreElementListDialog(getHost(), title, label, list);
        return;
      }
      wfElement = wfElement.getParent();
    }
    GuiStoreElement[] elementsToCopy = GuiUtil.trim(elements);
    StoreElement[] storeElements = new StoreElement[elementsToCopy.length];
    for (int i = 0; i < elementsToCopy.length; i++) {
      storeElements[i] = elementsToCopy[i].getStoreElement();
    }

    File tmpFile = FileUtilities.createTempFile("local-dnd-tmp.zip");
    ZipFile exportFile = null;
    DefaultStoreElement storeElement = (DefaultStoreElement)getStoreElement();
    if (storeElement != null) {
      try {
        FileOutputStream fout = new FileOutputStream(tmpFile.getAbsolutePath(), false);
        getHost().getUserService().exportStoreElements(fout, storeElements, null);
        // The stream is closed before the zip is opened, so the export is complete when the
        // ZipFile reads it.
        fout.close();
        exportFile = new ZipFile(tmpFile);

        // When the target is already locked, imported elements are neither locked nor unlocked
        // here.
        final boolean parentWasLocked = storeElement.isLocked();
        boolean addToPackage = confirmAddToPackageAfterCopy(elementsToCopy);

        for (IDProvider element : storeElement.importStoreElements(exportFile, null, beforeThis)) {
          // lock before changing
          if (!parentWasLocked) {
            element.setLock(true);
          }
          try {
            adjustCopy(element);
            // Each copy is saved on its own with a fixed comment after adjustCopy.
            element.save("copy storeelement");

            if (addToPackage) {
              addElementToPackage(element);
            }

          } finally {
            if (!parentWasLocked) {
              element.setLock(false);
            }

            // A tree update is queued on the event dispatch thread for each imported element,
            // whether its save succeeded or not.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                structureChanged();
              }
            });
          }
        }
        refresh();
      } catch (LockException e) {
        String user = e.getUserLoginName();
        GuiStoreElement guiElement = getGuiStoreElement(storeElement);
        String nodemsg = guiElement.getLabel() + " (ID=" + guiElement.getId() + ")";
        String msg = CMSResourceBundle.getString("de.galbevo.firstspirit.client_NodeLockedByMsg", new String[]{nodemsg, user});
        CMSDialog.showInfoDialog(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n" + msg);
      } catch (RuntimeException e) {
        throw e;
      } catch (Error e) {
        throw e;
      } catch (Exception e) {
        Logging.logError("unexpected error during 'paste'", e, LOGGER);
      } finally {
        try {
          if (exportFile != null) {
            exportFile.close();
          }
          // The temporary zip is closed and removed whether the copy succeeded or not.
          if (tmpFile != null && tmpFile.exists()) {
            tmpFile.delete();
          }
        } catch (IOException e) {
          Logging.logError("???", e, LOGGER);
        }
      }
    }
  }

  /**
   * Hook for each imported copy, called while it is locked and before it is saved.
   */
  @SuppressWarnings("unused")
  protected void adjustCopy(StoreElement copy) {
    // nothing to do
  }

  /**
   * The target, or its parent for a body, must be a package item with a package, and the copy must
   * be a pool item. A copy already in that package is skipped, and one in another package is
   * skipped with a warning. Otherwise the package is locked if needed, the copy added and the
   * package saved. The finally block unlocks the package whenever it is locked, even if it was
   * locked before this call.
   */
  private void addElementToPackage(IDProvider toAdd) {
    if (toAdd == null) {
      return;
    }
    IDProvider storeElement = getStoreElement();
    // if this node is a body we need to look at the parent
    storeElement = storeElement instanceof Body ? storeElement.getParent() : storeElement;
    if (storeElement instanceof PackagePoolItem && toAdd instanceof PackagePoolItem) {
      PackagePoolItem poolParent = (PackagePoolItem)storeElement;
      if (poolParent.isPackageItem()) {
        de.galbevo.firstspirit.access.packagepool.Package targetPackage = poolParent.getPackage();
        if (targetPackage != null) {
          PackagePoolItem ppoolElement = (PackagePoolItem)toAdd;
          if (ppoolElement.isPackageItem()) {
            if (ppoolElement.getPackageName().equals(targetPackage.getName())) {
              // no need to add
              return;
            } else {
              // we'd be risky if we'd added it - skip
              Logging.logWarning("element ID'" + toAdd.getId() + "' already belongs to package '" + ppoolElement.getPackageName() + '\'', LOGGER);
              return;
            }
          } else {
            try {
              // lock package
              if (!targetPackage.isLocked()) {
                targetPackage.lock();
              }
              // add element
              ppoolElement.addToPackage(targetPackage);
              // save package
              targetPackage.save();
              Logging.logInfo("element " + AccessImplUtil.getElementLogString(toAdd) + " successfully added to package '" + targetPackage.getName() + '\'', LOGGER);
            } catch (Exception ex) {
              Logging.logError("error adding " + AccessImplUtil.getElementLogString(toAdd) + " to package '" + targetPackage + '\'', ex, LOGGER);
            } finally {
              if (targetPackage.isLocked()) {
                try {
                  targetPackage.unlock();
                } catch (Exception ex) {
                  Logging.logDebug("error unlocking package '" + targetPackage.getName() + "' - " + ex.getMessage(), LOGGER);
                  // ignore
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * @return <code>true</code> if dialog has been shown and user confirmed adding the copied element, otherwise <code>false</code>
   */
  protected boolean confirmAddToPackageAfterCopy(GuiStoreElement[] elementsToCopy) {
    // Asks only when this element is a package item and at least one dragged element is a pool
    // item, with "yes" as the initial answer. In every other case it returns false without a
    // dialog.
    IDProvider storeElement = getStoreElement();
    if (storeElement instanceof PackagePoolItem && ((PackagePoolItem)storeElement).isPackageItem()) {
      String packageName = ((PackagePoolItem)storeElement).getPackageName();

      // check for a pp item
      boolean foundPoolItem = false;
      for (GuiStoreElement guiStoreElement : elementsToCopy) {
        if (guiStoreElement.getStoreElement() instanceof PackagePoolItem) {
          foundPoolItem = true;
          break;
        }
      }
      if (!foundPoolItem) {
        return false;
      }
      // ask if the element should be added to the package
      RequestOperation requestOp = getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
      requestOp.setKind(RequestOperation.Kind.QUESTION);
      RequestOperation.Answer yes = requestOp.addYes();
      requestOp.addNo();
      requestOp.setInitialAnswer(yes);
      requestOp.setTitle(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ConfirmMsg"));
      return requestOp.perform(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ConfirmAddToPackageMsg", packageName)) == yes;
    }
    return false;
  }

  protected boolean confirmMove() {
    // A "confirmMove" user binding set to anything other than "yes" skips the dialog. With no
    // binding the dialog is shown.
    String confirmMoveBind = getHost().getUserService().getUser().getUserBindings().get("confirmMove");
    if (confirmMoveBind != null && !"yes".equals(confirmMoveBind)) {
      return true;
    }
    final int result = CMSDialog.showYesNoDialog(
            getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.AbstractGuiStoreElement_ConfirmMoveTitle"),
            getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.AbstractGuiStoreElement_ConfirmMoveMsg"));
    return result == CMSDialog.YES;
  }

  /**
   * When this element belongs to a package, every dragged package item must belong to the same
   * package. The first mismatch shows an error and refuses the move. Example: dragging an item of
   * package "a" onto a node in package "b" fails. Targets outside packages accept any element.
   */
  protected boolean isMoveAllowed(GuiStoreElement[] elements) {
    IDProvider me = getStoreElement();
    if (me != null) {
      String myPackageName = AccessImplUtil.getPackageName(me);
      if (myPackageName != null) {
        for (GuiStoreElement element : elements) {
          IDProvider storeElement = element.getStoreElement();
          if (storeElement != null && storeElement instanceof PackagePoolItem && ((PackagePoolItem)storeElement).isPackageItem()) {
            String packageName = ((PackagePoolItem)storeElement).getPackageName();
            if (!Objects.equal(myPackageName, packageName)) {
              String msg = getHost().getResourceBundle().
                      getString("fs-resource.fs.client.gui.tree.store.AbstractGuiStoreElement_PpoolMoveNotAllowed",
                                new String[]{AccessImplUtil.getDisplayNameWithId(getHost(), storeElement), packageName, myPackageName});
              CMSDialog.showErrorDialog(msg);
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Moves with the confirmation dialog, unless the user binding turns it off.
   */
  protected void executeMove(GuiStoreElement[] elements) {
    executeMove(elements, true);
  }

  /**
   * Refuses targets in a locked package, then checks package membership and confirmation.
   * Duplicates are removed through a HashSet and nested selections trimmed. Each element is moved
   * separately. Move and lock errors go to the host per element and the loop continues, and this
   * node is refreshed after each element.
   */
  protected void executeMove(GuiStoreElement[] elements, boolean confirmMove) {
    IDProvider storeElement = getStoreElement();
    if (PackageHelper.elementIsPartOfLockedPackage(storeElement, getBroker())) {
      PackageHelper.displayCouldNotBeMovedErrorDialog(getBroker());
      return;
    }
    if (isMoveAllowed(elements) && (!confirmMove || confirmMove())) {
      Collection<GuiStoreElement> elementsToMove = GuiUtil.trim(new HashSet<GuiStoreElement>(Arrays.asList(elements)));
      for (GuiStoreElement element : elementsToMove) {
        IDProvider toMove = element.getStoreElement();
        if (storeElement != null && toMove != null) {
          try {
            storeElement.moveChild(toMove);
          } catch (ElementMovedException e) {
            getHost().handleException(e);
          } catch (LockException e) {
            getHost().handleException(e);
          }
          refresh();
        }
      }
    }
  }

  /**
   * Tree rendering uses the display label, so this needs a host when the element exists.
   */
  public String toString() {
    return getLabel();
  }

  public Workflowable getWorkflowable() {
    return getStoreElement();
  }


  /**
   * Returns true to mean "abort". With open external editing handles, the user is asked. "No"
   * aborts, while "yes" closes every handle and allows the operation. Without handles it returns
   * false without asking.
   */
  public boolean hasExternalEdit() {
    final IDProvider element = getStoreElement();
    if (element == null) {
      return false;
    }
    final ExternalEditingAgent externalEditingAgent = getBroker().requireSpecialist(ExternalEditingAgent.TYPE);
    final Collection<ExternalEditingAgent.Handle> handles = externalEditingAgent.getHandles(element);

    if (!handles.isEmpty()) {
      LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      RequestOperation requestOperation = java.util.Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
      requestOperation.setKind(RequestOperation.Kind.QUESTION);
      RequestOperation.Answer yes = requestOperation.addYes();
      requestOperation.addNo();
      requestOperation.setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client_TemplateInEditTitle"));
      RequestOperation.Answer answer = requestOperation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client_TemplateInEditMsg"));
      if (!yes.equals(answer)) {
        // abort
        return true;
      }
      for (ExternalEditingAgent.Handle handle : handles) {
        handle.close();
      }
    }
    return false;
  }

  /**
   * No properties in this base class; subclasses may return values.
   */
  public Object getProperty(String key) {
    return null;
  }

  /**
   * Needs a previewable element and read permission on the chief.
   */
  public boolean canPreviewView() {
    return getStoreElement() instanceof Previewable && canRead();
  }

  /**
   * Null when the element cannot be fetched or has no control yet.
   */
  protected final PreviewableView getPreviewableView() {
    IDProvider element = getStoreElement();
    if (element != null) {
      EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(element);
      if (control != null) {
        return control.getAspect(PreviewableView.TYPE);
      }
    }
    return null;
  }

  /**
   * Defaults: current language and template set, no release view, no parameters, full preview log.
   */
  public void preview(int modifiers) {
    preview(modifiers, null, null, false, null, DisplayLogMode.ALL);
  }

  /**
   * Preview for given StoreElement.
   *
   * @param modifiers       modifiers according to ActionEvent modifier mask
   * @param language        language code or <code>null</code>
   * @param templateSet     template set ({@link ProjectAgent#getTemplateSets()}) or <code>null</code>
   * @param release         show only release preview
   * @param params          dimension and media preview URL parameters
   * @param displayLogMode  mode for showing the preview log
   */
  public void preview(int modifiers, Language language, TemplateSet templateSet, boolean release, Map<String, Object> params, DisplayLogMode displayLogMode) {
    // Pins the preview to the revision of this node's store, so nodes from historic or release
    // stores preview that state.
    if (canPreviewView()) {
      Store store = getStore();
      Revision temporalRevision = store != null ? store.getUserService().getRevision() : null;
      preview(getStoreElement(), modifiers, language, templateSet, release, temporalRevision, params, displayLogMode);
    }
  }

  /**
   * Preview for given StoreElement.
   *
   * @param idProvider       StoreElement to preview
   * @param modifiers        modifiers according to ActionEvent modifier mask
   * @param language         language code
   * @param templateSet      template set ({@link ProjectAgent#getTemplateSets()})
   * @param release          show only release preview
   * @param temporalRevision revision to preview or <code>null</code>
   * @param params           dimension and media preview URL parameters
   * @param displayLogMode   mode for showing the preview log
   */
  public final void preview(final IDProvider idProvider,
                            int modifiers,
                            Language language,
                            TemplateSet templateSet,
                            boolean release,
                            Revision temporalRevision,
                            Map<String, Object> params,
                            DisplayLogMode displayLogMode) {

    // The tab always uses a template set uid, falling back to the first project template set. The
    // CHANNEL attachment is added only for an explicit template set. PREVIEW_ONLY and MUST_FOLLOW
    // are always set, and release adds SHOW_EXTERNAL. Example: Shift-click adds REFRESH_PREVIEW.
    // The event goes to the global ActionProcessor from LookUp, not to getActionProcessor.
    if (idProvider == null) {
      return;
    }

    final TemplateSet tSet = templateSet == null
            ? getBroker().requireSpecialist(ProjectAgent.TYPE).getTemplateSets().get(0)
            : templateSet;

    final CommandBindings bindings = determineBindings(modifiers).create();
    final EnumSet<FocusEvents.Qualifier> qualifiers = determineQualifiers(modifiers);
    qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
    qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);
    if (release) {
      qualifiers.add(FocusEvents.Qualifier.SHOW_EXTERNAL);
    }

    FocusEvents.appendDisplayLog(qualifiers, displayLogMode);

    final EnumSet<FocusEvents.PreviewMode> modes = determineModes();

    final EditorIdentifier.Builder idBuilder = EditorIdentifier.on(idProvider.getId(), idProvider.getStore().getType());
    EditorIdentifier.Attachments.LANGUAGE.attach(idBuilder, language);
    EditorIdentifier.Attachments.RELEASE.attach(idBuilder, release);
    if (temporalRevision != null) {
      EditorIdentifier.Attachments.REVISION.attach(idBuilder, temporalRevision.getId());
    }
    if (templateSet != null) {
      EditorIdentifier.Attachments.CHANNEL.attach(idBuilder, templateSet.getId());
    }
    final FocusEvents.RequestBuilder requestBuilder = FocusEvents.requestOn(idBuilder.build(), FocusEvents.Source.EXTERNAL)
            .focus(true)
            .tab(tSet.getUid())
            .qualifiers(qualifiers)
            .modes(modes)
            .bindings(bindings)
            .doNotDiscard();
    final ActionProcessor processor = LookUp.getNotNull(ActionProcessor.class);
    processor.process(requestBuilder.toEvent());
  }

  /**
   * Wraps the host, the previewable and the focus model so the external preview can be opened
   * later.
   */
  protected final PreviewableView.PreviewHost getPreviewHost(Previewable previewable, FocusCoordinator.Model model) {
    return new DefaultPreviewHost(getHost(), previewable, model);
  }

  /**
   * Starts from browser bindings. Values below 16 add nothing, because the test ignores them. Each
   * check ORs the old and the down-mask bits, since & binds tighter than |. Example:
   * CTRL_DOWN_MASK (128) adds withControl, and ALT_DOWN_MASK (512) adds withAlternative.
   */
  protected static CommandBindings.Builder determineBindings(int modifiers) {
    final CommandBindings.Builder bindings = CommandBindings.browser();
    if (modifiers >= 16) {
      // ctrl (mask or down mask)
      if ((modifiers & InputEvent.CTRL_MASK | modifiers & InputEvent.CTRL_DOWN_MASK) > 0) {
        bindings.withControl();
      }
      // alt (mask or down mask)
      if ((modifiers & InputEvent.ALT_MASK | modifiers & InputEvent.ALT_DOWN_MASK) > 0) {
        bindings.withAlternative();
      }
    }
    return bindings;
  }

  /**
   * Every preview uses single sign-on and fully qualified mode, whatever the modifiers are.
   */
  protected static EnumSet<FocusEvents.PreviewMode> determineModes() {
    final EnumSet<FocusEvents.PreviewMode> modes = EnumSet.noneOf(FocusEvents.PreviewMode.class);
    modes.add(FocusEvents.PreviewMode.SINGLE_SIGN_ON);
    modes.add(FocusEvents.PreviewMode.FULL_QUALIFIED);
    return modes;
  }

  /**
   * Only the old-style masks are tested: SHIFT_MASK (1) adds REFRESH_PREVIEW and META_MASK (4)
   * adds SHOW_EXTERNAL. Example: modifiers 5 yield both qualifiers.
   */
  protected static EnumSet<FocusEvents.Qualifier> determineQualifiers(int modifiers) {
    final EnumSet<FocusEvents.Qualifier> qualifiers = EnumSet.noneOf(FocusEvents.Qualifier.class);
    if ((modifiers & InputEvent.SHIFT_MASK) > 0) {
      qualifiers.add(FocusEvents.Qualifier.REFRESH_PREVIEW);
    }
    if ((modifiers & InputEvent.META_MASK) > 0) {
      qualifiers.add(FocusEvents.Qualifier.SHOW_EXTERNAL);
    }
    return qualifiers;
  }

  /**
   * Equality depends only on the id, while the hash is the element's hash taken when the reference
   * was built. The element object is kept only for elements already deleted at that time. Every
   * other access goes through the store again.
   */
  private static class IDProviderRef {
    private final int _hashCode;
    private final IDProvider _provider;
    private final long _id;
    private final Store _store;

    IDProviderRef(IDProvider element) {
      // Taken once, so later changes to the element do not change this node's hash.
      _hashCode = element.hashCode();
      _id = element.getId();
      _store = element.getStore();
      if (element.isDeleted()) {
        _provider = element;
      } else {
        _provider = null;
      }
    }

    static IDProviderRef create(StoreElement element) {
      return new IDProviderRef((IDProvider)element);
    }

    Store getStore() {
      return _store;
    }

    boolean hasId() {
      return true;
    }

    long getId() {
      return _id;
    }

    /**
     * Returns -1 when the element cannot be fetched.
     */
    long getRevisionId() {
      DefaultStoreElement element = (DefaultStoreElement)get();
      return element != null ? element.getRevisionId() : -1;
    }

    @Override
    public String toString() {
      return "id=" + _id;
    }

    IDProvider get() {
      // deleted elements are kept, all others are fetched from the store again
      if (_provider != null) {
        return _provider;
      } else {
        return _store.getStoreElement(_id);
      }
    }

    @Override
    public int hashCode() {
      return _hashCode;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof IDProviderRef && _id == ((IDProviderRef)o)._id;
    }
  }

  /**
   * The element's own project is preferred, and the host's project is used only without an
   * element. The host must then be non-null.
   */
  private static Project getProject(GuiHost guiHost, IDProvider idProvider) {
    if (idProvider != null) {
      return idProvider.getProject();
    }
    return guiHost.getProject();
  }

  /**
   * Read-only and release stores count as temporal, and they block changes, creation and deletion
   * in the permission checks.
   */
  public boolean isTemporal() {
    Store store = getStore();
    return store != null && (store.isReadOnly() || store.isRelease());
  }

  /**
   * For AbstractStoreElement, only the absence of id children matters, so an empty folder is a
   * leaf. Other elements are leaves when they are not folders. No element means not a leaf.
   */
  public boolean isLeaf() {
    StoreElement element = getStoreElement();
    if (element instanceof AbstractStoreElement) {
      return !((AbstractStoreElement)element).hasIdChildren();
    }
    return element != null && !element.isFolder();
  }

  @Override
  public int hashCode() {
    int revisionHash = 0;
    if (isReadOnly()) {
      IDProvider element = getStoreElement();
      Revision revision = element != null ? element.getRevision() : null;
      revisionHash = (revision != null ? revision.hashCode() * 13 : 36745311);
    }

    return (_idProviderRef.hashCode() + revisionHash) * 9 + (isRelease() ? 23546362 : 0);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    AbstractGuiStoreElement opposite = (AbstractGuiStoreElement)obj;

    // verify
    if (getId() != opposite.getId()) {
      return false;
    }

    IDProvider thisElement = getStoreElement();
    IDProvider otherElement = opposite.getStoreElement();
    if (thisElement == otherElement) {
      return true;
    }
    return StoreElements.identical(thisElement, otherElement)
            && StoreElements.getRevisionId(thisElement) == StoreElements.getRevisionId(otherElement)
            && isReadOnly() == opposite.isReadOnly()
            && isRelease() == opposite.isRelease();
  }

  protected boolean isReadOnly() {
    Store store = getStore();
    return store != null && store.isReadOnly();
  }

  protected boolean isRelease() {
    Store store = getStore();
    return store != null && store.isRelease();
  }

  /**
   * Only an unlock can be vetoed, and only when the user declines to close open external editors.
   */
  protected boolean vetoesLock(boolean lock) {
    // check if template edit lock has to be reverted
    return !lock && hasExternalEdit();
  }

  /**
   * Clears the changed flag on unlock and starts or stops following view events. It then tells
   * listeners, refreshes the element's control, sends a lockStatusChanged event and renews the
   * modification control. When recursive, each descendant node is notified non-recursively, which
   * also sets up or removes its own view handler.
   */
  protected void notifyLockStatusChanged(boolean lock, boolean recursive) {
    // bei setLock(false) direkt alle changed-Flags entfernen, damit closeApplication nicht nochmal store anstoesst
    if (!lock) {
      beUnchanged();
    }
    // - register/unregister view event handler
    if (lock && (_viewEventsHandler == null)) {
      _viewEventsHandler = new ViewEventsHandler();
      getBroker().requireSpecialist(ActionEventsAgent.TYPE).register(_viewEventsHandler, null);
    } else if (!lock && (_viewEventsHandler != null)) {
      getBroker().requireSpecialist(ActionEventsAgent.TYPE).unregister(_viewEventsHandler);
      _viewEventsHandler = null;
    }
    // - notify lock status listeners
    Iterator<GuiStoreElementListener> iterator = _guiElementListener.keys();
    while (iterator.hasNext()) {
      GuiStoreElementListener listener = iterator.next();
      if (listener != null) {
        listener.lockStatusChanged(this);
      }
    }

    IDProvider element = getStoreElement();
    if (element != null) {
      getBroker().requireSpecialist(EditorialViewControlAgent.TYPE).refreshControl(element);
      getBroker().requireSpecialist(ActionEventsAgent.TYPE).process(StoreElementEvents.lockStatusChanged(element, lock), null);
      updateControlRegistration();

      if (recursive) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          GuiStoreElement guiStoreElement = getGuiStoreElement(child);
          if (guiStoreElement instanceof AbstractGuiStoreElement) {
            ((AbstractGuiStoreElement)guiStoreElement).notifyLockStatusChanged(lock, false);
          }
        }
      }
    }
  }

  /**
   * Every call cancels the old registration and resets the modified mark. A new registration is
   * made only while the node is locked and its element exists.
   */
  private void updateControlRegistration() {
    if (_modificationControlRegistration != null) {
      _modificationControlRegistration.cancel();
      _modificationControlRegistration = null;
      _modificationControl.setModified(false);
    }
    if (isLocked()) {
      IDProvider element = getStoreElement();
      if (element != null) {
        _modificationControlRegistration = getControlAgent().requireControl(element).registerAuxiliaryControl(_modificationControl);
      }
    }
  }

  /**
   * Has an effect only while registered, and updateControlRegistration clears it on the next lock
   * change or undo.
   */
  protected void beModified() {
    _modificationControl.setModified(true);
  }

  /**
   * Runs on the chief, which also notifies descendants under a recursive edit lock.
   */
  private void notifyModification() {
    AbstractGuiStoreElement chiefElement = getChiefElement();
    if (chiefElement == null) {
      return;
    }
    if (!equals(chiefElement)) {
      chiefElement.notifyModification();
    } else {
      notifyModification(isEditLockRecursive());
    }
  }

  /**
   * Descendant nodes are notified with recursion off, since the child list is already complete.
   */
  private void notifyModification(boolean recursive) {
    // - update modified state listeners this elements as well
    Iterator<GuiStoreElementListener> iterator = _guiElementListener.keys();
    while (iterator.hasNext()) {
      GuiStoreElementListener listener = iterator.next();
      if (listener != null) {
        listener.modificationStateChanged(this);
      }
    }
    if (recursive) {
      IDProvider element = getStoreElement();
      if (element != null) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          GuiStoreElement childGuiElement = getGuiStoreElement(child);
          if (childGuiElement instanceof AbstractGuiStoreElement) {
            ((AbstractGuiStoreElement)childGuiElement).notifyModification(false);
          }
        }
      }
    }
  }

  /**
   * Clears the changed flags and sends elementChanged for the element and, when recursive, for
   * each descendant node, so views see stored data and no unsaved state remains.
   */
  private void notifyElementStored(boolean recursive) {
    beUnchanged();
    // - fire element changed events for this element and its children
    IDProvider element = getStoreElement();
    if (element != null) {
      getActionProcessor().process(StoreElementEvents.elementChanged(element));
      if (recursive) {
        for (IDProvider child : element.getChildren(IDProvider.class, true)) {
          GuiStoreElement guiStoreElement = getGuiStoreElement(child);
          if (guiStoreElement instanceof AbstractGuiStoreElement) {
            ((AbstractGuiStoreElement)guiStoreElement).notifyElementStored(false);
          }
        }
      }
    }
  }

  /**
   * Refreshes the element's control. Its views are refreshed only while the element is locked.
   */
  public void revalidate() {
    // - perform EVERYTHING again like after modifications have
    //   been made in the respective views
    final IDProvider storeElement = getStoreElement();
    if (storeElement != null) {
      EditorialViewControlAgent viewControlAgent = getControlAgent();
      viewControlAgent.refreshControl(storeElement);
      if (storeElement.isLocked()) {
        viewControlAgent.refreshViews(storeElement);
      }
    }
  }

  /**
   * Listeners redraw this node's children. It is called after renames, copies and server copies.
   */
  public void structureChanged() {
    Iterator<GuiStoreElementListener> iterator = _guiElementListener.keys();
    GuiStoreElementListener listener;
    while (iterator.hasNext()) {
      listener = iterator.next();
      if (listener != null) {
        listener.structureChanged(this);
      }
    }
  }

  /**
   * The project root node notifies its listeners but sends no refreshed action event.
   */
  private void fireRefresh() {
    Iterator<GuiStoreElementListener> iterator = _guiElementListener.keys();
    while (iterator.hasNext()) {
      GuiStoreElementListener listener = iterator.next();
      if (listener != null) {
        listener.refreshed(this);
      }
    }
    IDProvider element = getStoreElement();
    if (element != null && !(this instanceof GuiProjectRoot)) {
      getActionProcessor().process(StoreElementEvents.refreshed(element));
    }
  }

  /**
   * A listener that is already registered is not added again.
   */
  public void registerListener(GuiStoreElementListener listener) {
    _guiElementListener.setIfAbsent(listener, LISTENER);
  }

  public void unregisterListener(GuiStoreElementListener listener) {
    _guiElementListener.remove(listener, LISTENER);
  }

  public Project getProject() {
    return getProject(_host, getStoreElement());
  }

  /**
   * True if any node is locked. An empty array gives false.
   */
  static boolean isLocked(GuiStoreElement[] elements) {
    for (GuiStoreElement element : elements) {
      if (element.isLocked()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Registered only while this node is locked. It reacts to view events whose data equals this
   * node's element: modifications notify modification listeners, and invalidations call
   * revalidate. Every event is reported as done.
   */
  private class ViewEventsHandler implements ActionHandler {
    public Collection<ActionEventType> getHandleTypes() {
      return Arrays.asList(ViewEvents.VIEW_MODIFIED, ViewEvents.VIEW_INVALIDATED);
    }

    public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
      if (event.getType() == ViewEvents.VIEW_MODIFIED) {
        ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent)event;
        if (Objects.equal(getStoreElement(), viewEvent.getData())) {
          notifyModification();
        }
      } else if (ViewEvents.VIEW_INVALIDATED.equals(event.getType())) {
        ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent)event;
        if (Objects.equal(getStoreElement(), viewEvent.getData())) {
          revalidate();
        }
      }
      return Handle.done();
    }
  }

  /**
   * Builds the external preview URL from the focus model and opens it through the OSAgent, and may
   * show the preview log as well.
   */
  private static class DefaultPreviewHost implements PreviewableView.PreviewHost {
    private final GuiHost _host;
    private final Previewable _previewable;
    private final FocusCoordinator.Model _model;

    private DefaultPreviewHost(GuiHost host, Previewable previewable, FocusCoordinator.Model model) {
      _host = host;
      _previewable = previewable;
      _model = model;
    }

    public void showExternalPreview() {
      if (_previewable == null) {
        Logging.logDebug("No previewable to show external preview.", DefaultPreviewHost.class);
        return;
      }
      // The force-refresh bit and the code of each preview mode are ORed into one mask passed to
      // getPreviewUrl.
      int mode = 0;
      if (_model.getQualifiers().contains(FocusEvents.Qualifier.REFRESH_PREVIEW)) {
        mode |= Previewable.PREVIEWMODE_FORCE_REFRESH;
      }
      for (FocusEvents.PreviewMode previewMode : _model.getModes()) {
        mode |= previewMode.getModeCode();
      }
      final Project project = getProject(_host, _previewable);
      TemplateSet templateSet = null;
      Map<String, Object> params = new HashMap<>();
      Language language;
      final Boolean release;
      final EditorIdentifier focus = _model.getFocus();
      if (focus != null) {
        // A language that is not one of the project's languages, null included, is replaced by the
        // master language.
        language = EditorIdentifier.Attachments.LANGUAGE.get(focus);
        if (!project.getLanguages().contains(language)) {
          language = project.getMasterLanguage();
        }
        release = EditorIdentifier.Attachments.RELEASE.get(focus);

        final Object tabKey = _model.getTabKey();
        // A channel tab key supplies the template set directly. Otherwise the CHANNEL attachment
        // id is matched against the project's template sets, and the set stays null when nothing
        // matches.
        if (tabKey instanceof ChannelIdentifier) {
          templateSet = ((ChannelIdentifier)tabKey).getTemplateSet();
        } else {
          final Long templateSetId = EditorIdentifier.Attachments.CHANNEL.get(focus);
          if (templateSetId != null) {
            for (TemplateSet tSet : project.getTemplateSets()) {
              if (tSet.getId() == templateSetId) {
                templateSet = tSet;
                break;
              }
            }
          }
        }

        final Long entityId = focus.getEntityId();
        // An entity id of -1 means none, and then no contentId parameter is added.
        if (entityId != -1) {
          params.put("contentId", entityId);
        }
      } else {
        // Without a focus, the preview uses the master language and no release view.
        language = project.getMasterLanguage();
        release = false;
      }

      // Opened with the model's command bindings, so modifier choices made when the preview was
      // requested also apply here.
      final String url = _previewable.getPreviewUrl(language, templateSet, release, mode, params);
      GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
      OSAgent osAgent = broker.requireSpecialist(OSAgent.TYPE);
      osAgent.openUrl(url, _model.getBindings());

      final DisplayLogMode displayLogMode = FocusEvents.extractDisplayLog(_model.getQualifiers());
      // The log is shown only when the qualifiers request a display log other than NONE.
      if (displayLogMode != DisplayLogMode.NONE) {
        params.put("showLog", "txt");
        // PREVIEWMODE_DEFAULT together with showLog=txt asks for the preview log as text rather
        // than the rendered page; the params map already holds contentId, if any, from above.
        final String previewUrl = _previewable.getPreviewUrl(language, templateSet, release, Previewable.PREVIEWMODE_DEFAULT, params);
        final String showPreviewErrorsAndWarningMsg = _host.getResourceBundle().getString("de.galbevo.firstspirit.client_ShowPreviewErrorsAndWarningsMsg");
        PreviewLogComponent.showLog(_host, previewUrl, showPreviewErrorsAndWarningMsg, templateSet, true, displayLogMode);
      }
    }
  }

  /**
   * Polls the server copy once a second on a worker thread. Progress reaches the dialog through
   * invokeLater. When the copy finishes, the target and all copies are refreshed and the copies
   * optionally added to the package. The tree refresh in finally runs after both a finished and an
   * aborted poll.
   */
  private class CopyProgressRunner implements Runnable {
    private final ServerActionHandle<CopyProgress, Boolean> _handle;
    private final DefaultStoreElement _storeElement;
    private final boolean _addToPackage;

    CopyProgressRunner(ServerActionHandle<CopyProgress, Boolean> handle, DefaultStoreElement storeElement, boolean addToPackage) {
      _handle = handle;
      _storeElement = storeElement;
      _addToPackage = addToPackage;
    }

    public void run() {
      assert _host != null;
      final ExtendedResourceBundle resourceBundle = _host.getResourceBundle();
      final Frame frame = _host.getMasterFrame();
      DefaultStoreRoot store = (DefaultStoreRoot)getStore();
      assert store != null;
      // The dialog is owned by the master frame's owner and follows the given handle.
      ServerActionProgressDialog<CopyProgress, Boolean> progressDialog = new ServerActionProgressDialog<CopyProgress, Boolean>(frame.getOwner(), resourceBundle.getString("fs-resource.fs.client.gui.ServerCopyElements.title"), _handle, null, 3000L);
      try {
        try {
          while (true) {
            try {
              // Interruption sets the thread's flag again and stops polling without a result. The
              // finally block still refreshes the tree.
              Thread.sleep(1000L);
            } catch (InterruptedException ignore) {
              Thread.currentThread().interrupt();
              return;
            }
            final CopyProgress progress = _handle.getProgress(false);

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                progressDialog.updateProgress(progress);
              }
            });

            if (progress.isFinished()) {
              // Exceptions raised by the handle calls are handled by the catch blocks below.
              _handle.getResult(true);
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  progressDialog.setProgressFinished(false);
                }
              });

              // copy finished succesfully
              List<Long> refreshElements = new ArrayList<Long>();
              // The target is refreshed together with the copies, so its child list includes them.
              refreshElements.add(_storeElement.getLongID());
              refreshElements.addAll(progress.getCopiedElements());
              store.refreshElements(refreshElements, true);

              if (_addToPackage) {
                // add copies to the corresponding packages
                for (Long elementId : progress.getCopiedElements()) {
                  addElementToPackage(store.getStoreElement(elementId));
                }
              }

              return;
            }
          }
        } finally {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              structureChanged();
              refresh();
            }
          });
        }
      } catch (ServerActionNotFoundException e) {
        // A missing server action counts as a cancellation only when the dialog reports that the
        // user cancelled. Otherwise it is logged as an error.
        if (progressDialog.wasExportCancelled()) {
          Logging.logInfo("server copy elements successfully cancelled", LOGGER);
          CMSDialog.showInfoDialog(frame, resourceBundle.getString("fs-resource.fs.client.gui.ServerCopyElements.cancelled"));
        } else {
          Logging.logError("unexpected error during server copy elements", e, LOGGER);
        }
      } catch (WorkflowLockException e) {
        // Shows the element named by the exception's object id as the workflow-locked element.
        IDProvider wfElement = store.getStoreElement(e.getObjectId());
        List<IDProvider> list = new ArrayList<IDProvider>();
        list.add(wfElement);
        new StoreElementListDialog(getHost(), resourceBundle.getString("de.galbevo.firstspirit.client_NodeLockErrorMsg"),
                                   resourceBundle.getString("fs.client.action.ToggleEditAction_WorkflowLockError"), list);
      } catch (RuntimeException e) {
        // Rethrown before the generic catch, so only checked exceptions are logged and swallowed.
        throw e;
      } catch (LockException e) {
        String user = e.getUserLoginName();
        GuiStoreElement guiElement = getGuiStoreElement(_storeElement);
        String nodeMsg = guiElement.getLabel() + " (ID=" + guiElement.getId() + ')';
        String msg = resourceBundle.getString("de.galbevo.firstspirit.client_NodeLockedByMsg", new String[]{nodeMsg, user});
        CMSDialog.showInfoDialog(resourceBundle.getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + '\n' + msg);
      } catch (Exception e) {
        Logging.logError("unexpected error during server copy elements", e, LOGGER);
      }
    }
  }
}
