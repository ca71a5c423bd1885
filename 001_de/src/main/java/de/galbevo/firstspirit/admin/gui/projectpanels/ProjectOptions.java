/*
 * Builds the project-options page of an admin GUI and hands the finished page to the caller as a
 * scroll pane. initPanel lays out checkboxes, a combo box for external links, reference fields for
 * templates and a workflow, per-store revision-comment combo boxes and logo buttons in one
 * GridBagLayout. Checkbox changes are written to the Project at once. The other settings stay in
 * this object, and the caller reads them back through the getters and has...Changed flags.
 * Editorial languages and preview viewports are edited in two dialogs that are created when first
 * opened and disposed by tearDown. Turning on the release option can release every releasable
 * store, then content-store entities, inside one repository revision.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.AccessTreeInputDialog;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ImagePreview;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Project options panel.
 */
public class ProjectOptions extends PanelProvider
{
	/**
	 * A Class object, not a logger; the Logging helper uses it as the category for every error and
	 * debug message from this panel.
	 */
	private static final Class<ProjectOptions> LOGGER = ProjectOptions.class;

	/**
	 * The project being configured. The checkbox listener calls its setters directly, so those
	 * options change the moment a box is toggled. All other settings are only exposed to the
	 * caller.
	 */
	private final Project _project;
	/**
	 * Source of the RepositoryManager, StoreManager and ProjectManager used for the store release
	 * and for setting, removing and showing the project logo.
	 */
	private final ManagerProvider _managerProvider;
	/**
	 * Owner window for most dialogs opened here, including the template pickers, the logo dialogs
	 * and the two configuration dialogs.
	 */
	private final Window _parent;
	private final GuiHost _host;
	private final UserService _userService;

	/**
	 * Holds exactly two entries. Index 0 means external links are not rendered and index 1 means
	 * they are; getRenderExternalLinks turns the index back into a boolean.
	 */
	private JComboBox _renderExternalLinksCB;
	/**
	 * Each checkbox is created in initPanel with the project's current value. All of them share
	 * one ItemListener, which finds the right project setter by comparing the event source with
	 * these fields.
	 */
	private JCheckBox checkPermCB;
	private JCheckBox useReleaseCB;
	private JCheckBox allowEveryUserCB;
	private JCheckBox barAdminCB;
	private JCheckBox absoluteLinkCB;
	private JCheckBox allowUidChangesCB;
	private JCheckBox allowLanguageHidingCB;
	private JCheckBox useExplicitContentLocksCB;
	/**
	 * The six comment combo boxes share one option array whose positions equal Project.CommentMode
	 * ordinals. The selected index and the enum are converted by ordinal in both directions.
	 */
	private JComboBox _templateStoreComments;
	private JComboBox _pageStoreComments;
	private JComboBox _siteStoreComments;
	private JComboBox _mediaStoreComments;
	private JComboBox _contentStoreComments;
	private JComboBox _globalStoreComments;
	/**
	 * Working copy of the project's editorial languages. LanguageTableModel changes it in place,
	 * and getEditorialLanguages hands it out unchanged; the list the project returned is not
	 * modified here.
	 */
	private final List<Language> _editorialLanguages;
	/**
	 * Stays null until the editorial-languages button is first pressed. While it is null,
	 * showReferenceNames falls back to the project's own setting.
	 */
	private EditorialLanguagesPanel _editorialLanguagePanel;

	/**
	 * Referenced redirect template.
	 */
	private InvalidatableRenderableField _redirectTemplateField;

	/**
	 * External redirect template changed.
	 */
	private boolean _redirectTemplateChanged;

	/**
	 * Referenced information page.
	 */
	private InvalidatableRenderableField _propertyPageField;
	/**
	 * Set by both the select and the clear button for the property page. Like every ...Changed
	 * flag here, it is only ever assigned true and never reset, so it records that the user acted
	 * on the field, not that the value now differs.
	 */
	private boolean _projectPropertiesTemplateChanged;

	/**
	 * Referenced metadata template
	 */
	private InvalidatableRenderableField _metadataTemplateField;

	/**
	 * Metadata template changed
	 */
	private boolean _metadataTemplateChanged;

	/**
	 * Referenced preview parameter template
	 */
	private InvalidatableRenderableField _previewParameterTemplateField;

	/**
	 * Preview parameter template changed
	 */
	private boolean _previewParameterTemplateChanged;

	/**
	 * Referenced workflow for deleting pages.
	 */
	private InvalidatableRenderableField _deleteWorkflowField;

	/**
	 * Deletion workflow changed.
	 */
	private boolean _deleteWorkflowChanged;

	/**
	 * Panel to render.
	 */
	private JPanel _panel;

	/**
	 * Editorial preview viewports.
	 */
	private PreviewViewportsPanel _previewViewportsPanel;

