package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.dialog.TreeInputDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.WindowConstants;

/**
 * Ein Dialog, in dem nach Inhalten oder Verzeichnissen gesucht werden kann.
 */
public class SearchDialog extends SelfDisposingDialog implements TreeInputDialog
{
	private static final long serialVersionUID = 1L;
	private static final Dimension MINIMUM_SIZE = new Dimension(800, 600);

	private final NSearchPanel _nSearchPanel;

	SearchDialog(final Builder builder)
	{
		super(builder.ownerWindow(), builder.modal());

		setMinimumSize(MINIMUM_SIZE);
		// Closing is left to SearchDialogWindowAdapter, so the panel's onClose() can veto it. With
		// any other default close operation the window would close no matter what onClose()
		// returns.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		((JComponent)getContentPane()).setOpaque(true);
		// The window is taller with multi-selection: 1000x786 instead of 1000x660. Both sizes are
		// above MINIMUM_SIZE (800x600).
		setSize(1000, builder.multiSelect() ? 786 : 660);

		// Centering uses the current size, so it must come after setSize, or the window would be
		// positioned for the wrong size.
		GuiUtil.centerWindow(this, getOwner());

		final NSearchPanel.Builder panelBuilder = NSearchPanel.getBuilder();
		panelBuilder
			.host(builder.host())
			.multiSelect(builder.multiSelect())
			.enableDropzone(builder.enableDropzone())
			.showSelectionTab(builder.showSelectionTab())
			.reference(builder.reference())
			.release(builder.release())
			.remoteOnly(builder.remoteOnly())
			.remoteProjects(builder.remoteProjects())
			.selectionFilter(builder.selectionFilter())
			.displayFilter(builder.displayFilter())
			.hitlistFilter(builder.hitlistFilter())
			.allowLeafsOnly(builder.allowsLeafsOnly())
			.selectionMode(builder.selectionMode())
			.selectResolution(builder.selectResolution())
			.storeTypes(builder.storeTypes())
			.showSearchTab(builder.showSearchTab());

		// The builder returns null when start nodes were never set. In that case nothing is passed
		// and the panel keeps its own default.
		final Set<IDProvider> startNodes = builder.startNodes();
		if (startNodes != null)
		{
			panelBuilder.startNodes(startNodes);
		}

		// The select action keeps the selection mode as it is at construction. Builder.build() has
		// already settled that mode against multiSelect.
		panelBuilder.selectAction(new SelectAction(builder.selectionMode(), this));
		panelBuilder.cancelAction(new CancelAction(this));

		_nSearchPanel = panelBuilder.build();
		add(_nSearchPanel);

		addWindowListener(new SearchDialogWindowAdapter(this));
	}

	/**
	 * @deprecated use {@link NSearchPanel#addSelectionListener(SelectionListener)}
	 */
	@Deprecated
	public void addSelectionListener(final SelectionListener sl)
	{
		_nSearchPanel.addSelectionListener(sl);
	}

	/**
	 * @deprecated use {@link NSearchPanel#removeSelectionListener(SelectionListener)}
	 */
	@Deprecated
	public void removeSelectionListener(final SelectionListener sl)
	{
		_nSearchPanel.removeSelectionListener(sl);
	}

	/**
	 * Öffnet diesen Dialog und liefert den Boolean-Wert der Endabstimmung des Dialogs zurück.
	 *
	 * @return <code>true</code>, wenn auf "Auswählen" geklickt wurde.
	 */
	public boolean getResult()
	{
		// For a modal dialog (the builder default) setVisible blocks until the dialog is hidden,
		// so the result is read after the user has finished. For a non-modal dialog it returns at
		// once, and the result is read immediately.
		setVisible(true);
		return _nSearchPanel.getResult();
	}

	/**
	 * Liefert den Namen des Projekts zurück, in dem das ausgewählte Element enthalten ist.
	 * Handelt es sich beim ausgewählten Element um die Root eines entfernten Projekts,
	 * dann liefert diese Methode den Symbolischen Namen des entfernten Projekts zurück.
	 *
	 * @return den Namen des Projekts, in dem das ausgewählte Element enthalten ist.
	 */
	public String getSelectedProjectName()
	{
		return _nSearchPanel.getSelectedProjectName();
	}

	/**
	 * Liefert den ausgewählten Eintrag zurück.
	 *
	 * @return den ausgewählten Eintrag.
	 */
	public IDProvider getSelectedElement()
	{
		return _nSearchPanel.getSelectedElement();
	}

	/**
	 * Liefert die ausgewählten Einträge zurück
	 *
	 * @return eine Liste mit den ausgewählten Einträgen.
	 */
	public List<IDProvider> getSelectedElements()
	{
		return _nSearchPanel.getSelectedElements();
	}

