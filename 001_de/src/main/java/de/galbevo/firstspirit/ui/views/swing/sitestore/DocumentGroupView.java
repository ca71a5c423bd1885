/*
 * A settings panel for a site-store document group, built with Swing. createComponent lays out
 * four groups: filename and comment, an ordered tree of linked page references and folders, prefix
 * and suffix page templates plus an extension, and the choice of template sets. loadView copies
 * the element's values into the widgets and storeView writes them back; the link tree and the
 * template-sets table keep their pending state in their own models, which load and store drive.
 * updateViewStates sets editability from isEnabled(). createComponent must run before loadView,
 * storeView or updateViewStates, because those dereference the fields it assigns.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups.DocumentGroupTreeCellRenderer;
import de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups.DocumentGroupTreeModel;
import de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups.TemplateSetsTableModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * SettingsView for the {@link de.galbevo.firstspirit.access.store.sitestore.DocumentGroup DocumentGroup}
 * of the SiteStore.
 */
public class DocumentGroupView extends AbstractSettingsView<DocumentGroup> {
	/** DATA ID FOR GUI TEST of the filename field: {@value}. */
	public static final String FILENAME = "DocumentGroup.filename";
	/** DATA ID FOR GUI TEST of the comment field: {@value}. */
	public static final String COMMENT = "DocumentGroup.comment";

	/**DATA ID FOR GUI TEST OF LINK TREE: {@value}. */
	public static final String DOC_LINKS = "DocumentGroup.docLinks";

	/** DATA ID FOR GUI TEST of the add button for links to child nodes: {@value}. */
	public static final String DOC_LINKS_ADD = DOC_LINKS + ".add";

	/** DATA ID FOR GUI TEST for remove button of links to child nodes: {@value}. */
	public static final String DOC_LINKS_REMOVE = DOC_LINKS + ".remove";

	/** DATA ID FOR GUI TEST for moving link to child nodes up: {@value}. */
	public static final String DOC_LINKS_UP = DOC_LINKS + ".up";

	/** DATA ID FOR GUI TEST for moving link to child nodes down: {@value}. */
	public static final String DOC_LINKS_DOWN = DOC_LINKS + ".down";

	/** DATA ID FOR GUI TEST of the prefix template: {@value}. */
	public static final String PREFIX_TEMPLATE = "DocumentGroup.prefixTemplate";
	/** DATA ID FOR GUI TEST of the button to select a different prefix template: {@value}. */
	public static final String PREFIX_TEMPLATE_SELECT = PREFIX_TEMPLATE + ".select";
	/** DATA ID FOR GUI TEST of the button for clearing the prefix template selection: {@value}. */
	public static final String PREFIX_TEMPLATE_CLEAR = PREFIX_TEMPLATE + ".clear";
	/** DATA ID FOR GUI TEST of the suffix template: {@value}. */
	public static final String SUFFIX_TEMPLATE = "DocumentGroup.suffixTemplate";
	/** DATA ID FOR GUI TEST of the button to select a different suffix template: {@value}. */
	public static final String SUFFIX_TEMPLATE_SELECT = SUFFIX_TEMPLATE + ".select";
	/** DATA ID FOR GUI TEST of the button for clearing the suffix template selection: {@value}. */
	public static final String SUFFIX_TEMPLATE_CLEAR = SUFFIX_TEMPLATE + ".clear";
	/** DATA ID FOR GUI TEST of the suffix: {@value}. */
	public static final String TEMPLATE_EXTENSION = "DocumentGroup.templateExtension";

	/** DATA ID FOR GUI TEST of the template sets table: {@value}. */
	public static final String TEMPLATE_SETS = "DocumentGroup.templateSets";
	/** DATA ID FOR GUI TEST of the all channels radiobutton:{@value}. */
	public static final String TEMPLATE_SETS_ALL = TEMPLATE_SETS + ".all";
	/** DATA ID FOR GUI TEST of the selected channels radiobutton:{@value}. */
	public static final String TEMPLATE_SETS_SELECTION = TEMPLATE_SETS + ".selection";

