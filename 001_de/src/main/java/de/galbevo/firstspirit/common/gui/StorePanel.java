package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Panel to display the active document type (Pagestore, Sitestore...).
 *
 */
public class StorePanel extends JPanel {
	/** The icon */
	protected JLabel _icon;

	/** The title */
	protected JLabel _text;

	/** The {@link SpecialistsBroker} */
	private SpecialistsBroker _broker;

	/** The refresh button {@link ActionListener} */
	private transient ActionListener _refreshActionListener;

	/** The button to refresh the current view. */
	private StoreHoverButton _refreshButton;

	/**
	 * Constructor creating an empty panel without a refresh button.
	 *
	 * @param broker	the {@link de.galbevo.firstspirit.agency.SpecialistsBroker} of the application.
	 */
	public StorePanel(SpecialistsBroker broker) {
		this(broker, false, null);
	}

	/**
	 * Constructor creating an empty panel and optionally
	 * adding a refresh button.
	 *
	 * @param broker	the {@link de.galbevo.firstspirit.agency.SpecialistsBroker} of the application.
	 * @param withRefreshButton	if <code>true</code> the panel will have a refresh button.
	 * @param refreshActionListener	the action listener for the refresh button.
	 */
	public StorePanel(SpecialistsBroker broker, boolean withRefreshButton,
			ActionListener refreshActionListener) {
        // The box layout lines the icon, the title and the optional refresh panel up from left to
        // right in the order they are added.
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		_broker = broker;

        setName("subTabPanel");

		// create title part
        Dimension dimension = getPreferredSize();
        // Only the height is pinned to 30 pixels; the width keeps the value computed from the
        // layout at this point.
        dimension.height = 30;
        setPreferredSize(dimension);

		_icon = new JLabel();
		_icon.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 5));
		_text = new JLabel();
		_text.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 0));
		_text.setFont(_text.getFont().deriveFont(Font.BOLD));
		// A 1x1 minimum size lets the layout shrink the title label below its text width instead
		// of pushing the refresh button out.
		_text.setMinimumSize(new Dimension(1, 1));
		_text.setDoubleBuffered(true);

		add(_icon);
		add(_text);

		if (withRefreshButton) {
			// The listener is stored only when a button is requested, so with the flag false the
			// listener argument is dropped.
			_refreshActionListener = refreshActionListener;
			addRefreshButton();
		}
	}

	/**
	 * Set the refresh {@link ActionListener}.
	 *
	 * @param actionListener	the refresh {@link ActionListener}.
	 */
	public void setRefreshActionListener(ActionListener actionListener) {
		// Removal needs the old listener reference, so the old listener is detached before the
		// field is overwritten.
		if (_refreshButton != null && _refreshActionListener != null) {
			_refreshButton.removeActionListener(_refreshActionListener);
		}

		_refreshActionListener = actionListener;

		// A null listener just leaves the button without a listener; a later call can attach one.
		if (_refreshButton != null && _refreshActionListener != null) {
			_refreshButton.addActionListener(_refreshActionListener);
		}
	}

	/**
	 * Creates and installs the refresh button.
	 */
	private void addRefreshButton() {
		// The button always starts with the media store type; update() later switches it to the
		// shown store's type.
		_refreshButton = new StoreHoverButton(Store.Type.MEDIASTORE, IconLibrary.refreshIcon);
		_refreshButton.setStoreType(Store.Type.MEDIASTORE);
		// requireSpecialist is used, so the broker must supply a LocalizationAgent whenever a
		// refresh button is created.
		_refreshButton.setToolTipText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Refresh"));

		if (_refreshActionListener != null) {
			_refreshButton.addActionListener(_refreshActionListener);
		}

		JPanel refreshPanel = new JPanel(new BorderLayout());
		refreshPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 6));
		refreshPanel.add(_refreshButton, BorderLayout.EAST);

		add(refreshPanel);
	}

	/**
	 * Sets the visibility of the refresh button or adds the button if
	 * currently not available.
	 *
	 * @param visible <code>true</code>, if it's visible.
	 * @return Returns <code>true</code> if the button was visible before.
	 */
	public boolean setRefreshButtonVisible(final boolean visible) {
		// With no button yet, showing it creates one and hiding it is a no-op; both report false
		// because nothing was visible before.
		if (_refreshButton == null) {
			if (visible) {
				addRefreshButton();
			}
			return false;
		}

		final boolean was = _refreshButton.isVisible();
		if (was != visible) {
			_refreshButton.setVisible(visible);
		}
		return was;
	}

	/**
	 * Sets the given store type to the refresh button and updates its icon.
	 *
	 * @param storeType the store type.
	 */
	private void updateRefreshButtonStoreType(final Store.Type storeType) {
		if (_refreshButton != null) {
			_refreshButton.setStoreType(storeType);
			// The icon is set again after the store type changes, so the button redraws for the
			// new type.
			_refreshButton.setIcon(IconLibrary.refreshIcon);
		}
	}

	/**
	 * Update the panel.
	 * <ul>
	 *   <li>Find out the document type and text.</li>
	 *   <li>Set the store type.</li>
	 *   <li>Set the icon.</li>
	 * </ul>
	 *
	 * @param store	the document.
	 */
	public void update(Store store) {
		if (store != null) {
			update(store, store.getProject());
		} else {
			// requestSpecialist may return null; the panel then falls back to the localized
			// generic project text.
			StoreAgent storeAgent = _broker.requestSpecialist(StoreAgent.TYPE);
			// With no store given, the project is taken from the site store.
			Project project = (storeAgent != null) ? storeAgent.getStore(Store.Type.SITESTORE).getProject() : null;
			update(null, project);
		}
	}

	/**
	 * Updates the panel with a {@link Store}.
	 * <ul>
	 *   <li>Find out the document type and text.</li>
	 *   <li>Set the store type.</li>
	 *   <li>Set the icon.</li>
	 * </ul>
	 *
	 * @param store	the {@link Store}.
	 * @param projectName	the name of the project.
	 */
	public void update(final Store store, String projectName) {
		Icon newIcon = null;
		// The inactive text colour is the default; it is only replaced when a store type is known.
		Color newColor = UIManager.getColor("textInactiveText");
		Store.Type storeType = (store != null) ? store.getType() : null;

		String newText;
		if (storeType != null) {
			newColor = GUIResources.getColor(storeType, "font");
			switch (storeType) {
				case SITESTORE:
					newIcon = IconLibrary.SITESTORE_ROOT;
					break;
				case CONTENTSTORE:
					newIcon = IconLibrary.CONTENTSTORE_ROOT;
					break;
				case PAGESTORE:
					newIcon = IconLibrary.PAGESTORE_ROOT;
					break;
				case TEMPLATESTORE:
					newIcon = IconLibrary.TEMPLATESTORE_ROOT;
					break;
				case MEDIASTORE:
					newIcon = IconLibrary.MEDIASTORE_ROOT;
					break;
				case GLOBALSTORE:
					newIcon = IconLibrary.GLOBALSTORE_ROOT;
					break;
				default:
					break;
			}
			// The headline comes from the UI agent, so for any non-null store this agent must be
			// available.
			final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
			newText = uiAgent.getHeadline(store);
		} else {
			// Without a store type the panel shows the root icon and the project name, and the
			// refresh button's type is set to null.
			newIcon = IconLibrary.rootIcon;
			newText = projectName;
		}

		updateInEDT(storeType, newIcon, newText, newColor);
	}

	/**
	 * Updates the panel with a {@link Store}.
	 * <ul>
	 *   <li>Find out the document type and text.</li>
	 *   <li>Set the store type.</li>
	 *   <li>Set the icon.</li>
	 * </ul>
	 *
	 * @param store the {@link de.galbevo.firstspirit.access.store.Store}.
	 */
	public void update(Store store, Project project) {
		// A null project is shown with the localized generic project label instead of a name.
		update(store, (project == null) ? _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Project") : project.getName());
	}

	/**
	 * Updates the panel with a {@link Store}.
	 * <ul>
	 *   <li>Find out the document type and text.</li>
	 *   <li>Set the store type.</li>
	 *   <li>Set the icon.</li>
	 * </ul>
	 *
     * @param newIcon Icon
     * @param newText Text
	 */
	private void updateInEDT(final Store.Type storeType, final Icon newIcon, final String newText, final Color newColor) {
		// Swing components may only be changed on the event dispatch thread; calls from other
		// threads are queued and rerun there with the same values.
		if (EventQueue.isDispatchThread()) {
			_icon.setIcon(newIcon);
			_text.setText(newText);
			_text.setForeground(newColor);
			_text.setMinimumSize(new Dimension(1, 1));

			updateRefreshButtonStoreType(storeType);
		} else {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateInEDT(storeType, newIcon, newText, newColor);
				}
			});
		}
	}
}
