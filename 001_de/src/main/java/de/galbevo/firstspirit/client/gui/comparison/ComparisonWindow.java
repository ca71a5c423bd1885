/*
 * A modal dialog that shows a store element tree next to two tabbed views, one per aspect, to
 * compare revisions or, in TRANSLATE mode, to edit another language of the same document.
 * Selecting a tree node passes a comparison element to every view. A navigator holds one revision
 * per aspect and reports revision changes back through valueChanged. In TRANSLATE mode a toolbar
 * offers lock, save-all and undo-all, driven by per-element modification flags and cached change
 * sets that setComparisonView rebuilds. setComparisonView must run before getNavigator is used,
 * and hiding the dialog first offers to save pending edits.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.common.base.Logging;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.gui.AutoCompletionComboboxDocument;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TrackingAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.gui.CMSToggleEditButton;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.Navigator;
import de.galbevo.firstspirit.client.gui.NavigatorHost;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.tabbing.FsMainTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.FsSubTabStyle;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.renderer.StoreElementMutableNode;
import de.galbevo.firstspirit.client.gui.tree.renderer.StoreElementTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.client.gui.tree.store.RevisionSelectorDialog;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiBody;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiSection;
import de.galbevo.firstspirit.client.toolbar.ToolbarButtonIconFactory;
import de.galbevo.firstspirit.client.toolbar.ToolbarButtonType;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.ChangeSetsCapable;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Provides access to in-system versioning (history) as well as in-system translation.
 *
 */
public class ComparisonWindow extends SelfDisposingDialog implements ComparisonHost, ViewStateChangeListener, ValueChangeListener
{
	/**
	 * Package-visible language object built from a LanguageDTO whose two name arguments are both
	 * "Meta" and whose other arguments are null.
	 */
	static final Language META_LANGUAGE = new LanguageImpl(new LanguageDTO("Meta", "Meta", null), null);

	/**
	 * Used both as the minimum size and as the initial size; init computes the divider positions
	 * from its width.
	 */
	private static final Dimension MINIMUM_SIZE = new Dimension(1024, 768);

	/**
	 * The minimum size for the tree panel.
	 */
	private static final int MINIMUM_TREE_WIDTH = 200;

  /**
   * Name for the main comparision-view splitpane gui test identifier.
   */
  public static final String GUI_TEST_IDENTIFIER = "comparision.view.splitpane";


	/**
	 * Created lazily by getTree and null until then, so code that repaints it checks for null
	 * first.
	 */
	private ComparisonTree _tree;
	/**
	 * One tabbed view per aspect, created lazily by getView, which registers each new view as a
	 * sibling of the views already present.
	 */
	private final EnumMap<Aspect, TabbedView> _views = new EnumMap<>(Aspect.class);
	/**
	 * Latest element each view reported through viewStateChanged; the entries for opposite aspects
	 * are compared to decide whether differences are shown.
	 */
	private final EnumMap<Aspect, ComparisonElement> _selectedElement = new EnumMap<>(Aspect.class);
	/**
	 * Wraps the broker given to the constructor; this window makes all its specialist lookups
	 * through the wrapper, except the tracking call in the constructor.
	 */
	private final SpecialistsBroker _broker;
	private JComboBox _modeBox;
	/**
	 * Current mode, replaced when the mode box changes; _initialMode keeps the value from
	 * construction.
	 */
	private ComparisonMode _mode;
	/**
	 * Optional; when null, setComparisonView uses the root element's visible-revisions filter
	 * instead.
	 */
	private Filter<Revision> _filter;

	/**
	 * Document root chosen by determineRootElement; null until setComparisonView, and the save,
	 * lock and button logic does nothing or stays disabled while it is null.
	 */
	private GuiStoreElement _comparisonViewElement;
	/**
	 * Holds one revision per aspect; this window is registered as its change listener and receives
	 * valueChanged calls.
	 */
	private Navigator<Aspect, Revision> _navigator;

	/**
	 * The lock, save and undo buttons (and _modeBox) are only created in TRANSLATE mode, so code
	 * that may run in other modes checks them for null.
	 */
	private CMSToggleEditButton _lockButton;
	private ToolButton _saveAllButton;
	private ToolButton _undoAllButton;

	/**
	 * Per element identifier, whether it has unsaved edits; drives the tree's "changed" colour and
	 * the enabling of save and undo.
	 */
	private Map<ComparisonElement.Identifier, Boolean> _modifications = new HashMap<>();
	/**
	 * Change sets per element identifier and language, captured from the edit controls in
	 * collectChangedData; collectChanges falls back to them when a view has no live changes. Null
	 * until the first setComparisonView.
	 */
	private Map<ComparisonElement.Identifier, Map<Language, ValueHoldingGadgetChangeSet>> _changeSets;

	/**
	 * Keeps one ComparisonElement per IDProvider so flags and change sets keyed by its identifier
	 * stay consistent; cleared at the start of every setComparisonView.
	 */
	private final Map<IDProvider, ComparisonElement> _comparisonElements = new HashMap<>();

	private ComparisonMode _initialMode;
	/**
	 * Listeners keyed by element identifier; copy-on-write lists let a listener remove itself
	 * while onModification iterates.
	 */
	private final Map<ComparisonElement.Identifier, CopyOnWriteArrayList<MultiSourceModificationListener>> _modificationListeners = new HashMap<>();
	/**
	 * Only set by setDisplayLanguage; null until then.
	 */
	private Language _displayLanguage;


	/**
	 * Private; instances come from Builder, which rejects a null owner or broker but passes a null
	 * mode or filter through.
	 */
	private ComparisonWindow(final Window owner,
	                         final SpecialistsBroker broker,
	                         final ComparisonMode mode,
	                         final Filter<Revision> filter)
	{
		super(owner, true);
		_broker = new ComparisonBroker(broker);
		_mode = mode;
		_filter = filter;
		// After init, records a usage-tracking event with the mode as text, for example
		// "{mode=TRANSLATE}".
		init();
		broker.requireSpecialist(TrackingAgent.TYPE)
				.track(UsageTrackingPoint.SA_COMPARISON_VIEW.getUuid(), UsageTrackingPoint.SA_COMPARISON_VIEW.getLabel(), "{mode=" + mode + '}');
	}

