/*
 * A modal dialog for picking an existing element and then naming a new one. The left pane holds
 * the navigation and history cards, which share the navigation card's pattern notifier. The right
 * pane's element card reports each selection through onSelectionChanged. setSelection then fills
 * and enables the naming fields, but only for elements the filter accepts. The select button, or
 * Enter in a naming or search field, closes the dialog with _confirmed set; Enter does so only
 * when isValidInput passes. Afterwards getSelection returns the element, display names and UID, or
 * null if the dialog was not confirmed.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponentHandler;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.register.JRegister;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class CreateStoreElementDialog extends SelfDisposingDialog implements IDProviderRegisterCardConfiguration.SelectionListener, DocumentListener {

	private final SpecialistsBroker _broker;
	private final GuiHost _host;
	private final ActionProcessor _actionProcessor;
	/**
	 * Last element reported by the element card; it may be null or rejected by _filter, so every
	 * reader checks both again.
	 */
	private IDProvider _selection;
	private NamingNodeComponentHandler _namingNodeComponentHandler;
	/**
	 * A null filter accepts every element.
	 */
	private Filter<StoreElement> _filter;
	private NavigationRegisterCardConfiguration _navigationRegisterCardConfiguration;
	private JButton _selectButton;
	/**
	 * Set only by the select button or a valid Enter press; cancel and window close leave it
	 * false.
	 */
	private boolean _confirmed;
	private HistoryRegisterCardConfiguration _historyRegisterCardConfiguration;


	CreateStoreElementDialog(final Dialog owner, final SpecialistsBroker broker, final GuiHost host, final ActionProcessor actionProcessor) {
		super(owner);
		_broker = broker;
		_host = host;
		_actionProcessor = actionProcessor;
		init();
	}


	CreateStoreElementDialog(final Frame owner, final SpecialistsBroker broker, final GuiHost host, final ActionProcessor actionProcessor) {
		super(owner);
		_broker = broker;
		_host = host;
		_actionProcessor = actionProcessor;
		init();
	}


	CreateStoreElementDialog(final SpecialistsBroker broker, final GuiHost host, final ActionProcessor actionProcessor) {
		_broker = broker;
		_host = host;
		_actionProcessor = actionProcessor;
		init();
	}


	/**
	 * Uses the currently active window rather than the application window as owner, so the dialog
	 * stacks over any dialog already open; with neither a Dialog nor a Frame it is created without
	 * an owner.
	 */
	public static CreateStoreElementDialog create(final SpecialistsBroker broker, final GuiHost host, final ActionProcessor actionProcessor) {
		final Window applicationWindow = broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
		final Window owner = GuiUtil.getActiveWindow(applicationWindow);
		if (owner instanceof Dialog) {
			return new CreateStoreElementDialog((Dialog) owner, broker, host, actionProcessor);
		} else if (owner instanceof Frame) {
			return new CreateStoreElementDialog((Frame) owner, broker, host, actionProcessor);
		} else {
			return new CreateStoreElementDialog(broker, host, actionProcessor);
		}
	}


	/**
	 * The new filter is read by setSelection and isValidInput at call time, so it takes effect
	 * from the next selection or button update.
	 */
	public void setSelectionFilter(final Filter<StoreElement> filter) {
		_filter = filter;
		if (_historyRegisterCardConfiguration != null) {
			_historyRegisterCardConfiguration.setFilter(_filter);
		}
	}


	public PatternNotifier getPatternNotifier() {
		return _navigationRegisterCardConfiguration.getPatternNotifier();
	}


	/**
	 * The naming handler must exist before initCenter and initSouth, which both use it; initCenter
	 * must run before initSouth because initSouth attaches a key listener to the navigation card's
	 * search field.
	 */
	private void init() {
		setName("de.galbevo.firstspirit.client.dialog.create.CreateStoreElementDialog");
		setModal(true);
		setLayout(new BorderLayout(0, 0));
		// An editable UID matters because the select button depends on the UID text.
		final boolean uidEditable = true;
		_namingNodeComponentHandler = new NamingNodeComponentHandler(_host, uidEditable);

		initCenter();
		initSouth();

		setSize(1024, 768);
		GuiUtil.centerWindow(this, getOwner());
	}


	/**
	 * Both panes get a toolbar of this same fixed height, so their cards start at the same
	 * vertical position.
	 */
	private JToolBar createToolBar() {
		final JToolBar result = new JToolBar();
		result.setFloatable(false);
		GuiUtil.setPreferredHeight(result, 39);
		return result;
	}


	private void initCenter() {
		final JRegister navigationRegister = new JRegister(false);
		_navigationRegisterCardConfiguration = new NavigationRegisterCardConfiguration(_host);
		navigationRegister.add(_navigationRegisterCardConfiguration, 0.75f);
		// The history card receives the navigation card's pattern notifier, so both cards work
		// from one notifier.
		_historyRegisterCardConfiguration = new HistoryRegisterCardConfiguration(_broker, _actionProcessor, _navigationRegisterCardConfiguration.getPatternNotifier());
		navigationRegister.add(_historyRegisterCardConfiguration, 0.25f);

		// Two slots, filled at indexes 0 and 1 below.
		final FsMultiSplitPane splitPane = new FsMultiSplitPane(FsMultiSplitPane.Alignment.HORIZONTAL, 2, 78);
		splitPane.setOneTouchExpandable(0, false);
		this.add(splitPane, BorderLayout.CENTER);
		final JPanel leftPanel = new JPanel(new BorderLayout(0, 0));
		leftPanel.add(createToolBar(), BorderLayout.NORTH);
		leftPanel.add(navigationRegister, BorderLayout.CENTER);
		splitPane.setComponentAt(0, leftPanel, 0.0);

		_actionProcessor.register(new SelectionHandler());

		final JRegister editorialRegister = new JRegister(false);
		final IDProviderRegisterCardConfiguration elementRegisterCardConfiguration = new IDProviderRegisterCardConfiguration(_broker, _actionProcessor);
		elementRegisterCardConfiguration.addSelectionListener(this);
		editorialRegister.add(elementRegisterCardConfiguration, 0.75f);
		// Naming fields stay disabled until an element the filter accepts is selected.
		_namingNodeComponentHandler.setEnabled(false);
		editorialRegister.add(new NamingRegisterCardConfiguration(_broker, _namingNodeComponentHandler), 0.25f);

		final JPanel midPanel = new JPanel(new BorderLayout(0, 0));
		midPanel.add(createToolBar(), BorderLayout.NORTH);
		midPanel.add(editorialRegister, BorderLayout.CENTER);
		splitPane.setComponentAt(1, midPanel);

		// The listener removes itself, so the divider placement and search focus happen only on
		// the first open; both are queued to run after the open event has been handled.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(final WindowEvent e) {
				removeWindowListener(this);
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						splitPane.setDividerLocation(0, 290);
						_navigationRegisterCardConfiguration.getSearchField().requestFocusInWindow();
					}
				});
			}
		});
	}


	@Override
	public void onSelectionChanged(final IDProvider selection) {
		setSelection(selection);
	}


	/**
	 * @return The selection.
	 */
	public CreateStoreElementOperation.Selection getSelection() {
		// A local copy makes the null check and the returned element refer to the same value.
		final IDProvider selection = _selection;
		if (_confirmed && selection != null) {
			HashMap<Language, String> displayNames = new HashMap<Language, String>();
			// Display names are read back from the fields, so they include the user's edits to the
			// prefilled values.
			for (Language language : _namingNodeComponentHandler.getLanguages()) {
				displayNames.put(language, _namingNodeComponentHandler.getDisplayName(language));
			}
			return new SelectionImpl(selection, displayNames, _namingNodeComponentHandler.getUid());
		}
		return null;
	}


	/**
	 * The UID is cleared on every change, so a UID typed for the previous element is never carried
	 * over. An accepted element prefills each language's name from its LanguageInfo, or null where
	 * none exists. A null or rejected element is still stored, but its fields are emptied and
	 * disabled.
	 */
	private void setSelection(IDProvider element) {
		_selection = element;
		_namingNodeComponentHandler.setUid(null);
		if (element != null && (_filter == null || _filter.accept(element))) {
			for (Language language : _namingNodeComponentHandler.getLanguages()) {
				final LanguageInfo languageInfo = element.getLanguageInfo(language);
				final String displayName = languageInfo != null ? languageInfo.getDisplayName() : null;
				_namingNodeComponentHandler.setDisplayName(language, displayName);
			}
			_namingNodeComponentHandler.setEnabled(true);
		} else {
			for (Language language : _namingNodeComponentHandler.getLanguages()) {
				_namingNodeComponentHandler.setDisplayName(language, null);
			}
			_namingNodeComponentHandler.setEnabled(false);
		}

		// The map may have no field for the master language, hence the null check. Focus is not
		// taken while the user is typing in the search field.
		final JTextField textField = _namingNodeComponentHandler.getDisplayNameFields().get(_broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage());
		if (textField != null) {
			if (!_navigationRegisterCardConfiguration.getSearchField().hasFocus()) {
				textField.requestFocusInWindow();
			}
		}

		// The button state depends on _selection, which has just changed.
		updateSelectButton();
	}


	private void initSouth() {
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		// A one-pixel top line in the look-and-feel caption border colour, plus 19 pixels of
		// padding above and below the buttons.
		buttonPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder")),
				BorderFactory.createEmptyBorder(19, 0, 19, 0)
		));

		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		// This action does not check the input again; it relies on the button being disabled
		// whenever isValidInput is false.
		_selectButton = new JButton(new AbstractAction(localizationAgent.getMessage("global_Choose")) {
			private static final long serialVersionUID = 0L;


			@Override
			public void actionPerformed(final ActionEvent e) {
				_confirmed = true;
				setVisible(false);
				dispose();
			}
		});
		_selectButton.setEnabled(false);
		buttonPanel.add(_selectButton);

		// Closing here leaves _confirmed false, so getSelection returns null.
		final JButton cancel = new JButton(new AbstractAction(localizationAgent.getMessage("global_Cancel")) {
			private static final long serialVersionUID = 0L;


			@Override
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		buttonPanel.add(cancel);

		add(buttonPanel, BorderLayout.SOUTH);

		// Enter calls doCreate, which closes only on valid input; otherwise the key press has no
		// effect.
		final KeyAdapter submitHandler = new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					doCreate();
				}
			}
		};
		// Only the fields the handler holds at this point receive the listener.
		for (JTextField field : _namingNodeComponentHandler.getDisplayNameFields().values()) {
			field.addKeyListener(submitHandler);
		}

		final JTextField uidField = _namingNodeComponentHandler.getUidField();
		uidField.addKeyListener(submitHandler);
		// The UID text is part of isValidInput, so each edit re-evaluates the select button.
		uidField.getDocument().addDocumentListener(this);

		_navigationRegisterCardConfiguration.getSearchField().addKeyListener(submitHandler);
	}


	/**
	 * All three conditions must hold. For example, an accepted element with an empty UID gives
	 * false. A UID of only spaces passes, because isEmpty does not trim.
	 */
	private boolean isValidInput() {
		final JTextField uidField = _namingNodeComponentHandler.getUidField();
		final boolean uidValid = !uidField.getText().isEmpty();
		return _selection != null && (_filter == null || _filter.accept(_selection)) && uidValid;
	}


	private void doCreate() {
		if (isValidInput()) {
			_confirmed = true;
			setVisible(false);
			dispose();
		}
	}


	private void updateSelectButton() {
		// Queued on the event dispatch thread, so the enabled state is set there after the current
		// event has finished.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				_selectButton.setEnabled(isValidInput());
			}
		});
	}


	/**
	 * Extra navigation cards go into the navigation register; the returned context comes from that
	 * card configuration.
	 */
	public NavigationCardContext addNavigationCard(final NavigationCardConfiguration navigationCardConfiguration) {
		return _navigationRegisterCardConfiguration.add(navigationCardConfiguration);
	}


	/**
	 * Insert, remove and attribute changes all go through changedUpdate to the same button update.
	 */
	@Override
	public void insertUpdate(final DocumentEvent e) {
		changedUpdate(e);
	}


	@Override
	public void removeUpdate(final DocumentEvent e) {
		changedUpdate(e);
	}


	@Override
	public void changedUpdate(final DocumentEvent e) {
		updateSelectButton();
	}

	/**
	 * Holds the result of a confirmed dialog; the map is the one built in getSelection, stored and
	 * returned without copying.
	 */
	private static class SelectionImpl implements CreateStoreElementOperation.Selection {

		private final IDProvider _element;
		private final Map<Language, String> _displayNames;
		private final String _uid;


		SelectionImpl(final IDProvider element, final Map<Language, String> displayNames, final String uid) {
			_element = element;
			_displayNames = displayNames;
			_uid = uid;
		}


		@Override
		public IDProvider getElement() {
			return _element;
		}


		@Override
		public Map<Language, String> getDisplayNames() {
			return _displayNames;
		}


		@Override
		public String getUid() {
			return _uid;
		}
	}
}