	/**
	 * Built with an allowed-character string of ASCII letters, digits, hyphen and underscore; the
	 * extension field uses the same string.
	 */
	private RestrictedTextField _filename;
	private FsTextField _comment;

	/**
	 * Both radio buttons share one ButtonGroup. Choosing "all" makes the template-sets table
	 * read-only; choosing "selected" makes it editable while the view is enabled.
	 */
	private JRadioButton _allTemplateSets;
	private JRadioButton _selectedTemplateSets;
	/**
	 * Holds the pending template-set choices; each of its change events triggers
	 * notifyChannelSettingsModification.
	 */
	private TemplateSetsTableModel _templateSetsTableModel;
	private FsTable _templateSetsTable;
	/**
	 * Holds the add, remove, up and down buttons. update() re-runs each button's update, and both
	 * tree selection changes and updateViewStates trigger it.
	 */
	private ButtonBarImpl _docLinksButtonBar;

	/**
	 * The select button fills this field through selectPageTemplate, and the clear button sets it
	 * to null.
	 */
	private RenderableField<PageTemplate> _prefixTemplate;
	private StoreHoverButton _prefixTemplateSelect;
	private StoreHoverButton _prefixTemplateClear;
	private RenderableField<PageTemplate> _suffixTemplate;
	private StoreHoverButton _suffixTemplateSelect;
	private StoreHoverButton _suffixTemplateClear;

	private RestrictedTextField _templateExtension;

	/**
	 * Model of the linked elements, read from the element by load() and written back by store();
	 * its hasChanged() drives the tree's modification state.
	 */
	DocumentGroupTreeModel _treeModel;
	/**
	 * The root is hidden, so a selected link has a path of length 2 (root plus link); deeper paths
	 * are nested nodes, which cannot be removed or moved.
	 */
	JTree _tree;

	/**
	 *
	 * @param element the document group shown by this view
	 * @param context the view's context
	 */
	public DocumentGroupView(final DocumentGroup element, final ViewContext context) {
		super(element, context);
	}

