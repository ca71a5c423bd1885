/*
 * Wraps one fslist entry as a form that can be locked, edited and saved on its own, apart from the
 * rest of the list. Lock state, saving and the choice of autonomous actions are handed to the
 * GomFsList configuration when it is an AutonomousFormDataHandler. With any other configuration,
 * setLock and save do nothing, isLocked reports false and useAutonomousLock reports true. A
 * successful setLock updates the form handle's editability and then tells the registered lock
 * listeners. save copies the handle's values into the form data, persists them through the
 * handler, marks the entry changed in the SubFormModelOperation and posts a ValueChanged event to
 * the gadget.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Throwables;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AutonomousFormDataHandler;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.AutonomousForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This form encapsulates the individual subfield level editing of a gom fslist entry and allows for independent lock/unlock on the individual subfield.
 *
 *
 * @see AutonomousForm
 */
public class AutonomousFormImpl extends DefaultSubForm implements AutonomousForm, ToolbarAssembling {
  /**
   * Reference to the logging.
   */
  private static final Class<?> LOGGER = AutonomousFormImpl.class;

  /**
   * Fixed at construction and only reported by isRelease; no method here changes it.
   */
  private final boolean _isRelease;
  /**
   * The copy-on-write list lets fireLockStateChanged iterate a snapshot, so a listener may add or
   * remove listeners while it is being notified. add does not check for duplicates, so a listener
   * added twice is called twice.
   */
  private final List<SubFormLockListener> _lockListener = new CopyOnWriteArrayList<SubFormLockListener>();

  /**
   * Constructs the {@code AutonomousFormImpl}.
   *
   * @param gadget the gadget
   * @param formData the form data to display.
   * @param gadgetContext the context this autonomous form operates.
   * @param subFormDataIsReferenced true if wrapped form data is referenced
   * @param viewport the view properties of the form.
   * @param isRelease indicates if this entity is a release element.
   */
  public AutonomousFormImpl(final FsListSwingGadget gadget, final IdProvidingFormData formData, final GadgetActionEvent.GadgetUIContext gadgetContext,
    final boolean subFormDataIsReferenced, final Viewport viewport, final boolean isRelease) {
    // The superclass rejects a null gadgetContext or formData with a NullPointerException; gadget
    // and viewport may be null.
    super(gadget, formData, gadgetContext, subFormDataIsReferenced, viewport);
    _isRelease = isRelease;
  }

  @Override
  public IDProvider getElement() {
    IDProvider idProvider = null;
    final FormData formData = getFormData();
    // Only entity-backed form data yields a dataset; for any other FormData the result stays null.
    if (formData instanceof EntityFormData) {
      idProvider = EntityFormDataAccessor.getDataset((EntityFormData) formData);
    }
    return idProvider;
  }

  @Override
  public boolean isRelease() {
    return _isRelease;
  }

  @Override
  public boolean allowsEditing() {
    // All three must hold: a gadget is present (a confirmed tear-down sets it to null), the GOM
    // offers an action keyed EDIT, and FsListUtil allows changing the form data.
    return _gadget != null && FsListUtil.hasActionForKey(_gadget.getContext().getGom(), "EDIT") && FsListUtil.canChange(getFormData());
  }

  @Override
  public boolean useEditingTools() {
    // Editing tools follow exactly the same rule as allowsEditing.
    return allowsEditing();
  }

  @Override
  public void setLock(final boolean lock) throws StorageException {
    try {
      final GomFsList gom = getGadgetContext().getForm();
      final CommonConfiguration<?> configuration = gom.getConfiguration();
      if (configuration instanceof AutonomousFormDataHandler) {
        //noinspection unchecked
        final AutonomousFormDataHandler<FormData, GomFsList> dataHandler = (AutonomousFormDataHandler<FormData, GomFsList>) configuration;
        // The handler changes the lock first; the handle and the listeners are updated only if
        // this call returns normally.
        dataHandler.lock(lock, getGadgetContext().getSpecialistsBroker(), gom, getFormData());
        final FormHandle formHandle = getFormHandle();
        if (formHandle != null) {
          // Holding the lock makes the form editable and releasing it makes it read-only. A form
          // with no handle yet gets its editability later in setHandle, from isLocked.
          formHandle.setEditable(lock);
        }
        setEditable(lock);
        fireLockStateChanged();
      }
    }
    catch (final AccessSecurityException e) {
      // An access denial is reported and swallowed: the caller gets no exception and the lock
      // listeners are not told.
      Throwables.report(e);
    }
    catch (final RuntimeException e) {
      // Any runtime failure from the handler, the handle or a listener reaches the caller as a
      // StorageException.
      throw new StorageException("Storing the current form data to the given container failed.", e);
    }
  }

