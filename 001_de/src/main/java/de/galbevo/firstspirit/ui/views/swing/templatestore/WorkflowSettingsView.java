/*
 * Settings view for a workflow element, split into three steps. createComponent builds the form: a
 * shortcut field with a reset button, checkboxes for webedit use and context-free execution, and a
 * radio group choosing "always active" or activation by script. loadView copies the workflow's
 * values and its registered shortcut into those controls, and storeView writes them back,
 * re-registering the shortcut only when it changed. Control listeners report changes and shortcut
 * validity to the base class under the string keys below. Before a store, the StoringAware aspect
 * syntax-checks the activation script. createComponent must run before loadView, storeView or
 * updateViewStates, because those dereference the controls it creates.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ShortcutAgent;
import de.galbevo.firstspirit.client.action.ShortcutAction;
import de.galbevo.firstspirit.client.action.StartWorkflowAction;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeyboardShortcut;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.ui.NotificationPopup;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.KeyStrokeField;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.text.NoWrapEditorKit;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.controls.templatestore.ScriptSyntax;
import de.galbevo.firstspirit.ui.views.controls.templatestore.Syntax;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXRadioGroup;

/**
 * View for settings related to a workflow.
 */
public class WorkflowSettingsView extends AbstractSettingsView<Workflow> {
	/**
	 * Keys under which the controls register as validation sources and report modifications. The
	 * activation-script key is shared by the radio group and the script area. The reset key is
	 * used only as the GUI test name of the eraser button.
	 */
	private static final String WORKFLOW_PROPERTIES_SHORTCUT_RESET = "WorkflowProperties.shortcutReset";
	private static final String WORKFLOW_PROPERTIES_SHORTCUT = "WorkflowProperties.shortcut";
	private static final String WORKFLOW_PROPERTIES_ACTIVATION_SCRIPT = "WorkflowProperties.activationScript";
	private static final String WORKFLOW_PROPERTIES_USE_IN_WEBEDIT = "WorkflowProperties.useInWebedit";
	private static final String WORKFLOW_PROPERTIES_REQUIRES_CONTEXT = "WorkflowProperties.requiresContext";

	/**
	 * Checks the activation script before storing. The error handler below forwards the range and
	 * the handler's string to showScriptError, which shows that string as the dialog message.
	 */
	private final ScriptSyntax _scriptSyntax;
	private final Syntax.ErrorHandler _scriptErrorHandler;

	/**
	 * Shortcut found at load time or set by the last store that registered one. It is the baseline
	 * for change detection in storeView and for the modification report in onShortcutChange.
	 */
	private KeyStroke _oldKeyStroke;
	private JCheckBox _useInWebedit;
	private JCheckBox _isContextFree;
	/**
	 * Boolean.TRUE stands for "always active" and Boolean.FALSE for "activation via script",
	 * matching the workflow's isAlwaysActive flag.
	 */
	private JXRadioGroup<Boolean> _activationType;
	private SyntaxArea _activationLogic;
	private KeyStrokeField _shortcut;
	private AbstractAction _shortcutReset;

	public WorkflowSettingsView(Workflow element, ViewContext context) {
		super(element, context);
		_scriptSyntax = new ScriptSyntax(context);
		_scriptErrorHandler = new Syntax.ErrorHandler() {
			@Override
			public void handle(String source, Range range) {
				showScriptError(range, source);
			}
		};
		// The getter reads the field on each call, so it returns the script area once
		// createComponent has built it, even though the field is still null while this constructor
		// runs.
		_aspects.put(ExternalEditable.TYPE, new SyntaxAreaExternalEditable("bsh",
				_localizationAgent.getMessage("fs-resource.fs.client.gui.TSWorkflowView_ViewLogic")) {
			@Override
			public SyntaxArea getSyntaxArea() {
				return _activationLogic;
			}
		});
		_aspects.put(StoringAware.TYPE, new StoringAware.Adapter() {

			@Override
			public void onBeforeStore() throws Veto {
				// activation script
				if (_activationLogic != null) {
					// The null check skips the script check when the component was never built,
					// because the script area is created only in createComponent.
					_scriptSyntax.check(_activationLogic.getText(), WorkflowSettingsView.this, _scriptErrorHandler);
				}
			}
		});
	}

	@Override
	public Icon getIcon() {
		return IconLibrary.viewsTabIconProperties;
	}