	@Override
	public View.Identifier getIdentifier() {
		// The identifier is resolved through UIViewAgent for the DOCUMENT_GROUP identity.
		return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.DOCUMENT_GROUP);
	}

	@Override
	protected JComponent createComponent(final TransferHost transferHost) {
		// Each group is opened, filled and closed before the next spacer, so the open and close
		// calls must stay paired.
		final ViewPanel component = GridBag.panel(_context);

		component.openGroup(_localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties"), Store.Type.SITESTORE);
		component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.PageRefView.filenameLabel")), GridBag.forLabel().getConstraints());
		this._filename = new RestrictedTextField("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
		GuiUtil.setGuiTestName(this._filename, FILENAME);
		// The generator supplies the element's stored filename, so modification tracking can
		// compare it with the field.
		registerModificationSource(this._filename, FILENAME, new Generator<String>() {
			public String invoke() {
				return _element.getFilename();
			}
		});
		component.add(this._filename, GridBag.forRemainingCells().getConstraints());

		component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.CommentLabel")), GridBag.forLabel().getConstraints());
		this._comment = new FsTextField();
		GuiUtil.setGuiTestName(this._comment, COMMENT);
		registerModificationSource(this._comment, COMMENT, new Generator<String>() {
			public String invoke() {
				return _element.getComment();
			}
		});
		component.add(this._comment, GridBag.forRemainingCells().getConstraints());
		component.closeGroup();

		component.insertSpacer();
		component.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.contenttreelabel"), Store.Type.SITESTORE);
		appendDocLinks(component);
		component.closeGroup();

		component.insertSpacer();
		component.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.templatesettinglabel"), Store.Type.SITESTORE);
		appendTemplateSettings(component);
		component.closeGroup();

		component.insertSpacer();
		component.openGroup(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.templatesetslabel"), Store.Type.SITESTORE);
		appendChannelSettings(component);
		component.closeGroup();

		component.add(GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints());

		// The whole panel is wrapped so that it scrolls when it is taller than the view.
		return wrapInScrollpane(component);
	}

	/**
	 * Puts the button bar in its own row, anchored at the line end, and places the tree below it
	 * in a 200x200 scroll pane.
	 */
	private void appendDocLinks(JComponent component) {
		this._docLinksButtonBar = ButtonBarImpl.create(Store.Type.SITESTORE);
		// The add button depends only on the view being enabled, not on the tree selection.
		this._docLinksButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.NEW);
				button.setGuiTestIdentifier(DOC_LINKS_ADD);
			}

			@Override
			public void update(ButtonBar.Button button) {
				button.setEnabled(isEnabled());
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				addDocLink();
			}
		});

		this._docLinksButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.TRASH);
				button.setGuiTestIdentifier(DOC_LINKS_REMOVE);
			}

			@Override
			public void update(ButtonBar.Button button) {
				// Remove is enabled only when something is selected and every selected path is a
				// top-level link. For example, selecting one link and one nested node leaves the
				// flag false even though the loop keeps running.
				if (isEnabled()) {

					boolean enable = false;

					final TreePath[] selectionPaths = _tree.getSelectionPaths();
					if (selectionPaths != null) {
						enable = true;
						for (final TreePath selectionPath : selectionPaths) {
							if (selectionPath.getPathCount() != 2) {
								enable = false;
							}
						}
					}
					button.setEnabled(enable);
				} else {
					button.setEnabled(false);
				}
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				removeDocLinks();
			}
		});

		// The separator splits the add and remove buttons from the reordering buttons.
		this._docLinksButtonBar.addSeparator();

		this._docLinksButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.UP);
				button.setGuiTestIdentifier(DOC_LINKS_UP);
			}

			@Override
			public void update(ButtonBar.Button button) {
				button.setEnabled(shouldDocLinkUpButtonBeEnabled());
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				moveDocLinkUp();
			}
		});

		this._docLinksButtonBar.addButton(new ButtonBar.Button.UpdatableModel() {
			@Override
			public void setTool(ButtonBar.Button button) {
				button.setIcon(IconLibrary.DOWN);
				button.setGuiTestIdentifier(DOC_LINKS_DOWN);
			}

			@Override
			public void update(ButtonBar.Button button) {
				button.setEnabled(shouldDocLinkDownButtonBeEnabled());
			}

			@Override
			public void onActivation(ExecutionContext executionContext) {
				moveDocLinkDown();
			}
		});

		component.add(_docLinksButtonBar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints());

		// tree

		_treeModel = new DocumentGroupTreeModel(_element);
		_tree = new JTree(_treeModel);

		_tree.setName(Store.Type.SITESTORE.getName() + "-treeCell-StoreElementTree");
		// With the root hidden, the links appear as top-level rows and their nested nodes appear
		// beneath them.
		_tree.setRootVisible(false);
		_tree.setCellRenderer(new DocumentGroupTreeCellRenderer(_context));
		// Each selection change re-evaluates all button enablement, so remove, up and down follow
		// the current selection.
		_tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				_docLinksButtonBar.update();
			}
		});

		GuiUtil.setGuiTestName(_tree, DOC_LINKS);
		// The tree is tracked by the model's hasChanged flag rather than by a generator for a
		// stored element value.
		registerModificationSource(_treeModel, DOC_LINKS, new Generator<Boolean>() {
			public Boolean invoke() {
				return _treeModel.hasChanged();
			}
		});
		final WheelingScrollPane scrollPane = new WheelingScrollPane(_tree);
		scrollPane.setPreferredSize(new Dimension(200, 200));
		component.add(scrollPane, GridBag.forRemainingCells().getConstraints());
	}

	/**
	 * Up is enabled only when the view is enabled, exactly one row is selected, and that row is a
	 * top-level link that is not already first. An index of 0 gives false; an index of 2 gives
	 * true. The selection-rows length check rejects multi-selection, because getSelectionPath
	 * returns only one path.
	 */
	boolean shouldDocLinkUpButtonBeEnabled() {
		final TreePath selectionPath = _tree.getSelectionPath();
		if (isEnabled() && selectionPath != null && selectionPath.getPathCount() == 2
				&& _tree.getSelectionRows() != null && _tree.getSelectionRows().length == 1) {
			final IDProvider element = (IDProvider) selectionPath.getLastPathComponent();
			final int selectedIndex = _treeModel.getIndexOfChild(_treeModel.getRoot(), element);
			return selectedIndex > 0;
		}
		return false;
	}

	/**
	 * Uses the same single-selection rule as up, but the link must not be last. With three links,
	 * indices 0 and 1 enable the button and index 2 disables it.
	 */
	boolean shouldDocLinkDownButtonBeEnabled() {
		final TreePath selectionPath = _tree.getSelectionPath();
		if (isEnabled() && selectionPath != null && selectionPath.getPathCount() == 2
				&& _tree.getSelectionRows() != null && _tree.getSelectionRows().length == 1) {
			final int childCount = _treeModel.getChildCount(_treeModel.getRoot());
			final IDProvider element = (IDProvider) selectionPath.getLastPathComponent();
			final int selectedIndex = _treeModel.getIndexOfChild(_treeModel.getRoot(), element);
			return selectedIndex < childCount - 1;
		} else {
			return false;
		}
	}

	/**
	 * Opens a multi-select picker that offers page-reference folders and page references of the
	 * site store and hides document groups. Each chosen element is passed to the model. Whenever
	 * add returns false, an info dialog with a single OK button is shown, so it appears once for
	 * each rejected element.
	 */
	private void addDocLink() {
			final SelectStoreElementOperation operation = getSelectStoreElementOperation();
			operation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ChooseSiteStoreNodeIDMsg"));
			operation.addTypeToSelect(PageRefFolder.class);
			operation.addTypeToSelect(PageRef.class);
			operation.addTypeToHide(DocumentGroup.class);
			operation.setMultiSelect(true);
			ProjectOptions projectOptions = operation.addProject(null);
			projectOptions.addStoreType(Store.Type.SITESTORE);
			final List<SelectStoreElementOperation.Selection> selectionList = operation.perform();
			for (SelectStoreElementOperation.Selection selection : selectionList) {
				final boolean added = _treeModel.add(selection.getElement());
				if (!added) {
					final RequestOperation requestOperation = Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
					final RequestOperation.Kind kind = RequestOperation.Kind.INFO;
					requestOperation.setKind(kind);
					requestOperation.addOk();
					requestOperation.perform(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.elementExisting") + "!");
				}
			}
	}

	/**
	 * Removes every selected top-level link and skips deeper paths. The child index of the first
	 * link in selection order is captured before any removal so a neighbour can be reselected. For
	 * example, with links A, B, C, D and B and C selected, row is 1; two rows remain, and row 1
	 * (D) is selected. If only C is removed from A, B, C, row is 2 and rowCount is 2, so row 1 (B)
	 * is selected. If nothing remains, no row is selected.
	 */
	private void removeDocLinks() {
		final TreePath[] selectionPaths = _tree.getSelectionPaths();
		if (selectionPaths == null) {
			return;
		}
		Integer row = null;
		for (final TreePath selectionPath : selectionPaths) {
			if (selectionPath.getPathCount() == 2) {
				final IDProvider element = (IDProvider) selectionPath.getLastPathComponent();
				if (row == null) {
					row = _treeModel.getIndexOfChild(_treeModel.getRoot(), element);
				}
				_treeModel.remove(element);
			}
		}

		final int rowCount = _tree.getRowCount();
		if ((row != null) && (rowCount > 0)) {
			_tree.setSelectionRow(row < rowCount ? row : row - 1);
		}
	}

	/**
	 * Runs only from the up button, whose update requires one selected top-level link, so the path
	 * is non-null on that route. After the move, the tree reselects the row at the link's new
	 * child index, so the selection follows the link.
	 */
	private void moveDocLinkUp() {
		final TreePath selectionPath = _tree.getSelectionPath();
		if (selectionPath.getPathCount() == 2) {
			final IDProvider element = (IDProvider) selectionPath.getLastPathComponent();
			_treeModel.moveUp(element);

			final int row = _treeModel.getIndexOfChild(_treeModel.getRoot(), element);
			_tree.setSelectionRow(row);
		}
	}

	/**
	 * Mirrors moveDocLinkUp, but also guards against a null selection path; the tree reselects the
	 * row at the link's new child index.
	 */
	private void moveDocLinkDown() {
		final TreePath selectionPath = _tree.getSelectionPath();
		if ((selectionPath != null) && (selectionPath.getPathCount() == 2)) {
			final IDProvider element = (IDProvider) selectionPath.getLastPathComponent();
			_treeModel.moveDown(element);

			final int row = _treeModel.getIndexOfChild(_treeModel.getRoot(), element);
			_tree.setSelectionRow(row);
		}
	}

	/**
	 * Builds two template rows. Each row has a field stretched horizontally, a select button and a
	 * clear button that ends the row. The extension field follows on its own row.
	 */
	private void appendTemplateSettings(JComponent component) {
		component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.starttemplatelabel")), GridBag.forLabel().getConstraints());
		_prefixTemplate = new RenderableField<>(IDProviderFieldRenderer.employing(_context.requireSpecialist(UIAgent.TYPE)));
		GuiUtil.setGuiTestName(_prefixTemplate, PREFIX_TEMPLATE);
		registerModificationSource(_prefixTemplate, PREFIX_TEMPLATE, new Generator<PageTemplate>() {
			public PageTemplate invoke() {
				return _element.getPrefixTemplate();
			}
		});
		component.add(_prefixTemplate, GridBag.forCell().horizontal(1.0).getConstraints());
		_prefixTemplateSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
		_prefixTemplateSelect.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// A successful pick fills the field and enables the clear button.
				selectPageTemplate(_prefixTemplate, _prefixTemplateClear);
			}
		});
		GuiUtil.setGuiTestName(_prefixTemplateSelect, PREFIX_TEMPLATE_SELECT);
		component.add(_prefixTemplateSelect, GridBag.forCell().getConstraints());
		_prefixTemplateClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
		_prefixTemplateClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing sets the value to null; updateViewStates then disables this clear
				// button, because its enablement needs a non-null value.
				_prefixTemplate.setValue(null);
				updateViewStates();
			}
		});
		GuiUtil.setGuiTestName(_prefixTemplateClear, PREFIX_TEMPLATE_CLEAR);
		component.add(_prefixTemplateClear, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

		component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.endtemplatelabel")), GridBag.forLabel().getConstraints());
		_suffixTemplate = new RenderableField<>(IDProviderFieldRenderer.employing(_context.requireSpecialist(UIAgent.TYPE)));
		GuiUtil.setGuiTestName(_suffixTemplate, SUFFIX_TEMPLATE);
		registerModificationSource(_suffixTemplate, SUFFIX_TEMPLATE, new Generator<PageTemplate>() {
			public PageTemplate invoke() {
				return _element.getSuffixTemplate();
			}
		});
		component.add(_suffixTemplate, GridBag.forCell().horizontal(1.0).getConstraints());
		_suffixTemplateSelect = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.selectFile);
		_suffixTemplateSelect.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Shares selectPageTemplate with the prefix row, passing the suffix field and its
				// own clear button.
				selectPageTemplate(_suffixTemplate, _suffixTemplateClear);
			}
		});
		GuiUtil.setGuiTestName(_suffixTemplateSelect, SUFFIX_TEMPLATE_SELECT);
		component.add(_suffixTemplateSelect, GridBag.forCell().getConstraints());
		_suffixTemplateClear = new StoreHoverButton(Store.Type.SITESTORE, IconLibrary.clearField);
		_suffixTemplateClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Mirrors the prefix clear action: with the value null, updateViewStates disables
				// this button.
				_suffixTemplate.setValue(null);
				updateViewStates();
			}
		});
		GuiUtil.setGuiTestName(_suffixTemplateClear, SUFFIX_TEMPLATE_CLEAR);
		component.add(_suffixTemplateClear, GridBag.forRemainingCells().horizontal(0.0).getConstraints());

		component.add(new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.templateSuffixLabel")), GridBag.forLabel().getConstraints());
		_templateExtension = new RestrictedTextField("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
		GuiUtil.setGuiTestName(_templateExtension, TEMPLATE_EXTENSION);
		registerModificationSource(_templateExtension, TEMPLATE_EXTENSION, new Generator<String>() {
			public String invoke() {
				return _element.getTemplateExtension();
			}
		});
		component.add(_templateExtension, GridBag.forRemainingCells().getConstraints());
	}

	/**
	 * Looks the operation up from the OperationAgent on each call. requireNonNull throws
	 * NullPointerException if the agent returns none.
	 */
	private SelectStoreElementOperation getSelectStoreElementOperation() {
		return Objects.requireNonNull(_context.requireSpecialist(OperationAgent.TYPE)
				.getOperation(SelectStoreElementOperation.TYPE));
	}

	/**
	 * Offers page templates only, with the template store's page-templates folder as the top-level
	 * folder. Only the first selection is used. An empty result leaves the field and the clear
	 * button unchanged. The clear button is enabled directly from isEnabled() instead of through
	 * updateViewStates.
	 */
	private void selectPageTemplate(final RenderableField<PageTemplate> field, final StoreHoverButton clearButton) {
		final SelectStoreElementOperation operation = getSelectStoreElementOperation();

		operation.addTypeToSelect(PageTemplate.class);
		operation.setTitle(_localizationAgent.getMessage("de.galbevo.firstspirit.client_ChooseTemplateMsg"));

		final ProjectOptions projectOptions = operation.addProject(null);
		final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(Store.Type.TEMPLATESTORE);

		// The cast expects the store agent to return a TemplateStoreRoot for the template store
		// type.
		final TemplateStoreRoot templateStore = (TemplateStoreRoot) _context.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
		storeTypeOptions.addTopLevelFolders(templateStore.getPageTemplates());

		final List<SelectStoreElementOperation.Selection> selectionList = operation.perform();
		if (!selectionList.isEmpty()) {
			final SelectStoreElementOperation.Selection selection = selectionList.get(0);
			field.setValue((PageTemplate) selection.getElement());
			clearButton.setEnabled(isEnabled());
		}
	}

	/**
	 * Places the two radio buttons on separate rows and the template-sets table in a scroll pane
	 * indented 24 pixels below them.
	 */
	private void appendChannelSettings(JComponent component) {
		final ButtonGroup buttonGroup = new ButtonGroup();
		this._allTemplateSets = new JRadioButton(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.sitestore.SSDocumentGroupView.checkBoxAll"));
		_allTemplateSets.setOpaque(false);
		_allTemplateSets.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Passing false makes the model select all template sets and makes the table
				// read-only.
				setTemplateSetsSelectable(false);
			}
		});
		GuiUtil.setGuiTestName(_allTemplateSets, TEMPLATE_SETS_ALL);
		buttonGroup.add(_allTemplateSets);
		component.add(_allTemplateSets, GridBag.forRemainingCells().fillNone().getConstraints());

		this._selectedTemplateSets = new JRadioButton(_localizationAgent.getMessage(("fs-resource.gui.ui.views.DocumentGroupView_selection")));
		_selectedTemplateSets.setOpaque(false);
		_selectedTemplateSets.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				setTemplateSetsSelectable(true);
			}
		});
		GuiUtil.setGuiTestName(_selectedTemplateSets, TEMPLATE_SETS_SELECTION);
		buttonGroup.add(_selectedTemplateSets);
		component.add(_selectedTemplateSets, GridBag.forRemainingCells().fillNone().getConstraints());

		_templateSetsTableModel = new TemplateSetsTableModel(_context);
		// Every table model event recomputes the channel modification state, whether it comes from
		// a user edit, setSelectAll or load.
		_templateSetsTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				notifyChannelSettingsModification();
			}
		});
		_templateSetsTable = FsTable.create(_templateSetsTableModel, false);
		GuiUtil.setStoreType(Store.Type.SITESTORE, _templateSetsTable);
		TemplateSetsTableModel.decorate(_templateSetsTable.getColumnModel());
		_templateSetsTable.fixHeaderWidth(2);

		GuiUtil.setGuiTestName(_templateSetsTable, TEMPLATE_SETS);
		component.add(new WheelingScrollPane(_templateSetsTable), GridBag.forRemainingCells().left(24).getConstraints());
	}

	/**
	 * selectable=true turns off select-all and allows edits only while the view is enabled;
	 * selectable=false selects all and locks the table.
	 */
	private void setTemplateSetsSelectable(final boolean selectable) {
		_templateSetsTableModel.setSelectAll(!selectable);
		_templateSetsTable.setEditable(isEnabled() && selectable);
	}

	/**
	 * With "all" chosen, the section counts as modified only if the element does not already
	 * generate for all. With "selection" chosen, it counts as modified if the element currently
	 * generates for all or the table model reports changes. For example, an element with
	 * generate-for-all true switched to "selection" counts as modified whatever the table holds.
	 */
	private void notifyChannelSettingsModification() {
		if (_allTemplateSets.isSelected()) {
			notifyModification(TEMPLATE_SETS, !_element.getGenerateForAll(), false);
		} else {
			notifyModification(TEMPLATE_SETS, (_element.getGenerateForAll() || _templateSetsTableModel.hasChanged()), false);
		}
	}

	/**
	 * Copies every stored value into the widgets. setSelected on a radio button fires no
	 * ActionEvent, so setTemplateSetsSelectable is not called here; the table's editability comes
	 * from updateViewStates, which reads the selected radio button.
	 */
	@Override
	protected void loadView() {
		_filename.setText(_element.getFilename());
		_comment.setText(_element.getComment());

		// Rebuilds the link list from the element, discarding any pending tree edits.
		_treeModel.load();

		_prefixTemplate.setValue(_element.getPrefixTemplate());
		_suffixTemplate.setValue(_element.getSuffixTemplate());
		_templateExtension.setText(_element.getTemplateExtension());

		if (_element.getGenerateForAll()) {
			_allTemplateSets.setSelected(true);
		} else {
			_selectedTemplateSets.setSelected(true);
		}
		// Loads the table after the radio buttons, so the resulting change event is evaluated
		// against the radio state that was just set.
		_templateSetsTableModel.load(_element);
	}

	/**
	 * Writes widget values back to the element. No setter for the generate-for-all flag is called
	 * directly; the table model's store receives the element instead.
	 */
	@Override
	protected void storeView() {
		_element.setFilename(_filename.getText());
		_element.setComment(_comment.getText());

		// The tree model writes its pending link list to the element.
		_treeModel.store();

		_element.setPrefixTemplate(_prefixTemplate.getValue());
		_element.setSuffixTemplate(_suffixTemplate.getValue());
		_element.setTemplateExtension(_templateExtension.getText());

		_templateSetsTableModel.store(_element);
	}

	/**
	 * Every control depends on isEnabled(). The clear buttons also need a value to clear, and the
	 * table is editable only while "selected" is the chosen radio button.
	 */
	@Override
	protected void updateViewStates() {
		_filename.setEditable(isEnabled());
		_comment.setEditable(isEnabled());


		// Re-running the button bar update re-applies the selection-based rules for add, remove,
		// up and down.
		_docLinksButtonBar.update();

		_prefixTemplateSelect.setEnabled(isEnabled());
		_prefixTemplateClear.setEnabled(isEnabled() && _prefixTemplate.getValue() != null);
		_suffixTemplateSelect.setEnabled(isEnabled());
		_suffixTemplateClear.setEnabled(isEnabled() && _suffixTemplate.getValue() != null);
		_templateExtension.setEditable(isEnabled());

		_allTemplateSets.setEnabled(isEnabled());
		_selectedTemplateSets.setEnabled(isEnabled());
		_templateSetsTable.setEditable(isEnabled() && _selectedTemplateSets.isSelected());
	}
}
