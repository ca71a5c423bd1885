/*
 * Builds a Swing panel that shows an error description, the reason taken from an exception, and an
 * optional stack trace that can be shown or hidden. The constructor only creates the text areas
 * and the toggle button; initError fills in the texts, and getComponent builds the panel lazily
 * and returns its outer container. Either of those two can run first: setContent adds the details
 * button to a panel that already exists, and getComponent checks for details text when it builds
 * the panel. The shared state is the inner panel, whose TableLayout rows are rewritten whenever
 * the details rows are added or removed.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.LookUp;
import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.PlainBorder;
import de.galbevo.firstspirit.common.text.InvalidDesignatorException;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * An utility class to display errors in jcomponents.
 */
public class ErrorComponent implements ClipboardOwner {

	/**
	 * The name of this component.
	 */
	public static final String ERROR_COMPONENT_NAME = "Error";

	/**
	 * Inner panel with the border; it stays null until getComponent runs, and its parent is the
	 * container handed out to callers.
	 */
	private JComponent _component;
	/**
	 * Created on first use by getScrollPane and reused, so toggling adds and removes the same
	 * instance.
	 */
	private JScrollPane _detailsScrollPane;
	private FsTextArea _message;
	private FsTextArea _details;
	private JButton _showDetails;
	/**
	 * Given by the caller, or derived from a Localizable exception in initError; it stays null
	 * when neither applies.
	 */
	private String _description;

	private final Exception _exception;
	private GuiHost _host;

	public ErrorComponent(String description, Exception exception, GuiHost host) {
		this._description = description;
		_exception = exception;
		_host = host;
		initParts();
	}

	/**
	 * The description is derived only when none was given and the exception is Localizable; a
	 * missing bundle key falls back to the exception's toString. The full stack trace becomes the
	 * details text.
	 */
	public void initError() {
		if (_description != null) {
			setErrorDescription(_description);
		} else {
			if (_exception instanceof Localizable) {
				Localizable localizable = (Localizable) _exception;
				try {
					String descriptor = getResourceBundle().getString(localizable.getDescriptor());
					setErrorDescription(localizable.toFormattedString(descriptor));
				} catch (MissingResourceException missing) {
					setErrorDescription(_exception.toString());
				}
			}
		}
		// Captures the whole printed stack trace as a string so it can be shown in the details
		// area.
		final StringWriter stringWriter = new StringWriter();
		_exception.printStackTrace(new PrintWriter(stringWriter));

		setContent(getErrorMessage(_exception), stringWriter.toString());
	}

	private void setErrorDescription(String description) {
		this._description = description;
	}

	public String getErrorDescription() {
		return _description;
	}

	/**
	 * A null description is replaced by the generic unexpected-error text from the bundle; the
	 * exception argument is not used.
	 */
	protected String getErrorDescription(Exception ex) {
		if (_description != null) {
			return _description;
		} else {
			return getResourceBundle().getString("de.galbevo.firstspirit.client_UnexpectedErrorMsg");
		}
	}

	private String getErrorMessage(Exception ex) {
		return getErrorMessage(getErrorDescription(ex), ex, _host);
	}

	/**
	 * The result is the description, then, if a reason was found, a new line with the localized
	 * reason label and the reason. For example, with major version "3" and a cause of
	 * InvalidDesignatorException, the reason is the migration text and not the exception message.
	 */
	protected static String getErrorMessage(String errorDescription, Exception ex, GuiHost guiHost) {
		final StringBuilder content = new StringBuilder(errorDescription);
		String message = ex.getMessage();

		// The project's major version must be an integer string, or Integer.parseInt throws
		// NumberFormatException.
		int majorVersion = Integer.parseInt(guiHost.getProject().getMajorVersion());

		if (ex.getCause() instanceof InvalidDesignatorException && majorVersion < 4) {
			message = getResourceBundle().getString("de.galbevo.firstspirit.client.migration_ActionNecessitatesMigration");
		} else if (ex instanceof Localizable) {
			final Localizable localizable = (Localizable) ex;
			try {
				final String descriptor = getResourceBundle().getString(localizable.getDescriptor());
				message = localizable.toFormattedString(descriptor);
			} catch (MissingResourceException e) {
				// keep the exception message
			}
		} else if (ex instanceof LocalizableError) {
			final LocalizableError localizable = (LocalizableError) ex;
			message = guiHost.getLocalizedMessage(localizable);
		}

		// A null message, such as an exception built without one, leaves only the description.
		if (message != null) {
			content.append('\n');
			content.append(getResourceBundle().getString("global_Reason"));
			content.append(' ');
			content.append(message);
		}

		return content.toString();
	}