	/**
	 * Focus and selection are queued on the event thread with invokeLater, while the error dialog
	 * is performed right away. A null range only focuses the script area without selecting
	 * anything. requireNonNull fails fast if the agent returns no operation.
	 */
	private void showScriptError(final Range range, final String message) {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				_activationLogic.requestFocus();
				if (null != range) {
					_activationLogic.setSelection(range.start, range.end);
				}
			}
		});

		// notify user
		RequestOperation operation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		operation.setKind(RequestOperation.Kind.ERROR);
		operation.addOk();
		operation.perform(message);
	}

	@Override
	protected void loadView() {
		// The shortcut is read from the ShortcutAgent by element id, not from the workflow itself,
		// and is kept as the baseline for later comparisons.
		_oldKeyStroke = _context.requireSpecialist(ShortcutAgent.TYPE).get(_element.getId());
		_shortcut.setKeyStroke(_oldKeyStroke);
		_activationType.setSelectedValue(_element.isAlwaysActive());
		_isContextFree.setSelected(_element.isContextFree());
		_useInWebedit.setSelected(_element.isWebedit());
		_activationLogic.setText(_element.getViewScript());
	}

	@Override
	protected void storeView() {
		final KeyStroke keyStroke = _shortcut.getKeyStroke();
		final ShortcutAgent shortcutAgent = _context.requireSpecialist(ShortcutAgent.TYPE);
		// Registration work runs only when the field differs from the baseline; the workflow's
		// flags and script below are written back on every store.
		final boolean keyStrokeChanged = !NullSafe.equal(keyStroke, _oldKeyStroke);
		if (keyStrokeChanged) {
			final long elementId = _element.getId();
			final ShortcutAgent.ActionRegistrar actionRegistrar = shortcutAgent.getActionRegistrar(StartWorkflowAction.class);
			// The old shortcut is removed from both the agent and the StartWorkflowAction
			// registrar before the new one is added. For example, old Ctrl+1 and new Ctrl+2
			// unregisters Ctrl+1, then registers Ctrl+2 and makes it the new baseline. If the
			// field was cleared, only the unregistration runs.
			if (_oldKeyStroke != null) {
				shortcutAgent.unregister(elementId, _oldKeyStroke);
				actionRegistrar.unregister(_element, _oldKeyStroke);
			}
			if (keyStroke != null) {
				_oldKeyStroke = keyStroke;
				shortcutAgent.register(elementId, keyStroke);
				actionRegistrar.register(_element, keyStroke);
			}
		}
		_element.setAlwaysActive(_activationType.getSelectedValue());
		_element.setContextFree(_isContextFree.isSelected());
		_element.setWebedit(_useInWebedit.isSelected());
		_element.setViewScript(_activationLogic.getText());
	}

	@Override
	protected void updateViewStates() {
		_shortcut.setEditable(isEnabled());
		_shortcutReset.setEnabled(isEnabled());
		_useInWebedit.setEnabled(isEnabled());
		_isContextFree.setEnabled(isEnabled());
		// The activation controls get their own method because a radio change must also re-enable
		// or disable the script area.
		updateActivationDefinition();
	}

	private void updateActivationDefinition() {
		_activationType.setEnabled(isEnabled());
		// usesLogic is true for any selection other than TRUE. With FALSE selected in an enabled
		// view, the script area is editable; with TRUE selected, it is disabled.
		final boolean usesLogic = !Boolean.TRUE.equals(_activationType.getSelectedValue());
		_activationLogic.setEnabled(isEnabled() && usesLogic);
	}

	@Override
	protected JComponent createComponent(TransferHost transferHost) {
		//
		// GENERAL
		//
		final ViewPanel panel = GridBag.panel(_context);
		panel.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.TEMPLATESTORE);
		_shortcut = new KeyStrokeField();
		// Each key stroke change is validated and reported right away through onShortcutChange.
		_shortcut.addKeyStrokeChangeListener(new SignalListener() {

			@Override
			public void onEvent() {
				onShortcutChange();
			}
		});
		registerValidationSource(_shortcut, WORKFLOW_PROPERTIES_SHORTCUT);
		// Only clears the field. A later storeView then sees a null key stroke and unregisters the
		// previous shortcut.
		_shortcutReset = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				_shortcut.setKeyStroke(null);
			}
		};
		_shortcutReset.putValue(Action.SHORT_DESCRIPTION, _localizationAgent.getMessage("fs-resource.global_Reset"));
		final StoreHoverButton shortcutEraser = new StoreHoverButton(_shortcutReset,
				Store.Type.TEMPLATESTORE, IconLibrary.clearField);
		GuiUtil.setGuiTestName(shortcutEraser, WORKFLOW_PROPERTIES_SHORTCUT_RESET);
		final JLabel shortcutLabel = new JLabel(_localizationAgent.getMessage("fs-resource.global_Shortcut"));
		shortcutLabel.setLabelFor(_shortcut);
		panel.add(shortcutLabel, GridBag.forLabel().getConstraints());
		panel.add(_shortcut, GridBag.forCell().horizontal(1).getConstraints());
		panel.add(shortcutEraser, GridBag.forRemainingCells().horizontal(0).getConstraints());
		panel.closeGroup();
		panel.insertSpacer();
		//
		// OPTIONS
		//
		panel.openGroup(_localizationAgent.getMessage("fs-resource.global_Options"), Store.Type.TEMPLATESTORE);
		_useInWebedit = new JCheckBox(_localizationAgent.getMessage(
				"firstspirit.workflow.TSWorkflowView_WEBedit"));
		_useInWebedit.addActionListener(new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				onWebeditAvailabilityChange();
			}
		});
		registerValidationSource(_useInWebedit, WORKFLOW_PROPERTIES_USE_IN_WEBEDIT);
		_isContextFree = new JCheckBox(_localizationAgent.getMessage("firstspirit.workflow.TSWorkflowView_ContextFree"));
		_isContextFree.addActionListener(new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				onContextFreeExecutionChange();
			}
		});
		registerValidationSource(_isContextFree, WORKFLOW_PROPERTIES_REQUIRES_CONTEXT);

		panel.add(_useInWebedit, GridBag.forRemainingCells().fillNone().getConstraints());
		panel.add(_isContextFree, GridBag.forRemainingCells().fillNone().getConstraints());
		panel.closeGroup();
		panel.insertSpacer();

		//
		// ACTIVATION
		//
		panel.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activation"), Store.Type.TEMPLATESTORE);
		_activationType = new JXRadioGroup<Boolean>(new Boolean[]{Boolean.TRUE, Boolean.FALSE});
		_activationType.setLayoutAxis(BoxLayout.Y_AXIS);
		// Each radio button gets a localized label and is made non-opaque.
		_activationType.getChildButton(Boolean.TRUE).setOpaque(false);
		_activationType.getChildButton(Boolean.TRUE).setText(
				_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activationAlwaysActive")
		);
		_activationType.getChildButton(Boolean.FALSE).setOpaque(false);
		_activationType.getChildButton(Boolean.FALSE).setText(
				_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_activationViaLogic")
		);
		_activationType.addActionListener(new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent i_event) {
				// Events arriving as null are ignored, so only real action events report a change
				// and refresh the enabled state.
				if (null != i_event) {
					onActivationTypeChange();
				}
			}
		});
		registerValidationSource(_activationType, WORKFLOW_PROPERTIES_ACTIVATION_SCRIPT);

		_activationLogic = new SyntaxArea(new NoWrapEditorKit(), _context);
		_activationLogic.addChangeListener(new SignalListener() {

			@Override
			public void onEvent() {
				// The script area reports its own changed flag against false instead of comparing
				// against the workflow's stored script.
				notifyModification(WORKFLOW_PROPERTIES_ACTIVATION_SCRIPT, _activationLogic.isChanged(), false);
			}
		});

		JPanel activationLogicPanel = new JPanel(new BorderLayout());
		// A 24-pixel left inset places the script area under the radio buttons as their dependent
		// option.
		activationLogicPanel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
		activationLogicPanel.add(_activationLogic.getComponent(), BorderLayout.CENTER);

		panel.add(_activationType, GridBag.forRemainingCells().getConstraints());
		panel.add(activationLogicPanel, GridBag.forRemainingCells().vertical(1).fillBoth().getConstraints());

		panel.closeGroup();

		return wrapInScrollpane(panel);
	}

	private void onContextFreeExecutionChange() {
		final boolean isContextFree = _isContextFree.isSelected();
		// Passes both the checkbox state and the stored workflow value, so the base class gets the
		// new value together with the original one.
		notifyModification(WORKFLOW_PROPERTIES_REQUIRES_CONTEXT, isContextFree, _element.isContextFree());
	}

	private void onWebeditAvailabilityChange() {
		final boolean useInWebedit = _useInWebedit.isSelected();
		notifyModification(WORKFLOW_PROPERTIES_USE_IN_WEBEDIT, useInWebedit, _element.isWebedit());
	}

	/**
	 * Decision order: an empty field is valid. A key stroke without conflicts is valid only if the
	 * agent can reserve it for this element; otherwise it is marked invalid with a short warning.
	 * A key stroke with conflicts is valid only when the sole conflict is this workflow's own
	 * start action; otherwise it is marked invalid and the warning lists one message per conflict.
	 * Popups appear only in an enabled view, and the modification report at the end runs in every
	 * case.
	 */
	private void onShortcutChange() {
		final KeyStroke keyStroke = _shortcut.getKeyStroke();
		if (keyStroke == null) {
			setShortcutValidation(ValueState.OK);
		} else {
			final ShortcutAgent shortcutAgent = _context.requireSpecialist(ShortcutAgent.TYPE);
			Set<String> conflicts = shortcutAgent.findConflicts(keyStroke);
			if (conflicts.isEmpty()) {
				if (shortcutAgent.reserve(_element.getId(), keyStroke)) {
					setShortcutValidation(ValueState.OK);
				} else {
					setShortcutValidation(ValueState.ERROR);
					if (isEnabled()) {
						NotificationPopup.FACTORY.createWarningPopup(_shortcut, "",
								"could not reserve shortcut", "", "", null, 4000, 4);
					}
				}
			} else {
				if (containsWorkflowActionOnly(conflicts, keyStroke)) {
					setShortcutValidation(ValueState.OK);
				} else {
					setShortcutValidation(ValueState.ERROR);
					if (isEnabled()) {
						final KeyboardShortcut shortcut = new KeyboardShortcut(keyStroke);

						final String title = _localizationAgent.getMessage("fs-resource.fs.client.keymap.DuplicateShortcutException");
						final StringBuilder message = new StringBuilder();
						for (String entry : conflicts) {
							message.append(_localizationAgent.getMessage("fs-resource.fs.client.keymap.KeymapUtil_ConflictMessage", KeymapUtil.getShortcutDisplayText(shortcut), entry));
						}
						NotificationPopup.FACTORY.createWarningPopup(_shortcut, "", title, message.toString(), "", null, 4000, 4);
					}
				}
			}
		}
		notifyModification(WORKFLOW_PROPERTIES_SHORTCUT, keyStroke, _oldKeyStroke);
	}

	/**
	 * True only for exactly one conflict whose id equals the StartWorkflowAction identifier built
	 * from this key stroke and element, as when the field is set back to the workflow's current
	 * shortcut. Two or more conflicts give false even if one of them is this workflow's own.
	 */
	private boolean containsWorkflowActionOnly(Set<String> idSet, KeyStroke keyStroke) {
		if (idSet.size() == 1) {
			final String otherId = idSet.iterator().next();
			final String actionId = ShortcutAction.createIdentifier(StartWorkflowAction.class, keyStroke, _element);
			return actionId.equals(otherId);
		}
		return false;
	}

	private void onActivationTypeChange() {
		// Reports the radio choice against the stored flag, then re-evaluates whether the script
		// area is editable.
		notifyModification(WORKFLOW_PROPERTIES_ACTIVATION_SCRIPT, _activationType.getSelectedValue(), _element.isAlwaysActive());
		updateActivationDefinition();
	}

	private void setShortcutValidation(final ValueState state) {
		// The colour change is queued through the event-thread helper, while the validation state
		// goes to the base class immediately. An ERROR state paints the text in the invalid-value
		// border colour, and any other state clears the foreground back to the default.
		EventDispatchThreadHelper.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (state == ValueState.ERROR) {
					_shortcut.setForeground(Mark.INVALID_VALUE.getBorderColor());
				} else {
					_shortcut.setForeground(null);
				}
			}
		});
		notifyValidation(WORKFLOW_PROPERTIES_SHORTCUT, state, _localizationAgent.getMessage("fs-resource.global_Shortcut"));
	}
}
