/*
 * Swing navigation view for working on one package from the package pool, built as a register of
 * four cards: toolbar and package properties, the package content tree, and two lists of missing
 * references. Model changes reach onModelChange, are forwarded to a ModelChangeDispatcher that
 * getModelTypes enrolled, and end in modelChanged. modelChanged stores the model and, on the event
 * dispatch thread, rebuilds the properties panel and tree when the package differs, refreshes the
 * tree, then calls update for the label, button states and reference lists. Toolbar buttons and
 * reference handlers act by sending PackagePoolEvents through an ActionProcessor or by opening
 * package dialogs.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntriesTree;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeRenderer;
import de.galbevo.firstspirit.client.gui.navigation.ppool.InfoPanels;
import de.galbevo.firstspirit.client.gui.navigation.ppool.TreeColumnTableComponent;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree.PackagePoolEntryTreeModel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree.PackagePoolReferencesStateCellRenderer;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree.PackagePoolStoreRootTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree.PackagePoolTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportPanel;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.register.JRegister;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.service.ppool.gui.ChoosePackageDialog;
import de.galbevo.firstspirit.service.ppool.gui.EditPackageDialog;
import de.galbevo.firstspirit.service.ppool.gui.PackageDialog;
import de.galbevo.firstspirit.service.ppool.gui.PublishPackageDialog;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PPoolNavigationPanel extends JRegister implements ModelChangeListener {

	/**
	 * Used only as the category argument of the Logging calls in this class.
	 */
	private static final Class<PPoolNavigationPanel> LOGGER = PPoolNavigationPanel.class;
	private final ActionProcessor _actionProcessor;
	private final GuiHost _host;
	private SpecialistsBroker _broker;
	private ModelChangeDispatcher _modelChangeDispatcher;

	private ToolButton _openPackageBtn;
	private ToolButton _discardPackageBtn;
	private ToolButton _refreshPackageBtn;
	private ToolButton _createVersionBtn;
	private ToolButton _publishPackage;

	private PPoolReferencesListProvider _ownPackReferencesListProvider;
	private PPoolReferencesListProvider _dependantPackReferencesListProvider;

	private JComponent _ownPackReferencesComp;
	private JComponent _dependantPackReferencesComp;

	/**
	 * The currently loaded package model, or null when none is loaded; modelChanged writes it on
	 * the calling thread, while button actions, renderers, handlers and tree callbacks read it
	 * later.
	 */
	private PackagePoolCreationModel _packageModel;

	private PackagePropertiesPanel _packageInfoPanel;
	private JPanel _noPackagePanel;
	private JPanel _packagePropertiesRegisterPanel;
	private JPanel _treeComp;
	private JLabel _packageNameLabel;
	private PackagePoolEntryTreeModel _treeModel;
	/**
	 * The tree and its model exist only while a package is shown: modelChanged creates both on
	 * arrival at a package and nulls both on leaving one.
	 */
	private ContentEntriesTree<PackagePoolEntryTreeModel> _tree;
	private TreeColumnTableComponent _treeEntriesComponent;

	/**
	 * Registers with the action processor and adds the four cards with weights 0.2, 0.325, 0.2375
	 * and 0.2375, which add up to 1; each card builds its component lazily in getComponent or
	 * getCardHeaderComponent.
	 */
	public PPoolNavigationPanel(ActionProcessor actionProcessor, final GuiHost host) {
		super();

		_actionProcessor = actionProcessor;
		_host = host;
		_broker = GuiHostDelegatingSpecialistsBroker.from(_host);
		_modelChangeDispatcher = new ModelChangeDispatcher();

		actionProcessor.register(this);

		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(boolean slideOutActive) {
				return IconLibrary.navigationCardSearchSettingsActive;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				return PPoolNavigationPanel.this.createToolbarPanel();
			}

			@Override
			public String getText() {
				return "";
			}

			@Override
			public JComponent getComponent() {
				// Built once and cached, because initPackageInfoPanel and modelChanged later swap
				// the content of this same panel between the no-package panel and the properties
				// panel.
				if (_packagePropertiesRegisterPanel == null) {
					_packagePropertiesRegisterPanel = createPackagePropertiesRegisterPanel();
				}
				return _packagePropertiesRegisterPanel;
			}
		}, 0.2f);

		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(boolean slideOutActive) {
				return IconLibrary.navigationCardSearchResultsActive;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				return null;
			}

			@Override
			public String getText() {
				// Unlike the other cards, this title comes from the host resource bundle rather
				// than the LocalizationAgent.
				return host.getResourceBundle().getString("fs-resource.fs.client.gui.feature.FeatureTransportPanel.FeatureContentLabel");
			}

			@Override
			public JComponent getComponent() {
				if (_treeComp == null) {
					_treeComp = new JPanel(new BorderLayout());
					_treeComp.setBorder(new EmptyBorder(5, 5, 0, 0));
				}
				return _treeComp;
			}
		}, 0.325f);


		// register card for own package references
		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(boolean slideOutActive) {
				return null;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				// The header must be built only once: a second call would replace the list
				// provider whose select-all checkbox is already in the first header, and update
				// would then work on the wrong provider.
				assert (_ownPackReferencesListProvider == null) : "unexpected multiple call";

				// Adds the chosen elements to the loaded package by sending an addToPackage event
				// with their pool nodes; when no package is loaded the elements are dropped
				// without notice.
				final UnaryProcedure<Collection<IDProvider>> addRefsHandler = new UnaryProcedure<Collection<IDProvider>>() {
					@Override
					public void invoke(Collection<IDProvider> elementsToAdd) {
						if (_packageModel != null) {
							Package pck = _packageModel.getPackage();
							// Dispatches through the ActionProcessor found by LookUp, not the one
							// given to the constructor.
							ActionProcessor dispatcher = LookUp.getNotNull(ActionProcessor.class);
							dispatcher.process(PackagePoolEvents.addToPackage(pck, PPoolUtil.getPoolNodes(elementsToAdd)));
						}
					}
				};

				_ownPackReferencesListProvider = new PPoolReferencesListProvider(_broker,
						_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolReferencesPanel.OwnPackRefs"), false, addRefsHandler);

				// The card header is just the provider's select-all checkbox, wrapped by
				// FeatureTransportPanel.initCheckBoxHeader.
				return FeatureTransportPanel.initCheckBoxHeader(_ownPackReferencesListProvider.getSelectAllJCb());
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public JComponent getComponent() {
				if (_ownPackReferencesComp == null) {
					_ownPackReferencesComp = new JPanel(new BorderLayout());
					_ownPackReferencesComp.setBorder(new EmptyBorder(5, 5, 0, 0));
				}
				return _ownPackReferencesComp;
			}
		}, 0.2375f);

		// register card for dependant package references
		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(boolean slideOutActive) {
				return null;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				assert (_dependantPackReferencesListProvider == null) : "unexpected multiple call";

				// Dependent references go to the template package of the loaded content package,
				// not to the loaded package itself.
				final UnaryProcedure<Collection<IDProvider>> addDependantRefsHandler = new UnaryProcedure<Collection<IDProvider>>() {
					@Override
					public void invoke(Collection<IDProvider> elementsToAdd) {
						if (_packageModel != null) {
							Package pck = _packageModel.getPackage();
							// If the loaded package is not a content package, or it has no
							// template package, the handler does nothing; for example, with a
							// template package loaded, adding dependent references has no effect.
							if (pck.getPackageType() == Package.Type.CONTENT) {
								TemplatePackage tPck = ((ContentPackage) pck).getTemplatePackage();
								if (tPck != null) {
									ActionProcessor dispatcher = LookUp.getNotNull(ActionProcessor.class);
									dispatcher.process(PackagePoolEvents.addToPackage(tPck, PPoolUtil.getPoolNodes(elementsToAdd)));
								}
							}

						}
					}
				};

				_dependantPackReferencesListProvider = new PPoolReferencesListProvider(_broker,
						_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolReferencesPanel.DependantPackRefs"), false, addDependantRefsHandler);

				return FeatureTransportPanel.initCheckBoxHeader(_dependantPackReferencesListProvider.getSelectAllJCb());
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public JComponent getComponent() {
				if (_dependantPackReferencesComp == null) {
					_dependantPackReferencesComp = new JPanel(new BorderLayout());
					_dependantPackReferencesComp.setBorder(new EmptyBorder(5, 5, 0, 0));
				}
				return _dependantPackReferencesComp;
			}
		}, 0.2375f);
	}

	/**
	 * Builds the header row of the first card: the package name label, glue, then the open,
	 * create-version, refresh, discard and publish buttons. It runs only when the card asks for
	 * its header, which is why update null-checks the label and every button.
	 */
	private JPanel createToolbarPanel() {
		JPanel toolbarPanel = new JPanel();
		toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.LINE_AXIS));

		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		_packageNameLabel = InfoPanels.createLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_NoPackageLoaded2"));
		Font font = _packageNameLabel.getFont();
		font = font.deriveFont(Font.BOLD);
		// The font is made bold first and then one point smaller, so a 12 pt label font becomes 11
		// pt bold.
		_packageNameLabel.setFont(font.deriveFont(font.getSize() - 1f));
		_packageNameLabel.setIcon(IconLibrary.navigationCardSearchSettingsActive);
		toolbarPanel.add(_packageNameLabel);

		// The glue takes the free width, pushing the buttons to the right end of the row.
		toolbarPanel.add(Box.createGlue());

		// create open package from pool button
		_openPackageBtn = new ToolButton.Builder()
				.action(new AbstractAction() {

					public void actionPerformed(ActionEvent e) {
						// If no RequestOperation is available, the click does nothing.
						final RequestOperation requestOperation = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
						if (requestOperation != null) {
							final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

							requestOperation.setKind(RequestOperation.Kind.QUESTION);
							final RequestOperation.Answer create = requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_Create"));
							final RequestOperation.Answer load = requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_Load"));
							requestOperation.addCancel();
							RequestOperation.Answer result = requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_CreateOrLoadMsg"));

							Package pack = null;
							// Answers are matched by identity with the objects returned from
							// addAnswer; cancel, or any other result, leaves pack null so nothing
							// is edited.
							if (result == create) {
								pack = PackageDialog.createPackage(_host.getMasterFrame(), _broker);
							} else if (result == load) {
								final ServicesBroker servicesBroker = _broker.requireSpecialist(ServicesBroker.TYPE);
								final PackageManager packageService = servicesBroker.getService(PackageManager.class);
								ChoosePackageDialog choosePackageDialog = new ChoosePackageDialog(_host.getMasterFrame(), _broker, _host.getProject(), packageService);
								pack = choosePackageDialog.getResult();
							}
							// edit the created or loaded package, if any
							if (pack != null) {
								Logging.logDebug("editing package '" + pack + '\'', LOGGER);
								// The panel does not show the package directly; it sends an
								// editPackage event and reacts only when the resulting model
								// change arrives through onModelChange.
								_actionProcessor.process(PackagePoolEvents.editPackage(pack));
							}
						}
					}
				})
				.icon(IconLibrary.getIcon("ppool/ppool_new"))
				.hover(new OverlayIcon(IconLibrary.getIcon("feature/bg_hover"), IconLibrary.getIcon("ppool/ppool_new")))
				.pressed(new OverlayIcon(IconLibrary.getIcon("feature/bg_pressed"), IconLibrary.getIcon("ppool/ppool_new_pressed")))
				.disabled(IconLibrary.getIcon("feature/ppool/ppool_new_inactive"))
				.tooltip(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_CreateLoadPackage"))
				.build();
		toolbarPanel.add(_openPackageBtn);

		// create new version button
		_createVersionBtn =
				new ToolButton.Builder()
						.action(new AbstractAction() {

							public void actionPerformed(ActionEvent e) {
								// Reads _packageModel without a null check; update enables this
								// button only when a model with start nodes is present.
								final Package toEdit = _packageModel.getPackage();
								try {
									// Takes the lock only when the package is not yet locked; the
									// finally block releases it whenever the package is locked
									// once the dialog constructor has returned or failed,
									// including a lock that existed before the click.
									if (!toEdit.isLocked()) {
										toEdit.lock();
									}

									final ServicesBroker servicesBroker = _broker.requireSpecialist(ServicesBroker.TYPE);
									final PackageManager packageService = servicesBroker.getService(PackageManager.class);
									new EditPackageDialog(_host.getMasterFrame(), toEdit, _host, packageService);
								} catch (LockException ex) {
									Logging.logError("error locking packge - package '" + toEdit.getName() + "' already locked by '" + ex.getUserLoginName() + '\'', LOGGER);
									CMSDialog.showErrorDialog(_host.getMasterFrame(),
											_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.PackageDialog.PackageLockedMsg", ex.getUserLoginName()));
								} finally {
									if (toEdit.isLocked()) {
										toEdit.unlock();
									}
								}

							}
						})
						.icon(IconLibrary.getIcon("feature/feature_export"))
						.hover(new OverlayIcon(IconLibrary.getIcon("feature/bg_hover"), IconLibrary.getIcon("feature/feature_export")))
						.pressed(new OverlayIcon(IconLibrary.getIcon("feature/bg_pressed"), IconLibrary.getIcon("feature/feature_export_pressed")))
						.disabled(IconLibrary.getIcon("feature/feature_export_disabled"))
						.tooltip(localizationAgent.getMessage("firstspirit.gui.client.packagepool.EditPackageContentDialog.CreateVersion"))
						.build();
		// Starts disabled; update enables it once a package with start nodes is loaded.
		_createVersionBtn.setEnabled(false);
		toolbarPanel.add(_createVersionBtn);

		// create refresh button
		_refreshPackageBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						// The refresh event carries no package, so it applies to whatever package
						// is being edited.
						_actionProcessor.process(PackagePoolEvents.refreshPackage());
					}
				})
				.icon(IconLibrary.getIcon("ppool/ppool_reload"))
				.hover(new OverlayIcon(IconLibrary.getIcon("feature/bg_hover"), IconLibrary.getIcon("ppool/ppool_reload")))
				.pressed(new OverlayIcon(IconLibrary.getIcon("feature/bg_pressed"), IconLibrary.getIcon("ppool/ppool_reload_pressed")))
				.disabled(IconLibrary.getIcon("ppool/ppool_reload_inactive"))
				.tooltip(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_RefreshPackage"))
				.build();
		_refreshPackageBtn.setEnabled(false);
		toolbarPanel.add(_refreshPackageBtn);

		// create discard package button
		_discardPackageBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						int res = CMSDialog.showYesNoDialog
								(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_DiscardPackage"),
										localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_DiscardPackageMsg"));
						// Only an explicit YES sends the discard event; any other dialog result
						// leaves the package open.
						if (res == CMSDialog.YES) {
							_actionProcessor.process(PackagePoolEvents.discardPackageEdit());
						}
					}
				})
				.icon(IconLibrary.getIcon("ppool/ppool_close"))
				.hover(new OverlayIcon(IconLibrary.getIcon("feature/bg_hover"), IconLibrary.getIcon("ppool/ppool_close")))
				.pressed(new OverlayIcon(IconLibrary.getIcon("feature/bg_pressed"), IconLibrary.getIcon("ppool/ppool_close_pressed")))
				.disabled(IconLibrary.getIcon("ppool/ppool_close_inactive"))
				.tooltip(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_DiscardPackage"))
				.build();
		_discardPackageBtn.setEnabled(false);
		toolbarPanel.add(_discardPackageBtn);

		// add separator
		toolbarPanel.add(new JLabel(IconLibrary.getIcon("feature/splitter")));

		// create publish package button
		_publishPackage = new ToolButton.Builder()
				.action(new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						// Guards against no loaded package, because this button is not disabled
						// when it is created and stays enabled until update first runs.
						final Package pck = _packageModel != null ? _packageModel.getPackage() : null;
						if (pck != null) {
							new PublishPackageDialog(_host.getMasterFrame(), _host, _broker.requireSpecialist(ServicesBroker.TYPE).getService(PackageManager.class), pck);
						}
					}
				})
				.icon(IconLibrary.getIcon("ppool/ppool_install"))
				.hover(new OverlayIcon(IconLibrary.getIcon("feature/bg_hover"), IconLibrary.getIcon("ppool/ppool_install")))
				.pressed(new OverlayIcon(IconLibrary.getIcon("feature/bg_pressed"), IconLibrary.getIcon("ppool/ppool_install_pressed")))
				.disabled(IconLibrary.getIcon("ppool/ppool_install_inactive"))
				.tooltip(localizationAgent.getMessage("firstspirit.gui.client.packagepool.PublishPackageDialog.Publish"))
				.build();
		toolbarPanel.add(_publishPackage);

		return toolbarPanel;
	}

	/**
	 * Creates and returns the panel of the package properties card, initially showing the no-package panel.
	 *
	 * @return the panel of the package properties card
	 */
	private JPanel createPackagePropertiesRegisterPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		JPanel outerBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		outerBtnPanel.setBackground(new Color(0xf9f9f9));
		outerBtnPanel.setOpaque(true);
		outerBtnPanel.setBorder(new CustomLineBorder(0, 0, 1, 0));

		panel.add(getNoPackagePanel(), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Lazily builds and caches the centred message shown when no package is loaded.
	 * initPackageInfoPanel clears the cache, so the next call after a package closes builds a
	 * fresh panel.
	 */
	private JPanel getNoPackagePanel() {
		if (_noPackagePanel == null) {
			JPanel noFeaturePanel = new JPanel(new GridBagLayout());
			GridBagConstraints constraint = new GridBagConstraints();
			constraint.anchor = GridBagConstraints.CENTER;
			constraint.fill = GridBagConstraints.NONE;
			constraint.weightx = 0.0;
			constraint.weighty = 0.0;
			constraint.gridx = 0;
			constraint.gridy = 0;
			JPanel labels = new JPanel();
			labels.setLayout(new BoxLayout(labels, BoxLayout.PAGE_AXIS));
			{
				JPanel firstLabel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				JLabel noFeatureLabel = new JLabel(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_NoPackageLoaded"), SwingConstants.CENTER);
				Font font = noFeatureLabel.getFont();
				// Here the font is made one point smaller first and then bold, which gives the
				// same result as in the toolbar label.
				font = font.deriveFont(font.getSize() - 1f);
				noFeatureLabel.setFont(font.deriveFont(Font.BOLD));
				firstLabel.add(noFeatureLabel);
				labels.add(firstLabel);
			}
			{
				JPanel secondLabel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				UnderlinedLabel linkLabel = new UnderlinedLabel(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_CreateLoadPackage"));
				Font font = linkLabel.getFont();
				font = font.deriveFont(font.getSize() - 1f);
				linkLabel.setFont(font.deriveFont(Font.BOLD));
				linkLabel.setForeground(FsColors.Generic.BLACKBERRY);
				linkLabel.setHorizontalAlignment(SwingConstants.CENTER);

				linkLabel.addClickListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Clicking the link runs the same create-or-load flow as the toolbar
						// button. This relies on createToolbarPanel having already set
						// _openPackageBtn.
						_openPackageBtn.doClick();
					}
				});
				secondLabel.add(linkLabel);
				labels.add(secondLabel);
			}
			noFeaturePanel.add(labels, constraint);
			_noPackagePanel = noFeaturePanel;
		}
		return _noPackagePanel;
	}

	/**
	 * The new model is stored immediately, while all GUI work is posted to the event dispatch
	 * thread. The previous model is captured first, so the posted runnable can tell a package
	 * switch from a repeated notice for the same package.
	 */
	private void modelChanged(final PackagePoolCreationModel model) {
		final PackagePoolCreationModel lastPackage = this._packageModel;
		this._packageModel = model;

		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				// For an equal model, the panels and tree are kept and only the refresh below and
				// update run.
				if (!Objects.equal(lastPackage, model)) {
					// Leaving a package closes the view; arriving at a package then builds the
					// properties panel and a new tree, so a switch from one package to another
					// rebuilds both for the new package.
					if (lastPackage != null) {
						// Puts the no-package panel back in place of the properties panel, so a
						// later arrival rebuilds the properties panel through
						// initPackageInfoPanel.
						if (_packageInfoPanel != null) {
							_packagePropertiesRegisterPanel.remove(_packageInfoPanel);
							_packageInfoPanel = null;

							_packagePropertiesRegisterPanel.add(getNoPackagePanel(), BorderLayout.CENTER);
							_packagePropertiesRegisterPanel.revalidate();
						}

						if (_tree != null) {
							// Removes the only child of the tree card, the tree table component
							// added below for the previous package.
							_treeComp.remove(0);
							_tree = null;
							_treeModel = null;
							_treeComp.invalidate();
							_treeComp.repaint();
						}
					}
					if (model != null) {
						// After a switch, the block above has already nulled the info panel, so a
						// fresh one is built for the new model.
						if (_packageInfoPanel == null) {
							initPackageInfoPanel(model);
						}

						// A new tree model and tree are made for each package; nothing is carried
						// over from the previous one.
						_treeModel = new PackagePoolEntryTreeModel(_host.getUserService(), GuiHostDelegatingSpecialistsBroker.from(PPoolNavigationPanel.this._host));
						_tree = new ContentEntriesTree<PackagePoolEntryTreeModel>(_treeModel, new ContentEntryTreeRenderer(_host, new UnaryFunction<Boolean, ContentEntryTreeNode>() {
							@Override
							public Boolean invoke(ContentEntryTreeNode parameter) {
								IDProvider element = parameter.getElement();

								// Marks start root nodes in the renderer by asking _packageModel
								// at paint time, so the result follows the latest model rather
								// than the one captured here.
								return _packageModel != null &&
										_packageModel.isStartRootNode(element);
							}
						}) {
							@Override
							protected AccessTreeCellRenderer.TreeCellRenderParameter getRenderParams(final IDProvider element, final boolean selected) {
								final AccessTreeCellRenderer.TreeCellRenderParameter renderParams = super.getRenderParams(
										element, selected);
								// Elements the model reports as missing are drawn in the changed
								// state.
								renderParams.setChanged(_packageModel != null &&
										_packageModel.isMissing(element));
								return renderParams;
							}
						});
						// Single selection keeps the listener's use of e.getPath() to one node.
						_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
						_tree.addTreeSelectionListener(new TreeSelectionListener() {
							@Override
							public void valueChanged(final TreeSelectionEvent e) {
								TreePath path = e.getPath();
								final PackagePoolTreeNode treeNode = (PackagePoolTreeNode) path.getLastPathComponent();
								final IDProvider element = treeNode.getElement();
								// Store root nodes and nodes without an element are ignored; any
								// other selected element is opened in the client through
								// ClientUtil.show.
								if (element != null && !(treeNode instanceof PackagePoolStoreRootTreeNode)) {
									ClientUtil.show(_host.getGuiStoreElement(element)).actionProcessor(_actionProcessor).execute();
								}
							}
						});

						final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);

						_treeEntriesComponent = new TreeColumnTableComponent(_tree, broker,
								getTreeTableColumnsConfigurator(broker, _packageModel));
						_treeComp.add(_treeEntriesComponent, BorderLayout.CENTER);
						_treeComp.revalidate();
					}
				}

				// Runs for every change, including an equal model: it pushes the current
				// _packageModel into the tree, refreshes the table, and expands the root if it is
				// collapsed so the entries stay visible.
				if (_treeModel != null) {
					_treeModel.update(_packageModel);
					_treeEntriesComponent.refresh();

					TreePath rootPath = new TreePath(_treeModel.getRoot());
					if (_tree.isCollapsed(rootPath)) {
						_tree.expandPath(rootPath);
					}
				}

				// The label, buttons and reference lists follow the captured model, which is null
				// when the package was closed.
				PPoolNavigationPanel.this.update(model);
			}
		});
	}

	/**
	 * Supplies the tree table's per-row behaviour. The broker and package model are captured once,
	 * so these callbacks keep using the model that was current when the tree was built.
	 */
	private static TreeColumnTableComponent.TreeTableColumnsConfigurator getTreeTableColumnsConfigurator(
			final SpecialistsBroker broker, final PackagePoolCreationModel packageModel) {
		return new TreeColumnTableComponent.TreeTableColumnsConfigurator() {

			@Override
			public UnaryFunction<IDProvider, Object> getFlyoutElementProvider() {
				return new UnaryFunction<IDProvider, Object>() {
					@Override
					public IDProvider invoke(Object value) {
						// Only non-root pool nodes get a flyout element; store roots and any other
						// value give null.
						if (value instanceof PackagePoolTreeNode
								&& !(value instanceof PackagePoolStoreRootTreeNode)) {
							PackagePoolTreeNode node = (PackagePoolTreeNode) value;
							return node.getElement();
						}
						return null;
					}
				};
			}

			@Override
			public JComponent createFlyoutComponent(Runnable closeFlyoutCallback, ContentEntryTreeNode treeNode) {
				PackagePoolTreeNode node = (PackagePoolTreeNode) treeNode;
				// Assumes the table only passes nodes accepted by the flyout element provider,
				// since it casts to PackagePoolTreeNode.
				return new PPoolFlyoutPanel(broker, packageModel, node.getElement(), closeFlyoutCallback);
			}

			@Override
			public UnaryProcedure<IDProvider> getOpenGraphHandler() {
				return new UnaryProcedure<IDProvider>() {
					@Override
					public void invoke(IDProvider element) {
						ActionProcessor dispatcher = LookUp.getNotNull(ActionProcessor.class);
						// Opens the element's graph in the context of the captured model's
						// package, dispatched through the ActionProcessor found by LookUp.
						dispatcher.process(PackagePoolEvents.openGraph(element, packageModel.getPackage()));
					}
				};
			}

			@Override
			public UnaryFunction<IDProvider, Object> getOpenGraphElementProvider() {
				return new UnaryFunction<IDProvider, Object>() {
					@Override
					public IDProvider invoke(Object value) {
						// Store roots give null; every other value is cast to PackagePoolTreeNode
						// and yields its element.
						if (!(value instanceof PackagePoolStoreRootTreeNode)) {
							PackagePoolTreeNode node = (PackagePoolTreeNode) value;
							return node.getElement();
						}
						return null;
					}
				};
			}

			@Override
			public TableCellRenderer getReferencesCellRenderer() {
				return new PackagePoolReferencesStateCellRenderer(broker, packageModel);
			}

			@Override
			public UnaryFunction<IDProvider, Object> getRemoveElementProvider() {
				return new UnaryFunction<IDProvider, Object>() {
					@Override
					public IDProvider invoke(Object value) {
						if (value instanceof PackagePoolTreeNode) {
							PackagePoolTreeNode node = (PackagePoolTreeNode) value;
							IDProvider element = node.getElement();

							// An element can be removed only if it is a start root of the package
							// and PPoolUtil finds the element's project user authorised for the
							// package; everything else gives null.
							if (packageModel.isStartRootNode(element)
									&& PPoolUtil.isAuthorisedUser(packageModel.getPackage(), element.getProject().getUserService())) {
								return element;
							}
						}
						return null;
					}
				};
			}
		};
	}

	/**
	 * Brings the toolbar and reference cards in line with the given model, where null means no
	 * package. It runs on the event dispatch thread from modelChanged.
	 */
	private void update(final PackagePoolCreationModel model) {
		if (_packageNameLabel != null) {
			_packageNameLabel.setText(model != null ? model.getPackage().getName() : _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.packages.PPoolNavigationPanel_NoPackageLoaded2"));
		}

		if (_refreshPackageBtn != null) {_refreshPackageBtn.setEnabled(model != null);}
		if (_discardPackageBtn != null) {_discardPackageBtn.setEnabled(model != null);}
		// Create-version and publish also need at least one minimized start node id: a loaded
		// package with none has refresh and discard enabled but these two disabled.
		if (_createVersionBtn != null) {_createVersionBtn.setEnabled(model != null && !model.getMinimizedStartNodeIds().isEmpty());}
		if (_publishPackage != null) {_publishPackage.setEnabled(model != null && !model.getMinimizedStartNodeIds().isEmpty());}

		// prepare references data (if available) or clear retrieved references (otherwise)
		if (model == null) {
			// deactivate intake actions
			final JCheckBox essentialCheckBox = _ownPackReferencesListProvider.getSelectAllJCb();
			essentialCheckBox.setEnabled(false);

			// Clears the lists and detaches their components, but only when the card component
			// exists; the providers were built with the headers.
			if (_ownPackReferencesComp != null) {
				_ownPackReferencesListProvider.clear();
				_ownPackReferencesComp.remove(_ownPackReferencesListProvider.getComponent());
				_ownPackReferencesComp.repaint();
			}

			final JCheckBox optionalCheckBox = _dependantPackReferencesListProvider.getSelectAllJCb();
			optionalCheckBox.setEnabled(false);
			if (_dependantPackReferencesComp != null) {
				_dependantPackReferencesListProvider.clear();
				_dependantPackReferencesComp.remove(_dependantPackReferencesListProvider.getComponent());
				_dependantPackReferencesComp.repaint();
			}
		}
		else {
			// Re-attaches the list components that were detached when the previous package closed.
			if (_ownPackReferencesComp != null) {
				_ownPackReferencesComp.add(_ownPackReferencesListProvider.getComponent());
				_ownPackReferencesComp.repaint();
			}

			if (_dependantPackReferencesComp != null) {
				_dependantPackReferencesComp.add(_dependantPackReferencesListProvider.getComponent());
				_dependantPackReferencesComp.repaint();
			}

			// The properties panel is updated at once, while the missing references are loaded in
			// the runnable below and passed to it later.
			getPackagePropertiesPanel(model).update(model);

			GuiUtil.execute(new Runnable() {
				@Override
				public void run() {
					// The key holds the references for the package's own list and the value those
					// for the dependent list; their handlers add to the loaded package and to its
					// template package.
					final Pair<Collection<PackagePoolReferencesModel.PackagePoolReference>,
							Collection<PackagePoolReferencesModel.PackagePoolReference>> missingReferences = model.getMissingReferences();
					getPackagePropertiesPanel(model).updateReferences(missingReferences);

					// Sorting works on copies, so the collections held by the pair are left
					// unchanged.
					final List<PackagePoolReferencesModel.PackagePoolReference> essentialRefs = new ArrayList<PackagePoolReferencesModel.PackagePoolReference>(missingReferences.getKey());
					final List<PackagePoolReferencesModel.PackagePoolReference> optionalRefs = new ArrayList<PackagePoolReferencesModel.PackagePoolReference>(missingReferences.getValue());

					Collections.sort(essentialRefs, PackagePoolReferencesModel.PackagePoolReference.COMPARATOR);
					Collections.sort(optionalRefs, PackagePoolReferencesModel.PackagePoolReference.COMPARATOR);

					// Checkbox state is posted to the event dispatch thread, while setRefs below
					// is called directly from this runnable.
					EventDispatchThreadHelper.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Select-all is enabled only when its list has entries; for example,
							// no missing own references leaves that checkbox disabled.
							_ownPackReferencesListProvider.getSelectAllJCb().setEnabled(!essentialRefs.isEmpty());
							_dependantPackReferencesListProvider.getSelectAllJCb().setEnabled(!optionalRefs.isEmpty());
						}
					});

					_ownPackReferencesListProvider.setRefs(essentialRefs);
					_dependantPackReferencesListProvider.setRefs(optionalRefs);
				}
			});
		}
	}

	/**
	 * Replaces the no-package panel with the properties panel and drops the cached no-package
	 * panel, so getNoPackagePanel builds a new one the next time it is needed.
	 */
	private void initPackageInfoPanel(PackagePoolCreationModel model) {
		if (_noPackagePanel != null) {
			_packagePropertiesRegisterPanel.remove(_noPackagePanel);
			_noPackagePanel = null;
		}
		_packagePropertiesRegisterPanel.add(getPackagePropertiesPanel(model));
		_packagePropertiesRegisterPanel.repaint();
	}

	/**
	 * Lazily creates the properties panel; the model argument is used only on that first creation,
	 * and later calls return the cached panel whatever model they pass.
	 */
	private PackagePropertiesPanel getPackagePropertiesPanel(PackagePoolCreationModel model) {
		if (_packageInfoPanel == null) {
			_packageInfoPanel = new PackagePropertiesPanel(_broker, model);
		}
		return _packageInfoPanel;
	}

	@Override
	public Collection<ModelType> getModelTypes() {
		PackagePoolHandler.enrolForDispatch(
				_modelChangeDispatcher, new ModelChangeReceiver<PackagePoolCreationModel>() {
					@Override
					public void onModelChange(ActionProcess process, PackagePoolCreationModel model) {
						modelChanged(model);
					}
				});

		return _modelChangeDispatcher.getModelTypes();
	}

	@Override
	public void onModelChange(ActionProcess process, ModelChangeEvent event) {
		// Hands every event to the dispatcher, which passes it on to the receiver that
		// getModelTypes enrolled.
		_modelChangeDispatcher.onModelChange(process, event);
	}
}