	/**
	 * Liefert <code>true</code>, wenn mindestes ein Element ausgewählt ist.
	 *
	 * @return <code>true</code> ,wenn mindestes ein Element ausgewählt ist.
	 */
	public boolean hasSelection()
	{
		return !_nSearchPanel.getSelection().isEmpty();
	}

	/**
	 * Liefert <code>true</code>, wenn das übergebene Element in der Auswahl enthalten ist.
	 *
	 * @param element das IDProvider-Objekt des gesuchten Elements
	 * @return <code>true</code>, wenn das übergebene Element in der Auswahl enthalten ist.
	 */
	public boolean selectionContains(final IDProvider element)
	{
		return _nSearchPanel.getSelection().contains(element);
	}

	/**
	 * Liefert den ausgewählten Datensatz zurück.
	 *
	 * @return den ersten ausgewählten Datensatz &ndash;
	 *         oder <code>null</code>, wenn kein Datensatz ausgewählt wurde.
	 */
	public Dataset getSelectedDataset()
	{
		// Returns the first dataset, or null when none is selected.
		return _nSearchPanel.getSelectedDatasets().isEmpty() ? null : _nSearchPanel.getSelectedDatasets().get(0);
	}

	/**
	 * Liefert eine Liste aller ausgewählten Datensätze zurück.
	 *
	 * @return eine Liste aller ausgewählten Datensätze
	 */
	public List<Dataset> getSelectedDatasets() {
		return _nSearchPanel.getSelectedDatasets();
	}

	/**
	 * Liefert den symbolischen Namen des Projekts, in dem das Element enthalten ist.
	 *
	 * @return den symbolischen Namen des Projekts, in dem das Element enthalten ist.
	 */
	public String getSelectionProjectSymName()
	{
		return _nSearchPanel.getSelectionProjectSymName();
	}

	/**
	 * Liefert die ausgewählte Auflösung zurück.
	 *
	 * @return die ausgewählte Auflösung.
	 */
	public Resolution getSelectedResolution()
	{
		return _nSearchPanel.getSelectedResolution();
	}

	public void setSelectedResolution(final Resolution resolution)
	{
		_nSearchPanel.setSelectedResolution(resolution);
	}

	public final boolean gotoReference(final String reference)
	{
		return _nSearchPanel.gotoReference(reference);
	}

	public final void gotoElement(final IDProvider element)
	{
		_nSearchPanel.gotoElement(element);
	}

	public final void gotoElement(final IDProvider element, final int pageIndex)
	{
		// Delegates to the panel's gotoReference overload that takes an element and a page index.
		_nSearchPanel.gotoReference(element, pageIndex);
	}

	/**
	 * Setzt die Selektion auf das Element, das über diese Referenz angegeben wird.
	 *
	 * @param reference  Referenz des zu selektierenden Elements
	 * @param modelIndex Index des Modells
	 * @return <code>true</code>, wenn das Element gefunden wurde, <code>false</code>, wenn das Element
	 * nicht gefunden wurde oder nicht selektierbar ist.
	 */
	public final boolean gotoReference(final String reference, final int modelIndex)
	{
		return _nSearchPanel.gotoReference(reference, modelIndex);
	}

	public final boolean gotoReference(final String reference, final String projectName)
	{
		return _nSearchPanel.gotoReference(reference, projectName);
	}

	@Override
	public void gotoNode(final Object guiTreeNode)
	{
		_nSearchPanel.gotoNode(guiTreeNode);
	}

	@Override
	public GuiHost getHost()
	{
		return _nSearchPanel.getHost();
	}

	@Override
	public void updateHistoryDivider(final boolean forward)
	{
		_nSearchPanel.updateHistoryDivider(forward);
	}

	@Override
	public boolean treeContainsElement(final GuiStoreElement element)
	{
		return _nSearchPanel.treeContainsElement(element);
	}

	@Override
	public void loadRemoteProject(final String symname)
	{
		_nSearchPanel.loadRemoteProject(symname);
	}

	@Override
	public StoreElementFilter getSelectionFilter()
	{
		return _nSearchPanel.getSelectionFilter();
	}

	@Override
	public JTree getTree()
	{
		return _nSearchPanel.getTree();
	}

	public SearchPanel getBrowsePanel()
	{
		return _nSearchPanel.getBrowsePanel();
	}

	public SearchPanel getSearchPanel()
	{
		return _nSearchPanel.getSearchPanel();
	}

	public NSearchPanel getNSearchPanel()
	{
		return _nSearchPanel;
	}

	/**
	 * Every dialog is created through this builder, because the constructor is package-private.
	 */
	public static Builder getBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private GuiHost _host;

		private boolean _multiSelect = false;
		private List<String> _remoteProjects;
		private List<Store.Type> _storeTypes;