	private void initParts() {
		_message = new FsTextArea(true);
		_message.setRequestFocusEnabled(false);
		_message.setTabSize(4);
		_message.setOpaque(false);
		_message.setEnabled(true);
		_message.setEditable(false);
		// The zero alpha makes the background fully transparent, so the panel color shows through
		// the message area.
		_message.setBackground(new Color(0, 0, 0, 0));

		_details = new FsTextArea();
		_details.setTabSize(4);
		_details.setOpaque(false);
		_details.setEnabled(true);
		_details.setEditable(false);
		_details.setBackground(GUIResources.getColor("tree-background"));

		_showDetails = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				toggleShowDetails();
			}
		});
		// The fixed preferred size keeps the button's width at 200 whether it reads show or hide.
		_showDetails.setPreferredSize(new Dimension(200, 19));
		_showDetails.setText(getResourceBundle().getString("global_showDetails"));
	}

	/**
	 * The current state is read from the button's text: if it matches the localized show label,
	 * the details are hidden and get shown, otherwise they get hidden.
	 */
	private void toggleShowDetails() {
		String name = _showDetails.getText();
		if (getResourceBundle().getString("global_showDetails").equals(name)) {
			((TableLayout) _component.getLayout()).setRow(new double[] { TableLayoutConstants.PREFERRED, TableLayoutConstants.MINIMUM, TableLayoutConstants.FILL });
			// Row 2 is the third row, the FILL row added just before, so the scroll pane takes the
			// remaining height.
			_component.add(getScrollPane(), new TableLayoutConstraints(0, 2));
			_showDetails.setText(getResourceBundle().getString("global_hideDetails"));
		} else {
			_component.remove(getScrollPane());
			((TableLayout) _component.getLayout()).setRow(new double[] { TableLayoutConstants.PREFERRED, TableLayoutConstants.MINIMUM });
			_showDetails.setText(getResourceBundle().getString("global_showDetails"));
		}
		_component.repaint();
	}

	// ClipboardOwner

	public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
		// nothing
	}

	/**
	 * Null texts are stored as empty strings. When there is no details text, the button is removed
	 * from the panel; otherwise a second row is added to hold it.
	 */
	private void setContent(String message, String details) {
		_message.setText(message == null ? "" : message);
		_details.setText(details == null ? "" : details);
		if (_component != null) {
			if (StringUtil.isEmpty(details)) {
				_component.remove(_showDetails);
			} else {
				// The panel uses TableLayout, so the button is placed in its own second row.
				((TableLayout) _component.getLayout()).setRow(new double[] { TableLayoutConstants.PREFERRED, TableLayoutConstants.MINIMUM });
				_component.add(_showDetails, new TableLayoutConstraints(0, 1));
			}
			_component.revalidate();
		}
	}

	/**
	 * The preferred height is fixed at 400 pixels and the minimum size equals the preferred size,
	 * so the layout does not shrink the details area below that.
	 */
	private JScrollPane getScrollPane() {
		if (_detailsScrollPane == null) {
			_detailsScrollPane = new JScrollPane(_details, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
				@Override
				public Dimension getPreferredSize() {
					final Dimension size = super.getPreferredSize();
					size.height = 400;
					return size;
				}

				@Override
				public Dimension getMinimumSize() {
					// same as preferred size
					return getPreferredSize();
				}
			};
			_detailsScrollPane.setEnabled(true);
			_detailsScrollPane.setBackground(GUIResources.getColor("tree-background"));
		}

		return _detailsScrollPane;
	}

	/**
	 * Returns the component that shows your error message.
	 *
	 * If the details are not empty at construction time, you
	 * get a component that has a 'details' button that toggles details.
	 *
	 * @return the container holding the error component
	 */
	public Component getComponent() {
		// Built only on the first call; later calls return the same container.
		if (_component == null) {
			TableLayout layout = new TableLayout();
			layout.setRow(new double[] { TableLayoutConstants.PREFERRED });
			layout.setColumn(new double[] { TableLayoutConstants.FILL });

			layout.setHGap(5);
			layout.setVGap(5);

			_component = new JPanel(layout);
			_component.setName(ERROR_COMPONENT_NAME);
			_component.setBackground(GUIResources.getColor("tree-background"));
			final Border innerBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			final Border frameBorder = new PlainBorder(getResourceBundle().getString("global_Hint"),
					GUIResources.getColor("error-basic"),
					GUIResources.getColor("error-frame"),
					GUIResources.getColor("error-font"),
					GUIResources.getFont("plainborder"));
			_component.setBorder(BorderFactory.createCompoundBorder(frameBorder, innerBorder));

			_component.add(_message, new TableLayoutConstraints(0, 0));
			// Uses whatever details text is present now, so the button appears only if initError
			// has already run with a stack trace.
			if (!StringUtil.isEmpty(_details.getText())) {
				layout.setRow(new double[] { TableLayoutConstants.PREFERRED, TableLayoutConstants.MINIMUM });
				_component.add(_showDetails, new TableLayoutConstraints(0, 1));
			}

			final GridBagLayout gridLayout = new GridBagLayout();
			final JPanel container = new JPanel(gridLayout);
			container.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.ipadx = 3;
			gbc.ipady = 7;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
			gbc.anchor = GridBagConstraints.CENTER;
			gridLayout.setConstraints(_component, gbc);
			container.add(_component);

			// The empty label below the panel gets a weight of 1000 against the panel's 1, so
			// nearly all spare vertical space goes to it and the panel stays near the top.
			gbc.weighty = 1000;
			JLabel l = new JLabel("");
			gridLayout.setConstraints(l, gbc);
			container.add(l);
		}
		// Returns the outer grid container, not the bordered panel itself.
		return _component.getParent();
	}

	protected static ExtendedResourceBundle getResourceBundle() {
		return LookUp.getNotNull(ExtendedResourceBundle.class);
	}

}
