package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.Localizer;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The {@link FormFrame} is a simple window hosting a sub-form view.
 */
public class FormFrame implements Viewport {

	/**
	 * Key binding the Escape keystroke to the close action in the root pane maps.
	 */
	private static final String ACTION_CLOSE_ON_ESC = "ESC";

	/**
	 * Remembers window bounds per form identifier across all frames, so reopening the same subform
	 * restores its size and position.
	 */
	private static final Map<Serializable, Rectangle> _lastBounds = new HashMap<Serializable, Rectangle>();

	public static final String GUI_TEST_IDENTIFIER = FormFrame.class.getSimpleName() + '#' + "FormFrame";
	public static final String GUI_TEST_IDENTIFIER_2 = FormFrame.class.getSimpleName() + '#' + "FormFrameWindow";

	public static final String CLOSE = "close";
	public static final String CANCEL = "Cancel";
	public static final String OK = "OK";

	private final Window _owner;
	private Serializable _formIdentifier;
	private FormHandle _formHandle;
	private String _title;
	private final Localizer _localizationAgent;
	private boolean _modified;
	private final boolean _initModified;
	private final SelfDisposingDialog _frame;
	private final JPanel _panel;
	private final AbstractAction _okAction;
	private ValueState _state;
	private boolean _allowErrors;

	/**
	 * Creates a new {@link FormFrame} and immediately initializes all components.
	 * @param owner the window owning this frame.
	 * @param formIdentifier the identifier of the displayed subform.
	 * @param formHandle the handle to the subform.
	 * @param title the frame title.
	 * @param okText the OK button text for an editable subform; if <b>null</b>, the localized 'OK' text is used.
	 * @param initModified whether the underlying form has been modified through automatic initialization
	 * @param editable whether the subform is editable.
	 * @param alwaysAccept whether closing the frame always confirms the subform.
	 * @param localizationAgent a localizer to resolve the button and dialog texts.
	 */
	public FormFrame(final Window owner, final Serializable formIdentifier, final FormHandle formHandle,
			final String title, final String okText, final boolean initModified,
			final boolean editable, final boolean alwaysAccept, final Localizer localizationAgent) {
		_owner = owner;
		_formIdentifier = formIdentifier;
		_formHandle = formHandle;
		_title = title;
		_localizationAgent = localizationAgent;
		_initModified = initModified;
		// A form modified during initialization stays modified: onModification then ignores
		// updates, so OK stays enabled and closing still asks.
		_modified = initModified;
		_state = ValueState.OK;

		final JPanel buttons = FsPanel.create(new FlowLayout(FlowLayout.CENTER));

		// OK exists only for editable forms that are not accepted on every close; otherwise the
		// single button just closes.
		if (editable && !alwaysAccept) {
			_okAction = new AbstractAction("ok") {
				private static final long serialVersionUID = 0;
				public void actionPerformed(final ActionEvent e) {
					tearDownFormHandle(_modified);
				}
			};

			JButton okButton = new JButton(_okAction);
			GuiUtil.setGuiTestName(okButton, de.galbevo.firstspirit.ui.gadgets.swing.FormFrame.OK);
			okButton.setName(OK);
			if (okText == null) {
				okButton.setText(_localizationAgent.getMessage("global_OK"));
			} else {
				okButton.setText(okText);
			}

			buttons.add(okButton);
		} else {
			_okAction = null;
		} 

		final AbstractAction closeAction = new AbstractAction(CLOSE) {
			private static final long serialVersionUID = 0;
			public void actionPerformed(final ActionEvent e) {
				// Closing by button confirms only when alwaysAccept is set, and never shows a save
				// prompt, unlike the window close and Escape paths.
				tearDownFormHandle(alwaysAccept);
			}
		};

		JButton cancelButton = new JButton(closeAction);
		GuiUtil.setGuiTestName(cancelButton, CANCEL);
		cancelButton.setName(CANCEL);
		if (editable && !alwaysAccept) {
			cancelButton.setText(_localizationAgent.getMessage("global_Cancel"));
		} else {
			cancelButton.setText(_localizationAgent.getMessage("global_Close"));
		}
		buttons.add(cancelButton);

		_panel = new BgrdPanel(new BorderLayout());
		GuiUtil.setGuiTestName(_panel, GUI_TEST_IDENTIFIER);
		// Adding the buttons is deferred to the event dispatch thread, so they may appear after
		// construction returns.
		EventDispatchThreadHelper.invokeLater(new Runnable() {

			public void run() {
				_panel.add(buttons, BorderLayout.SOUTH);
			}

		});

		_frame = new SelfDisposingDialog(owner, true);
		_frame.setName(GUI_TEST_IDENTIFIER_2);
		// Closing by the window decoration is routed through handleWindowClosing so unsaved
		// changes can be prompted for.
		_frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		_frame.setTitle(_title);
		_frame.setContentPane(_panel);
		_frame.addWindowListener(new WindowAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void windowClosing(WindowEvent e) {
				handleWindowClosing(alwaysAccept);
			}
		});

		Action close = new AbstractAction() {
			private static final long serialVersionUID = 0;
			public void actionPerformed(final ActionEvent e) {
				handleWindowClosing(alwaysAccept);
			}
		};

