/*
 * Connects the editing lifecycle of one child form to the gadget's locking and committing aspects
 * and to the UI control that the editorial view control agent returns for the model. Locking
 * starts an edit session and registers a handler that refreshes the control when its view is
 * invalidated. Unlocking stores pending changes, may ask for a version comment, commits, releases
 * the lock and unregisters the handler. store() can save in between, and the _saved flag carries
 * that fact to the next unlock so a comment can still be requested then. Aspects and the control
 * are looked up again on every call rather than cached.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent.UIControl;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormCommitting;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormLocking;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.controls.aspects.Modifiable;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

class ChildFormModifiable implements Modifiable {
    private final ChildFormModel _model;
    private final ControlContext _context;

    /**
     * True once store() has completed since the last unlock. setLock(false) uses it to commit with
     * a comment even when the control holds no unsaved changes, and then clears it.
     */
    private boolean _saved;
    /**
     * Non-null only while registered with the action events agent; setLock registers it on locking
     * and unregisters it on unlocking.
     */
    private ViewEventsHandler _viewEventsHandler;

    ChildFormModifiable(final ChildFormModel model, final ControlContext context) {
        _model = model;
        _context = context;
    }

    @Override
    public boolean canModify() {
        final ChildFormLocking locking = _model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
        final de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable modifiable =
                _model.getContext().getGadget().getAspect(de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable.TYPE);

        // Editing needs both the locking aspect and the gadget-level modifiable aspect, plus an
        // editable model; if either aspect is missing the answer is false.
        return locking != null && modifiable != null && _model.isEditable();
    }

    @Override
    public boolean isModified() {
        final UIControl control = _context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);
        // Modification is judged by the UI control alone; with no control for the model nothing
        // counts as modified.
        return control != null && control.isModified();
    }

    @Override
    public boolean isLocked() {
        final ChildFormLocking locking = _model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
        return locking != null && locking.isLocked(
                _model.getChildForm().getIdentifier());
    }

    @Override
    public void setLock(final boolean lock) {
        final ChildFormLocking locking = _model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
        // Without the locking aspect the call does nothing, and the finally block below is not
        // reached either.
        if (locking == null)
            return;

        try {
            // Releasing the lock first stores and commits; acquiring it goes straight to
            // locking.setLock.
            if (!lock) {

                final ChildFormCommitting committing = _model.getContext().getGadget().getAspect(ChildFormCommitting.TYPE);
                final ChildFormCommitting.CommentMode commentMode;
                if (committing != null) {
                    commentMode = committing.getCommentMode();
                }
                else {
                    commentMode = ChildFormCommitting.CommentMode.NONE;
                }

                final UIControl control = _context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);
                final boolean hasChanged = control != null && control.isModified();

                // onBeforeStore may throw Veto, which abandons the whole unlock: the lock is kept
                // and the veto's callback runs.
                if (hasChanged) {
                    control.onBeforeStore();
                }

                final boolean requestComment = commentMode != ChildFormCommitting.CommentMode.NONE;
                // A commit happens when the control changed, or when an earlier store() left
                // _saved set and a comment is wanted. Example: mode REQUIRE, control unmodified,
                // _saved true: the dialog asks for a comment, control.store() is skipped, and the
                // commit carries only that comment.
                if (committing != null && (hasChanged || (_saved && requestComment))) {
                    String comment = null;
                    if (commentMode != ChildFormCommitting.CommentMode.NONE) {
                        comment = getComment(commentMode == ChildFormCommitting.CommentMode.REQUIRE);
                        // A cancelled dialog aborts the unlock: nothing is stored, the lock stays,
                        // and only the finally block runs.
                        if (comment == null) {
                            return;
                        }
                    }
                    if (hasChanged) {
                        control.store();
                    }
                    committing.commit(_model.getChildForm().getIdentifier(), comment);
                } else {
                    if (hasChanged) {
                        control.store();
                    }
                }

                // Unlike store(), the after-store callback runs whenever a control exists, even if
                // nothing was stored.
                if (control != null) {
                    // trigger the after store callback
                    control.onAfterStore();
                }

                // Cleared so the next edit session prompts only because of its own saves.
                _saved = false;
            }
            // Runs for both directions; a ChildLockException here skips the event, the handler
            // bookkeeping and the refresh below.
            locking.setLock(_model.getChildForm().getIdentifier(), lock);
            _context.requireSpecialist(ActionEventsAgent.TYPE).process(
                    ControlEvents.lockStatusChanged(_context.getOrigin(), _model), null);

            // Registering only when no handler exists avoids a second registration if the form is
            // locked again.
            if (lock && _viewEventsHandler == null) {
                _viewEventsHandler = new ViewEventsHandler();
                _context.requireSpecialist(ActionEventsAgent.TYPE).register(_viewEventsHandler, null);
            } else if (!lock && _viewEventsHandler != null) {
                _context.requireSpecialist(ActionEventsAgent.TYPE).unregister(_viewEventsHandler);
                _viewEventsHandler = null;
            }

            _context.requireSpecialist(EditorialViewControlAgent.TYPE).refreshControl(_model);

        }
        catch (Veto veto) {
            // A veto leaves the lock state unchanged; the callback carried by the veto decides how
            // to react.
            veto.getCallback().run();
        }
        catch (ChildFormLocking.ChildLockException e) {
            final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
            final String message;
            final Throwable cause = e.getCause();
            // The localized text of the underlying cause is preferred; otherwise a generic
            // lock-failure message is shown.
            if (cause instanceof Localizable) {
                message = localizationAgent.getLocalizedMessage((Localizable) cause);
            }
            else {
                message = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockFailedMsg");
            }

            // requireNonNull makes a missing request operation fail with an exception instead of
            // silently dropping the error message.
            final RequestOperation requestOperation =
                    Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));

            requestOperation.setKind(RequestOperation.Kind.ERROR);
            requestOperation.perform(message);
        } finally {
            // Whatever the outcome, the control ends up enabled exactly when the form is locked,
            // so a failed or aborted unlock keeps it editable.
            final boolean locked = locking.isLocked(_model.getChildForm().getIdentifier());
            final UIControl control = _context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);
            if (control != null) {
                control.setEnabled(locked);
            }
        }
    }

    @Override
    public void removeLock() {
        final ChildFormLocking locking = _model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);
        final UIControl control = _context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);

        // Only a locked form that has a control needs anything undone.
        if (locking == null || !locking.isLocked(_model.getChildForm().getIdentifier()) || control == null)
            return;

        // Unlike setLock(false), this discards edits: nothing is stored or committed, and the
        // control reverts its changes after the lock is gone.
        try {
            control.onBeforeLockRemoval();
            control.onFinishEditing();
            locking.setLock(_model.getChildForm().getIdentifier(), false);
            control.onAfterLockRemoval();
            control.revertChanges();

            _context.requireSpecialist(EditorialViewControlAgent.TYPE).refreshControl(_model);
        } catch (ChildFormLocking.ChildLockException e) {
            // A lock failure is only logged; the lock status event below is still sent.
            Logging.logError("Unexpected failure removing lock - " + e, e, getClass(), false);
        }
        _context.requireSpecialist(ActionEventsAgent.TYPE).process(
                ControlEvents.lockStatusChanged(_context.getOrigin(), _model), null);
    }

    @Override
    public boolean canStore() {
        final UIControl control = _context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);
        // Same test as isModified: storing is offered only when the control reports changes.
        return control != null && control.isModified();
    }

    @Override
    public void store() {
        try {
            final ChildFormCommitting committing = _model.getContext().getGadget().getAspect(ChildFormCommitting.TYPE);
            final ChildFormLocking locking = _model.getContext().getGadget().getAspect(ChildFormLocking.TYPE);

            final ChildFormCommitting.CommentMode commentMode;
            // When a locking aspect exists the comment is left to the unlock in setLock, so
            // commits here carry a null comment; a comment is asked for here only on gadgets that
            // commit without locking.
            if (committing != null && locking == null) {
                commentMode = committing.getCommentMode();
            }
            else {
                commentMode = ChildFormCommitting.CommentMode.NONE;
            }

            final UIControl control = _context.requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(_model);
            final boolean hasChanged = control != null && control.isModified();

            if (hasChanged) {
                control.onBeforeStore();
            }

            final boolean requestComment = commentMode != ChildFormCommitting.CommentMode.NONE;
            if (committing != null && (hasChanged || (_saved && requestComment))) {
                String comment = null;
                if (commentMode != ChildFormCommitting.CommentMode.NONE) {
                    comment = getComment(commentMode == ChildFormCommitting.CommentMode.REQUIRE);
                    if (comment == null) {
                        return;
                    }
                }
                if (hasChanged) {
                    control.store();
                }
                committing.commit(_model.getChildForm().getIdentifier(), comment);
            } else {
                if (hasChanged) {
                    control.store();
                }
            }

            // The after-store callback runs only after an actual store, in contrast to setLock.
            if (hasChanged) {
                control.onAfterStore();
            }

            // Set even when nothing changed, so the next unlock may still ask for a comment and
            // commit.
            _saved = true;
        }
        catch (Veto veto) {
            veto.getCallback().run();
        }
    }

    /**
     * Asks for a version comment in a property dialog over the active window; the require flag
     * decides the editor's "empty" property. Returns null when the dialog is not confirmed, which
     * both callers treat as an abort.
     */
    private String getComment(final boolean require) {
        final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);

        final PropertyDialog dialog =
                new PropertyDialog(GuiUtil.getActiveWindow(_context.requireSpecialist(UIAgent.TYPE).getApplicationWindow()),
                        localizationAgent.getMessage("de.galbevo.firstspirit.client_VersionCommentTitle"));

        final PropertyDialog.InputComponent editor =
                dialog.addEditor("comment", localizationAgent.getMessage("de.galbevo.firstspirit.client_VersionCommentMsg"), PropertyDialog.TEXT);

        editor.setProperty("empty", require ? "false" : "true");

        if (dialog.getResult()) {
            return dialog.getValue("comment").toString();
        } else {
            return null;
        }
    }

    /**
     * Reacts only to VIEW_INVALIDATED events whose data equals this model, and always reports the
     * event as done.
     */
    private class ViewEventsHandler implements ActionHandler {
        @Override
        public Collection<ActionEventType> getHandleTypes() {
            return Collections.singletonList(ViewEvents.VIEW_INVALIDATED);
        }

        @Override
        public Handle<?> getHandle(final ActionProcess actionProcess, final ActionEvent actionEvent) {
            if (ViewEvents.VIEW_INVALIDATED.equals(actionEvent.getType())) {
                final ViewEvents.ViewEvent viewEvent = (ViewEvents.ViewEvent) actionEvent;
                if (de.galbevo.common.util.Objects.equal(_model, viewEvent.getData())) {
                    final EditorialViewControlAgent viewControlAgent =
                            _context.requireSpecialist(EditorialViewControlAgent.TYPE);
                    viewControlAgent.refreshControl(_model);
                    // Views are refreshed as well only while this form is still locked.
                    if (ChildFormModifiable.this.isLocked()) {
                        viewControlAgent.refreshViews(_model);
                    }
                }
            }
            return Handle.done();
        }
    }
}
