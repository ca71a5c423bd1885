/*
 * Shows a modal dialog that wraps a NamingNodeComponent, with OK and Cancel buttons bound to Enter
 * and Escape. When the UID can be entered, the dialog listens to the UID document and enables OK
 * only for a non-blank UID outside an optional set of forbidden names. Callers set the initial
 * values, call getResult, which blocks until the dialog is hidden, and then read
 * getResultProperties.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NamingNodeDialog extends SelfDisposingDialog implements DocumentListener {

	private final GuiHost _guiHost;
	private JButton _okBtn;
	/**
	 * Set only by the OK action. Cancel and Escape leave it false.
	 */
	private boolean _isOk = false;

	private final NamingNodeComponent _namingComponent;

	/**
	 * Names the UID must not equal after trimming; null means no name is forbidden.
	 */
	private Set _forbiddenNames;

	public NamingNodeDialog(final GuiHost guiHost, final String title) {
		this(guiHost, title, true, true);
	}

	/**
	 * Eine Instanz dieser Klasse erzeugen.
	 * @param guiHost					- der GUI-Host
	 * @param title 					- der Dialogtitel
	 * @param enableUniqueIdentifier	- ob der UniqueIdentifier eingegeben werden darf
	 * @param isRefNameUid				- ob der refName und der UID gleich sind
	 */
	public NamingNodeDialog(final GuiHost guiHost, final String title, final boolean enableUniqueIdentifier, final boolean isRefNameUid) {
		super(guiHost.getMasterFrame());
		this._guiHost = guiHost;
		setTitle(title);
		BgrdPanel contentPanel = new BgrdPanel(new BorderLayout());

		// OK-Button
		ActionListener okAction = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				_isOk = true;
				setVisible(false);
			}
		};

		_okBtn = new FsButton(_guiHost.getResourceBundle().getString("global_OK"));
		_okBtn.setOpaque(false);
		// With UID entry enabled, OK starts disabled until validation accepts the UID. Otherwise
		// the UID field is read-only, no validator is registered, and OK stays enabled.
		_okBtn.setEnabled(!enableUniqueIdentifier);
		_okBtn.addActionListener(okAction);
		_okBtn.registerKeyboardAction(okAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Cancel-Button
		ActionListener cancelAction = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setVisible(false);
			}
		};

		JButton cancelBtn = new FsButton(_guiHost.getResourceBundle().getString("global_Cancel"));
		cancelBtn.setOpaque(false);
		cancelBtn.addActionListener(cancelAction);
		cancelBtn.registerKeyboardAction(cancelAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.setOpaque(false);
		buttons.add(_okBtn);
		buttons.add(cancelBtn);
		final GridBagLayout gridBagLayout = new GridBagLayout();
		final JPanel namingPanel = new JPanel(gridBagLayout);
		namingPanel.setOpaque(false);

		final GridBagConstraints prototype = new GridBagConstraints();
		prototype.insets = new Insets(3, 3, 3, 3);
		// The component starts at GridBag row 0, and every cell gets 3-pixel insets from the
		// prototype.
		_namingComponent = new NamingNodeComponent(_guiHost, isRefNameUid, enableUniqueIdentifier, namingPanel, gridBagLayout, new GBCFactory(prototype), 0);
		// This dialog's document methods run on every change to the UID text.
		_namingComponent.registerInputValidatorListener(this);
		contentPanel.add(namingPanel, BorderLayout.CENTER);
		contentPanel.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
	}

	public void insertUpdate(final DocumentEvent de) {
		// OK is enabled when the trimmed UID is non-empty and not forbidden. "  " disables it, and
		// "news" with forbidden names {"news"} disables it and turns the UID title red. The event
		// is never read, which is why the other methods pass null.
		boolean enabled = (_namingComponent.getUniqueIdentifierText().trim().length() > 0 &&
			(_forbiddenNames == null || !_forbiddenNames.contains(_namingComponent.getUniqueIdentifierText().trim())));
		_namingComponent.setUniqueIdentifierConflict(!enabled);
		_okBtn.setEnabled(enabled);
	}

	public void removeUpdate(final DocumentEvent de) {
		insertUpdate(null);
	}

	public void changedUpdate(final DocumentEvent de) {
		insertUpdate(null);
	}

	public void setUniqueIdentifier(final String identifier) {
		_namingComponent.setUniqueIdentifier(identifier);
	}

	public void setUniqueIdentifier(final String identifier, final Set forbiddenNames) {
		setUniqueIdentifier(identifier);
		_forbiddenNames = forbiddenNames;
		// Re-checks the current text against the new forbidden set at once. The UID text set above
		// is applied later on the event dispatch thread, and that change fires the listener again.
		insertUpdate(null);
	}

	public void setDisplayName(final Language lang, final String displayName) {
		_namingComponent.setDisplayName(lang, displayName);
	}

	/**
	 * Liefert <tt>true</tt>, falls der Dialog per Ok-Button geschlossen wurde.
	 * @return <tt>true</tt>, falls der Dialog per Ok-Button geschlossen wurde.
	 */
	public boolean getResult() {
		// Pack, size, centre and a modal setVisible run on the event dispatch thread.
		// invokeAndWait returns only after OK or Cancel hides the dialog, so _isOk holds the final
		// answer.
		EventDispatchThreadHelper.invokeAndWait(new Runnable() {
			public void run() {
					pack();
					// Width is fixed at 410, and the height is the preferred height capped at 600:
					// a preferred height of 720 gives 600, and 350 stays 350.
					setSize(410, Math.min(getPreferredSize().height, 600));
					GuiUtil.centerWindow(NamingNodeDialog.this, _guiHost.getMasterFrame());
					setModal(true);
					setVisible(true);
				}
		});
		return _isOk;
	}

	/**
	 * Liefert die bei der Namensgebung verwendeten Parameter zurück.
	 * Aufruf nachdem der Dialog per Ok-Button geschlossen wurde.
	 * @return Bei der Namensgebung verwendeten Parameter
	 */
	public NamingNodeComponent.NamingResultProperties getResultProperties() {
		return _namingComponent.getResultProperties();
	}
}