	/**
	 * Builds the layout with the tree in column 0, the opposite-aspect view in column 1 and the
	 * ORIGINAL view in column 2, plus a toolbar above them in TRANSLATE mode. The views are
	 * created here through getView, before any navigator exists.
	 */
	private void init()
	{
		_initialMode = _mode;

		final LocalizationAgent localizationAgent =
				_broker.requireSpecialist(LocalizationAgent.TYPE);
		if(_mode == ComparisonMode.COMPARE)
		{
			setTitle(localizationAgent.getMessage("fs-resource.fs.client.ComparisonWindow_ComparisonMsg"));
		} else
		{
			setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client_TranslationHelpMsg"));
		}
		setLayout(new BorderLayout(0, 0));
		// Closing is routed through the window listener below so that setVisible(false) can veto
		// it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		final FsMultiSplitPane splitPane = new FsMultiSplitPane(FsMultiSplitPane.Alignment.HORIZONTAL, 3);
    GuiUtil.setGuiTestName(splitPane, GUI_TEST_IDENTIFIER);
    final JPanel treePanel = wrapTree(getTree());
		splitPane.setComponentAt(0, treePanel, 0.0);
		// The opposite view is created first, so the ORIGINAL view created on the next line is
		// registered as its sibling in getView.
		splitPane.setComponentAt(1, getView(Aspect.ORIGINAL.opposite()).getComponent(), 0.5);
		splitPane.setComponentAt(2, getView(Aspect.ORIGINAL).getComponent(), 0.5);

		add(splitPane, BorderLayout.CENTER);

		if(_mode == ComparisonMode.TRANSLATE)
		{
			final JPanel buttonToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			buttonToolbar.setName("tabPanel");
			final JPanel buttonSpacer = new JPanel();
			buttonToolbar.add(buttonSpacer);

			// Toggling flips the root's lock; releasing it saves pending edits first, as setLock
			// shows.
			_lockButton = new CMSToggleEditButton(new AbstractAction()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					setLock(!isLocked());
				}
			});
			_lockButton.setStoreType(Store.Type.PAGESTORE);
			_lockButton.setBorder(null);
			_lockButton.setBorderPainted(false);
			// Stays disabled until updateToolbarButtons finds a comparison view in a non-COMPARE
			// mode.
			_lockButton.setEnabled(false);
			buttonToolbar.add(_lockButton);