		private boolean _release = false;
		private StoreElementFilter _displayFilter;
		private StoreElementFilter _selectionFilter;
		private Filter<IDProvider> _hitlistFilter;
		private String _title;
		private String _reference;
		private boolean _remoteOnly = false;
		private boolean _allowSelection = true;
		private Set<IDProvider> _startNodes;
		private boolean _selectResolution;
		private Window _ownerWindow;
		private boolean _modal = true;
		private boolean _enableDropzone = true;
		private boolean _showSelectionTab = true;
		private IDProvider _elementReference;
		private boolean _showSearchTab = true;
		private boolean _leafsOnly;

		Builder()
		{
		}

		public GuiHost host()
		{
			return _host;
		}

		public Builder host(final GuiHost host)
		{
			_host = host;
			return this;
		}

		/**
		 * The owner is resolved in this order: an explicitly set window, then the currently active
		 * window. When neither exists, null is returned.
		 */
		public Window ownerWindow()
		{
			if (_ownerWindow != null)
			{
				return _ownerWindow;
			}
			final Window activeWindow = GuiUtil.getActiveWindow(null);
			if (activeWindow != null)
			{
				return activeWindow;
			}

			final GuiHost host = host();
			if (host != null)
			{
				host.getMasterFrame();
			}
			return null;
		}

		public Builder ownerWindow(final Window value)
		{
			_ownerWindow = value;
			return this;
		}

		public boolean multiSelect()
		{
			return _multiSelect;
		}

		public Builder multiSelect(final boolean value)
		{
			_multiSelect = value;
			return this;
		}

		public boolean enableDropzone()
		{
			return _enableDropzone;
		}

		public Builder enableDropzone(final boolean value)
		{
			_enableDropzone = value;
			return this;
		}

		public boolean showSelectionTab()
		{
			return _showSelectionTab;
		}

		public Builder showSelectionTab(final boolean value)
		{
			_showSelectionTab = value;
			return this;
		}

		/**
		 * Returns a read-only view of the stored list, or an empty list when none was set, so
		 * callers never get null.
		 */
		public List<String> remoteProjects()
		{
			if (_remoteProjects != null)
			{
				return Collections.unmodifiableList(_remoteProjects);
			}
			else
			{
				return Collections.emptyList();
			}
		}

		public Builder remoteProjects(final List<String> symnames)
		{
			_remoteProjects = symnames;
			return this;
		}

		/**
		 * Read-only view, or an empty list when no store types were set.
		 */
		public List<Store.Type> storeTypes()
		{
			if (_storeTypes != null)
			{
				return Collections.unmodifiableList(_storeTypes);
			} else
			{
				return Collections.emptyList();
			}
		}

		/**
		 * The set is copied and sorted by enum declaration order, so the result does not depend on
		 * the set's iteration order. A null set throws NullPointerException.
		 */
		public Builder storeTypes(final Set<Store.Type> stores)
		{
			_storeTypes = new ArrayList<Store.Type>(stores);
			// Sort by enum order
			Collections.sort(_storeTypes);
			return this;
		}

		/**
		 * The list is copied in the order given; later changes by the caller do not affect the
		 * builder. A null list throws NullPointerException.
		 */
		public Builder storeTypes(final List<Store.Type> storeTypes)
		{
			_storeTypes = new ArrayList<Store.Type>(storeTypes);
			// Keep the given order
			return this;
		}

		public boolean release()
		{
			return _release;
		}

		public Builder release(final boolean value)
		{
			_release = value;
			return this;
		}

		public StoreElementFilter selectionFilter()
		{
			return _selectionFilter;
		}

		public Builder selectionFilter(final StoreElementFilter value)
		{
			_selectionFilter = value;
			return this;
		}

		public StoreElementFilter displayFilter()
		{
			return _displayFilter;
		}

		public Builder displayFilter(final StoreElementFilter value)
		{
			_displayFilter = value;
			return this;
		}

		public Filter<IDProvider> hitlistFilter()
		{
			return _hitlistFilter;
		}

		public Builder hitlistFilter(final Filter<IDProvider> value)
		{
			_hitlistFilter = value;
			return this;
		}

		public String title()
		{
			return _title;
		}

		public Builder title(final String value)
		{
			_title = value;
			return this;
		}

		public String reference()
		{
			return _reference;
		}

		/**
		 * Bitte stattdessen die Builder-Methode elementReference(IDProvider) verwenden.
		 */
		@Deprecated
		public Builder reference(final String value)
		{
			_reference = value;
			return this;
		}

		public IDProvider elementReference() {
			return _elementReference;
		}

		public Builder elementReference(final IDProvider value)
		{
			_elementReference = value;
			return this;
		}

