/*
 * Swing gadget that shows the chosen dataset in a read-only field and, below it, an inline sub
 * form for editing that dataset, with button models placed on two toolbars. A value change passes
 * through onValueChange, which tears down the current DatasetSubForm when it no longer fits, and
 * then updateDataset, which builds a new one into the shared DatasetViewport and opens it. The
 * button models all read the shared _subForm field and are refreshed together by updateForm, while
 * the viewport reports modification and validation back to them. Edit state and values are copied
 * from another instance of this gadget through adoptSettings and adoptValue; _adopting suppresses
 * the save prompt meanwhile, and _pendingSynchronization holds a value adoption until a sub form
 * exists.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dataset;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.AbortEventListening;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.NoSuchSubFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.StorageException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormLockListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.ValueAdopting;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarToggleButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.or.schema.Entity;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Gadget used to display a form or a link plus selection/edit options depending on the editable state.
 */
public class InlineFormDatasetSwingGadget extends AbstractDatasetSwingGadget implements SequencesHighlightable,
    ToolbarAssembling, SubFormContaining, SwingFocusable, SettingsUpdatable, ValueAdopting, AbortEventListening {

  /**
   * Shows the current dataset; createComponent makes it non-editable, and it is also the component
   * that gets focus, transfers and highlighting.
   */
  private RenderableField<Dataset> _selection;
  private DatasetViewport _viewport;
  /**
   * Sub form for the current dataset, or null when there is no dataset, the value is broken, or
   * none has been built yet; methods copy it to a local first because onValueChange and
   * _adoptValue can tear it down and replace it.
   */
  private DatasetSubForm _subForm;
  /**
   * Null until createComponent runs; onValueChange skips updateDataset while it is null.
   */
  private JPanel _mainPanel;
  private UsagesDisplay _usagesDisplay;

  /**
   * The button models stay null until assemble runs, which is why updateForm checks each one
   * before updating it.
   */
  private EraseButtonModel _eraseButtonModel;
  private JumpToButtonModel _jumpToButtonModel;
  private NewButtonModel _newButtonModel;
  private SaveButtonModel _saveButtonModel;
  private EditButtonModel _editButtonModel;
  private SelectButtonModel _selectButtonModel;
  private ShowLanguageSelectorButtonModel _showLanguageSelectorButtonModel;
  private DeleteButtonModel _deleteButtonModel;

  /**
   * Set by the host and called by synchronizeEditState after the user toggles edit mode.
   */
  private SettingsUpdateHost _settingsUpdateHost;
  /**
   * True while settings or a value are being adopted from another gadget; ensureUnmodifiedOrSaved
   * then returns true without asking the user.
   */
  private final AtomicBoolean _adopting = new AtomicBoolean(false);

  /**
   * Source gadget whose value adoption had to wait because no sub form existed; updateDataset
   * takes it with getAndSet(null) right after building the sub form, so it is applied at most
   * once.
   */
  private final AtomicReference<InlineFormDatasetSwingGadget> _pendingSynchronization = new AtomicReference<InlineFormDatasetSwingGadget>();

  /**
   * Registers this instance under each of its seven aspect types.
   */
  InlineFormDatasetSwingGadget(final SwingGadgetContext<GomDataset> context) {
    super(context);

    addAspect(ToolbarAssembling.TYPE, this);
    addAspect(SubFormContaining.TYPE, this);
    addAspect(SwingFocusable.TYPE, this);
    addAspect(SettingsUpdatable.TYPE, this);
    addAspect(ValueAdopting.TYPE, this);
    addAspect(AbortEventListening.TYPE, this);
    addAspect(SequencesHighlightable.TYPE, this);
  }

  @Override
  protected JComponent createComponent() {
    _selection = new RenderableField<Dataset>(new DatasetFieldRenderer(getBroker()));
    GuiUtil.setGuiTestName(_selection, InlineFormDatasetSwingGadget.class.getSimpleName() + '_' +
        getForm().getGomElementTag());
    _selection.setDisabledTextColor(Color.DARK_GRAY);
    _selection.setEditable(false);
    _selection.setMaximumSize(_selection.getPreferredSize());

    _usagesDisplay = new UsagesDisplay();

    _viewport = new DatasetViewport();

    // Columns: a 17 pixel indent, the selection field filling the width, a 10 pixel gap, the
    // selection toolbar, a 10 pixel gap, the modification toolbar and a 4 pixel border. Rows:
    // border, the header row, a 7 pixel gap, the viewport filling the height, a 7 pixel gap, the
    // usages row and border. assemble later puts the two toolbars into cells 3,1 and 5,1.
    final double border = 4;
    final double rowsGap = 7;
    final double[] columns = new double[] { 17, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, border };
    final double[] rows = new double[] { border, TableLayout.MINIMUM, rowsGap, TableLayout.FILL, rowsGap, TableLayout.MINIMUM, border };
    final TableLayout tbl = new TableLayout(columns, rows);
    _mainPanel = new JPanel(tbl);
    _mainPanel.add(_selection, "1, 1");
    // The viewport spans columns 1 to 5 of row 3; the usages display spans the same columns of row
    // 5, aligned right and centered vertically.
    _mainPanel.add(_viewport.getComponent(), "1, 3, 5, 3");
    _mainPanel.add(_usagesDisplay.getComponent(), "1, 5, 5, 5, r, c");
    return _mainPanel;
  }

  @Override
  protected boolean valueChangePermitted() {
    // Don't leave the form unless it has been saved or the user rejects to do so.

    return ensureUnmodifiedOrSaved();
  }

  /**
   * Keeps the sub form only when the value is non-null, not broken, still the sub form's own
   * element and reset is false, in which case it returns before any display refresh. Every other
   * case with a sub form tears it down and clears the field, so updateDataset can build one for
   * the new dataset.
   */
  @Override
  protected void onValueChange(final boolean reset) {
    final DatasetSubForm subForm = _subForm; // capture current sub form
    final Dataset dataset = getDataset();

    if(dataset == null || isBroken()) {
      if(subForm != null) {
        subForm.triggerTearDown();
        _subForm = null;
      }
    }
    else { // dataset != null

      if(subForm != null) {
        // Identity comparison: an equal but different Dataset object still counts as a change.
        if(!reset && dataset == subForm.getElement()) {
          return; // nothing to update here
        }
        subForm.triggerTearDown();
        _subForm = null;
      }
    }

    // Before createComponent has run there is no display to refresh.
    if(_mainPanel != null) {
      updateDataset();
      _usagesDisplay.update();
    }
  }

  @Override
  protected void updateValue() {
    // Writes pending sub form edits into the dataset through store() only; unlike save(), it
    // neither calls onBeforeStore nor persists.
    final DatasetSubForm subForm = _subForm;
    if(subForm != null && subForm.isModified()) {
      subForm.store();
    }
  }

  /**
   * Refreshes the enabled and selected state of each button model that assemble created; the
   * language selector toggle keeps its own state and is not refreshed here.
   */
  @Override
  protected void updateForm() {
    if(_saveButtonModel != null) {
      _saveButtonModel.update();
    }
    if(_editButtonModel != null) {
      _editButtonModel.update();
    }

		if (_eraseButtonModel != null) {
			_eraseButtonModel.update();
		}

    if(_jumpToButtonModel != null) {
      _jumpToButtonModel.update();
    }
    if(_newButtonModel != null) {
      _newButtonModel.update();
    }
    if (_deleteButtonModel != null) {
      _deleteButtonModel.update();
    }

    if (_selectButtonModel != null) {
      _selectButtonModel.update();
    }
  }

  /**
   * Shows the dataset in the selection field and brings the viewport in line: a null or broken
   * value resets the viewport, an existing sub form only gets its modifiable flag updated, and
   * otherwise a new sub form is built, given a lock listener, fed any pending adoption and opened.
   */
  private void updateDataset() {
    final Dataset dataset = getDataset();
    _selection.setValue(dataset);

    if(dataset == null || isBroken()) {
      if(_viewport != null) {
        _viewport.reset();
      }
    }
    else {
      final boolean modifiable = getForm().allowsEdit() || isDatasetNew(dataset); // new datasets are always modifiable
      if (_subForm == null) {
        final DatasetViewport viewport = _viewport;
        assert viewport != null;

        _subForm = new DatasetSubForm(dataset, viewport, _context.isRelease(), modifiable);
        // Lock changes re-evaluate the edit toggle; _editButtonModel is used without a null check,
        // so assemble must have run before a lock change arrives.
        _subForm.addLockListener(new SubFormLockListener() {

          @Override
          public void onLockChange(final SubFormLockAware source) {
            InlineFormDatasetSwingGadget.this._editButtonModel.update();
          }

        });

        // asynch synchronization of source adaption has been initiated from adoptValue()
        final InlineFormDatasetSwingGadget gadget = _pendingSynchronization.getAndSet(null);
        // Applied before the sub form is opened, so the source's touched count and modification
        // are already in place.
        if(gadget != null) {
          _adoptValue(gadget);
        }

        // open the sub form
        final OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);
        final ShowSubFormOperation operation = operationAgent.getOperation(ShowSubFormOperation.TYPE);
        assert operation != null;
        operation.perform(1);
      }
      else {
        _subForm.setModifiable(modifiable);
      }
    }
  }

  /**
   * Null counts as new, so a missing dataset is treated as modifiable; otherwise only an entity in
   * state NEW counts.
   */
  private boolean isDatasetNew(final Dataset dataset) {
    return dataset == null || dataset.getEntity().getState() == Entity.PersistentState.NEW;
  }

  private void showLanguageSelector(final boolean showsLanguageSelector) {
    if(_subForm != null) {
      _subForm.showLanguageSelector(showsLanguageSelector);
    }
  }

  //-------------------BEGIN save handling

  private boolean save(final DatasetSubForm subForm) {
    // Runs onBeforeStore, store and save in that order, so form data reaches the dataset before it
    // is persisted. On success it clears the viewport's modified flag, lets updateDataset refresh
    // the selection field and the sub form's modifiable flag, which can change once an entity is
    // no longer NEW, and notifies the state change. A StorageException or
    // PreconditionFailedException is logged, shown to the user and reported as false; other
    // exceptions propagate.
    try {
      subForm.onBeforeStore();
      subForm.store();
      subForm.save();
      if(_viewport != null) {
        _viewport.onModification(false); // triggers updateForm()
      }
      updateDataset(); // updates entity
      notifyStateChange(getGadgetId());
      return true;
    }
    catch(final StorageException | PreconditionFailedException ex) {
      Logging.logWarning("Failed saving data.", ex, InlineFormDatasetSwingGadget.class);
      showError(getLocalizationAgent().getMessage("fs-resource.gui.store_FailedSavingData"));
      return false;
    }
  }

  /**
   * Returns true when leaving the current sub form may go ahead: during adoption, with no sub
   * form, with unmodified data, after a successful save on Yes, or on any answer other than Yes or
   * Cancel, including No, which leaves the changes unsaved. Cancel returns false.
   */
  private boolean ensureUnmodifiedOrSaved() {
    if(_adopting.get()) {
      return true;
    }

    final DatasetSubForm subForm = _subForm;
    if(subForm == null) {
      return true;
    }

    if(subForm.isModified()) {
      final RequestOperation requestOperation = getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
      assert requestOperation != null;
      requestOperation.setKind(RequestOperation.Kind.QUESTION);
      requestOperation.setTitle(getLocalizationAgent().getMessage("fs-resource.global_Save"));

      final RequestOperation.Answer yes = requestOperation.addYes();
      requestOperation.addNo();
      final RequestOperation.Answer cancel = requestOperation.addCancel();
      final RequestOperation.Answer answer = requestOperation.perform(getLocalizationAgent().getMessage("fs-resource.gui.store_DataHasChangedDoYouWantToSaveThem"));
      // A failed save is reported by save() itself and returns false here, so the value
      // change or unlock does not go ahead after an error message.
      if(answer == yes) {
        return save(subForm);
      }
      else if(answer == cancel) {
        return false;
      }
      // else return true
    }

    return true;
  }

  //-------------------END save handling

  @Override
  public void assemble(final ToolbarHost host) {
    // Creates the selection toolbar for the gadget's _storeType and the modification toolbar for
    // the content store and puts both into the header row; _mainPanel is used directly, so
    // createComponent must run first.
    final Toolbar selectionBar = host.create(ToolbarHost.Position.NONE, _storeType);

    _selectButtonModel = new SelectButtonModel();
    selectionBar.addButton(_selectButtonModel);

    _eraseButtonModel = new EraseButtonModel();
    selectionBar.addButton(_eraseButtonModel);

    _jumpToButtonModel = new JumpToButtonModel();
    selectionBar.addButton(_jumpToButtonModel);

    final Toolbar modificationBar = host.create(ToolbarHost.Position.NONE, Store.Type.CONTENTSTORE);

    _editButtonModel = new EditButtonModel();
    modificationBar.addToggleButton(_editButtonModel);

    _saveButtonModel = new SaveButtonModel();
    modificationBar.addButton(_saveButtonModel);

    _newButtonModel = new NewButtonModel();
    modificationBar.addButton(_newButtonModel);

    // In the page store no delete button is made, so _deleteButtonModel stays null and updateForm
    // checks it.
    if(_context.getStoreType() != Store.Type.PAGESTORE) {
      _deleteButtonModel = new DeleteButtonModel();
      modificationBar.addButton(_deleteButtonModel);
    }

    _showLanguageSelectorButtonModel = new ShowLanguageSelectorButtonModel();
    modificationBar.addToggleButton(_showLanguageSelectorButtonModel);

    _mainPanel.add(selectionBar.getComponent(), "3, 1");
    _mainPanel.add(modificationBar.getComponent(), "5, 1");
  }

  @Override
  public void setSettingsUpdateHost(final SettingsUpdateHost host) {
    _settingsUpdateHost = host;
  }

  @Override
  public void adoptSettings(final SwingGadget source) {
    // The source must be an InlineFormDatasetSwingGadget or the cast throws ClassCastException.
    // _adopting lets an unlock caused by the toggle skip the save prompt, and finally clears it
    // even if adoption fails; only the edit toggle is copied.
    _adopting.set(true);
    try {
      final InlineFormDatasetSwingGadget gadget = (InlineFormDatasetSwingGadget) source;

      // adopt edit state
      final boolean editState = gadget. getEditState();
      _editButtonModel.setSelection(editState, false); // no synchronization back to the host
      _saveButtonModel.update();
    }
    finally {
      _adopting.set(false);
    }
  }

  private void synchronizeEditState() {
    _settingsUpdateHost.updateSettings();
  }

  private boolean getEditState() {
    return _editButtonModel.isSelected();
  }

  @Override
  public void adoptValue(final SwingGadget source) {
    _adopting.set(true);
    try {
      // Same cast rule as adoptSettings; _adopting keeps setDataset from prompting to save the
      // current sub form.
      final InlineFormDatasetSwingGadget gadget = (InlineFormDatasetSwingGadget) source;

      final DatasetContainer container = gadget.getValue();
      final Dataset targetDataset = container == null ? null : container.getDataset();
      setDataset(targetDataset); // called even if target dataset is null

      // If setDataset already produced a sub form, the source's state is copied at once; otherwise
      // the source waits in _pendingSynchronization for updateDataset.
      if(targetDataset != null) {
        if(_subForm == null) {
          // adoption is deferred until the sub form exists
          _pendingSynchronization.set(gadget);
        }
        else {
          _adoptValue(gadget);
        }
      }
    }
    finally {
      _adopting.set(false);
    }
  }

  /**
   * Only a source sub form with a higher touched count wins: this sub form is torn down and
   * rebuilt through onValueChange, then given the source's touched count and, when the source is
   * modified, marked modified too. Example: touched 3 here and 5 at the source rebuilds and sets 5
   * here; 5 against 5 changes nothing. A source without a sub form is ignored.
   */
  private void _adoptValue(final InlineFormDatasetSwingGadget source) {
    assert _subForm != null;

    final DatasetSubForm sourceSubForm = source._subForm;
    if(sourceSubForm == null) {
      return;
    }

    if(_subForm.getTouched() < sourceSubForm.getTouched()) {
      _subForm.triggerTearDown();
      _subForm = null;
      onValueChange(false); // recreates the sub form

      // onValueChange rebuilds only when the main panel exists and the value is not broken, so the
      // sub form can still be null here.
      if (_subForm != null) {
        _subForm.setTouched(sourceSubForm.getTouched());
        if (sourceSubForm.isModified()) { // adopt modification from the source
          _subForm.beModified();
        }
      }
    }
  }

  @Override
  public void onBeforeAbort() {
    final Dataset dataset = getDataset();
    if(dataset != null && dataset.isLocked()) {
      unlockSafely(dataset);
      dataset.refresh();
    }
  }

  @Override
  protected void onEditableChange() {
    // no editing shall be possible if the gadget is not editable
    if(!isEditable()) {
      final Dataset dataset = getDataset();
      if(dataset != null && dataset.isLocked()) {
        unlockSafely(dataset);
      }
    }
  }

  //-------------------BEGIN SequencesHighlightable

  @Override
  public boolean highlightSequences(final String regExp) {
    // A null pattern returns false. The selection field is highlighted whenever it exists, so the
    // result is true once createComponent has run; the sub form adds to the result only when it
    // reports TRUE.
    if (regExp == null)
      return false;

    boolean success = false;
    if (_selection != null) {
      de.galbevo.firstspirit.client.gui.util.GuiUtil.highlightMatches((JTextComponent) _selection, regExp);
      success = true;
    }

    if (_subForm != null) {
      if(_subForm.setHighlights(regExp) == DatasetSubForm.HighlightRequestResult.TRUE)
        success = true;
    }

    return success;
  }

  //-------------------END SequencesHighlightable

  //-------------------BEGIN button models & helper classes

  private class EditButtonModel implements ToolbarToggleButton.Model {

    /**
     * Edit toggle: selected means the sub form holds a lock on its dataset, and after each change
     * _selected is re-read from subForm.isLocked() rather than taken from the request.
     */
    private final String _operation = getLocalizationAgent().getMessage("global_edit");

    private ToolbarToggleButton _button;
    private boolean _selected;


    private EditButtonModel() {
    }

    @Override
    public void setTool(final ToolbarToggleButton button) {
      _button = button;
      _button.setName("EDIT");
      _button.setIcon(IconLibrary.CST_edit_off);
      _button.setTooltip(_operation);
      update();
    }

    /**
     * Without a sub form the button is disabled and _selected is left as it was; otherwise
     * enablement comes from isEnabled and selection from the lock.
     */
    private void update() {
      final DatasetSubForm subForm = _subForm;
      if(subForm == null) {
        _button.setEnabled(false);
      }
      else {
        _button.setEnabled(isEnabled(subForm));
        _selected = subForm.isLocked();
        _button.setSelected(_selected);
      }
    }

    /**
     * Editing needs an editable gadget, a form that allows edit, lock support on the dataset, a
     * session that is not read-only and an entity whose state is not NOT_EXISTS; the assignment
     * inside the condition runs only once the first two checks pass.
     */
    private boolean isEnabled(final DatasetSubForm subForm) {
      final Dataset dataset;
      if(!isEditable() || !getForm().allowsEdit() || !(dataset = subForm.getElement()).isLockSupported()) {
        return false;
      }

      final Entity entity = dataset.getEntity();
      return !entity.getSession().isReadOnly() && Entity.PersistentState.NOT_EXISTS != entity.getState();
    }

    public boolean isSelected() {

      return _selected;
    }

    @Override
    public void onSelection(final boolean selectionState) {
      setSelection(selectionState, true);
    }

    /**
     * A request to select while already selected does nothing, as does any request with no sub
     * form or a disabled model. Selecting acquires the lock and reports failure, with an extra
     * line when the cause is a LockedException. Deselecting first asks ensureUnmodifiedOrSaved; if
     * that refuses, the button is forced back to selected and the method returns. Otherwise
     * _selected is re-read from the lock, and sync true passes the change to the settings host.
     */
    private void setSelection(final boolean selected, final boolean sync) {
      if(!_selected || !selected) {
        final DatasetSubForm subForm = _subForm;
        if(subForm != null && isEnabled(subForm)) {
          if(selected) {
            try {
              subForm.setLock(true);
            }
            catch(final StorageException ex) {
              final Dataset dataset = getDataset();
              // Lock failures are logged at debug level; the user sees the message built below.
              Logging.logDebug("Failed locking dataset '" + (dataset == null ? null : dataset.getDisplayName(getDisplayLanguage())) + "'.", ex, InlineFormDatasetSwingGadget.class);

              final Throwable cause = ex.getCause();
              final StringBuilder builder = new StringBuilder(getLocalizationAgent().getMessage("fs-resource.gui.store_FailedAcquiringLockOnElement"));
              if(cause instanceof LockedException) {
                builder.append('\n').append(getLocalizationAgent().getMessage("fs-resource.gui.store_LockedBySomeOtherUser"));
              }
              showError(builder.toString());
            }
          }
          else {
            if(ensureUnmodifiedOrSaved()) {
              try {
                subForm.setLock(false);
              }
              catch(final StorageException ex) {
                final Dataset dataset = getDataset();
                // Unlock failures are only traced and show no message; the lock state re-read
                // below shows the outcome.
                Logging.logTrace("Failed unlocking dataset '" + (dataset == null ? null : dataset.getDisplayName(getDisplayLanguage())) + "'.", ex, InlineFormDatasetSwingGadget.class);
              }
            }
            else {
              _button.setSelected(true); // undo, as is selected
              return;
            }
          }

          _selected = subForm.isLocked();
          _button.setSelected(_selected);

          // propagate the edit state change to the settings host
          if(sync) {
            synchronizeEditState();
          }
        }
      }
    }

  }

  /**
   * Save button: enabled only for an editable gadget with a modified sub form that is not in ERROR
   * state, where the form allows edit or the dataset is new.
   */
  private class SaveButtonModel implements ToolbarButton.Model {

    private final String _operation = getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_SaveMsg");

    private ToolbarButton _button;

    private SaveButtonModel() {
    }

    @Override
    public void setTool(final ToolbarButton button) {
      _button = button;
      _button.setIcon(IconLibrary.CST_save_normal);
      _button.setTooltip(_operation);
      update();
    }

    public void update() {
      final DatasetSubForm subForm = _subForm;
      if(subForm == null) {
        _button.setEnabled(false);
      }
      else {
        final boolean allowsEdit = getForm().allowsEdit() || isDatasetNew(getDataset()); // new datasets are always modifiable
        _button.setEnabled(isEditable() && allowsEdit && subForm.isModified() && subForm.getState() != ValueState.ERROR);
      }
    }

    @Override
    public void onActivation(final ActionEvent event) {
      final DatasetSubForm subForm = _subForm;
      // The assert holds while update keeps the button disabled whenever there is no sub form; the
      // result of save is not needed because save reports failures itself.
      assert subForm != null;
      save(subForm);
    }

  }

  /**
   * New button: enabled when the gadget is editable, the form allows new, a table template exists,
   * neither its schema nor that schema's session is read-only, and at least one content source is
   * available.
   */
  private class NewButtonModel implements ToolbarButton.Model {

    private ToolbarButton _button;
    private final String _operation = getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_NewMsg");


    private NewButtonModel() {
    }

    @Override
    public void setTool(final ToolbarButton button) {
      _button = button;
      _button.setIcon(IconLibrary.CST_new_normal);
      _button.setTooltip(_operation);
      update();
    }

    private void update() {
      _button.setEnabled(isEnabled());
    }

    private boolean isEnabled() {
      if(!isEditable() || !getForm().allowsNew()) {
        return false;
      }
      final TableTemplate template = getTemplate();
      if (template == null)
          return false;

      final Schema schema = template.getSchema();
      if (schema.isReadOnly() || schema.getSession().isReadOnly()) {
          return false;
      }

      try {
        // A NoContentNodeAvailableException from the lookup counts the same as an empty list.
        return !getAvailableContentSources(true).isEmpty();
      }
      catch (NoContentNodeAvailableException e) {
          return false;
      }
    }

    @Override
    public void onActivation(final ActionEvent event) {

      // A null source does nothing. Otherwise a dataset for a MockEntity of the source template's
      // entity type becomes the value, edit mode is switched on without syncing to the host, and
      // both the sub form and the form handle are marked modified, so the save button can enable
      // and leaving asks to save.
      final Content2 source = selectContentSource();
      if (source != null) {
          final TableTemplate template = source.getTemplate();
          final MockEntity entity = new MockEntity(template.getSchema().getSession(), template.getEntityType());
          final Dataset dataset = source.getDataset(entity);
          setDataset(dataset);

          // activate edit mode
          _editButtonModel.setSelection(true, false);
          final DatasetSubForm subForm = _subForm;
          assert subForm != null;
          // mark the new dataset as modified
          subForm.beModified();
          // mark the form as modified
          final FormHandle formHandle = subForm.getFormHandle();
          assert formHandle != null;
          formHandle.beModified();
      }
    }

  }

  /**
   * Language tab toggle: its state lives only in _selected, and getSubForm reapplies it to the
   * current sub form each time one is handed out. setTool enables the button once and nothing
   * disables it later.
   */
  private class ShowLanguageSelectorButtonModel implements ToolbarToggleButton.Model {

    private ToolbarToggleButton _button;
    private final String _operation = getLocalizationAgent().getMessage("de.galbevo.firstspirit.client.editorcomponent.ObjectChooserEditorComponent.show_language_tabs");
    private boolean _selected;


    private ShowLanguageSelectorButtonModel() {
    }

    @Override
    public void setTool(final ToolbarToggleButton button) {
      _button = button;
      _button.setIcon(IconLibrary.worldmap);
      _button.setTooltip(_operation);
      _button.setEnabled(true);
    }

    public boolean isSelected() {

      return _selected;
    }

    @Override
    public void onSelection(final boolean selectionState) {
      _selected = selectionState;
      showLanguageSelector(selectionState);
    }

  }

  //-------------------END button models & helper classes

  //-------------------BEGIN SubFormContaining aspect

  @Override
  public SubForm getSubForm(final Serializable subFormIdentifier) throws NoSuchSubFormException {

    // The identifier plays no part in the lookup: the current sub form is returned for any
    // identifier, and NoSuchSubFormException carries it when there is none.
    if(_subForm == null) {
      throw new NoSuchSubFormException(subFormIdentifier);
    }

    // apply the current language selector state
    if (_showLanguageSelectorButtonModel != null) {
      showLanguageSelector(_showLanguageSelectorButtonModel.isSelected());
    }
    return _subForm;
  }

  //-------------------END SubFormContaining aspect

  @Override
  public boolean requireValidation() {

    return false;
  }

  @Override
  public boolean supportsIdentification() {

    return false;
  }

  @Override
  public void acceptFocus(final Handler handler) {
    // Focus goes to the selection field, not into the sub form.
    handler.focusOn(_selection);
  }

  /**
   * Area the sub form renders into: a BorderLayout panel showing the sub form's view, an empty
   * filler for a broken value, or a "no choice made" label; it also records the sub form's
   * modified flag and validation state for the buttons and validateIntegrity.
   */
  public class DatasetViewport implements Viewport {

    // panel-based display model
    private JPanel _viewPanel;
    private JLabel _undefined;
    private JComponent _view;
    private boolean _modified;

    /**
     * Validation state of this viewport.
     */
    private ValueState validationState;

    /**
     * variant and subFormIdentifier are ignored; any view replaces the current one.
     */
    @Override
    public void setView(final String variant, final Serializable subFormIdentifier, final JComponent view) {
      _setView(view);
    }

    /**
     * The previous view is removed first so the center slot holds only the new one; the parent is
     * invalidated and repainted so it takes the new size. Requires _viewPanel, which getComponent
     * creates.
     */
    private void _setView(final JComponent view) {
      if(_view != null) {
        _viewPanel.remove(_view);
      }
      _view = view;
      _viewPanel.add(_view, BorderLayout.CENTER);

      _viewPanel.revalidate();
      final Container parent = _viewPanel.getParent();
      if(parent != null) {
        parent.invalidate(); // update size of the parent
        parent.repaint();
      }
    }

    /**
     * Resets this gadget viewport to an empty view if the gadget is broken, otherwise to the "no choice made" label.
     */
    public void reset() {
      // Resetting to OK keeps an earlier validation error from failing validateIntegrity; before
      // getComponent runs there is no panel, so only the state is reset.
      validationState = ValueState.OK;
      if(_viewPanel != null) {
        if(isBroken()) {
          final Dimension dim = new Dimension();
          _setView(new Box.Filler(dim, dim, dim));
        }
        else {
          // The label is built once and reused on later resets.
          if(_undefined == null) {
            final String no_choice_made = getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.ui_NoChoiceMade");
            _undefined = new JLabel('(' + no_choice_made + ')');
          }
          _setView(_undefined);
        }
      }
    }

    @Override
    public void setVisible(final boolean flag) {
      // nothing
    }

    @Override
    public void tearDown() {
      reset();
    }

    @Override
    public void onModification(final boolean flag) {
      _modified = flag;
      updateForm();
    }

    @Override
    public void onValidation(final ValueState state) {
      // The state is stored at once, but the button refresh is queued through
      // EventDispatchThreadHelper.invokeLater instead of running directly.
      validationState = state;
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          updateForm();
        }
      });
    }

    public JPanel getComponent() {
      // Built on first access; reset() fills it with the initial view.
      if(_viewPanel == null) {
        _viewPanel = new JPanel(new BorderLayout());
        reset();
      }
      return _viewPanel;
    }

    public boolean isModified() {

      return _modified;
    }


  }

  @Override
  public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
    // Problems from the base check are returned first. Only when there are none does an invalid
    // inner form count, and only while the edit toggle is selected, so an unlocked display never
    // fails on its sub form's validation state.
    final Set<? extends IntegrityValidating.Problem> problems = super.validateIntegrity();
    if(!problems.isEmpty()) {
      return problems;
    }

    if(_editButtonModel.isSelected() && _viewport != null && _viewport.validationState != ValueState.OK) {
      return Collections.singleton(new StatefulProblem("fs-resource.gui.ui.gadgets.swing.dataset_InnerFormInvalid", _viewport.validationState));
    }

    return Collections.emptySet();
  }

  @Override
  protected boolean acceptsTransfer(final CommodityContainer commodities) {
    // Accepts only when the first transferred dataset's table template uid matches the template of
    // some available content source; further datasets are not checked and an empty transfer is
    // refused.
    final List<Dataset> datasets = commodities.get(getDatasetTransferType());
    if (!datasets.isEmpty()) {

      final Dataset dataset = datasets.get(0);
      for (Content2 content2 : getAvailableContentSources()) {
        // compare table template uids
        if (content2.getTemplate().getUid().equals(dataset.getTableTemplate().getUid())) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  protected Set<? extends JComponent> getTransferComponents() {
    // Only the selection field takes part in transfers.
    return Collections.singleton(_selection);
  }

}