			final ToolbarButtonIconFactory saveIconFactory = new ToolbarButtonIconFactory(ToolbarButtonType.NORMAL_BUTTON,
					GUIResources.getIcon(Store.Type.PAGESTORE, "toolbar-save-enabled"), null, null, null);
			// Saves without asking; an InvalidFormDataException is shown as an open-issues error
			// and nothing is saved.
			_saveAllButton = new ToolButton(new AbstractAction()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					try
					{
						saveAllChanges(false);
					} catch(final InvalidFormDataException ex)
					{
						CMSDialog.showErrorDialog(ComparisonWindow.this, _broker.requireSpecialist(LocalizationAgent.TYPE)
								.getMessage("fs-resource.fs.client.gui.tree.store.pagestore.GomModuleView_OpenIssues"));
					}
				}
			}, saveIconFactory.createNormalIcon(), saveIconFactory.createRolloverIcon(), saveIconFactory.createPressedIcon());
			_saveAllButton.setDisabledIcon(saveIconFactory.createDisabledIcon());
			_saveAllButton.setBorder(null);
			_saveAllButton.setBorderPainted(false);
			_saveAllButton.setEnabled(false);
			buttonToolbar.add(_saveAllButton);

			final ToolbarButtonIconFactory undoIconFactory = new ToolbarButtonIconFactory(ToolbarButtonType.NORMAL_BUTTON,
					GUIResources.getIcon(Store.Type.PAGESTORE, "toolbar-delete-enabled"), null, null, null);
			// undoAllChanges asks for confirmation itself and acts only while the root is locked.
			_undoAllButton = new ToolButton(new AbstractAction()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					undoAllChanges();
				}
			}, undoIconFactory.createNormalIcon(), undoIconFactory.createRolloverIcon(), undoIconFactory.createPressedIcon());
			_undoAllButton.setDisabledIcon(undoIconFactory.createDisabledIcon());
			_undoAllButton.setBorder(null);
			_undoAllButton.setBorderPainted(false);
			_undoAllButton.setEnabled(false);
			buttonToolbar.add(_undoAllButton);

			final JPanel modeToolbar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			modeToolbar.setName("tabPanel");
			final JLabel modeLabel = new JLabel(getBroker().requireSpecialist(LocalizationAgent.TYPE)
					.getMessage("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_Mode"));
			modeToolbar.add(modeLabel);
			_modeBox = new JComboBox<>(ComparisonMode.values());
			_modeBox.setRenderer(ComparisonMode.listCellRenderer());
			_modeBox.setSelectedItem(_mode);
			// A new mode is pushed to the opposite view and the buttons. If the root is locked,
			// the lock is applied again so the ORIGINAL view's editability is recomputed for the
			// new mode.
			_modeBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					_mode = (ComparisonMode) _modeBox.getSelectedItem();
					final TabbedView tabbedView = _views.get(Aspect.ORIGINAL.opposite());
					if(tabbedView != null)
					{
						tabbedView.modeChanged();
					}
					updateToolbarButtons();
					if(isLocked())
					{
						setLock(true);
					}
				}
			});
			// An editable combo box with auto-completion on the text that the mode renderer
			// produces.
			_modeBox.setEditable(true);
			AutoCompletionComboboxDocument.on(_modeBox, ComparisonMode.comparableRenderer(), true);
			modeToolbar.add(_modeBox);

			final JPanel toolbarWrapper = new JPanel(new BorderLayout(0, 0));
			toolbarWrapper.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")));
			toolbarWrapper.add(buttonToolbar, BorderLayout.CENTER);
			add(toolbarWrapper, BorderLayout.NORTH);

			// adjust the button spacer size to the view's one
			splitPane.addDividerListener(new FsMultiSplitPane.DividerAdapter()
			{
				@Override
				public void onDividerMove(final int dividerIndex, final int newLocation)
				{
					// Divider 1 separates the two views. The spacer is made that wide plus the
					// divider size plus 4, so the buttons begin above the ORIGINAL view; for
					// example, at location 612 with a 5 px divider the spacer is 621 px.
					if(dividerIndex == 1)
					{
						buttonSpacer.setPreferredSize(new Dimension(newLocation + splitPane.getDividerSize() + 4, 1));
						buttonToolbar.revalidate();
						buttonToolbar.repaint();
					}
				}
			});
		}
		setMinimumSize(MINIMUM_SIZE);
		setSize(MINIMUM_SIZE);

		// The tree column gets 200 px; the next line puts divider 1 at (1024 − 200) / 2 + 200 =
		// 612, leaving about 412 px for each view.
		splitPane.setDividerLocation(0, MINIMUM_TREE_WIDTH);
		// split the width beside the tree evenly between both views
		splitPane.setDividerLocation(1, (MINIMUM_SIZE.width - MINIMUM_TREE_WIDTH) / 2 + MINIMUM_TREE_WIDTH);

		de.galbevo.firstspirit.client.gui.util.GuiUtil.centerWindow(this, getOwner());

		// A window-manager close becomes setVisible(false), so it passes through the save prompt.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				setVisible(false);
			}
		});
	}

	/**
	 * Hiding first calls saveAllChanges(true), which can show a save, revert or cancel question.
	 * Cancel throws AbortException and the window stays visible. Showing the window is passed
	 * through unchanged.
	 */
	@Override
	public void setVisible(final boolean visible)
	{
		if(!visible)
		{
			try
			{
				saveAllChanges(true);
			} catch(final AbortException x)
			{
				// do not set invisible in this case as the user canceled
				return;
			}
		}
		super.setVisible(visible);
	}

	/**
	 * Does nothing without a comparison view or when hasAnyChanges finds nothing, which is the
	 * case when unlocked or in COMPARE mode. It validates first, then asks when askBeforeSaving is
	 * set. On "save" it copies changes into the edit controls and saves the root; on "revert" it
	 * skips both. In either case tracking is dropped and the ORIGINAL aspect is reset to the
	 * selected revision. Cancel propagates as AbortException.
	 */
	private void saveAllChanges(final boolean askBeforeSaving) throws AbortException
	{
		if(_comparisonViewElement != null)
		{
			final boolean hasChanges = hasAnyChanges();
			if(hasChanges)
			{
				validateAllChanges();
				if(!askBeforeSaving || confirmSaveAllChanges())
				{
					storeAllChanges();
					final IDProvider rootElement = _comparisonViewElement.getStoreElement();
					try
					{
						_comparisonViewElement.save("translated", true);
					} catch(final AbortException e)
					{
						if(!(rootElement instanceof Dataset))
						{
							throw e;
						}
						// unable to save elements...
						final Dataset dataset = (Dataset) rootElement;
						dataset.clearCachedData();
						undo(dataset);
						// Requires that the ORIGINAL view has already reported a selected element
						// through viewStateChanged.
						getNavigator().set(Aspect.REFERENCE, _selectedElement.get(Aspect.ORIGINAL).getRevision());
					}
				}
				dropAllChanges();
				getNavigator().set(Aspect.ORIGINAL, _selectedElement.get(Aspect.ORIGINAL).getRevision());
			}

			// the repaint is needed to ensure a correct modified rendering
			_tree.repaint();
			updateToolbarButtons();
		}
	}

	/**
	 * Returns true for "save", false for "revert", and throws AbortException for "cancel" or a
	 * null answer, such as a dialog closed without choosing. requireNonNull fails fast if no
	 * RequestOperation is available.
	 */
	private boolean confirmSaveAllChanges() throws AbortException
	{
		final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		final RequestOperation requestOperation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE)
				.getOperation(RequestOperation.TYPE));
		requestOperation.setKind(RequestOperation.Kind.QUESTION);
		final RequestOperation.Answer saveAllChanges = requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.client_Dialog.saveAllChanges"));
		requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.client_Dialog.revertAllChanges"));
		final RequestOperation.Answer cancel = requestOperation.addAnswer(localizationAgent.getMessage("global_Cancel"));
		requestOperation.setTitle(localizationAgent.getMessage("fs-resource.client_Dialog.changes"));
		final RequestOperation.Answer answer = requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.client.ComparisonWindow_ElementsHaveChanges"));
		// cancel is non-null, so calling equals on it with a null answer returns false instead of
		// throwing; the null answer is then caught by the second test.
		if(cancel.equals(answer) || answer == null)
		{
			throw new AbortException();
		}
		return saveAllChanges.equals(answer);
	}

	/**
	 * Runs the ORIGINAL view's validation on the root and on every descendant (the recursive
	 * getChildren flag). Nothing is returned; the view's validate decides how a failure is
	 * reported.
	 */
	private void validateAllChanges()
	{
		if(isLocked() && _mode != ComparisonMode.COMPARE)
		{
			final IDProvider root = _comparisonViewElement.getStoreElement();
			if(root != null)
			{
				validate(root);
				for(final IDProvider child : root.getChildren(IDProvider.class, true))
				{
					validate(child);
				}
			}
		}
	}

	private void validate(final IDProvider element)
	{
		// Passes false so that no cached data is discarded before validation.
		final ComparisonElement comparisonElement = getComparisonElement(element, false);
		getView(Aspect.ORIGINAL).validate(comparisonElement);
	}

	/**
	 * The root is non-null whenever isLocked is true, because isLocked checks
	 * _comparisonViewElement. After a confirmed yes, the root and every descendant are undone.
	 */
	private void undoAllChanges()
	{
		if(isLocked()) // safety check: do not undo changes, if structure is not locked
		{
			final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
			final int result = CMSDialog.showYesNoDialog(this,
			                                             localizationAgent.getMessage("fs-resource.fs.client.action.UndoAction_Name"),
			                                             localizationAgent.getMessage("fs-resource.fs.client.action.UndoAction_ConfirmMsg"));
			// -2 is the dialog's answer for "yes"
			if(result == CMSDialog.YES)
			{
				final IDProvider root = _comparisonViewElement.getStoreElement();
				if(root != null)
				{
					undo(root);
					for(final IDProvider child : root.getChildren(IDProvider.class, true))
					{
						undo(child);
					}
				}
				updateToolbarButtons();
			}
		}
	}

	/**
	 * Reloads the element's data, has the ORIGINAL view undo it and undoes the GUI element if the
	 * host knows it. It then drops the tracked flag and the cached change set so the tree and
	 * buttons no longer show the element as changed.
	 */
	private void undo(final IDProvider element)
	{
		final ComparisonElement comparisonElement = getComparisonElement(element, true);
		getView(Aspect.ORIGINAL).undo(comparisonElement);
		final GuiHost host = _comparisonViewElement.getHost();
		final GuiStoreElement guiElement = host.getGuiStoreElement(element);
		if(guiElement != null)
		{
			guiElement.undo();
		}
		_modifications.remove(comparisonElement.getIdentifier());
		_changeSets.remove(comparisonElement.getIdentifier());
	}

	/**
	 * Looks up or creates the cached element. reloadData only affects a cached DataProvider, whose
	 * data is reset so it is read again; a newly created element has nothing stale. The cache key
	 * relies on the IDProvider's equals and hashCode.
	 */
	private ComparisonElement getComparisonElement(final IDProvider element, final boolean reloadData)
	{
		ComparisonElement comparisonElement = _comparisonElements.get(element);
		if(comparisonElement == null)
		{
			comparisonElement = new IDProviderComparisonElement(_broker, element);
			_comparisonElements.put(element, comparisonElement);
		} else
		{
			if(reloadData && comparisonElement instanceof DataProvider)
			{
				// reset old data so that it gets reloaded
				((DataProvider) comparisonElement).resetData();
			}
		}
		return comparisonElement;
	}

	/**
	 * Uses the same guard and the same root-then-descendants traversal as hasAnyChanges, so only
	 * elements checked there are stored.
	 */
	private void storeAllChanges()
	{
		if(isLocked() && _mode != ComparisonMode.COMPARE)
		{
			final IDProvider root = _comparisonViewElement.getStoreElement();
			if(root != null)
			{
				store(root);
				for(final IDProvider child : root.getChildren(IDProvider.class, true))
				{
					store(child);
				}
			}
		}
	}

	/**
	 * Returns true at the first element with a non-empty change set; returns false outside
	 * editing, meaning unlocked or in COMPARE mode.
	 */
	private boolean hasAnyChanges()
	{
		if(isLocked() && _mode != ComparisonMode.COMPARE)
		{
			final IDProvider root = _comparisonViewElement.getStoreElement();
			if(root != null)
			{
				if(hasChanges(root)){ return true; }
				for(final IDProvider child : root.getChildren(IDProvider.class, true))
				{
					if(hasChanges(child)){ return true; }
				}
			}
		}
		return false;
	}

	private boolean hasChanges(final IDProvider root)
	{
		final Map<View.Identifier, ValueHoldingGadgetChangeSet> changes =
				collectChanges(root);
		return !changes.isEmpty();
	}

	/**
	 * Has no lock or mode guard; it is only reached from saveAllChanges, after its null check on
	 * the comparison view.
	 */
	private void dropAllChanges()
	{
		final IDProvider root = _comparisonViewElement.getStoreElement();
		if(root != null)
		{
			dropChanges(root);
			for(final IDProvider child : root.getChildren(IDProvider.class, true))
			{
				dropChanges(child);
			}
		}
	}
	
	/**
	 * Gives the collected change sets to the element's edit control (requireControl) through its
	 * ChangeSetsCapable aspect if it has one, then tells the ORIGINAL view to store the element.
	 * Returns whether there was anything to store.
	 */
	private boolean store(final IDProvider element)
	{
		final Map<View.Identifier, ValueHoldingGadgetChangeSet> changes =
				collectChanges(element);
		final boolean anythingChanged = !changes.isEmpty();
		if(anythingChanged)
		{
			final EditorialViewControlAgent.UIControl control = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE).requireControl(element);
			final ChangeSetsCapable changeSetsCapable = control.getAspect(ChangeSetsCapable.TYPE);
			if(changeSetsCapable != null)
			{
				changeSetsCapable.setChangeSets(changes);
			}
			getView(Aspect.ORIGINAL).store(getComparisonElement(element, false));
		}
		return anythingChanged;
	}

	/**
	 * Prefers live changes from the ORIGINAL view and falls back to the sets cached by
	 * collectChangedData. Keys are converted from Language to View.Identifier through UIViewAgent,
	 * and null or empty sets are dropped; for example, {de: edited, en: empty} becomes a single
	 * entry for de's identifier. An empty map means there is nothing to store.
	 */
	private Map<View.Identifier, ValueHoldingGadgetChangeSet> collectChanges(final IDProvider element)
	{
		final ComparisonElement comparisonElement = getComparisonElement(element, false);
		final TabbedView view = getView(Aspect.ORIGINAL);
		Map<Language, ValueHoldingGadgetChangeSet> changeSets = view.getChanges(comparisonElement);
		if(changeSets == null) // try to get values from prior cached changes
		{
			changeSets = _changeSets.get(comparisonElement.getIdentifier());
		}
		if(changeSets != null)
		{
			final Map<View.Identifier, ValueHoldingGadgetChangeSet> changes = new HashMap<>();
			for(final Map.Entry<Language, ValueHoldingGadgetChangeSet> entry : changeSets.entrySet())
			{
				final ValueHoldingGadgetChangeSet changeSet = entry.getValue();
				if(changeSet != null && !changeSet.isEmpty())
				{
					final Language language = entry.getKey();
					final View.Identifier identifier = getBroker().requireSpecialist(UIViewAgent.TYPE).getIdentifier(language);
					changes.put(identifier, changeSet);
				}
			}
			return changes;
		}
		return Collections.emptyMap();
	}

	/**
	 * Reloads the element's data, clears the view's modified state and forgets the tracked flag
	 * and change set; the element itself is not undone here.
	 */
	private void dropChanges(final IDProvider element)
	{
		final ComparisonElement comparisonElement = getComparisonElement(element, true);
		getView(Aspect.ORIGINAL).resetModified(comparisonElement);
		_modifications.remove(comparisonElement.getIdentifier());
		_changeSets.remove(comparisonElement.getIdentifier());
	}

	/**
	 * The mode box is disabled while the root is locked. Unlocking first saves without asking, so
	 * edits are written before the lock is released. Afterwards the ORIGINAL view is editable only
	 * if the root is locked and the mode is not COMPARE. Each failure shows a dialog or a debug
	 * log entry, and the buttons are refreshed in every case.
	 */
	private void setLock(final boolean lock)
	{
		_modeBox.setEnabled(!lock);
		if (_comparisonViewElement != null)
		{
			IDProvider element = _comparisonViewElement.getStoreElement();
			if(element != null)
			{
				try
				{
					if(!lock)
					{
						saveAllChanges(false);
					}
					// Keeps the element's current recursive-lock setting. A LockException or abort
					// from the save or the lock call skips the editability update on the next
					// line.
					_comparisonViewElement.setLock(lock, _comparisonViewElement.isEditLockRecursive());
					// update view(s)
					getView(Aspect.ORIGINAL).setEditable(_mode != ComparisonMode.COMPARE && lock);
				} catch(final LockException e)
				{
					final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
					final String nodeMsg = _comparisonViewElement.getLabel() + " (ID=" + element.getId() + ')';
					final String msg = localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockedByMsg", nodeMsg, e.getUserLoginName());
					CMSDialog.showInfoDialog(this, localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockErrorMsg") + '\n' + msg);
				} catch(final AbortException e)
				{
					// nothing to do... the request/user canceled the procedure
					final String nodeMsg = _comparisonViewElement.getLabel() + " (ID=" + element.getId() + ')';
					Logging.logDebug("Failed setting lock for " + nodeMsg + ". " + e.getMessage(), ComparisonWindow.class);
				} catch(final ElementDeletedException e)
				{
					CMSDialog.showInfoDialog(this, _broker.requireSpecialist(LocalizationAgent.TYPE)
							.getMessage("de.galbevo.firstspirit.client_NodeWasDeleted"));
				} catch (final InvalidFormDataException e)
				{
					CMSDialog.showErrorDialog(this, _broker.requireSpecialist(LocalizationAgent.TYPE)
							.getMessage("fs-resource.fs.client.gui.tree.store.pagestore.GomModuleView_OpenIssues"));
				}
			}
		}
		updateToolbarButtons();
	}

	/**
	 * Puts empty panels named after the main and sub tab styles, plus a store line, above the
	 * tree, so the tree column has header rows at the tab bar heights. The layout has three
	 * preferred-height rows and a final fill row for the scroll pane. The minimum width of 200
	 * keeps the split pane from squeezing the tree narrower.
	 */
	private JPanel wrapTree(final JTree tree)
	{
		final FsMainTabStyle mainTabStyle = new FsMainTabStyle();
		final JPanel mainTabDummy = new JPanel(new BorderLayout(0, 0));
		mainTabDummy.setName(mainTabStyle.getName()); // ensures that the correct look and feel is used
		mainTabDummy.setPreferredSize(new Dimension(mainTabDummy.getPreferredSize().width, mainTabStyle.getTabsBarHeight()));
		final FsSubTabStyle subTabStyle = new FsSubTabStyle();
		final JPanel subTabDummy = new JPanel(new BorderLayout(0, 0));
		subTabDummy.setName(subTabStyle.getName()); // ensures that the correct look and feel is used
		subTabDummy.setPreferredSize(new Dimension(mainTabDummy.getPreferredSize().width, subTabStyle.getTabsBarHeight()));
		final JScrollPane scrollPane = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);
		final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
		final double p = TableLayout.PREFERRED;
		final double f = TableLayout.FILL;
		final JPanel panel = new JPanel(new TableLayout(new double[]{f}, new double[]{p, p, p, f}));
		panel.add(mainTabDummy, cb.at(0, 0));
		panel.add(new StoreLinePanel(Store.Type.PAGESTORE), cb.at(0, 1));
		panel.add(subTabDummy, cb.at(0, 2));
		panel.add(scrollPane, cb.at(0, 3));
		panel.setMinimumSize(new Dimension(MINIMUM_TREE_WIDTH, panel.getMinimumSize().height));
		return panel;
	}

	/**
	 * Lazily creates the view, registers this window for its state events and adds it as a sibling
	 * to every view that already exists. The new view is put into the map only afterwards, so it
	 * is not added as its own sibling.
	 */
	private TabbedView getView(final Aspect aspect)
	{
		TabbedView view = _views.get(aspect);
		if(view == null)
		{
			view = new TabbedView(this, this, aspect);
			view.addViewStateChangeListener(this);
			for(final TabbedView tabbedView : _views.values())
			{
				tabbedView.addSibling(view);
			}
			_views.put(aspect, view);
		}
		return view;
	}

  /**
   * Lazily creates the comparision tree.
   * @return The comparision tree instance.
   */
  private JTree getTree()
	{
		if(_tree == null)
		{
			_tree = new ComparisonTree(this);
			if(_comparisonViewElement != null)
			{
				_tree.setComparisonView(_comparisonViewElement);
			}
			// Each selection change passes the newly selected node and the previous lead path to
			// updateSelection.
			_tree.addTreeSelectionListener(tse -> updateSelection((StoreElementMutableNode)tse.getPath().getLastPathComponent(), tse.getOldLeadSelectionPath()));
			final TreeCellRenderer renderer = _tree.getCellRenderer();
			if(renderer instanceof StoreElementTreeCellRenderer)
			{
				((StoreElementTreeCellRenderer)renderer).addNodeHighlighter((label, node, selectable, selected) -> {
					// Nodes whose element is flagged true in _modifications are drawn in the
					// "changed" colour; rendering a node can create its comparison element through
					// the cache.
					final boolean isModified = Boolean.TRUE.equals(_modifications.get(getComparisonElement(node.getElement(), false).getIdentifier()));
					if(isModified)
					{
						label.setForeground(GUIResources.getColor("changed"));
					}
				});
			}
		}
		return _tree;
	}

	/**
	 * When both the new node and the previous node (if any) pass the selection filter, every view
	 * receives the element. When the new node is rejected, the previous selection is restored. Any
	 * RuntimeException is shown as an element-not-found error instead of escaping the listener.
	 */
	private void updateSelection(final StoreElementMutableNode selection,
	                             final TreePath oldSelectionPath) {

		try
		{
			if (_tree.getSelectionFilter().accept(selection))
			{
				if (oldSelectionPath == null || _tree.getSelectionFilter().accept((StoreElementMutableNode) oldSelectionPath.getLastPathComponent()))
				{
					final IDProvider selectedElement = selection.getElement();
					final Project project = selectedElement.getProject();
					final long metaTemplate = project.getMetadataTemplate();
					for (final TabbedView tabbedView : _views.values())
					{
						final GuiStoreElement guiElement = selection.getHost().getGuiStoreElement(selectedElement);
						final ComparisonElement comparisonElement = getComparisonElement(selectedElement, false);
						// Metadata is offered only if the project's metadata template is not -1
						// and the GUI element allows seeing metadata.
						tabbedView.setElement(comparisonElement, metaTemplate != -1 && guiElement.canSeeMetaData());
					}
				}
			} else
			{
				if (oldSelectionPath != null)
				{
					_tree.setSelectionPath(oldSelectionPath);
				}
			}
			updateToolbarButtons();
		} catch (final RuntimeException e)
		{
			CMSDialog.showErrorDialog(this,
					getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.tree.store_DiffElementNotFound"),
					e);
		}
	}

	/**
	 * Entry point that must run before getNavigator. It clears the element cache and replaces a
	 * section or body with its document root. The navigator is rebuilt when none exists or a view
	 * was set before. The tree, lock state, editability and change tracking are then updated for
	 * the new root.
	 */
	public void setComparisonView(final GuiStoreElement guiStoreElement)
	{
		_comparisonElements.clear();

		final GuiStoreElement rootViewElement = determineRootElement(guiStoreElement);

		if (_navigator == null || _comparisonViewElement != null)
		{
			if (_navigator != null)
			{
				_navigator.removeChangeListener(this);
			}
			final IDProvider element = rootViewElement.getStoreElement();
			// The navigator's revisions come from providers collected under the root, and every
			// aspect starts at the root's current revision.
			final NavigatorHost<Aspect, Revision> host = new NavigatorHost<>(StoreElements.collectRevisionProviders(element));
			_navigator = host.getView(_filter != null ? _filter : (Filter<Revision>) AccessImplUtil.getVisibleRevisionsFilter(element));
			_navigator.addChangeListener(this);

			for (final Aspect aspect : Aspect.values())
			{
				_navigator.set(aspect, element.getRevision());
			}
			for (final TabbedView tabbedView : _views.values())
			{
				tabbedView.navigatorChanged();
			}

			// Outside COMPARE mode, the ORIGINAL view switches to the first visible language after
			// index 0; for example, with [de, en, fr] and en hidden, fr is chosen.
			if (_mode != ComparisonMode.COMPARE)
			{
				final TabbedView originalView = _views.get(Aspect.ORIGINAL);
				if (originalView != null)
				{
					final LanguageAgent languageAgent = getBroker().requireSpecialist(LanguageAgent.TYPE);
					final List<Language> languages = languageAgent.getLanguages();
					if (languages.size() > 1)
					{
						for (int i = 1; i < languages.size(); i++)
						{
							final Language language = languages.get(i);
							if (ClientUtil.isLanguageVisible(rootViewElement.getHost(), language))
							{
								originalView.setLanguage(language);
								break;
							}
						}
					}
				}
			}
		}

		// The revision selector is replaced on every call, even when the navigator is kept.
		_navigator.setSelector(RevisionSelectorDialog.createSelector(rootViewElement.getHost(), getBroker(), this, _navigator, rootViewElement.getStoreType()));

		_comparisonViewElement = rootViewElement;
		if (_tree != null)
		{
			_tree.setComparisonView(_comparisonViewElement);
			// When a section or body was passed in, the tree shows its root and then selects the
			// element that was originally passed.
			if (_comparisonViewElement != guiStoreElement)
			{
				_tree.select(guiStoreElement);
			}
		}
		if (_lockButton != null)
		{
			_lockButton.setSelected(_comparisonViewElement.isLocked());
		}
		// Editing follows the lock: a locked root makes the ORIGINAL view editable and disables
		// the mode box.
		final boolean isLocked = _comparisonViewElement.isLocked();
		final TabbedView originalView = _views.get(Aspect.ORIGINAL);
		if (originalView != null && _mode != ComparisonMode.COMPARE)
		{
			_modeBox.setEnabled(!isLocked);
			originalView.setEditable(isLocked);
		}

		collectChangedData();

		updateToolbarButtons();
	}

	/**
	 * Resets the flags and the cached sets. Only when the root is locked does it capture the
	 * change sets of the root and every descendant, so an unlocked root leaves both maps empty.
	 */
	private void collectChangedData()
	{
		_modifications.clear();

		if (_changeSets == null)
		{
			_changeSets = new HashMap<>();
		} else
		{
			_changeSets.clear();
		}

		final IDProvider element = _comparisonViewElement != null ? _comparisonViewElement.getStoreElement() : null;
		if(element != null && element.isLocked())
		{
			Map<Language, ValueHoldingGadgetChangeSet> changeSets = collectChangedData(element);
			ComparisonElement comparisonElement = getComparisonElement(element, false);
			_changeSets.put(comparisonElement.getIdentifier(), changeSets);
			for (final IDProvider child : element.getChildren(IDProvider.class, true))
			{
				comparisonElement = getComparisonElement(child, false);
				changeSets = collectChangedData(child);
				_changeSets.put(comparisonElement.getIdentifier(), changeSets);
			}
		}
	}

	/**
	 * Uses requestControl, which may return null, unlike store's requireControl. Only
	 * language-keyed entries are kept, and the element is flagged modified if any of them is
	 * non-empty; a false flag is recorded too. Returns null when there is no control or no change
	 * sets, and collectChanges treats that as nothing cached.
	 */
	private Map<Language, ValueHoldingGadgetChangeSet> collectChangedData(final IDProvider element)
	{
		boolean modified = false;
		final EditorialViewControlAgent.UIControl control = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(element);
		ChangeSetsCapable changeSetsCapable = control != null ?
				control.getAspect(ChangeSetsCapable.TYPE) : null;
		final Map<View.Identifier, ValueHoldingGadgetChangeSet> changeSets =
				changeSetsCapable != null ? changeSetsCapable.getChangeSets() : null;
		Map<Language, ValueHoldingGadgetChangeSet> map = null;
		if (changeSets != null)
		{
			map = new HashMap<>();
			for (final Map.Entry<View.Identifier, ValueHoldingGadgetChangeSet> entry : changeSets.entrySet())
			{
				final View.Identifier identifier = entry.getKey();
				final ValueHoldingGadgetChangeSet changeSet = entry.getValue();
				if (identifier instanceof LanguageIdentifier)
				{
					modified |= (changeSet != null && !changeSet.isEmpty());
					map.put(((LanguageIdentifier) identifier).getLanguage(), changeSet);
				}
			}
		}
		final ComparisonElement comparisonElement = getComparisonElement(element, false);
		_modifications.put(comparisonElement.getIdentifier(), modified);
		return map;
	}

	/**
	 * When a page or section element is selected, the root of any given document (in a
	 * dataset or pagestore) is returned.
	 *
	 * @param guiStoreElement
	 *          The element to determine the correct root of.
	 * @return The determined root element (probably one of the top level element styles).
	 */
	private static GuiStoreElement determineRootElement(final GuiStoreElement guiStoreElement)
	{
		// Example: a section climbs to its body, and the body climbs to its parent.
		GuiStoreElement rootElement = guiStoreElement;
		if(rootElement instanceof GuiSection)
		{
			// a section's parent is its body
			rootElement = rootElement.getParent();
		}
		if(rootElement instanceof GuiBody)
		{
			rootElement = rootElement.getParent();
		}
		// Falls back to the input when a parent is null, so a non-null input never yields null.
		return rootElement != null ? rootElement : guiStoreElement;
	}

	/**
	 * The lock button is enabled in any non-COMPARE mode once a view is set. Save and undo
	 * additionally need a lock and at least one true flag; for example, flags {a: false, b: true}
	 * enable them.
	 */
	private void updateToolbarButtons()
	{
		final boolean enabled = _mode != ComparisonMode.COMPARE && _comparisonViewElement != null;
		if (_lockButton != null)
		{
			_lockButton.setEnabled(enabled);
			_lockButton.setSelected(isLocked());
		}
		boolean modified = false;
		for (final Boolean modification : _modifications.values())
		{
			modified |= Boolean.TRUE.equals(modification);
		}
		if(_saveAllButton != null)
		{
			_saveAllButton.setEnabled(enabled && isLocked() && modified);
		}
		if(_undoAllButton != null)
		{
			_undoAllButton.setEnabled(enabled && isLocked() && modified);
		}
	}

	@Override
	public SpecialistsBroker getBroker()
	{
		return _broker;
	}

	@Override
	public ComparisonMode getMode()
	{
		return _mode;
	}

	@Override
	public ComparisonMode getInitialMode()
	{
		return _initialMode;
	}

	/**
	 * The same condition guards hasAnyChanges, storeAllChanges and validateAllChanges.
	 */
	@Override
	public boolean isInEditingMode()
	{
		return _mode != ComparisonMode.COMPARE && isLocked();
	}

	/**
	 * Fails fast instead of returning null before setComparisonView.
	 */
	@Override
	public Navigator<Aspect, Revision> getNavigator()
	{
		if(_navigator == null)
		{
			throw new IllegalStateException("Navigator must not be null! Make sure to call #setComparisonView(..) before");
		}
		return _navigator;
	}

	/**
	 * Stores the flag immediately on the calling thread and defers the tree repaint and button
	 * update to the event dispatch thread. Listeners registered for that element's identifier are
	 * called synchronously on the caller's thread.
	 */
	@Override
	public void onModification(final ComparisonModificationAware modificationAware)
	{
		_modifications.put(modificationAware.getElement().getIdentifier(), modificationAware.isModified());
		EventDispatchThreadHelper.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if(_tree != null)
				{
					_tree.repaint();
				}
				updateToolbarButtons();
			}
		});
		// notify listeners for given element changes
		final CopyOnWriteArrayList<MultiSourceModificationListener> listeners =
				_modificationListeners.get(modificationAware.getElement().getIdentifier());
		if(listeners != null)
		{
			for(final MultiSourceModificationListener listener : listeners)
			{
				listener.onModification(modificationAware);
			}
		}
	}

	/**
	 * Creates the list on first use; adding the same listener twice makes it receive each event
	 * twice.
	 */
	@Override
	public void addModificationListener(final ComparisonElement element, final MultiSourceModificationListener listener)
	{
		CopyOnWriteArrayList<MultiSourceModificationListener> listeners = _modificationListeners.get(element.getIdentifier());
		if(listeners == null)
		{
			listeners = new CopyOnWriteArrayList<>();
			_modificationListeners.put(element.getIdentifier(), listeners);
		}
		listeners.add(listener);
	}

	/**
	 * An emptied list stays in the map, and later additions reuse it.
	 */
	@Override
	public void removeModificationListener(final ComparisonElement element, final MultiSourceModificationListener listener)
	{
		final CopyOnWriteArrayList<MultiSourceModificationListener> listeners = _modificationListeners.get(element.getIdentifier());
		if(listeners != null)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * False before setComparisonView.
	 */
	@Override
	public boolean isLocked()
	{
		return _comparisonViewElement != null && _comparisonViewElement.isLocked();
	}

	/**
	 * This and the next two methods delegate to the ORIGINAL view and create it if it does not
	 * exist yet.
	 */
	@Override
	public void visualize(final GadgetIdentifier identifier)
	{
		getView(Aspect.ORIGINAL).visualize(identifier);
	}

	@Override
	public void assimilateValue(final GadgetIdentifier identifier)
	{
		getView(Aspect.ORIGINAL).assimilateValue(identifier);
	}

	@Override
	public Rectangle getBounds(final GadgetIdentifier identifier)
	{
		return getView(Aspect.ORIGINAL).getBounds(identifier);
	}

	/**
	 * Returns null before the first setComparisonView, for an element that was not collected, or
	 * for an element without change sets.
	 */
	@Override
	public Map<Language, ValueHoldingGadgetChangeSet> getChangeSets(final ComparisonElement element)
	{
		if(_changeSets != null)
		{
			return _changeSets.get(element.getIdentifier());
		}
		return null;
	}

	/**
	 * Does not create a view; returns null for an aspect that has none.
	 */
	@Override
	public Language getSelectedLanguage(final Aspect aspect)
	{
		final TabbedView view = _views.get(aspect);
		return view != null ? view.getSelectedLanguage() : null;
	}

	/**
	 * Records the element for the aspect. If both aspects now hold equal elements, the opposite
	 * view computes differences; otherwise its differences are reset.
	 */
	@Override
	public void viewStateChanged(final ViewStateChangedEvent event)
	{
		_selectedElement.put(event.getAspect(), event.getElement());
		if(_tree != null)
		{
			_tree.repaint();
		}
		if (de.galbevo.common.util.Objects.equal(_selectedElement.get(event.getAspect()), _selectedElement.get(event.getAspect().opposite())))
		{
			getView(Aspect.ORIGINAL.opposite()).updateDifferences();
		} else
		{
			getView(Aspect.ORIGINAL.opposite()).resetDifferences();
		}
	}

	/**
	 * Expects the new value to be a Revision. The tree model follows that revision, and the
	 * revision providers of the root as it exists in that revision are added to the navigator.
	 */
	@Override
	public void valueChanged(final ValueChangeEvent event)
	{
		final Revision revision = (Revision) event.getNewValue();
		if(_tree != null)
		{
			_tree.updateElementsModel(revision);
		}
		if(_comparisonViewElement != null && _navigator != null)
		{
			final IDProvider element = _comparisonViewElement.getStoreElement();
			if(element != null)
			{
				final IDProvider temporaryRoot = ComparisonHelper.getInRevision(element, revision);
				if(temporaryRoot != null)
				{
					_navigator.addProviders(StoreElements.collectRevisionProviders(temporaryRoot));
				}
			}
		}
	}

	@Override
	public Language getDisplayLanguage()
	{
		return _displayLanguage;
	}

	/**
	 * Every existing view is told about the change; views created later read the language through
	 * getDisplayLanguage.
	 */
	@SuppressWarnings("unused")
	public void setDisplayLanguage(final Language displayLanguage)
	{
		_displayLanguage = displayLanguage;
		for(final TabbedView view : _views.values())
		{
			view.onDisplayLanguageChange();
		}
	}

	/**
	 * Owner and broker are required. With a null mode, init shows the translation title but builds
	 * no toolbar, because the mode is neither COMPARE nor TRANSLATE.
	 */
	public static class Builder
	{
		private Window _owner;
		private SpecialistsBroker _broker;
		private ComparisonMode _mode;
		private Filter<Revision> _filter;

		public Builder owner(final Window owner)
		{
			_owner = owner;
			return this;
		}

		public Builder broker(final SpecialistsBroker broker)
		{
			_broker = broker;
			return this;
		}

		public Builder mode(final ComparisonMode mode)
		{
			_mode = mode;
			return this;
		}

		public Builder filter(final Filter<Revision> filter)
		{
			_filter = filter;
			return this;
		}

		public ComparisonWindow build()
		{
			if(_owner == null)
			{
				throw new IllegalStateException("owner not defined!");
			}
			if(_broker == null)
			{
				throw new IllegalStateException("broker not defined!");
			}
			return new ComparisonWindow(_owner, _broker, _mode, _filter);
		}
	}
}