	/**
	 * Only stores collaborators and copies the editorial languages. No Swing component exists
	 * until initPanel runs, so getters that read components need initPanel to have run first.
	 */
	public ProjectOptions(final Window guiParent, final GuiHost _host, final Project _project,
						  final UserService _userService, final ManagerProvider managerProvider)
	{
		_parent = guiParent;
		this._host = _host;
		this._userService = _userService;
		this._project = _project;
		_managerProvider = managerProvider;
		// A new ArrayList, so adding or removing languages in the dialog changes this list and not
		// the one returned by getEditorialLanguages() on the project.
		_editorialLanguages = new ArrayList<Language>(_project.getEditorialLanguages());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initPanel()
	{
		// All widgets go on this one panel, which is wrapped in a scroll pane at the end. Making
		// it non-opaque lets the parent's background show through.
		_panel = new JPanel();
		_panel.setOpaque(false);

		GridBagLayout gbl = new GridBagLayout();
		_panel.setLayout(gbl);
		// Prototype handed to GBCFactory: north-west anchoring, 3 pixels of horizontal inset and 1
		// pixel below. Individual cells override the anchor, fill and weights where needed.
		GridBagConstraints protoType = new GridBagConstraints();
		protoType.anchor = GridBagConstraints.NORTHWEST;
		protoType.insets = new Insets(0, 3, 1, 3);
		GBCFactory gbf = new GBCFactory(protoType);

		// Grid row counter. Each row of widgets is placed at this gridy and the counter is then
		// incremented. Paired checkboxes share a row, with the first in column 0 and the second in
		// column 1.
		int layoutRow = 0;

		// One listener serves every checkbox. It tells the boxes apart by reference identity and
		// passes SELECTED or DESELECTED as a boolean to the matching Project setter. This panel
		// has no undo for these changes.
		ItemListener listener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Object source = e.getItemSelectable();
				if (source == checkPermCB) {
					_project.setPermissionCheck(e.getStateChange() == ItemEvent.SELECTED);
				} else if (source == useReleaseCB) {
					// The release checkbox's button model is disarmed while the change is handled,
					// including the yes/no prompt and the progress dialog, and is armed again at
					// the end.
					ButtonModel buttonModel = useReleaseCB.getModel();
					buttonModel.setArmed(false);
					// The flag is stored first, and the prompt follows only when release is now
					// on. Turning the option off never releases anything.
					_project.setUseRelease(e.getStateChange() == ItemEvent.SELECTED);
					// frage nach, ob Store danach freigegeben werden soll
					if (_project.useRelease()) {
						// Only a YES answer starts the release. Any other answer leaves the option
						// switched on without releasing the existing store content.
						int i = CMSDialog.showYesNoDialog(
								_host.getResourceBundle().getString("de.galbevo.firstspirit.client_ReleaseMsg"),
								_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_doReleaseStoreMsg"));
						if (i == CMSDialog.YES) {
							// Release job: it creates one revision, releases every store type that
							// reports isReleaseSupported, releases the content-store entities, and
							// then commits the revision. An IOException at any step skips the
							// commit, is logged, and is shown in an error dialog.
							Runnable action = new Runnable() {
								public void run() {
									try {
										RepositoryManager repositoryManager = _managerProvider.getManager(RepositoryManager.class);
										StoreManager storeManager = _managerProvider.getManager(StoreManager.class);
										Revision revision = repositoryManager.createRevision(_project.getId(), AccessImplUtil.getEditorInfoForRevision(_userService.getUser()), "release");
										// Goes through every Store.Type constant, so a new store
										// type that supports release is picked up without changing
										// this loop.
										for (Store.Type store : Store.Type.values()) {
											if (store.isReleaseSupported()) {
												storeManager.releaseStore(revision, _project.getId(), store.getName(),
														((ServerConnection) _userService.getConnection()).getSessionId());
											}
										}
										// ... content-store ...
										releaseContentStore(revision);
										// ... and finally commit revision
										repositoryManager.commitRevision(_project.getId(), revision.getId());
									} catch (IOException e) {
										Logging.logError("Store release error - " + e, e, LOGGER);
										CMSDialog.showErrorDialog(_parent, "Error!\n" + e, e);
									}
								}
							};
							// Second runnable handed to the progress dialog; all it does is show
							// the localized finish message.
							Runnable runnable = new Runnable() {
								public void run() {
									CMSDialog.showInfoDialog(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_doReleaseStoreFinishMsg"));
								}
							};
							// The progress dialog is owned by the currently active frame rather
							// than _parent. The constructor receives both the release job and the
							// finish runnable.
							IndeterminateProgressBarDialog progressBarDialog =
									new IndeterminateProgressBarDialog(GuiUtil.getActiveFrame(),
											_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_doReleaseStoreProgressTitle"),
											action, runnable, true);
							progressBarDialog.setText(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_doReleaseStoreProgressMsg"));
							progressBarDialog.setVisible(true);
						}
					}

					// Re-arms the model on every path through this branch, whether or not the
					// release ran.
					buttonModel.setArmed(true);

				} else if (source == allowEveryUserCB) {
					_project.setAllowEveryone(e.getStateChange() == ItemEvent.SELECTED);
				} else if (source == barAdminCB) {
					_project.setBarAdmin(e.getStateChange() == ItemEvent.SELECTED);
				} else if (source == absoluteLinkCB) {
					_project.setGenerateAbsoluteLinks(e.getStateChange() == ItemEvent.SELECTED);
				} else if (source == allowUidChangesCB) {
					_project.setAllowUidChanges(e.getStateChange() == ItemEvent.SELECTED);
				} else if (source == allowLanguageHidingCB) {
					_project.setAllowLanguageHiding(e.getStateChange() == ItemEvent.SELECTED);
				} else if(source == useExplicitContentLocksCB) {
                    _project.setUseServerLockForDataset(e.getStateChange() == ItemEvent.SELECTED);
                }
			}
		};

		// The initial selection is given to the constructor before the listener is added, so
		// building the panel fires no item events and writes nothing to the project.
		checkPermCB = new JCheckBox(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_CheckPermMsg"), _project.checkPermissions());
		checkPermCB.setOpaque(false);
		checkPermCB.setToolTipText(_host.getResourceBundle().getString("fs.admin.ProjectDialog_checkPermToolTip"));
		checkPermCB.addItemListener(listener);
		// Column 0 of the first row; the release checkbox takes column 1 of the same row.
		GridBagConstraints gbc = gbf.create(0, layoutRow, 0);
		gbl.setConstraints(checkPermCB, gbc);
		_panel.add(checkPermCB);

		useReleaseCB = new JCheckBox(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_FreeMechMsg"), _project.useRelease());
		useReleaseCB.setOpaque(false);
		useReleaseCB.setToolTipText(_host.getResourceBundle().getString("fs.admin.ProjectDialog_useReleaseToolTip"));
		useReleaseCB.addItemListener(listener);
		// Column 1 of the row, next to the permission checkbox; the extra arguments to create are
		// used the same way for every right-hand widget.
		gbc = gbf.create(1, layoutRow, 0, 1, 2);
		gbl.setConstraints(useReleaseCB, gbc);
		_panel.add(useReleaseCB);

		layoutRow++;

		// Second row: bar-admin on the left and allow-everyone on the right.
		barAdminCB = new JCheckBox(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_barAdminMsg"), _project.barAdmin());
		barAdminCB.setOpaque(false);
		barAdminCB.setToolTipText(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_barAdminToolTip"));
		barAdminCB.addItemListener(listener);
		gbc = gbf.create(0, layoutRow, 0);
		gbl.setConstraints(barAdminCB, gbc);
		_panel.add(barAdminCB);

		allowEveryUserCB = new JCheckBox(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_allowEveryUserMsg"), _project.getAllowEveryone());
		allowEveryUserCB.setOpaque(false);
		allowEveryUserCB.setToolTipText(_host.getResourceBundle().getString("fs.admin.ProjectDialog_allowEveryUserToolTip"));
		allowEveryUserCB.addItemListener(listener);
		gbc = gbf.create(1, layoutRow, 0, 1, 2);
		gbl.setConstraints(allowEveryUserCB, gbc);
		_panel.add(allowEveryUserCB);

		layoutRow++;

		// Third row: absolute links on the left and UID changes on the right.
		absoluteLinkCB = new JCheckBox(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_absoluteLinkMsg"), _project.generateAbsoluteLinks());
		absoluteLinkCB.setOpaque(false);
		absoluteLinkCB.setToolTipText(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_absoluteLinkToolTip"));
		absoluteLinkCB.addItemListener(listener);
		gbc = gbf.create(0, layoutRow, 0);
		gbl.setConstraints(absoluteLinkCB, gbc);
		_panel.add(absoluteLinkCB);

		allowUidChangesCB = new JCheckBox(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_AllowUidChangesMsg"), _project.getAllowUidChanges());
		allowUidChangesCB.setOpaque(false);
		allowUidChangesCB.setToolTipText(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_AllowUidChangesToolTip"));
		allowUidChangesCB.addItemListener(listener);
		gbc = gbf.create(1, layoutRow, 0, 1, 2);
		gbl.setConstraints(allowUidChangesCB, gbc);
		_panel.add(allowUidChangesCB);

		layoutRow++;

        // The explicit-content-locks checkbox is the only widget in its row; the row counter moves
        // on straight after it.
        useExplicitContentLocksCB = new JCheckBox(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_useExplicitContentLocks"), _project.getUseServerLockForDataset());
        useExplicitContentLocksCB.setOpaque(false);
        useExplicitContentLocksCB.setToolTipText(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_useExplicitContentLocks_ToolTip"));
        useExplicitContentLocksCB.addItemListener(listener);
        gbc = gbf.create(0, layoutRow, 0);
        gbl.setConstraints(useExplicitContentLocksCB, gbc);
        _panel.add(useExplicitContentLocksCB);

        layoutRow++;

		// Shares its row with the editorial-languages label and button, which are placed in column
		// 1 below.
		allowLanguageHidingCB = new JCheckBox(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_LanguageHidingMsg"), _project.getAllowLanguageHiding());
		allowLanguageHidingCB.setOpaque(false);
		allowLanguageHidingCB.setToolTipText(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_LanguageHidingToolTip"));
		allowLanguageHidingCB.addItemListener(listener);
		gbc = gbf.create(0, layoutRow, 0);
		gbl.setConstraints(allowLanguageHidingCB, gbc);
		_panel.add(allowLanguageHidingCB);

		// Editorial languages
		JPanel editorialPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		editorialPanel.setOpaque(false);

		JLabel editorialLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_ConfigEditorialLanguages"));
		editorialPanel.add(editorialLbl);
		// The blank label adds a small gap between the text and the button in the flow layout.
		editorialPanel.add(new JLabel(" "));
		final JButton editorialLanguageBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		editorialLanguageBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Created once and then reused, so the reference-name checkbox keeps its state
				// between openings and showReferenceNames reads from this instance afterwards.
				if (_editorialLanguagePanel == null) {
					_editorialLanguagePanel = new EditorialLanguagesPanel(_parent);
				}
				_editorialLanguagePanel.setVisible(true);
			}
		});
		editorialPanel.add(editorialLanguageBtn);

		gbc = gbf.create(1, layoutRow, 0, 1, 2);
		gbl.setConstraints(editorialPanel, gbc);
		_panel.add(editorialPanel);

		layoutRow++;

		// The trailing space keeps the label text apart from the combo box next to it.
		JLabel externalLinkLbl = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_renderExternalLinksMsg") + ' ');
		gbc = gbf.create(0, layoutRow, 0);
		gbl.setConstraints(externalLinkLbl, gbc);
		_panel.add(externalLinkLbl);

		// The order of these two strings matters: the selected index encodes the boolean setting,
		// with 1 meaning render.
		_renderExternalLinksCB = new JComboBox(new String[] {
				_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_renderExternalLinks1Msg"),
				_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_renderExternalLinks2Msg")
		});
		_renderExternalLinksCB.setEditable(false);
		// Maps the project boolean to an index; true selects 1 and false selects 0.
		_renderExternalLinksCB.setSelectedIndex(_project.getRenderExternalLinks() ? 1 : 0);
		_renderExternalLinksCB.setOpaque(false);
		gbc = gbf.create(1, layoutRow, GridBagConstraints.HORIZONTAL);
		// A horizontal weight of 1 lets column 1 take the extra width, so the combo box and the
		// reference fields below stretch.
		gbc.weightx = 1;
		gbl.setConstraints(_renderExternalLinksCB, gbc);
		_panel.add(_renderExternalLinksCB);

		layoutRow++;

		JLabel redirectTemplateLbl = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_TemplateForExternaLink"));
		gbc = gbf.create(0, layoutRow, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(redirectTemplateLbl, gbc);
		_panel.add(redirectTemplateLbl);

		// The field is not editable. Only the select and clear buttons change its value, and each
		// of them also sets the matching changed flag.
		_redirectTemplateField = new InvalidatableRenderableField(_host);
		_redirectTemplateField.setEditable(false);
		gbc = gbf.create(1, layoutRow, GridBagConstraints.HORIZONTAL);
		gbc.weightx = 1;
		gbl.setConstraints(_redirectTemplateField, gbc);
		_panel.add(_redirectTemplateField);

		// Casts to ProjectImpl to ask whether a redirect template is configured at all. A
		// configured template that cannot be loaded or is deleted is shown through beInvalid. An
		// unset reference and a broken one therefore look different.
		if (((ProjectImpl) _project).hasRedirectTemplateSet()) {
            PageTemplate template = _project.getRedirectTemplate();
            if (template != null && !template.isDeleted())
                _redirectTemplateField.setValue(template);
            else
                _redirectTemplateField.beInvalid();
		}

		JButton redirectTemplateSelect = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		redirectTemplateSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The picker is rooted at the page-templates folder, allows only one selection,
				// and accepts only Template elements.
				final PageTemplates root =
						_host.getTemplateStoreRoot().getPageTemplates();
				final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
						.masterWindow(_parent)
						.host(_host)
						.treeModel(root)
						.title(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_TemplateForExternaLinkSelect"))
						.label(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_TemplateForExternaLinkSelectMsg"))
						.multiSelect(false)
						.selectionFilter(StoreElementFilter.create(Template.class))
						.build();
				// F5 in the picker's tree refreshes the page-templates node when it lies on the
				// selected path; see createKeyListener.
				dialog.getTree().addKeyListener(createKeyListener(dialog, root));
				// A null result or a null store element leaves both the field and its flag as they
				// were.
				GuiStoreElement result = dialog.getResult();
				if (result != null) {
					IDProvider element = result.getStoreElement();
					if (element != null) {
						_redirectTemplateField.setValue(element);
						_redirectTemplateChanged = true;
					}
				}
			}
		});
		gbc = gbf.create(2, layoutRow, 0);
		gbl.setConstraints(redirectTemplateSelect, gbc);
		_panel.add(redirectTemplateSelect);

		JButton externalLinkTemplateDelete = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		externalLinkTemplateDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing stores null and still marks the field changed, so the caller can tell a
				// removed reference from one that was never touched.
				_redirectTemplateField.setValue(null);
				_redirectTemplateChanged = true;
			}
		});
		gbc = gbf.create(3, layoutRow, 0);
		gbl.setConstraints(externalLinkTemplateDelete, gbc);
		_panel.add(externalLinkTemplateDelete);

		layoutRow++;

		JLabel propertyPageLbl = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectPropertyPage"));
		gbc = gbf.create(0, layoutRow, 0);
		gbl.setConstraints(propertyPageLbl, gbc);
		_panel.add(propertyPageLbl);

		_propertyPageField = new InvalidatableRenderableField(_host);
		_propertyPageField.setEditable(false);
		gbc = gbf.create(1, layoutRow, GridBagConstraints.HORIZONTAL);
		gbc.weightx = 1;
		gbl.setConstraints(_propertyPageField, gbc);
		_panel.add(_propertyPageField);

		// The property page comes from the global store's ProjectProperties rather than from the
		// project. A ReferenceNotFoundException is handled the same way as a deleted template.
		final ProjectProperties projectProperties = _host.getGlobalStoreRoot().getProjectProperties();
		if (projectProperties.isTemplateDefined()) {
			try {
				PageTemplate template = projectProperties.getTemplate();
				if (template != null && !template.isDeleted())
					_propertyPageField.setValue(template);
				else
					_propertyPageField.beInvalid();
			} catch (ReferenceNotFoundException e) {
				_propertyPageField.beInvalid();
			}
		}

		JButton propertyPageSelect = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		propertyPageSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final PageTemplates root =
						_host.getTemplateStoreRoot().getPageTemplates();
				final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
						.masterWindow(_parent)
						.host(_host)
						.treeModel(root)
						.title(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_ProjectPropertyPageSelect"))
						.label(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_ProjectPropertyPageSelectMsg"))
						.multiSelect(false)
						.selectionFilter(StoreElementFilter.create(Template.class))
						.build();
				dialog.getTree().addKeyListener(createKeyListener(dialog, root));
				GuiStoreElement result = dialog.getResult();
				if (result != null) {
					IDProvider element = result.getStoreElement();
					if (element != null) {
						_propertyPageField.setValue(element);
						_projectPropertiesTemplateChanged = true;
					}
				}
			}
		});
		gbc = gbf.create(2, layoutRow, 0);
		gbl.setConstraints(propertyPageSelect, gbc);
		_panel.add(propertyPageSelect);

		JButton propertyPageDelete = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		propertyPageDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_propertyPageField.setValue(null);
				_projectPropertiesTemplateChanged = true;
			}
		});
		gbc = gbf.create(3, layoutRow, 0);
		gbl.setConstraints(propertyPageDelete, gbc);
		_panel.add(propertyPageDelete);

		layoutRow++;

		JLabel matadataPageLbl = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_MetadataPropertyPage"));
		gbc = gbf.create(0, layoutRow, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(matadataPageLbl, gbc);
		_panel.add(matadataPageLbl);

		_metadataTemplateField = new InvalidatableRenderableField(_host);
		_metadataTemplateField.setEditable(false);
		gbc = gbf.create(1, layoutRow, GridBagConstraints.HORIZONTAL);
		gbc.weightx = 1;
		gbl.setConstraints(_metadataTemplateField, gbc);
		_panel.add(_metadataTemplateField);

		// -1 means no metadata template is configured. Any other ID is looked up in the template
		// store, and a null result or a deleted template marks the field invalid.
		final long metadataTemplateId = _project.getMetadataTemplate();
		if (metadataTemplateId != -1L) {
			MasterTemplate template =
				_host.getTemplateStoreRoot().getTemplateById(metadataTemplateId);

			if (template != null && !template.isDeleted())
				_metadataTemplateField.setValue(template);
			else
				_metadataTemplateField.beInvalid();
		}

		JButton metadataPageSelect = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		metadataPageSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final PageTemplates root =
						_host.getTemplateStoreRoot().getPageTemplates();
				final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
						.masterWindow(_parent)
						.host(_host)
						.treeModel(root)
						.title(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_MetadataPropertyPageSelect"))
						.label(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_MetadataPropertyPageSelectMsg"))
						.multiSelect(false)
						.selectionFilter(StoreElementFilter.create(Template.class))
						.build();
				dialog.getTree().addKeyListener(createKeyListener(dialog, root));
				GuiStoreElement result = dialog.getResult();
				if (result != null) {
					IDProvider element = result.getStoreElement();
					// Picking the template that is already set is ignored. If no template is set,
					// the new one is taken at once. If one is set, the change needs YES in a
					// yes/no/cancel warning, and No or Cancel keep the old one with the flag
					// unchanged.
					if (element != null && !element.equals(getMetadataTemplate())) {
						if ((null == getMetadataTemplate())
								|| (CMSDialog.YES == CMSDialog.showYesNoCancelDialog(_parent, _host.getResourceBundle().getString("global_Attention"),
												_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_MetadataPropertyChangeWarning")))) {
							_metadataTemplateField.setValue(element);
							_metadataTemplateChanged = true;
						}
					}
				}
			}
		});
		gbc = gbf.create(2, layoutRow, 0);
		gbl.setConstraints(metadataPageSelect, gbc);
		_panel.add(metadataPageSelect);

		JButton metadataPageDelete = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		metadataPageDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears only when a metadata template is set and the user confirms the warning.
				// Otherwise neither the field nor the flag changes.
				if ((null != getMetadataTemplate())
						&& (CMSDialog.YES == CMSDialog.showYesNoCancelDialog(_parent, _host.getResourceBundle().getString("global_Attention"),
											_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_MetadataPropertyChangeWarning")))) {
					_metadataTemplateField.setValue(null);
					_metadataTemplateChanged = true;
				}
			}
		});
		gbc = gbf.create(3, layoutRow, 0);
		gbl.setConstraints(metadataPageDelete, gbc);
		_panel.add(metadataPageDelete);

		layoutRow++;

		JLabel deleteWorkflowLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions.DeleteWorkflow"));
		gbc = gbf.create(0, layoutRow, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(deleteWorkflowLbl, gbc);
		_panel.add(deleteWorkflowLbl);

		_deleteWorkflowField = new InvalidatableRenderableField(_host);
		_deleteWorkflowField.setEditable(false);
		gbc = gbf.create(1, layoutRow, GridBagConstraints.HORIZONTAL);
		gbc.weightx = 1;
		gbl.setConstraints(_deleteWorkflowField, gbc);
		_panel.add(_deleteWorkflowField);

		// Same pattern as the redirect template: the cast to ProjectImpl tells "never set" apart
		// from "set but missing or deleted".
		if (((ProjectImpl) _project).hasDeleteWorkflowSet()) {
			Workflow workflow = _project.getDeleteWorkflow();
			if (workflow != null && !workflow.isDeleted())
				_deleteWorkflowField.setValue(workflow);
			else
				_deleteWorkflowField.beInvalid();
		}

		JButton deleteWorkflowSelect = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		deleteWorkflowSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The picker is rooted at the workflows folder and accepts only Workflow elements;
				// F5 refreshes that folder.
				Workflows workflows = _host.getTemplateStoreRoot().getWorkflows();
				final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
						.masterWindow(_parent)
						.host(_host)
						.treeModel(workflows)
						.title(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions.DeleteWorkflow_ChooseTitle"))
						.label(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions.DeleteWorkflow_ChooseMsg"))
						.multiSelect(false)
						.selectionFilter(StoreElementFilter.create(Workflow.class))
						.build();
				dialog.getTree().addKeyListener(createKeyListener(dialog, workflows));
				GuiStoreElement result = dialog.getResult();
				if (result != null) {
					IDProvider element = result.getStoreElement();
					if (element != null) {
						_deleteWorkflowField.setValue(element);
						_deleteWorkflowChanged = true;
					}
				}
			}
		});
		gbc = gbf.create(2, layoutRow, 0);
		gbl.setConstraints(deleteWorkflowSelect, gbc);
		_panel.add(deleteWorkflowSelect);

		JButton deleteWorkflowClear = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		deleteWorkflowClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_deleteWorkflowField.setValue(null);
				_deleteWorkflowChanged = true;
			}
		});
		gbc = gbf.create(3, layoutRow, 0);
		gbl.setConstraints(deleteWorkflowClear, gbc);
		_panel.add(deleteWorkflowClear);

		layoutRow++;

		JLabel previewParameterTemplateLbl = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_PreviewParameterTemplate"));
		gbc = gbf.create(0, layoutRow, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(previewParameterTemplateLbl, gbc);
		_panel.add(previewParameterTemplateLbl);

		_previewParameterTemplateField = new InvalidatableRenderableField(_host);
		_previewParameterTemplateField.setEditable(false);
		gbc = gbf.create(1, layoutRow, GridBagConstraints.HORIZONTAL);
		gbc.weightx = 1;
		gbl.setConstraints(_previewParameterTemplateField, gbc);
		_panel.add(_previewParameterTemplateField);

		// Uses the same -1 convention as the metadata template: -1 means none, and any other ID
		// that resolves to null or to a deleted template marks the field invalid.
		final long previewParameterTemplateId = _project.getPreviewParameterTemplate();
		if (previewParameterTemplateId != -1L) {
			MasterTemplate template =
				_host.getTemplateStoreRoot().getTemplateById(previewParameterTemplateId);

			if (template != null && !template.isDeleted())
				_previewParameterTemplateField.setValue(template);
			else
				_previewParameterTemplateField.beInvalid();
		}

		JButton previewParameterTemplateSelect = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		previewParameterTemplateSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final PageTemplates root =
						_host.getTemplateStoreRoot().getPageTemplates();
				final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
						.masterWindow(_parent)
						.host(_host)
						.treeModel(root)
						.title(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_PreviewParameterTemplateSelect"))
						.label(_host.getResourceBundle()
								.getString("de.galbevo.firstspirit.admin_PreviewParameterTemplateSelectMsg"))
						.multiSelect(false)
						.selectionFilter(StoreElementFilter.create(Template.class))
						.build();
				dialog.getTree().addKeyListener(createKeyListener(dialog, root));
				GuiStoreElement result = dialog.getResult();
				// A cancelled dialog or an empty selection leaves the preview parameter field and
				// its flag as they were.
				if (result != null) {
					IDProvider element = result.getStoreElement();
					if (element != null && !element.equals(getMetadataTemplate())) {
						_previewParameterTemplateField.setValue(element);
						_previewParameterTemplateChanged = true;
					}
				}
			}
		});
		gbc = gbf.create(2, layoutRow, 0);
		gbl.setConstraints(previewParameterTemplateSelect, gbc);
		_panel.add(previewParameterTemplateSelect);

		JButton previewParameterTemplateDelete = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.clearField);
		previewParameterTemplateDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing an empty field does nothing, so the flag stays false when there was
				// nothing to remove.
				if (null != getPreviewParameterTemplate()) {
					_previewParameterTemplateField.setValue(null);
					_previewParameterTemplateChanged = true;
				}
			}
		});
		gbc = gbf.create(3, layoutRow, 0);
		gbl.setConstraints(previewParameterTemplateDelete, gbc);
		_panel.add(previewParameterTemplateDelete);

		layoutRow++;

		// Preview viewports panel
		JPanel previewViewportsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		previewViewportsPanel.setOpaque(false);
		JLabel previewViewportsLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_ConfigPreviewViewports"));
		previewViewportsPanel.add(previewViewportsLbl);
		previewViewportsPanel.add(new JLabel(" "));
		final JButton previewViewportsBtn = new StoreHoverButton(Store.Type.GLOBALSTORE, IconLibrary.selectFile);
		previewViewportsBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Created on first use. Until then getPreviewViewports returns the project's list
				// and hasPreviewViewportsChanged returns false.
				if (_previewViewportsPanel == null) {
					_previewViewportsPanel = new PreviewViewportsPanel(_parent);
				}
				_previewViewportsPanel.setVisible(true);
			}
		});
		previewViewportsPanel.add(previewViewportsBtn);
		gbc = gbf.create(1, layoutRow, 0, 1, 2);
		gbl.setConstraints(previewViewportsPanel, gbc);
		_panel.add(previewViewportsPanel);

		layoutRow++;

		// Builds one label per CommentMode, indexed by ordinal. YES and NO get their own texts,
		// and every other mode gets the "optional" text. Because the array length equals
		// values().length, a mode with ordinal 1 is shown as commentOptions[1] and is read back as
		// values()[1].
		final String[] commentOptions = new String[Project.CommentMode.values().length];
		for (int i = 0; i < commentOptions.length; i++) {
			Project.CommentMode mode = Project.CommentMode.values()[i];
			if (mode == Project.CommentMode.YES) {
				commentOptions[i] = _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_Yes");
			} else if (mode == Project.CommentMode.NO) {
				commentOptions[i] = _host.getResourceBundle().getString("global_No");
			} else {
				commentOptions[i] = _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_Optional");
			}
		}

		JPanel commentsPanel = new JPanel();
		commentsPanel.setOpaque(false);
		commentsPanel.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_RevisionCommentsMode")));
		// Column widths are an 8 px margin, label, stretching combo, 16 px gap, label, stretching
		// combo and an 8 px margin. Rows alternate 3 px spacers with preferred-height rows, which
		// gives a grid of two pairs across and three down.
		double[] columnSize = new double[] {8, TableLayout.MINIMUM, TableLayout.FILL, 16, TableLayout.MINIMUM, TableLayout.FILL, 8};
		double[] rowSize = new double[] {3, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 3};
		TableLayout tableLayout = new TableLayout(columnSize, rowSize);
		commentsPanel.setLayout(tableLayout);

		JLabel commentLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.stores_pageStore") + ' ');
		// TableLayout's string constraints are "column, row", so this label takes column 1 of the
		// first content row and its combo box takes column 2.
		commentsPanel.add(commentLbl, "1, 1");

		_pageStoreComments = new JComboBox(commentOptions);
		// Preselects by ordinal, which matches the order of the option array built above.
		_pageStoreComments.setSelectedIndex(_project.getRevisionCommentMode(Store.Type.PAGESTORE).ordinal());
		_pageStoreComments.setEditable(false);
		_pageStoreComments.setOpaque(false);
		commentsPanel.add(_pageStoreComments, "2, 1");

		commentLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.stores_contentStore") + ' ');
		commentsPanel.add(commentLbl, "4, 1");

		_contentStoreComments = new JComboBox(commentOptions);
		_contentStoreComments.setSelectedIndex(_project.getRevisionCommentMode(Store.Type.CONTENTSTORE).ordinal());
		_contentStoreComments.setEditable(false);
		_contentStoreComments.setOpaque(false);
		commentsPanel.add(_contentStoreComments, "5, 1");

		commentLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.stores_mediaStore") + ' ');
		commentsPanel.add(commentLbl, "1, 3");

		_mediaStoreComments = new JComboBox(commentOptions);
		_mediaStoreComments.setSelectedIndex(_project.getRevisionCommentMode(Store.Type.MEDIASTORE).ordinal());
		_mediaStoreComments.setEditable(false);
		_mediaStoreComments.setOpaque(false);
		commentsPanel.add(_mediaStoreComments, "2, 3");

		commentLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.stores_siteStore") + ' ');
		commentsPanel.add(commentLbl, "4, 3");

		_siteStoreComments = new JComboBox(commentOptions);
		_siteStoreComments.setSelectedIndex(_project.getRevisionCommentMode(Store.Type.SITESTORE).ordinal());
		_siteStoreComments.setEditable(false);
		_siteStoreComments.setOpaque(false);
		commentsPanel.add(_siteStoreComments, "5, 3");

		commentLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.stores_templateStore") + ' ');
		commentsPanel.add(commentLbl, "1, 5");

		_templateStoreComments = new JComboBox(commentOptions);
		_templateStoreComments.setSelectedIndex(_project.getRevisionCommentMode(Store.Type.TEMPLATESTORE).ordinal());
		_templateStoreComments.setEditable(false);
		_templateStoreComments.setOpaque(false);
		commentsPanel.add(_templateStoreComments, "2, 5");

		commentLbl = new JLabel(_host.getResourceBundle().getString("fs-resource.fs.stores_globalStore") + ' ');
		commentsPanel.add(commentLbl, "4, 5");

		_globalStoreComments = new JComboBox(commentOptions);
		_globalStoreComments.setSelectedIndex(_project.getRevisionCommentMode(Store.Type.GLOBALSTORE).ordinal());
		_globalStoreComments.setEditable(false);
		_globalStoreComments.setOpaque(false);
		commentsPanel.add(_globalStoreComments, "5, 5");

		gbc = gbf.create(0, layoutRow, 0, 1, 2);
		// A vertical weight of 1 and a NORTH anchor keep the comments box at the top of its cell
		// when extra height is handed out.
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbl.setConstraints(commentsPanel, gbc);
		_panel.add(commentsPanel);

		layoutRow++;

		JPanel logoButtons = new JPanel();
		logoButtons.setOpaque(false);

		JButton setLogoBtn = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_AddLogoButton"));
		setLogoBtn.setOpaque(false);
		setLogoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The file chooser gets an ImagePreview accessory so images can be previewed while
				// choosing. Only APPROVE_OPTION goes on to upload.
				JFileChooser fc = CMSFileChooser.create();
				fc.setAccessory(new ImagePreview(fc));
				int i = fc.showOpenDialog(_parent);
				if (i == JFileChooser.APPROVE_OPTION) {
					try {
						File file = fc.getSelectedFile();
						String name = file.getName();
						// The extension is the text after the last dot, or empty when the name has
						// none. For example, "logo.PNG" gives "PNG", "site.logo.gif" gives "gif"
						// and "logo" gives "".
						String extension = "";
						if (name.contains(".")) {
							extension = name.substring(name.lastIndexOf('.') + 1);
						}
						// The file's stream and its extension go to ProjectManager. Any exception,
						// from opening the file to the server call, is logged and shown with its
						// message.
						_managerProvider.getManager(ProjectManager.class).
								setProjectLogo(_project.getId(), new FileInputStream(file), extension);
						CMSDialog.showInfoDialog(_parent, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_AddLogoOkMsg"));
					} catch (Exception ex) {
						Logging.logError("ProjectOptions.actionPerformed() - " + ex, ex, LOGGER);
						CMSDialog.showErrorDialog(_parent, "Error!\n" + ex.getMessage());
					}
				}
			}
		});
		logoButtons.add(setLogoBtn);

		JButton removeLogoBtn = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_RemoveLogoButton"));
		removeLogoBtn.setOpaque(false);
		removeLogoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Removes the logo on the server with no confirmation. On failure the error
					// dialog is anchored to _panel rather than _parent.
					_managerProvider.getManager(ProjectManager.class).removeProjectLogo(_project.getId());
					CMSDialog.showInfoDialog(_parent, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_RemoveLogoOkMsg"));
				} catch (Exception ex) {
					Logging.logError("ProjectOptions.actionPerformed() - " + ex, ex, LOGGER);
					CMSDialog.showErrorDialog(_panel, "Error!\n" + ex.getMessage());
				}
			}
		});
		logoButtons.add(removeLogoBtn);

		JButton showLogoBtn = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ShowLogoButton"));
		showLogoBtn.setOpaque(false);
		showLogoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Starts as null so the finally block can close the stream with IoUtil.safeClose
				// on every path, including a failed request.
				InputStream is = null;
				try {
					is = _managerProvider.getManager(ProjectManager.class).getProjectLogo(_project.getId());
					// A null stream means the project has no logo, and an info message is shown
					// instead of a dialog.
					if (is != null) {
						// The whole stream is read into a byte array and decoded as an ImageIcon.
						// The dialog is packed to the image size, made resizable and modal, and
						// centred.
						ImageIcon logo = new ImageIcon(FileUtilities.inputStreamToByteArray(is));
						final JDialog frame = new SelfDisposingDialog(_parent, "Logo");
						frame.getContentPane().add(new JLabel(logo));
						frame.pack();
						int width = frame.getPreferredSize().width;
						int height = frame.getPreferredSize().height;
						frame.setSize(width, height);
						frame.setResizable(true);
						frame.setModal(true);
						GuiUtil.centerWindow(frame, null);
						frame.setVisible(true);
					} else {
						CMSDialog.showInfoDialog(_parent, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_NoLogoMsg"));
					}
				} catch (Exception ex) {
					Logging.logError("ProjectOptions.actionPerformed() - " + ex, ex, LOGGER);
					CMSDialog.showErrorDialog(_parent, "Error!\n" + ex.getMessage());
				} finally {
					IoUtil.safeClose(is);
				}
			}
		});
		logoButtons.add(showLogoBtn);

		gbc = gbf.create(0, layoutRow, 0, 1, 0);
		// The logo buttons also carry a vertical weight of 1 and a NORTH anchor, so they stay at
		// the top of their row.
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbl.setConstraints(logoButtons, gbc);
		_panel.add(logoButtons);
		layoutRow++;

		JPanel filler = new JPanel();
		filler.setOpaque(false);
		gbc = gbf.create(0, layoutRow, 0, 1, 1);
		// The filler's weight of 1000 takes almost all extra height, which keeps the real rows
		// packed at the top. With the two rows weighted 1, about 1000/1002 of, say, 302 spare
		// pixels (roughly 301) go to the filler.
		gbc.weighty = 1000.0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbl.setConstraints(filler, gbc);
		_panel.add(filler);
		// The scroll pane is stored in the inherited _component field, which is the component this
		// page provider shows.
		_component = new JScrollPane(_panel);
	}
	
	/**
	 * Disposes only the dialogs that were actually opened; both fields stay null otherwise.
	 */
	@Override
	public void tearDown() {
		if (_editorialLanguagePanel != null) {
			_editorialLanguagePanel.dispose();
		}
		if (_previewViewportsPanel != null) {
			_previewViewportsPanel.dispose();
		}
	}

	/**
	 * Refresh key listener.
	 *
	 * @param dialog  Dialog to add key listener.
	 * @param rootElement Root element in dialog. "F5" refreshes this element.
	 *
	 * @return <code>Dialog</code>-specific key listener.
	 */
	private KeyAdapter createKeyListener(final AccessTreeInputDialog dialog, final StoreElement rootElement)
	{
		// Unmodified F5 in the picker tree looks along the selected path for the node whose store
		// element equals rootElement. It refreshes that element, fires a structure change when the
		// model is an AggregatingStoreTreeModel, restores the selection, and expands a non-leaf
		// selection. If nothing is selected, or the root is not on the path, the key is consumed
		// and nothing else happens.
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				// A modifier mask of 0 excludes combinations such as Shift+F5 or Ctrl+F5.
				if (e.getModifiers() == 0 && e.getKeyCode() == KeyEvent.VK_F5)
				{
					// The event is consumed before the path checks, so F5 never reaches other
					// listeners even when no refresh follows.
					e.consume();
					final JTree tree = dialog.getTree();
					TreePath selectionPath = tree.getSelectionPath();
					if (selectionPath != null)
					{
						Object[] path = selectionPath.getPath();
						for (Object pathElement : path) {
							if (pathElement instanceof GuiStoreElement) {
								if (((GuiStoreElement) pathElement).getStoreElement().equals(rootElement))
								{
									StoreElement storeElement = ((GuiStoreElement) pathElement).getStoreElement();
									// The host shows a waiting status during the refresh, and the
									// finally block resets it even when refresh throws.
									_host.setStatus(GuiHost.STATUS_WAITING);
									try {
										storeElement.refresh();
										final TreeModel model = tree.getModel();
										if (model instanceof AggregatingStoreTreeModel)
											((AggregatingStoreTreeModel) model).fireNodeStructureChanged(storeElement);
										// In a JTree a structure-change event can drop the
										// selection and collapse the node, so the old path is
										// selected again and expanded unless its last node is a
										// leaf.
										tree.setSelectionPath(selectionPath);
										Object selectee =
												selectionPath.getLastPathComponent();
										if (!model.isLeaf(selectee))
											tree.expandPath(selectionPath);
									} finally {
										_host.setStatus(GuiHost.STATUS_DEFAULT);
									}
									// Stops after the first matching node, so the refresh runs at
									// most once per key press.
									return;
								}
							}
						}
					}
				}
			}
		};
	}

	/**
	 * Releases all unreleased entities of the writable content-store schemas.
	 *
	 * @param revision Revision used for storing data.
	 */
	private void releaseContentStore(Revision revision)
	{
		// Loops over each schema in the template store, skipping read-only ones, and over each
		// entity type. For each type it queries all entities, releases the unreleased ones, and
		// commits every 100 releases plus once for any remainder. For example, 250 releases commit
		// at 100, 200 and 250; 200 releases commit only at 100 and 200; 0 releases commit nothing.
		TemplateStoreRoot ts = (TemplateStoreRoot)
				_project.getUserService().getStore(Store.Type.TEMPLATESTORE, false);

		Schemes schemes = ts.getSchemes();
		for (Schema schema : schemes.getChildren(Schema.class))	{
			if (schema.isReadOnly())	// skip read-only schemas
				continue;

			// Each schema has its own session, and releases and commits go through it. A commit
			// therefore covers only that schema's pending releases.
			Session session = schema.getSession();

			de.galbevo.or.schema.Schema orSchema = schema.getOrSchema();

			for (EntityType entityType : orSchema.getEntityTypes()) {
				// The counter is reset for each entity type, so the every-100 batching and the
				// final commit work per type.
				int count = 0;
				try {
					Select select = session.createSelect(entityType.getName());
					EntityList entityList = session.executeQuery(select);
					for (Entity entity : entityList) {
						if (!entity.isReleased()) {
							session.release(entity);
							count++;
							if (count % 100 == 0) {
								session.commit("cs release");
							}
						}
					}
					if (count % 100 != 0) {
						session.commit("cs release");
					}
				} finally {
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("released " + count + " entities, project='" + _project.getId()
								+ "', schemaId=" + schema.getId() + ", entityType=" + entityType.getName() + ", revision=" + revision.getId(), LOGGER);
					}
				}
			}
		}
	}

    /**
     * Gets the selected metadata page template.
     *
     * @return The metadata page template
     */
    public Template getMetadataTemplate()
    {
        // Returns null until initPanel has created the field. The value is cast to Template,
        // matching the Template-only filter of its picker.
        return _metadataTemplateField != null ? (Template) _metadataTemplateField.getValue() : null;
    }

    /**
     * Get a boolean value that indicates if the metadata template was changed in the dialog.
     *
     * @return <code>true</code> if changes were made, otherwise <code>false</code>.
     */
    public boolean hasMetadataTemplateChanged()
    {
        return _metadataTemplateChanged;
    }

    /**
     * Gets the selected preview parameter template.
     *
     * @return The preview parameter template
     */
    public Template getPreviewParameterTemplate()
    {
        // Null before initPanel or after the field is cleared. The delete button uses this null
        // check to decide whether there is anything to clear.
        return _previewParameterTemplateField != null ? (Template) _previewParameterTemplateField.getValue() : null;
    }

    /**
     * Get a boolean value that indicates if the preview parameter template was changed in the dialog.
     *
     * @return <code>true</code> if changes were made, otherwise <code>false</code>.
     */
    public boolean hasPreviewParameterTemplateChanged()
    {
        return _previewParameterTemplateChanged;
    }

	/**
	 * @return template referenced for redirection
	 */
	public PageTemplate getRedirectTemplate() {
		// Returns the field's value cast to PageTemplate, or null when initPanel has not run or
		// the field was cleared.
		return _redirectTemplateField != null ? (PageTemplate) _redirectTemplateField.getValue() : null;
	}

	/**
	 * @return boolean indicating for changes to the redirect template
	 */
	public boolean hasRedirectTemplateChanged() {
		return _redirectTemplateChanged;
	}

	/**
	 * @return boolean indicating for changes to the property page template
	 */
	public boolean hasProjectPropertiesTemplateChanged() {
		return _projectPropertiesTemplateChanged;
	}

	/**
	 * @return PageTemplate referenced for the project's properties-page
	 */
	public PageTemplate getProjectPropertiesTemplate() {
		return _propertyPageField != null ? (PageTemplate) _propertyPageField.getValue() : null;
	}

	/**
	 * @return Workflow to be used for deleting pages.
	 */
	public Workflow getDeleteWorkflow() {
		return _deleteWorkflowField != null ? (Workflow) _deleteWorkflowField.getValue() : null;
	}

	/**
	 * @return boolean indicating for changes to the reference for delete workflow
	 */
	public boolean hasDeleteWorkflowChanged() {
		return _deleteWorkflowChanged;
	}

	/**
	 * @return value of combo box indicating if external links should be rendered.
	 */
	public boolean getRenderExternalLinks() {
		// Needs initPanel to have run, because the combo box is created there. Index 1 maps to
		// true and index 0 to false.
		return _renderExternalLinksCB.getSelectedIndex() == 1;
	}

	/**
	 * @return value of choose box indicating the template store revision comment mode.
	 */
	public Project.CommentMode getTemplateStoreCommentMode() {
		// Turns the selected index back into a CommentMode by ordinal, which relies on the option
		// array being in values() order. The five getters below work the same way.
		return Project.CommentMode.values()[_templateStoreComments.getSelectedIndex()];
	}

	/**
	 * @return value of choose box indicating the page store revision comment mode.
	 */
	public Project.CommentMode getPageStoreCommentMode() {
		return Project.CommentMode.values()[_pageStoreComments.getSelectedIndex()];
	}

	/**
	 * @return value of choose box indicating the site store revision comment mode.
	 */
	public Project.CommentMode getSiteStoreCommentMode() {
		return Project.CommentMode.values()[_siteStoreComments.getSelectedIndex()];
	}

	/**
	 * @return value of choose box indicating the media store revision comment mode.
	 */
	public Project.CommentMode getMediaStoreCommentMode() {
		return Project.CommentMode.values()[_mediaStoreComments.getSelectedIndex()];
	}

	/**
	 * @return value of choose box indicating the content store revision comment mode.
	 */
	public Project.CommentMode getContentStoreCommentMode() {
		return Project.CommentMode.values()[_contentStoreComments.getSelectedIndex()];
	}

	/**
	 * @return value of choose box indicating the global store revision comment mode.
	 */
	public Project.CommentMode getGlobalStoreCommentMode() {
		return Project.CommentMode.values()[_globalStoreComments.getSelectedIndex()];
	}

	/**
	 * Returns the live working list, including edits made in the language dialog, not a copy.
	 */
	public List<Language> getEditorialLanguages() {
		return _editorialLanguages;
	}

	/**
	 * Once the dialog exists, returns its edited list, even if nothing was changed. Before that it
	 * returns whatever the project reports.
	 */
	public List<PreviewViewport> getPreviewViewports() {
		if (_previewViewportsPanel != null) {
			return _previewViewportsPanel.getPreviewViewports();
		}
		return _project.getPreviewViewports();
	}

	/**
	 * False until the viewport dialog has been opened; after that it reports the dialog's modified
	 * flag.
	 */
	public boolean hasPreviewViewportsChanged() {
		if (_previewViewportsPanel != null) {
			return _previewViewportsPanel.isModified();
		}
		return false;
	}

	/**
	 * Uses the dialog's checkbox only after the dialog has been created, and the project's value
	 * before that.
	 */
	public boolean showReferenceNames() {
		return _editorialLanguagePanel == null ? _project.showReferenceNames() : _editorialLanguagePanel.showReferenceNames();
	}

	////
	// Utility classes
	//

	private class EditorialLanguagesPanel extends SelfDisposingDialog {
		/**
		 * Starts from the project's setting. Its state is only read through showReferenceNames and
		 * is never written back to the project here.
		 */
		private final JCheckBox _showReferenceNameCB;

		EditorialLanguagesPanel(Window parent) {
			super(parent, true);
			setTitle(_host.getResourceBundle().
					getString("fs-resource.fs.admin.gui.ProjectOptions_ConfigEditorialLanguages"));

			JPanel contentPanel = new BgrdPanel(new BorderLayout());
			setContentPane(contentPanel);

			_showReferenceNameCB = new JCheckBox(_host.getResourceBundle().
					getString("fs-resource.fs.admin.gui.ProjectOptions_ShowReferenceName"));
			_showReferenceNameCB.setOpaque(false);
			_showReferenceNameCB.setSelected(_project.showReferenceNames());
			contentPanel.add(_showReferenceNameCB, BorderLayout.NORTH);


			LanguageTableModel languageTblModel = new LanguageTableModel();
			final JTable languageTbl = new JTable(languageTblModel);
			// Row selection is switched off; the only interaction is ticking the activation
			// column.
			languageTbl.setRowSelectionAllowed(false);
			JScrollPane scrollPane = new JScrollPane(languageTbl);
			scrollPane.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().
					getString("fs-resource.fs.admin.gui.ProjectOptions_EditorialLanguages")));
			scrollPane.setOpaque(false);
			scrollPane.getViewport().setOpaque(false);
			contentPanel.add(scrollPane, BorderLayout.CENTER);

			JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			btnPanel.setOpaque(false);
			JButton closeBtn = new FsButton(_host.getResourceBundle().getString("global_Close"));
			closeBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Close only hides the dialog. The instance and its state stay alive for the
					// next opening and for the getters.
					EditorialLanguagesPanel.this.setVisible(false);
				}
			});
			btnPanel.add(closeBtn);
			contentPanel.add(btnPanel, BorderLayout.SOUTH);

			pack();
			// A fixed 500×300 replaces the packed size, and the dialog is centred on screen
			// relative to _panel.
			setSize(500, 300);
			GuiUtil.centerComponentOnScreenFromParentComponent(this, _panel);
		}
		
		public boolean showReferenceNames() {
			return _showReferenceNameCB.isSelected();
		}
	}

	/**
	 * Rows list the project's languages first, in project order, followed by any editorial
	 * languages that are not project languages. For example, project [de, en] and editorial [en,
	 * fr] give rows [de, en, fr].
	 */
	private class LanguageTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 0L;

		private final List<Language> _languages = new ArrayList<Language>();

		LanguageTableModel() {
			// A working copy from which project languages are removed. What is left is the
			// editorial languages that need extra rows after the project's own.
			List<Language> editLangs = new ArrayList<Language>(_editorialLanguages);
			for (Language language : _project.getLanguages()) {
				_languages.add(language);
				editLangs.remove(language);
			}
			_languages.addAll(editLangs);
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Only column 0, the activation checkbox, accepts edits; other columns return without
			// change, which matches isCellEditable.
			if (columnIndex != 0) {
				return;
			}

			final Language language = _languages.get(rowIndex);
			// The value is a Boolean because getColumnClass reports Boolean for column 0, so
			// JTable edits it with a checkbox.
			final boolean selected = (Boolean)value;

			if (selected) {
				// After adding, the list is sorted by row position in _languages, so the editorial
				// order follows the table. Rows [de, en, fr] with [fr], after ticking de, give
				// [fr, de] and then [de, fr]. Languages missing from _languages compare as equal.
				_editorialLanguages.add(language);
				Collections.sort(_editorialLanguages, new Comparator<Language>() {
					public int compare(Language l1, Language l2) {
						int index1 = _languages.indexOf(l1);
						int index2 = _languages.indexOf(l2);
						if ((index1 != -1) && (index2 != -1)) {
							return index1 - index2;
						} else {
							return 0;
						}
					}
				});
			} else {
				// Unticking the last remaining language adds it back and shows an error, so this
				// path never leaves the editorial list empty and the box shows as ticked again.
				_editorialLanguages.remove(language);

				if (_editorialLanguages.isEmpty()) {
					_editorialLanguages.add(language);

					CMSDialog.showErrorDialog(_panel, _host.getResourceBundle().
							getString("fs-resource.fs.admin.gui.ProjectOptions_EditorialLanguagesEmptyMsg"));
				}
			}
		}

		@Override
		public int getRowCount() {
			return _languages.size();
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_Activate");
				case 1:
					return _host.getResourceBundle().getString("global_Name");
				case 2:
					return _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_AbbrevMsg");
				case 3:
					return _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_MasterLangMsg");
				default:
					// Any column outside 0 to 3 gets a placeholder name; getColumnCount limits the
					// table to these four.
					return "???";
			}
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public Class<?> getColumnClass(int index) {
			// Columns 0 and 3 report Boolean, so JTable's default renderers draw them as
			// checkboxes; columns 1 and 2 render as text.
			if ((index == 0) || (index == 3)) {
				return Boolean.class;
			}
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the activation column is editable; the master-language column is display only.
			return columnIndex == 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			final Language lang = _languages.get(row);
			switch (column) {
				case 0:
					return _editorialLanguages.contains(lang);
				case 1:
					return lang.getName();
				case 2:
					return lang.getAbbreviation();
				case 3:
					return isMasterLanguage(lang);
			}
			return "???";
		}

		private boolean isMasterLanguage(Language lang) {
			// The master language is matched by abbreviation, not by object identity.
			return _project.getMasterLanguage().getAbbreviation().equals(lang.getAbbreviation());
		}
	}

	/**
	 * Edits a new ArrayList of the project's viewports, so adding, removing and reordering do not
	 * touch the project's list. The edit dialog writes into the PreviewViewport objects held in
	 * the list. Every add, remove, move or confirmed edit sets _modified, which is never reset.
	 */
	private class PreviewViewportsPanel extends SelfDisposingDialog {
		private final JPopupMenu _menu;
		private final List<PreviewViewport> _viewports;
		private boolean _modified;

		PreviewViewportsPanel(Window parent) {
			super(parent, true);
			setTitle(_host.getResourceBundle().
					getString("fs-resource.fs.admin.gui.ProjectOptions_ConfigPreviewViewports"));
			_viewports = new ArrayList<PreviewViewport>(_project.getPreviewViewports());

			JPanel contentPanel = new BgrdPanel(new BorderLayout(0, 10));
			setContentPane(contentPanel);


			final PreviewViewportsTableModel model = new PreviewViewportsTableModel();
			final JTable table = new JTable(model);
			table.getTableHeader().setReorderingAllowed(false);

			_menu = new JPopupMenu();
			final JMenuItem add = new JMenuItem(new AbstractAction(_host.getResourceBundle().getString("global_new")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A new viewport starts as a desktop icon at 1280×720, 100 percent scaling,
					// with the project's first template set. It joins the list only if the edit
					// dialog ends with OK.
					PreviewViewport viewport = _project.createPreviewViewport();
					viewport.setIcon(PreviewViewport.ViewportIcon.DESKTOP);
					viewport.setWidth(1280);
					viewport.setHeight(720);
					viewport.setScaling(100);
					viewport.setTemplateSet(_project.getTemplateSets().get(0));
					EditPreviewViewport dialog = new EditPreviewViewport(PreviewViewportsPanel.this, viewport);
					if (dialog.getResult()) {
						_modified = true;
						_viewports.add(viewport);
						model.fireTableDataChanged();
					}
				}
			});
			add.setEnabled(true);
			_menu.add(add);

			final JMenuItem remove = new JMenuItem(new AbstractAction(_host.getResourceBundle().getString("global_delete")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					int selectedRow = table.getSelectedRow();
					// The bounds check protects against a stale selection when the action is
					// reached through the Delete key.
					if ((selectedRow > -1) && (selectedRow < _viewports.size())) {
						_modified = true;
						_viewports.remove(selectedRow);

						model.fireTableDataChanged();
					}
				}
			});
			remove.setEnabled(false);
			// The Delete key fires the remove action whenever the dialog window has focus, not
			// only when the table does.
			table.registerKeyboardAction(remove.getAction(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			_menu.add(remove);

			final JMenuItem edit = new JMenuItem(new AbstractAction(_host.getResourceBundle().getString("global_edit")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					int selectedRow = table.getSelectedRow();
					if ((selectedRow > -1) && (selectedRow < _viewports.size())) {
						PreviewViewport viewport = _viewports.get(selectedRow);

						EditPreviewViewport dialog = new EditPreviewViewport(PreviewViewportsPanel.this, viewport);
						if (dialog.getResult()) {
							_modified = true;

							model.fireTableDataChanged();
						}
					}
				}
			});
			edit.setEnabled(false);
			// The Enter key opens the edit dialog for the selected row whenever the window has
			// focus.
			table.registerKeyboardAction(edit.getAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			_menu.add(edit);

			final JMenuItem up = new JMenuItem(new AbstractAction(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_MoveUp2Msg")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					int selectedRow = table.getSelectedRow();
					// Moves the selected row up by removing it and inserting it one place earlier.
					// For example, row 2 of [a, b, c] gives [a, c, b] with row 1 selected. Row 0
					// cannot move up.
					if ((selectedRow > 0) && (selectedRow < _viewports.size())) {
						PreviewViewport moving = _viewports.remove(selectedRow);
						_viewports.add(selectedRow - 1, moving);

						_modified = true;

						model.fireTableDataChanged();
						// fireTableDataChanged clears the JTable selection, so the moved row is
						// selected again to keep it highlighted.
						table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
					}
				}
			});
			up.setEnabled(false);
			_menu.add(up);

			final JMenuItem down = new JMenuItem(new AbstractAction(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_MoveDown2Msg")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					int selectedRow = table.getSelectedRow();
					// Needs a row below the selection. With three rows, row 1 moves to row 2, and
					// row 2 is ignored.
					if ((selectedRow > -1) && (selectedRow + 1 < _viewports.size())) {
						PreviewViewport moving = _viewports.remove(selectedRow);
						_viewports.add(selectedRow + 1, moving);

						_modified = true;

						model.fireTableDataChanged();
						table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
					}
				}
			});
			down.setEnabled(false);
			_menu.add(down);

			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double left-click edits the row, in the same way as the edit menu item.
					if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) {
						int selectedRow = table.getSelectedRow();
						if ((selectedRow > -1) && (selectedRow < _viewports.size())) {
							PreviewViewport viewport = _viewports.get(selectedRow);

							EditPreviewViewport dialog = new EditPreviewViewport(PreviewViewportsPanel.this, viewport);
							if (dialog.getResult()) {
								_modified = true;

								model.fireTableDataChanged();
							}
						}
					} else if (GuiUtil.isRightMouseButton(e)) {
						_menu.show(e.getComponent(), e.getX(), e.getY());
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// The popup is shown on press as well as on click, so it appears whichever
					// event the platform uses for right-clicks.
					if (GuiUtil.isRightMouseButton(e)) {
						_menu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Enables the menu items after each selection change: remove and edit need a selected
			// row, up needs a row other than the first, and down needs a row below the selection.
			// Add is always enabled.
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					add.setEnabled(true);

					int selectedRow = table.getSelectedRow();
					remove.setEnabled(selectedRow > -1);
					edit.setEnabled(selectedRow > -1);
					up.setEnabled(selectedRow > 0);
					down.setEnabled((selectedRow > -1) && (selectedRow + 1 < _viewports.size()));
				}
			});
			JScrollPane scrollPane = new JScrollPane(table);
			// The popup is attached to the scroll pane so that right-clicking the empty area below
			// the rows also opens it.
			scrollPane.setComponentPopupMenu(_menu);
			scrollPane.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().
					getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewports")));
			scrollPane.setOpaque(false);
			scrollPane.getViewport().setOpaque(false);
			contentPanel.add(scrollPane, BorderLayout.CENTER);

			JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
			btnPanel.setOpaque(false);
			JButton closeBtn = new FsButton(_host.getResourceBundle().getString("global_Close"));
			closeBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					PreviewViewportsPanel.this.setVisible(false);
				}
			});
			btnPanel.add(closeBtn);
			contentPanel.add(btnPanel, BorderLayout.SOUTH);

			pack();
			setSize(500, 300);
			GuiUtil.centerComponentOnScreenFromParentComponent(this, _panel);
		}

		/**
		 * True after any add, remove, move or confirmed edit, and it stays true for the life of
		 * the dialog.
		 */
		public boolean isModified() {
			return _modified;
		}

		/**
		 * Returns the live working list, so later edits in the dialog show up in the list the
		 * caller already holds.
		 */
		public List<PreviewViewport> getPreviewViewports() {
			return _viewports;
		}

		/**
		 * Shows one row per viewport in list order; the columns are icon, width, height, scaling,
		 * and template-set UID.
		 */
		private class PreviewViewportsTableModel extends AbstractTableModel {

			@Override
			public int getRowCount() {
				return _viewports.size();
			}

			@Override
			public int getColumnCount() {
				return 5;
			}

			@Override
			public String getColumnName(int column) {
				if (column == 0) {
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportIcon");
				} else if (column == 1) {
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportWidth");
				} else if (column == 2) {
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportHeight");
				} else if (column == 3) {
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportScaling");
				} else if (column == 4) {
					return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportTemplateSet");
				}
				return "???";
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				PreviewViewport viewport = _viewports.get(rowIndex);
				if (columnIndex == 0) {
					return viewport.getIcon();
				} else if (columnIndex == 1) {
					return viewport.getWidth();
				} else if (columnIndex == 2) {
					return viewport.getHeight();
				} else if (columnIndex == 3) {
					return viewport.getScaling();
				} else if (columnIndex == 4) {
					TemplateSet templateSet = viewport.getTemplateSet();
					if (templateSet != null) {
						return templateSet.getUid();
					}
				}
				// An empty string is shown for a viewport without a template set and for any
				// column index above 4.
				return "";
			}
		}

		/**
		 * Form for editing one viewport. Field values are copied into the viewport only when OK is
		 * pressed. Cancel leaves it untouched, and getResult tells the caller which of the two
		 * happened.
		 */
		private class EditPreviewViewport extends SelfDisposingDialog implements DocumentListener {
			private final PreviewViewport _viewport;
			private final JComboBox _icon;
			private final RestrictedTextField _width;
			private final RestrictedTextField _height;
			private final RestrictedTextField _scaling;
			private final JComboBox _templateSet;
			private final JButton _ok;
			private boolean _result;

			EditPreviewViewport(Window parent, final PreviewViewport viewport) {
				super(parent, true);
				_viewport = viewport;

				setTitle(_host.getResourceBundle().
						getString("fs-resource.fs.admin.gui.ProjectOptions_EditPreviewViewport"));
				JPanel contentPanel = new BgrdPanel(new BorderLayout());
				setContentPane(contentPanel);

				TableLayout layout = new TableLayout();
				layout.setHGap(10);
				layout.setVGap(10);
				layout.setColumn(new double[]{TableLayout.PREFERRED, TableLayout.FILL});
				JPanel content = new JPanel(layout);

				// The row index starts at -1 and is incremented before each insertRow, so the five
				// form rows take indices 0 to 4.
				int row = -1;
				row++;
				layout.insertRow(row, -2);
				content.add(new JLabel(_host.getResourceBundle().
						getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportIcon")), new TableLayoutConstraints(0, row));
				_icon = new JComboBox(PreviewViewport.ViewportIcon.values());
				_icon.setSelectedItem(viewport.getIcon());
				content.add(_icon, new TableLayoutConstraints(1, row));

				row++;
				layout.insertRow(row, -2);
				content.add(new JLabel(_host.getResourceBundle().
						getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportWidth")), new TableLayoutConstraints(0, row));
				_width = new RestrictedTextField(false);
				// Only digits can be typed, so parsing can fail only on empty text or on a number
				// too large for an int.
				_width.setAllowedCharset("0123456789");
				_width.setText(String.valueOf(viewport.getWidth()));
				_width.getDocument().addDocumentListener(this);
				content.add(_width, new TableLayoutConstraints(1, row));

				row++;
				layout.insertRow(row, -2);
				content.add(new JLabel(_host.getResourceBundle().
						getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportHeight")), new TableLayoutConstraints(0, row));
				_height = new RestrictedTextField(false);
				_height.setText(String.valueOf(viewport.getHeight()));
				_height.setAllowedCharset("0123456789");
				_height.getDocument().addDocumentListener(this);
				content.add(_height, new TableLayoutConstraints(1, row));

				row++;
				layout.insertRow(row, -2);
				content.add(new JLabel(_host.getResourceBundle().
						getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportScaling")), new TableLayoutConstraints(0, row));
				_scaling = new RestrictedTextField(false);
				_scaling.setText(String.valueOf(viewport.getScaling()));
				_scaling.setAllowedCharset("0123456789");
				_scaling.getDocument().addDocumentListener(this);
				content.add(_scaling, new TableLayoutConstraints(1, row));

				row++;
				layout.insertRow(row, -2);
				content.add(new JLabel(_host.getResourceBundle().
						getString("fs-resource.fs.admin.gui.ProjectOptions_PreviewViewportTemplateSet")), new TableLayoutConstraints(0, row));
				_templateSet = new JComboBox(_project.getTemplateSets().toArray());
				// Template sets are shown by UID instead of by their toString form.
				_templateSet.setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
						if (value instanceof TemplateSet) {
							setText(((TemplateSet) value).getUid());
						}
						return this;
					}
				});
				_templateSet.setSelectedItem(viewport.getTemplateSet());
				content.add(_templateSet, new TableLayoutConstraints(1, row));

				contentPanel.add(content, BorderLayout.CENTER);

				JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
				btnPanel.setOpaque(false);
				_ok = new FsButton(_host.getResourceBundle().getString("global_OK"));
				_ok.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The OK button is enabled only while checkInput finds all three numbers
						// valid, so the parseInt calls here succeed when it is pressed.
						_result = true;

						_viewport.setIcon((PreviewViewport.ViewportIcon)_icon.getSelectedItem());
						_viewport.setWidth(Integer.parseInt(_width.getText()));
						_viewport.setHeight(Integer.parseInt(_height.getText()));
						_viewport.setScaling(Integer.parseInt(_scaling.getText()));
						_viewport.setTemplateSet((TemplateSet)_templateSet.getSelectedItem());

						EditPreviewViewport.this.setVisible(false);
					}
				});
				btnPanel.add(_ok);
				JButton cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
				cancelBtn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						EditPreviewViewport.this.setVisible(false);
					}
				});
				btnPanel.add(cancelBtn);
				contentPanel.add(btnPanel, BorderLayout.SOUTH);

				pack();
				setSize(300, 250);
				GuiUtil.centerWindow(this, PreviewViewportsPanel.this);
			}

			/**
			 * Validates the initial values first, so the OK button's state matches them, then
			 * shows the dialog. _result is read after setVisible(true) returns and is true only if
			 * OK was pressed.
			 */
			public boolean getResult() {
				checkInput();
				setVisible(true);
				return _result;
			}

			private void checkInput() {
				boolean valid = true;
				try {
					int width = Integer.parseInt(_width.getText());
					int height = Integer.parseInt(_height.getText());
					int scaling = Integer.parseInt(_scaling.getText());
					// Width and height must be positive, and scaling must be between 1 and 100.
					// For example, 1280/720/150 is rejected for scaling, 0 width is rejected, and
					// an empty or overflowing field such as "99999999999" fails to parse and is
					// rejected.
					valid = (width > 0) && (height > 0) && (scaling > 0) && (scaling <= 100);
				} catch (NumberFormatException ignored) {
					// empty or out-of-range numbers cannot be applied
					valid = false;
				}
				_ok.setEnabled(valid);
			}

			/**
			 * Every insert, removal or attribute change in the width, height or scaling fields
			 * re-runs the validation and updates the OK button.
			 */
			public void insertUpdate(DocumentEvent e) {
				checkInput();
			}

			public void removeUpdate(DocumentEvent e) {
				checkInput();
			}

			public void changedUpdate(DocumentEvent e) {
				checkInput();
			}
		}
	}
}