  @Override
  public boolean isLocked() {
    final GomFsList gom = getGadgetContext().getForm();
    final CommonConfiguration<?> configuration = gom.getConfiguration();
    if (configuration instanceof AutonomousFormDataHandler) {
      //noinspection unchecked
      final AutonomousFormDataHandler<FormData, GomFsList> dataHandler = (AutonomousFormDataHandler<FormData, GomFsList>) configuration;
      // The lock state is kept by the handler, not by this object, so each call asks the handler
      // again.
      return dataHandler.isLocked(getGadgetContext().getSpecialistsBroker(), gom, getFormData());
    }
    return false;
  }

  @Override
  public void save() throws StorageException {
    try {
      final GomFsList gom = getGadgetContext().getForm();
      final CommonConfiguration<?> configuration = gom.getConfiguration();
      if (!(configuration instanceof AutonomousFormDataHandler)) {
        // Without an autonomous handler there is nothing to persist, so save returns without
        // storing anything or firing events.
        return;
      }
      //noinspection unchecked
      final AutonomousFormDataHandler<FormData, GomFsList> dataHandler = (AutonomousFormDataHandler<FormData, GomFsList>) configuration;
      final FormHandle formHandle = getFormHandle();
      // With no handle attached nothing is stored, because the handle holds the edited values.
      if (formHandle != null) {
        // The handle must write its values into the form data before the handler persists that
        // same form data.
        formHandle.store(getFormData());
        dataHandler.store(getGadgetContext(), gom, getFormData());

        final OperationAgent operationAgent = getGadgetContext().getSpecialistsBroker().requestSpecialist(OperationAgent.TYPE);
        if (operationAgent != null) {
          final Long id = ((IdProvidingFormData) getFormData()).getId();
          final SubFormModelOperation subFormModelOperation = operationAgent.getOperation(SubFormModelOperation.TYPE);
          if (subFormModelOperation != null) {
            // Marks the entry with this id as changed in the shared model, then clears this form's
            // own modified flag, which notifies its modification listeners. When the operation is
            // missing, the flag stays set and only an error is logged.
            subFormModelOperation.setChanged(true, id);
            onModification(false);
          }
          else {
            Logging.logError("Could not mark the subform=" + id + "  changed. SubFormModelOperation=null", LOGGER);
          }
        }


        // The event carries the position of this form data in the gadget's list. The gadget UI
        // then processes the context the event was handed to.
        getGadgetContext().handle(new ValueChanged(_gadget.indexOf(getFormData())));
        _gadget.getGadgetUI().processUiContext(getGadgetContext());
      }
    }
    catch (final RuntimeException e) {
      throw new StorageException("Storing the current form data to the given container failed.", e);
    }
  }

  @Override
  public ContainerType getContainerType() {
    // DefaultSubForm reports FS_LIST; this form reports no container.
    return ContainerType.NONE;
  }

  @Override
  public void setHandle(final FormHandle handle) {
    super.setHandle(handle);
    // The new handle is editable only when the entry is currently locked. A form shown without a
    // lock, or under a non-autonomous configuration, therefore starts read-only.
    handle.setEditable(isLocked());
  }

  @Override
  public boolean useAutonomousLock() {
    final GomFsList gom = getGadgetContext().getForm();
    final CommonConfiguration<?> configuration = gom.getConfiguration();
    if (configuration instanceof AutonomousFormDataHandler) {
      //noinspection unchecked
      final AutonomousFormDataHandler<FormData, GomFsList> dataHandler = (AutonomousFormDataHandler<FormData, GomFsList>) configuration;
      return dataHandler.useAutonomousFormActions();
    }
    // Without an autonomous handler, the autonomous lock is used by default.
    return true;
  }

  @Override
  public boolean lockOnEnabling() {
    return true;
  }

  @Override
  public void setEditable(boolean editable) {
  }

  @Override
  public void assemble(final ToolbarHost host) {
  }

  @Override
  public void addLockListener(final SubFormLockListener listener) {
    _lockListener.add(listener);
  }

  @Override
  public void revalidate() {
  }

  @Override
  public void removeLockListener(final SubFormLockListener listener) {
    _lockListener.remove(listener);
  }

  /**
   * Called only from setLock, after the handler and the handle have been updated.
   */
  private void fireLockStateChanged() {
    for (SubFormLockListener lockListener : _lockListener) {
      lockListener.onLockChange(this);
    }
  }

  @Override
  public void onTearDown(final boolean isConfirmed) {
    super.onTearDown(isConfirmed);
    // super.onTearDown resets the modified flag before it returns, so isModified() is false at
    // this point and the lock listeners are cleared whenever isConfirmed is true.
    if (!isModified() && isConfirmed) {
      _lockListener.clear();
    }
  }

  @Override
  public String toString() {
    // The cast holds because the constructor accepts only IdProvidingFormData and the superclass
    // keeps that form data in a final field.
    return "AutonomousFormImpl{" +
      "_id=" + ((IdProvidingFormData) getFormData()).getId() +
      ", _isRelease=" + _isRelease +
      ", _isModified=" + isModified() +
      '}';
  }
}