		final JRootPane jRootPane = _frame.getRootPane();
		final ActionMap actions = jRootPane.getActionMap();
		final InputMap input = jRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_CLOSE_ON_ESC);
		actions.put(ACTION_CLOSE_ON_ESC, close);

		jRootPane.setActionMap(actions);
		jRootPane.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, input);

		// Sets the initial OK state, enabled only when initModified is true.
		updateActions();
	}

	/**
	 * {@link FormHandle#tearDown(boolean) tear down} the form handle, if the form
	 * dialog was created from a form handle (may be <b>null</b>).
	 */
	private void tearDownFormHandle(final boolean confirmed) {
		// Read once into a local, since reconfigure may replace the field.
		FormHandle formHandle = _formHandle;

		if (formHandle != null) {
			formHandle.tearDown(confirmed);
		}
	}
	
	/**
	 * Allows to reconfigure this frame with to a new subform.
	 * 
	 * @param formIdentifier the identifier forming the top level aspect of the subform.
	 * @param formHandle the subform handle from the provider.
	 * @param title the new window title.
	 */
	void reconfigure(final Serializable formIdentifier, final FormHandle formHandle, final String title) {
		_title = title;
		_formIdentifier = formIdentifier;
		_formHandle = formHandle;
		_frame.setTitle(_title);
	}

	public void setAllowErrors(final boolean allowErrors) {
		_allowErrors = allowErrors;
		updateActions();
	}

	/**
	 * Handles closing of the window.
	 * <ul>
	 *   <li>If the subform has been modified, a dismiss dialog (on validation errors)
	 *       or a save dialog is shown to the user upon closing the frame.</li>
	 * </ul>
	 */
	private void handleWindowClosing(final boolean alwaysAccept) {
		// Without modification, or with alwaysAccept, the frame closes without confirming.
		if (_modified && !alwaysAccept) {
			int answer;
			if (_state == ValueState.ERROR) {
				// Show a dialog as the subform contains validation errors
				final String title = _localizationAgent.getMessage(
						"de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.title");
				final String message = _localizationAgent.getMessage(
						"de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.msg");

				answer = CMSDialog.showYesNoDialog(_frame, title, message);
				// Any other answer falls through to the unconfirmed tear down at the end.
				if (answer == CMSDialog.NO) {
					// * Abort, keep the frame open
					return;
				}
			} else {
				// Show a yes-no-cancel dialog as the subform contains unhandled modification
				final String title = _localizationAgent.getMessage(
						"de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.title");

				final String message = _localizationAgent.getMessage(
						"de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.msg");

				answer = CMSDialog.showYesNoCancelDialog(_frame, title, message);
				// Evaluate the answer
				if (answer == CMSDialog.CANCEL) {
					// User pressed cancel, stay...
					return;
				} else if (answer == CMSDialog.YES) {
					// User pressed yes -> save
					tearDownFormHandle(true);
					return;
				}
			}
		}
		// Discards the changes, whether nothing was modified or the user declined.
		tearDownFormHandle(false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setView(final String title, final Serializable subFormIdentifier, final JComponent view) {
		_formIdentifier = subFormIdentifier;
		// Waits for the event dispatch thread so the view is in place when the method returns.
		EventDispatchThreadHelper.invokeAndWait(new EventDispatchThreadHelper.OperationAdapter() {

			public void run() {
				final BorderLayout layout = (BorderLayout) _panel.getLayout();

				final Component comp = layout.getLayoutComponent(BorderLayout.CENTER);
				// Replaces an earlier view in the centre instead of stacking it.
				if (comp != null) {
					_panel.remove(comp);
				}

				_panel.add(view, BorderLayout.CENTER);
				_panel.validate();
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(final boolean visible) {
		if (visible && !_frame.isVisible()) {
			// Packs before placing so a first display gets its preferred size before fitting and
			// centring.
			_frame.pack();

			if (_formIdentifier != null && _lastBounds.containsKey(_formIdentifier)) {
				_frame.setBounds(_lastBounds.get(_formIdentifier));
			} else {
				de.galbevo.firstspirit.client.gui.util.GuiUtil.fitToDevice(_frame, _frame.getOwner().getGraphicsConfiguration().getDevice());
				GuiUtil.centerWindow(_frame, _owner);
			}
		} else if(_frame.isVisible() && _formIdentifier != null) { // Hide
			_lastBounds.put(_formIdentifier, _frame.getBounds());
		}

		if(visible) { //before showing, repaint
			_frame.repaint();
		}

		_frame.setVisible(visible);
	}

	/**
	 * {@inheritDoc}
	 */
	public void tearDown() {
		setVisible(false);
	}
	
	private void updateActions() {
		// OK button only exists for editable forms
		if (_okAction != null) {
			// Disable OK button if there are validation errors
			_okAction.setEnabled(_modified && (_allowErrors || _state != ValueState.ERROR));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onModification(final boolean isModified) {
		// Once initialized as modified, later modification reports are ignored.
		if (!_initModified) {
			_modified = isModified;
			updateActions();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onValidation(final ValueState state) {
		_state = state;
		// The state is set at once, but the button update is deferred to the event dispatch
		// thread.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void run() {
				updateActions();
			}
		});
	}

}