		public boolean remoteOnly()
		{
			return _remoteOnly;
		}

		public Builder remoteOnly(final boolean value)
		{
			_remoteOnly = value;
			return this;
		}

		public boolean selectionMode()
		{
			return _allowSelection;
		}

		public Builder selectionMode(final boolean value)
		{
			_allowSelection = value;
			return this;
		}

		public boolean modal()
		{
			return _modal;
		}

		public Builder modal(final boolean value)
		{
			_modal = value;
			return this;
		}

		/**
		 * Returns null when start nodes were never set, not an empty set. The constructor relies
		 * on this to tell "unset" apart from "set".
		 */
		public Set<IDProvider> startNodes()
		{
			return _startNodes == null ? null : Collections.unmodifiableSet(_startNodes);
		}

		public Builder startNodes(final Set<IDProvider> value)
		{
			// The argument is copied into a new HashSet, which drops duplicates. A null argument
			// throws NullPointerException.
			_startNodes = new HashSet<IDProvider>(value);
			return this;
		}

		public boolean selectResolution()
		{
			return _selectResolution;
		}

		public Builder selectResolution(final boolean value)
		{
			_selectResolution = value;
			return this;
		}

		public boolean showSearchTab() {
			return _showSearchTab;
		}

		/**
		 * The builder offers no way to show the search tab again once this has been called.
		 */
		public Builder hideSearchTab() {
			_showSearchTab = false;
			return this;
		}

		public boolean allowsLeafsOnly() {
			return _leafsOnly;
		}

		public Builder allowLeafsOnly(final boolean val) {
			_leafsOnly = val;
			return this;
		}

		public SearchDialog build()
		{
			// This check runs only when assertions are enabled. Otherwise a missing host is passed
			// on unchecked.
			assert host() != null : "Must provide a host for building an " + SearchDialog.class.getName();

			// Multi-selection implies selection mode, so multiSelect(true) wins over
			// selectionMode(false). After this step, the check below can only turn off a
			// multiSelect that is already false. build() changes the builder's own state.
			if (multiSelect())
			{
				selectionMode(true);
			}

			if (!selectionMode())
			{
				multiSelect(false);
			}

			final SearchDialog ret = new SearchDialog(this);

			// Without a title the dialog keeps the superclass default.
			if (title() != null)
			{
				ret.setTitle(title());
			}

			// Navigation happens after construction and before the dialog is shown. A string
			// reference takes precedence over elementReference, and only one of them is used.
			if (reference() != null)
			{
				ret.gotoReference(reference());
			} else if (elementReference() != null) {
				ret.gotoElement(elementReference());
			}

			return ret;
		}
	}

	private static class SelectAction extends AbstractAction
	{
		private static final long serialVersionUID = 0;

		private final boolean _selectionMode;

		private SearchDialog _dialog;

		private SelectAction(final boolean allowSelection, final SearchDialog dialog)
		{
			_selectionMode = allowSelection;
			_dialog = dialog;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// In selection mode the button closes the dialog, and the result stays readable
			// through the panel. Otherwise the dialog stays open and the selected element is shown
			// in the client.
			if (_selectionMode) // wenn Modus auf Selektion eingestellt, dann...
			{
				// beenden wir den Dialog mit dem Ergebnis der selektierten Elemente.
				_dialog.setVisible(false);
				_dialog.dispose();
				// Dropping the reference lets the disposed dialog be released by this action.
				_dialog = null;
			} else // andernfalls zeigen wir das selektierte Element an
			{
				ClientUtil.show(_dialog.getNSearchPanel().getSelectedElement()).execute();
			}
		}
	}

	private static class CancelAction extends AbstractAction
	{
		private static final long serialVersionUID = 0;

		private SearchDialog _dialog;

		private CancelAction(final SearchDialog dialog)
		{
			_dialog = dialog;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Lazy loading in the browse panel is cancelled before the dialog is hidden and
			// disposed.
			_dialog.getBrowsePanel().cancelLazyLoading();
			_dialog.setVisible(false);
			_dialog.dispose();
			_dialog = null;
		}
	}

	private static class SearchDialogWindowAdapter extends WindowAdapter
	{
		private SearchDialog _dialog;

		private SearchDialogWindowAdapter(final SearchDialog dialog)
		{
			_dialog = dialog;
		}

		@Override
		public void windowClosing(final WindowEvent e)
		{
			// The null check covers window events that arrive after this adapter has already
			// closed the dialog. The dialog closes only when the panel's onClose() agrees.
			if (_dialog != null && _dialog.getNSearchPanel().onClose())
			{
				_dialog.setVisible(false);
				_dialog.dispose();
				// After this, later closing events are ignored.
				_dialog = null;
			}
		}
	}
}
