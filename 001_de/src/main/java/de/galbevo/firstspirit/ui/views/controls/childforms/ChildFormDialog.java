/*
 * Builds and runs a dialog for editing one child form, wiring the control's views to storing,
 * committing and locking aspects taken from the owning gadget. open assembles the dialog:
 * autonomous forms get a lock toggle and a store button, while editable non-autonomous forms get
 * an OK button that stores and closes. The lock toggle, the store button and the close handler
 * share one AtomicBoolean per dialog, which records a store made under the current lock. Closing
 * by the Close/Cancel button or by the window frame goes through handleWindowClosing. For
 * autonomous forms it may ask to save, runs setLock(false) to store and commit, and releases a
 * remaining lock before disposing the window.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar.Button;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar.ToggleButton;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormCommitting;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormCommitting.CommentMode;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormLocking;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlView;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.swing.TabbedControlViewFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Utility class to open various dialogs to control {@link ChildForm}s. The enum was chosen to prevent instantiation.
 */
public enum ChildFormDialog {
  ;

  /**
   * Default immutable request.
   */
  private static final ControlView.Request EMPTY_REQUEST = new ControlView.Request() {
    // respond ignores the view it receives, so filing this request asks for no follow-up work from
    // the view.
    @Override
    public void respond(View view) {
    }
  };

  /**
   * Opens a management dialog for the given child form control.
   *
   * @param control the {@link ChildFormControl} to open the dialog for
   * @param optPreselection the optional preselection
   */
  public static void open(ControlContext controlContext, final ChildFormControl control,
                          final View.Identifier optPreselection) {
    final ChildFormModel model = control.getModel();
    final ChildForm childForm = model.getChildForm();
    final ChildFormContext context = model.getContext();
    final de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable modifiable =
        context.getGadget().getAspect(de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable.TYPE);

    // initiate modification state from gadget
    if (modifiable != null && modifiable.isModified(childForm.getIdentifier())) {
      // Carries a modification already recorded on the gadget over to the control, so isModified
      // reports pending changes from the start; both the OK button state and the save prompt on
      // close read it.
      control.beModified();
    }

    // May be null; every use below is guarded, and without it nothing can be stored from this
    // dialog.
    final DataProcessing dataProcessing = control.getAspect(DataProcessing.TYPE);
    // Editing requires both the context and the form to allow it; this flag decides whether
    // storing is enabled and whether an OK button exists.
    final boolean editable = context.isEditable() && childForm.isEditable();

    // create view
    final TabbedControlViewFactory controlViewFactory = new TabbedControlViewFactory(controlContext);
    // The view is created from the same model and control whose aspects are wired below, so its
    // modifications reach the control.
    final ControlView controlView = controlViewFactory.create(controlContext.getOrigin(), model, control);

    final SelfDisposingDialog dialog = new SelfDisposingDialog(GuiUtil.getActiveWindow(
      controlContext.requireSpecialist(UIAgent.TYPE).getApplicationWindow()), true);
    // The frame's close box does nothing on its own; the window listener added at the end routes
    // it to handleWindowClosing, so an autonomous form can save first or stay open.
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.setTitle(StringUtil.stripHtml(control.getDisplayName()));

    final JPanel container = new JPanel(new BorderLayout(5, 5));
    dialog.add(container);

    // Set to true by the store button after a store and reset by setLock when the lock is released
    // with a store.
    final AtomicBoolean saved = new AtomicBoolean();
    // Autonomous forms start with data processing enabled only if editable and already locked;
    // otherwise the user must take the lock with the toggle first. Without DataProcessing no
    // button bar is created and only the Close button remains.
    if (childForm.isAutonomous()) {
        final ButtonBarImpl buttonBar = createButtonBar(control, controlContext, saved);
        if (buttonBar != null) {
            final JPanel buttonBarContainer = new JPanel(new BorderLayout(0, 0));
            buttonBarContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
            buttonBarContainer.add(buttonBar.getComponent(), BorderLayout.WEST);
            container.add(buttonBarContainer, BorderLayout.NORTH);
        }

        // enable dataProcessing if node is locked
        ChildFormLocking locking = context.getGadget().getAspect(ChildFormLocking.TYPE);
        if (dataProcessing != null) {
            dataProcessing.setEnabled(editable && locking != null && locking.isLocked(childForm.getIdentifier()));
        }
    } else {
      // try to enable storing
      if (dataProcessing != null) {
        // Non-autonomous forms need no lock, so edits are allowed whenever the form is editable.
        dataProcessing.setEnabled(editable);
      }
    }

    container.add(controlView.getComponent(), BorderLayout.CENTER);

    final LocalizationAgent localizationAgent = controlContext.requireSpecialist(LocalizationAgent.TYPE);
    final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
    buttons.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

    // OK is offered only for editable, non-autonomous forms; autonomous forms store through the
    // button bar instead.
    if (editable && !childForm.isAutonomous()) {
      // ok button
      final JButton ok = new JButton(localizationAgent.getMessage("global_OK"));
      ok.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          try {
            if (dataProcessing != null) {
              dataProcessing.onBeforeStore();
              dataProcessing.store();
            }
            dialog.setVisible(false);
            dialog.dispose();
          } catch (final Veto veto) {
            veto.getCallback().run();
          }
        }
      });

      // Each modifiable view re-evaluates the OK button on change, so OK is enabled only while the
      // control as a whole reports modifications.
      for (final View view : control.getViews()) {
        final Modifiable mod = view.getAspect(Modifiable.TYPE);
        if (mod != null) {
          mod.addModificationListener(new SignalListener() {
            @Override
            public void onEvent() {
              ok.setEnabled(control.isModified());
            }
          });
        }
      }

      // Sets the initial state before any modification signal arrives.
      ok.setEnabled(control.isModified());
      buttons.add(ok);
    }

    // close/cancel button
    final JButton cancel = new JButton(editable && !childForm.isAutonomous() ? localizationAgent.getMessage("global_Cancel") :
                                     localizationAgent.getMessage("global_Close"));
    // The button reads Cancel when an OK button exists and Close otherwise; either way it takes
    // the same path as closing the window frame, and on that path a non-autonomous form is not
    // stored.
    cancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        handleWindowClosing(dialog, control, controlContext, saved);
      }
    });

    buttons.add(cancel);
    container.add(buttons, BorderLayout.SOUTH);

    dialog.pack();
    // Packing computes the preferred size before it is fitted to the owner's screen device and
    // centred over the owner.
    GuiUtil.fitToDevice(dialog, dialog.getOwner().getGraphicsConfiguration().getDevice());
    de.galbevo.common.gui.GuiUtil.centerWindow(dialog, dialog.getOwner());

    // Without an explicit preselection, the view identifier the UIViewAgent gives for the
    // context's language is used.
    final View.Identifier identifier =
            optPreselection != null ? optPreselection : controlContext.requireSpecialist(UIViewAgent.TYPE).getIdentifier(
                    context.getLanguage());
    controlView.fileRequest(identifier, EMPTY_REQUEST);

    // With DO_NOTHING_ON_CLOSE set, this listener is the only way the frame's close box has any
    // effect.
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent e) {
        handleWindowClosing(dialog, control, controlContext, saved);
      }
    });
    dialog.setVisible(true);
  }

  /**
   * Decides whether the dialog may close and first performs any pending store, commit and unlock.
   * Non-autonomous forms close at once without storing. For autonomous forms each early return
   * keeps the dialog open: a cancelled question, a cancelled comment, a Veto or a failed lock
   * change inside setLock.
   */
  private static void handleWindowClosing(final Window window, final ChildFormControl control, SpecialistsBroker broker,
                                          final AtomicBoolean saved) {
    final ChildFormModel model = control.getModel();
    final ChildForm childForm = model.getChildForm();
    if (!childForm.isAutonomous()) {
      // we can safely close the dialog here
    } else {
      // check whether we want to store changes first
      if (control.isModified()) {
        // ask user if he wants to save
        final LocalizationAgent localAgt = broker.requireSpecialist(LocalizationAgent.TYPE);
        final RequestOperation question = Objects.requireNonNull(broker.requireSpecialist(OperationAgent.TYPE)
                                                                          .getOperation(RequestOperation.TYPE));
        question.setKind(RequestOperation.Kind.QUESTION);
        question.setTitle(localAgt.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.title"));
        final RequestOperation.Answer optionYes = question.addYes();
        final RequestOperation.Answer optionNo = question.addNo();
        question.addCancel();
        final RequestOperation.Answer answer = question.perform(localAgt.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.msg"));
        // Yes stores, commits and unlocks through setLock, and a false result keeps the dialog
        // open. Any answer other than Yes or No, such as Cancel, also keeps it open, while No
        // falls through and discards the changes.
        if (optionYes.equals(answer)) {
          final boolean success = setLock(broker, control, saved, false);
          if (!success) {
            return;
          }
        } else if (!optionNo.equals(answer)) {
          return;
        } // else no -> nothing to save
      } else if (saved.get()) {
        // an earlier store still needs its commit when the lock is released
        if (!setLock(broker, control, saved, false)) {
          return;
        }
      }

      // remove lock
      final ChildFormLocking locking = model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
      // This matters after No, or when nothing was modified or saved, while the lock is still
      // held; unlock failures are ignored so closing still proceeds.
      if (locking != null && locking.isLocked(model.getChildForm().getIdentifier())) {
        try {
          locking.setLock(model.getChildForm().getIdentifier(), false);
        } catch (final ChildFormLocking.ChildLockException ignored) {
        }
      }
    }

    window.setVisible(false);
    window.dispose();
  }

  /**
   * Creates a new button bar for editing a node of the form.
   *
   * @param control a {@link ChildFormControl}
   */
  private static ButtonBarImpl createButtonBar(final ChildFormControl control, SpecialistsBroker broker,
                                               final AtomicBoolean saved) {
    final DataProcessing dataProcessing = control.getAspect(DataProcessing.TYPE);
    // Without DataProcessing there is nothing to store, so no bar is built and open shows no
    // toolbar.
    if (dataProcessing == null) {
      return null;
    }
    final ButtonBarImpl buttonBar = ButtonBarImpl.create(control.getModel().getStoreType());
    buttonBar.addToggleButton(new LockButtonModel(broker, control, saved));
    buttonBar.addButton(new StoreButtonModel(broker, control, dataProcessing, saved));

    // One listener serves both signal kinds, because the lock toggle's enablement depends on the
    // validation state and the store button's on modification.
    final SignalListener modificationAndValidationListener = new SignalListener() {
      @Override
      public void onEvent() {
        buttonBar.update();
      }
    };
    for (final View view : control.getViews()) {
      final Modifiable modifiable = view.getAspect(Modifiable.TYPE);
      if (modifiable != null) {
        modifiable.addModificationListener(modificationAndValidationListener);
      }
      final Validating validating = view.getAspect(Validating.TYPE);
      if (validating != null) {
        validating.addValidationListener(modificationAndValidationListener);
      }
    }
    return buttonBar;
  }

  /**
   * Asks for a version comment in a property dialog with one text editor. require is passed on as
   * the editor's "empty" property, "false" when a comment is required and "true" otherwise.
   * Returns the entered text, or null when the dialog result is false; callers treat null as a
   * cancellation and abort without storing.
   */
  private static String getComment(SpecialistsBroker broker, boolean require) {
    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    final PropertyDialog dialog =
            new PropertyDialog(de.galbevo.common.gui.GuiUtil.getActiveWindow(
                broker.requireSpecialist(UIAgent.TYPE)
                      .getApplicationWindow()),
              localizationAgent.getMessage("de.galbevo.firstspirit.client_VersionCommentTitle"));
    final PropertyDialog.InputComponent editor = dialog.addEditor("comment", localizationAgent.getMessage(
        "de.galbevo.firstspirit.client_VersionCommentMsg"),
                                                                  PropertyDialog.TEXT);
    editor.setProperty("empty", require ? "false" : "true");
    return dialog.getResult() ? dialog.getValue("comment")
                                      .toString() : null;
  }

  /**
   * Sets or releases the lock on the child form. With lock false it first stores and, where
   * needed, commits, then unlocks; with lock true it only takes the lock. Returns false on a
   * cancelled comment, a Veto or a ChildLockException, and in each case finally re-syncs
   * DataProcessing to the actual lock state.
   */
  private static boolean setLock(SpecialistsBroker broker, ChildFormControl control, AtomicBoolean saved, boolean lock) {
    final ChildFormModel model = control.getModel();
    final ChildFormCommitting committing =
        model.getContext().getGadget().getAspect(ChildFormCommitting.TYPE);
    final ChildFormLocking locking = model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
    DataProcessing dataProcessing = Objects.requireNonNull(control.getAspect(DataProcessing.TYPE),
            "DataProcessing must not be null");
    try {
      if (!lock) {
        final boolean hasChanged = control.isModified();
        if (hasChanged) {
          // onBeforeStore runs only for actual changes, whereas store runs on every path below.
          dataProcessing.onBeforeStore();
        }
        CommentMode commentMode = committing != null ? committing.getCommentMode() : CommentMode.NONE;
        final boolean requestComment = commentMode != CommentMode.NONE;
        // Because && binds tighter than ||, a change alone is enough to commit. An earlier store
        // commits only if comments are requested. Example: unmodified control, saved true, mode
        // NONE gives false, so the else branch only stores, and saved is then reset.
        if (committing != null && (hasChanged || saved.get() && requestComment)) {
          String comment = null;
          if (requestComment) {
            comment = getComment(broker, commentMode == CommentMode.REQUIRE);
            // A cancelled comment dialog aborts before anything is stored or unlocked; the finally
            // block still runs.
            if (comment == null) {
              return false;
            }
          }
          dataProcessing.store();
          committing.commit(model.getChildForm().getIdentifier(), comment);
        } else {
          dataProcessing.store();
        }
        dataProcessing.onAfterStore();
        // Reset after a successful store, so the close handler no longer sees a store waiting for
        // its commit.
        saved.set(false);
      }
      // When lock is true this is the only action; without a locking aspect no lock is taken at
      // all.
      if (locking != null) {
        locking.setLock(model.getChildForm().getIdentifier(), lock);
      }
    } catch (final Veto e) {
      e.getCallback().run();
      return false;
    } catch (final ChildFormLocking.ChildLockException e) {
      final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
      String failedMsg;
      // A Localizable cause supplies its own message; otherwise a generic lock-failure text is
      // shown in an error request.
      if (e.getCause() instanceof Localizable) {
        failedMsg = localizationAgent.getLocalizedMessage((Localizable) e.getCause());
      } else {
        failedMsg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockFailedMsg");
      }
      final RequestOperation requestOperation = Objects.requireNonNull(broker.requireSpecialist(OperationAgent.TYPE)
                                                                              .getOperation(RequestOperation.TYPE));
      requestOperation.setKind(RequestOperation.Kind.ERROR);
      requestOperation.perform(failedMsg);
      return false;
    } finally {
      // if lock failed, for example because child form is already locked, it might have
      // to change whether the form is editable or not.
      dataProcessing.setEnabled(locking != null && locking.isLocked(model.getChildForm().getIdentifier()));
    }
    return true;
  }

  /**
   * Toggle that mirrors and changes the lock state: selecting takes the lock, and deselecting
   * stores, commits and releases it through setLock.
   */
  private static class LockButtonModel implements ToggleButton.UpdatableModel {
    private final SpecialistsBroker _broker;
    private final ChildFormControl _control;
    private final AtomicBoolean _saved;
    private ToggleButton _button;

    LockButtonModel(SpecialistsBroker broker, ChildFormControl control, AtomicBoolean saved) {
      _broker = broker;
      _control = control;
      _saved = saved;
    }

    @Override
    public void setTool(ToggleButton button) {
      // Kept because onSelection receives no button but must re-sync it after setLock.
      _button = button;
      button.setIcon(IconLibrary.EDIT);
      button.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_edit"));
      update(button);
    }

    @Override
    public void update(ToggleButton button) {
      final ChildFormModel model = _control.getModel();
      final ChildFormLocking locking = model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
      final boolean locked = locking != null && locking.isLocked(model.getChildForm().getIdentifier());
      button.setSelected(locked);
      // While locked, the toggle can be released only when validation reports OK, because
      // releasing stores the data; an unlocked toggle stays enabled.
      button.setEnabled(!locked || _control.getValidationState() == ValueState.OK);
    }

    @Override
    public void onSelection(boolean selected) {
      // The result of setLock is ignored; the following update resets the selection to the real
      // lock state, so a failed or cancelled change reverts the toggle.
      setLock(_broker, _control, _saved, selected);
      update(_button);
    }
  }

  /**
   * Store button that saves while the form stays locked and sets saved, so a later close runs
   * setLock(false).
   */
  private static class StoreButtonModel implements Button.UpdatableModel {
    private final SpecialistsBroker _broker;
    private final ChildFormControl _control;
    private final DataProcessing _dataProcessing;
    private final AtomicBoolean _saved;

    StoreButtonModel(SpecialistsBroker broker, ChildFormControl control, DataProcessing dataProcessing,
                     AtomicBoolean saved) {
      _broker = broker;
      _control = control;
      _dataProcessing = dataProcessing;
      _saved = saved;
    }

    @Override
    public void setTool(Button button) {
      button.setIcon(IconLibrary.CST_save_normal);
      button.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.global_Save"));
      update(button);
    }

    @Override
    public void update(Button button) {
      final ChildFormModel model = _control.getModel();
      final ChildFormLocking locking = model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
      // Enabled only while locked and modified; without a locking aspect it is never enabled.
      button.setEnabled(locking != null && locking.isLocked(model.getChildForm().getIdentifier()) && _control.isModified());
    }

    @Override
    public void onActivation(ExecutionContext executionContext) {
      final ChildFormModel model = _control.getModel();
      final ChildFormCommitting committing =
              model.getContext().getGadget().getAspect(ChildFormCommitting.TYPE);
      final ChildFormLocking locking = model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
      try {
        _dataProcessing.onBeforeStore();
        if (committing != null) {
          // A comment is requested here only when no locking aspect exists; with locking the mode
          // counts as NONE, and the commit gets an empty string instead of null.
          CommentMode commentMode = locking == null ? committing.getCommentMode() : CommentMode.NONE;
          final boolean requestComment = commentMode != CommentMode.NONE;
          final String comment = requestComment ? getComment(_broker, commentMode == CommentMode.REQUIRE) : "";
          // null only comes from a cancelled comment dialog; then nothing is stored, although
          // onBeforeStore has already run.
          if (comment == null) {
            return;
          }
          _dataProcessing.store();
          committing.commit(model.getChildForm().getIdentifier(), comment);
        } else {
          _dataProcessing.store();
        }
        _dataProcessing.onAfterStore();
        // Tells handleWindowClosing that a store took place under the current lock.
        _saved.set(true);
      } catch (final Veto e) {
        // A Veto leaves saved unchanged and runs the callback supplied with the veto.
        e.getCallback().run();
      }
    }
  }
}
