/*
 * Swing panel for putting together a feature: a register with four cards shows a toolbar with
 * feature info, a tree of the feature's entries, and lists of essential and optional missing
 * references. Toolbar buttons, clickable labels, drag and drop and tree selection turn user
 * actions into FeatureTransportEvents and pass them to the ActionProcessor. Model updates come
 * back through onModelChange into a ModelChangeDispatcher. Its receiver stores the new
 * FeatureCreationModel and then, on the event dispatch thread, builds or tears down the tree and
 * info panel and calls update to refresh buttons and reference lists. Missing references are
 * computed by a SwingWorker off the event thread.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.LookUp;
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
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.HistoricalGuiHostProvider;
import de.galbevo.firstspirit.client.HistoricalGuiHostProviderImpl;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntriesTree;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeRenderer;
import de.galbevo.firstspirit.client.gui.navigation.ppool.InfoPanels;
import de.galbevo.firstspirit.client.gui.navigation.ppool.TreeColumnTableComponent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.register.JRegister;
import de.galbevo.firstspirit.client.ui.register.RegisterCardConfiguration;
import de.galbevo.firstspirit.client.ui.register.RegisterCardTitle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.ListInputDialog;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.feature.FeatureModel.FeatureReference;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.jxlayer.JXLayer;

/**
 * Liste von Elementen, die in einen Feature Container gepackt werden sollen.
 */
public class FeatureTransportPanel extends JRegister implements ModelChangeListener {

	/**
	 * Pattern for the timestamp part of the suggested zip file name built by getTargetFileName; it
	 * is one instance shared by all panels.
	 */
	private static final SimpleDateFormat TARGET_FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Receives every event forwarded by onModelChange; the receiver enrolled in getModelTypes
	 * reacts to FeatureCreationModel changes.
	 */
	private final ModelChangeDispatcher _modelChangeDispatcher;
	private final ActionProcessor _actionProcessor;
	private final GuiHost _host;

	/**
	 * Container of the entries card, created lazily by that card's getComponent; the tree table is
	 * added to it when a feature arrives and removed when the feature goes away.
	 */
	private JComponent _treeComp;
	/**
	 * Null while no feature is loaded; created together with _tree when the first feature arrives,
	 * and cleared together with it when the feature changes.
	 */
	private FeatureEntryTreeModel _treeModel;
	private ContentEntriesTree<FeatureEntryTreeModel> _tree;
	/**
	 * Latest model delivered by the dispatcher, null when no feature is loaded. It is written in
	 * the receiver before the UI runnable is queued, so that runnable reads whatever value is
	 * newest when it runs.
	 */
	private FeatureCreationModel _currentFeature;
	private TreeColumnTableComponent _featureEntriesComponent;
	/**
	 * Created lazily by getFeatureInfoPanel; set back to null when the placeholder panel replaces
	 * it.
	 */
	private FeatureInfoPanel _featureInfoPanel;
	/**
	 * Placeholder shown while no feature is loaded; set to null once initFeatureInfoPanel swaps it
	 * out, and rebuilt by getNoFeaturePanel when needed again.
	 */
	private JPanel _noFeaturePanel;
	private JButton _openFeatureBtn;
	private final SpecialistsBroker _broker;
	/**
	 * Built by the first card's getComponent; initFeatureInfoPanel, the model receiver and the
	 * file chooser use it without null checks.
	 */
	private JPanel _featureControlRegisterPanel;
	private JComponent _essentialReferencesComp;
	private JComponent _optionalReferencesComp;
	/**
	 * Both providers are created in their cards' getCardHeaderComponent; update and
	 * updateReferencePanels use them without null checks, so the card headers must be built before
	 * the first model arrives.
	 */
	private FeatureReferencesListProvider _essentialReferencesListProvider;
	private FeatureReferencesListProvider _optionalReferencesListProvider;
	private ToolButton _writeFileBtn;
	private ToolButton _discardFeatureBtn;
	private UnderlinedLabel _featureLabel;
	private ToolButton _saveBtn;
	private ToolButton _installFeatureBtn;
	/**
	 * Wrap the reference list components so their glass panes can show a loading indicator; update
	 * replaces both layers on each non-null model.
	 */
	private JXLayer<JPanel> _optionalRefLayer;
	private JXLayer<JPanel> _essentialRefLayer;

	/**
	 * Registers this panel with the processor, then adds the four cards; their weights .15, .37,
	 * .24 and .24 add up to 1.
	 */
	public FeatureTransportPanel(final ActionProcessor actionProcessor, final GuiHost host) {
		_actionProcessor = actionProcessor;
		_host = host;
		// Broker built from the same host; later code gets localization and operation agents from
		// it.
		_broker = GuiHostDelegatingSpecialistsBroker.from(host);
		_modelChangeDispatcher = new ModelChangeDispatcher();
		actionProcessor.register(this);

		// First card: the toolbar is its header and the feature control panel, placeholder or info
		// panel, is its body.
		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(final boolean b) {
				return IconLibrary.navigationCardSearchSettingsActive;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				return createToolbarPanel();
			}

			@Override
			public String getText() {
				return host.getResourceBundle().getString("fs-resource.fs.client.gui.feature.FeatureTransportPanel.FeatureInfoLabel");
			}

			@Override
			public JComponent getComponent() {
				// Built once and reused on later calls, so the placeholder or info panel swapped
				// into it stays in place.
				if (_featureControlRegisterPanel == null) {
					_featureControlRegisterPanel = createFeatureControlPanel();
				}

				return _featureControlRegisterPanel;
			}
		}, .15F);

		// Second card holds the entries tree table once a feature is loaded; until then its
		// container is empty.
		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(final boolean b) {
				return IconLibrary.navigationCardSearchResultsActive;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				return null;
			}

			@Override
			public String getText() {
				return host.getResourceBundle().getString("fs-resource.fs.client.gui.feature.FeatureTransportPanel.FeatureContentLabel");
			}

			@Override
			public JComponent getComponent() {
				// Empty container with a 5 pixel top and left inset; the model receiver adds the
				// tree table to it.
				if (_treeComp == null) {
					_treeComp = new JPanel(new BorderLayout());
					_treeComp.setBorder(new EmptyBorder(5, 5, 0, 0));
				}
				return _treeComp;
			}
		}, .37F);

		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(boolean b) {
				return null;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				// The provider is created here, not in the constructor, so this header must be
				// requested only once.
				assert _essentialReferencesListProvider == null : "unexpected multiple call";
				_essentialReferencesListProvider = new FeatureReferencesListProvider(_broker,
						_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.multisite.contenttransport.FeatureReferencesPanel.RequiredRefs"),
						false);
				// The select-all check box becomes the header; initCheckBoxHeader moves its text
				// to a separate label.
				return initCheckBoxHeader(_essentialReferencesListProvider.getSelectAllJCb());
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public JComponent getComponent() {
				if (_essentialReferencesComp == null) {
					_essentialReferencesComp = new JPanel(new BorderLayout());
					_essentialReferencesComp.setBorder(new EmptyBorder(5, 5, 0, 0));

				}
				return _essentialReferencesComp;
			}
		}, .24F);

		// Fourth card mirrors the third one for optional references.
		add(new RegisterCardConfiguration() {
			@Override
			public Icon getIcon(boolean b) {
				return null;
			}

			@Override
			public JComponent getCardHeaderComponent() {
				assert _optionalReferencesListProvider == null : "unexpected multiple call";
				_optionalReferencesListProvider = new FeatureReferencesListProvider(_broker,
						_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.multisite.contenttransport.FeatureReferencesPanel.OptionalRefs"),
						false);
				return initCheckBoxHeader(_optionalReferencesListProvider.getSelectAllJCb());
			}

			@Override
			public String getText() {
				return null;
			}

			@Override
			public JComponent getComponent() {
				if (_optionalReferencesComp == null) {
					_optionalReferencesComp = new JPanel(new BorderLayout());
					_optionalReferencesComp.setBorder(new EmptyBorder(5, 5, 0, 0));
				}
				return _optionalReferencesComp;
			}
		}, .24F);
	}

	/**
	 * Moves the check box text into a separate label beside the box and disables the box;
	 * updateReferencePanels enables it once references have been loaded and the list is not empty.
	 */
	public static JPanel initCheckBoxHeader(final JCheckBox selectAllJCb) {
		final String text = selectAllJCb.getText();
		selectAllJCb.setText("");
		selectAllJCb.setEnabled(false);
		final JPanel headerComp = new JPanel();
		headerComp.setLayout(new BoxLayout(headerComp, BoxLayout.LINE_AXIS));
		headerComp.add(selectAllJCb);
		final JLabel textLbl = new JLabel(text);
		textLbl.setForeground(RegisterCardTitle.SELECTED_FOREGROUND);
		// The label shows a north-resize cursor, so the header looks like a handle for resizing
		// the card.
		textLbl.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		headerComp.add(textLbl);
		return headerComp;
	}

	/**
	 * Starts with the placeholder in the center; initFeatureInfoPanel later replaces it with the
	 * feature info panel.
	 */
	private JPanel createFeatureControlPanel() {
		JPanel featureControlRegisterPanel = new JPanel(new BorderLayout());
		JPanel outerBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		outerBtnPanel.setBackground(new Color(0xF9F9F9));
		outerBtnPanel.setOpaque(true);
		outerBtnPanel.setBorder(new CustomLineBorder(0, 0, 1, 0));
		// The panel only holds the placeholder here; outerBtnPanel is not added to it.
		featureControlRegisterPanel.add(getNoFeaturePanel(), BorderLayout.CENTER);
		return featureControlRegisterPanel;
	}

	/**
	 * Builds the feature label and the five tool buttons and stores them in fields that update
	 * reads later. Save, write and discard start disabled until update enables them for a loaded
	 * feature; the install button is never disabled by the code shown.
	 */
	private JPanel createToolbarPanel() {
		final JPanel toolbarPanel = new JPanel();
		toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.LINE_AXIS));

		final LocalizationAgent locAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		_featureLabel = InfoPanels.createUnderlinedLabel(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.NoFeatureLoaded"));
		// A click opens the name dialog; an event is sent only if the dialog is confirmed and the
		// name actually changed, so confirming the unchanged name does nothing.
		_featureLabel.addClickListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final String oldName = _featureLabel.getText();
				final PropertyDialog dlg = createEditFeatureNameDialog(oldName);
				if (dlg.getResult()) {
					final String newName = (String) dlg.getValue("name");
					if (!Objects.equal(oldName, newName)) {
						_actionProcessor.process(FeatureTransportEvents.changeFeatureName(newName));
					}
				}
			}
		});
		_featureLabel.setToolTipText(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureInfoPanel.EditFeatureName"));
		Font font = _featureLabel.getFont();
		font = font.deriveFont(Font.BOLD);
		// Bold and one point smaller than the default label font.
		_featureLabel.setFont(font.deriveFont(font.getSize() - 1.0f));
		_featureLabel.setIcon(IconLibrary.navigationCardSearchSettingsActive);
		toolbarPanel.add(_featureLabel);

		toolbarPanel.add(Box.createGlue());

		_openFeatureBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// The panel only asks for a new feature; the resulting model arrives later
						// through onModelChange.
						_actionProcessor.process(FeatureTransportEvents.createFeature());
					}
				})
				.icon(IconLibrary.getIcon("feature/feature_add"))
				.hover(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_hover"),
						IconLibrary.getIcon("feature/feature_add")
				))
				.pressed(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_pressed"),
						IconLibrary.getIcon("feature/feature_add_pressed")
				))
				.disabled(IconLibrary.getIcon("feature/feature_add_disabled"))
				.tooltip(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.CreateLoadFeature"))
				.build();

		toolbarPanel.add(_openFeatureBtn);

		_saveBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						_actionProcessor.process(FeatureTransportEvents.saveFeature());
					}
				})
				.icon(IconLibrary.getIcon("feature/feature_save"))
				.hover(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_hover"),
						IconLibrary.getIcon("feature/feature_save")
				))
				.pressed(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_pressed"),
						IconLibrary.getIcon("feature/feature_save_pressed")
				))
				.disabled(IconLibrary.getIcon("feature/feature_save_disabled"))
				.tooltip(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.SaveFeature"))
				.build();

		// Enabled by update only when a feature is loaded and has unsaved changes.
		_saveBtn.setEnabled(false);

		toolbarPanel.add(_saveBtn);

		_writeFileBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// Reads the feature storages of the current project from the server, lets
						// the user pick one, then asks whether to save locally or remotely before
						// sending createFeatureFile.
						final ServerConnection connection = (ServerConnection) _host.getConnection();
						final FeatureManager featureManager = connection.getManager(FeatureManager.class);
						final List<FeatureStorageIdentifier> storageNames = featureManager.getFeatureStorages(_host.getProject().getId());
						final ListInputDialog dialog = new ListInputDialog(_host.getMasterFrame(),
								storageNames,
								locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.ChooseStorage"),
								locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.ChooseStorage_Title"),
								false
						);

						int result = dialog.getResult();
						// -1 means the storage dialog was cancelled, so no file is written.
						if (result == -1) {
							return;
						}

						// The dialog result is an index into storageNames, the same list the
						// dialog showed.
						final FeatureStorageIdentifier storageIdentifier = storageNames.get(result);
						final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
						final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
						assert requestOperation != null;
						// Two answers are offered, but only the local one is kept for comparison;
						// any other answer counts as remote.
						final RequestOperation.Answer download = requestOperation.addAnswer(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.Download_SaveLocal"));
						requestOperation.addAnswer(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.Download_SaveRemote"));

						final RequestOperation.Answer downloadResult = requestOperation.perform(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.Download_Request"));
						File targetFolder = null;
						// Local saving needs a target file chosen by the user; for the remote
						// answer targetFolder stays null and is passed on as null.
						if (downloadResult == download) {
							final JFileChooser fc = CMSFileChooser.create();
							fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
							fc.setFileFilter(new FileNameExtensionFilter("*.zip", "zip"));
							final FeatureCreationModel currentFeature = _currentFeature;
							// The suggestion is based on the feature name at click time, or on no
							// name when no feature is loaded.
							final String filenameSuggestion = getTargetFileName(currentFeature != null ? currentFeature.getFeatureName() : null);
							final File fileSuggestion = new File(filenameSuggestion);
							fc.setSelectedFile(fileSuggestion);
							fc.setDialogTitle(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.ChooseTargetFolder"));
							final int i = fc.showSaveDialog(_featureControlRegisterPanel);
							// Closing or cancelling the file chooser aborts the whole export
							// without sending an event.
							if (i != JFileChooser.APPROVE_OPTION) {
								return;
							}
							targetFolder = fc.getSelectedFile();
						}

						// Sends the chosen file, or null for remote storage, together with the
						// chosen storage.
						_actionProcessor.process(FeatureTransportEvents.createFeatureFile(targetFolder, storageIdentifier));
					}
				})
				.icon(IconLibrary.getIcon("feature/feature_export"))
				.hover(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_hover"),
						IconLibrary.getIcon("feature/feature_export")
				))
				.pressed(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_pressed"),
						IconLibrary.getIcon("feature/feature_export_pressed")
				))
				.disabled(IconLibrary.getIcon("feature/feature_export_disabled"))
				.tooltip(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.CreateFeatureZip"))
				.build();
		_writeFileBtn.setEnabled(false);

		toolbarPanel.add(_writeFileBtn);

		_discardFeatureBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// Discarding needs a yes in the confirmation dialog; any other answer
						// leaves the feature as it is.
						final int res = CMSDialog.showYesNoDialog(
								locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.SkipFeatureTitle"),
								locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.SkipFeatureMsg")
						);

						if (res == CMSDialog.YES) {
							_actionProcessor.process(FeatureTransportEvents.deleteFeature());
						}
					}
				})
				.icon(IconLibrary.getIcon("ppool/ppool_close"))
				.hover(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_hover"),
						IconLibrary.getIcon("ppool/ppool_close")
				))
				.pressed(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_pressed"),
						IconLibrary.getIcon("ppool/ppool_close_pressed")
				))
				.disabled(IconLibrary.getIcon("ppool/ppool_close_inactive"))
				.tooltip(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.SkipFeature"))
				.build();
		_discardFeatureBtn.setEnabled(false);
		toolbarPanel.add(_discardFeatureBtn);

		toolbarPanel.add(new JLabel(IconLibrary.getIcon("feature/splitter")));

		_installFeatureBtn = new ToolButton.Builder()
				.action(new AbstractAction() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// Install sends its event whether or not a feature is loaded; the
						// placeholder's install link triggers this button too.
						_actionProcessor.process(FeatureTransportEvents.installFeature());
					}
				})
				.icon(IconLibrary.getIcon("feature/feature_install"))
				.hover(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_hover"),
						IconLibrary.getIcon("feature/feature_install")
				))
				.pressed(new OverlayIcon(
						IconLibrary.getIcon("feature/bg_pressed"),
						IconLibrary.getIcon("feature/feature_install_pressed")
				))
				.tooltip(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.InstallFeature"))
				.build();

		toolbarPanel.add(_installFeatureBtn);

		return toolbarPanel;
	}

	/**
	 * Package-private factory for the rename dialog; the caller reads the value back under the key
	 * "name".
	 */
	PropertyDialog createEditFeatureNameDialog(final String oldName) {
		final LocalizationAgent locAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final PropertyDialog dlg = new PropertyDialog(this, locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureInfoPanel.EditFeatureName"));
		//noinspection MagicNumber
		final PropertyDialog.TextInputComponent nameEditor = (PropertyDialog.TextInputComponent) dlg.addEditor("name", locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureInfoPanel.FeatureName"), "text");
		// Names may be up to 1024 characters, keep their case, and may not be empty.
		nameEditor.setProperty("maxlen", String.valueOf(1024));
		nameEditor.setProperty("upcase", "false");
		nameEditor.setProperty("empty", "false");
		nameEditor.setValue(oldName);
		return dlg;
	}

	/**
	 * Builds "feature_", the name followed by an underscore if present, then a yyyyMMdd_HHmmss
	 * timestamp and ".zip". For the name "News" this gives "feature_News_" plus the timestamp and
	 * ".zip"; a null or empty name gives just "feature_" plus the timestamp and ".zip".
	 */
	private static String getTargetFileName(final String featureName) {
		final StringBuilder sb = new StringBuilder();
		sb.append("feature_");
		if (featureName != null && !featureName.isEmpty()) {
			sb.append(featureName).append('_');
		}
		sb.append(TARGET_FILE_DATE_FORMAT.format(new Date()));
		sb.append(".zip");
		return sb.toString();
	}

	/**
	 * Swaps the placeholder for the info panel; add without a constraint puts the panel in the
	 * BorderLayout center.
	 */
	private void initFeatureInfoPanel() {
		if (_noFeaturePanel != null) {
			_featureControlRegisterPanel.remove(_noFeaturePanel);
			_noFeaturePanel = null;
		}
		_featureControlRegisterPanel.add(getFeatureInfoPanel());
		_featureControlRegisterPanel.repaint();
	}

	/**
	 * Enrols the feature receiver with the dispatcher and returns the model types the dispatcher
	 * now listens for.
	 */
	@Override
	public Collection<ModelType> getModelTypes() {
		FeatureTransportHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<FeatureCreationModel>() {
			@Override
			public void onModelChange(final ActionProcess process, final FeatureCreationModel model) {
				// The previous model is captured before the field is overwritten, so the runnable
				// can tell whether the feature itself changed.
				final FeatureCreationModel lastFeature = _currentFeature;
				_currentFeature = model;
				// All Swing changes run later on the event dispatch thread, whichever thread
				// delivered the model.
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (!Objects.equal(lastFeature, model)) {
							// First feature after none: build tree model, tree, table and drop
							// handler, then replace the placeholder.
							if (lastFeature == null) {
								// The historical host provider is looked up globally; if none is
								// registered, a new one is created and registered so later
								// features reuse it.
								HistoricalGuiHostProvider guiHostProvider = LookUp.get(HistoricalGuiHostProvider.class);
								if (guiHostProvider == null) {
									guiHostProvider = new HistoricalGuiHostProviderImpl(_host);
									LookUp.register(guiHostProvider);
								}
								// The tree model uses a host for the model's revision, while the
								// renderer and table below use the panel's own _host.
								final GuiHost host = guiHostProvider.requestGuiHost(model.getRevisionId());
								_treeModel = new FeatureEntryTreeModel(host.getUserService(), GuiHostDelegatingSpecialistsBroker.from(host));

								// Renderer predicates: the first is true for FEATURE_ENTRY and
								// FEATURE_ENTRY_CHILD nodes, the second only for FEATURE_ENTRY
								// nodes; all other node types give false.
								_tree = new ContentEntriesTree<>(_treeModel, new ContentEntryTreeRenderer(_host, new UnaryFunction<Boolean, ContentEntryTreeNode>() {
									@Override
									public Boolean invoke(final ContentEntryTreeNode parameter) {
										if (parameter instanceof FeatureEntryTreeNode) {
											final FeatureEntryTreeNode node = (FeatureEntryTreeNode) parameter;
											return node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY
													|| node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY_CHILD;
										}
										return false;
									}
								}, new UnaryFunction<Boolean, ContentEntryTreeNode>() {
									@Override
									public Boolean invoke(final ContentEntryTreeNode parameter) {
										if (parameter instanceof FeatureEntryTreeNode) {
											final FeatureEntryTreeNode node = (FeatureEntryTreeNode) parameter;
											return node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY;
										}
										return false;
									}
								}));

								// Only insertions are handled; they scroll to and expand the newly
								// inserted entry.
								_treeModel.addTreeModelListener(new TreeModelListener() {
									@Override
									public void treeNodesChanged(final TreeModelEvent e) {
										//nothing...
									}

									@Override
									public void treeNodesInserted(final TreeModelEvent e) {
										// Deferred to a later event, so the scroll and expand run
										// after the current model event has been handled.
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												// Path of the parent plus its first inserted child;
												// with several inserted children, only the first is
												// revealed.
												final List<Object> path = new ArrayList<>();
												path.addAll(Arrays.asList(e.getPath()));
												//Fuege nur ein Childelement dem Pfad hinzu.
												path.add(e.getChildren()[0]);
												TreePath treePath = new TreePath(path.toArray());
												_tree.scrollPathToVisible(treePath);
												_tree.expandPath(treePath);
											}
										});
									}

									@Override
									public void treeNodesRemoved(final TreeModelEvent e) {
										//nothing..
									}

									@Override
									public void treeStructureChanged(final TreeModelEvent e) {
										//nothing...
									}
								});

								// Single selection, so each selection change shows exactly one
								// element.
								_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
								_tree.addTreeSelectionListener(new TreeSelectionListener() {
									@Override
									public void valueChanged(final TreeSelectionEvent e) {
										// A null lead path means the selection was cleared;
										// nothing is shown then.
										if (e.getNewLeadSelectionPath() == null) {
											return;
										}
										final TreePath path = e.getPath();
										// The cast assumes every node in this tree is a
										// FeatureEntryTreeNode.
										final FeatureEntryTreeNode treeNode = (FeatureEntryTreeNode) path.getLastPathComponent();
										showElement(treeNode);
									}
								});
								final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
								// The columns configurator captures the feature model current at
								// this point.
								_featureEntriesComponent = new TreeColumnTableComponent(_tree, broker, getTreeTableColumnsConfigurator(broker, _currentFeature));

								IDProviderDndHelper.createDropHandler(_featureEntriesComponent, new TransferDataHandler() {
									@Override
									public boolean acceptTransfer(final TransferEvent transferEvent) {
										// Only internal drags of IDProviders are accepted; the
										// drop counts as valid only if at least one element was
										// dragged.
										final int action = transferEvent.getAction();
										if (IDProviderDndHelper.isInternalDataFlavor(transferEvent)) {
											final List<TransferDataItem<IDProvider>> transferDataItemList = IDProviderDndHelper.getInstance().getDraggedElements(transferEvent);
											transferEvent.accept(action);
											return !transferDataItemList.isEmpty();
										} else {
											transferEvent.reject();
											return false;
										}
									}

									@Override
									public boolean consumeTransfer(final TransferEvent transferEvent) {
										// Unwraps the dragged elements and asks the processor to
										// add them to the feature; the tree updates once the new
										// model arrives.
										final List<TransferDataItem<IDProvider>> transferDataItemList = IDProviderDndHelper.getInstance().getDraggedElements(transferEvent);
										final Collection<IDProvider> elements = new ArrayList<>(transferDataItemList.size());
										for (final TransferDataItem<IDProvider> idProviderTransferDataItem : transferDataItemList) {
											elements.add(idProviderTransferDataItem.getData());
										}

										_actionProcessor.process(FeatureTransportEvents.addToFeature(elements));

										return true;
									}

									@Override
									public boolean hasTransferLock() {
										return true;

									}

									@Override
									public void setTransferLock(final boolean lock) {
									}
								});
								// revalidate is needed so the newly added table is laid out in an
								// already visible container.
								_treeComp.add(_featureEntriesComponent, BorderLayout.CENTER);
								_treeComp.revalidate();

								// The info panel is put in place only if it does not exist yet.
								if (_featureInfoPanel == null) {
									initFeatureInfoPanel();
								}
							} else {
								if (_tree != null) {
									// The tree table is the container's only child, so removing
									// index 0 removes it.
									_treeComp.remove(0);
									_tree = null;
									_treeModel = null;
									_treeComp.invalidate();
									_treeComp.repaint();
								}
								if (_featureInfoPanel != null) {
									_featureControlRegisterPanel.remove(_featureInfoPanel);
									_featureInfoPanel = null;
									_featureControlRegisterPanel.add(getNoFeaturePanel(), BorderLayout.CENTER);
									_featureControlRegisterPanel.revalidate();
								}
							}
						}
						// Runs for every model change while a tree exists, also when the model is
						// equal to the last one, so entries and table stay current.
						if (_treeModel != null) {
							_treeModel.update(_currentFeature);
							_featureEntriesComponent.refresh();
							TreePath rootPath = new TreePath(_treeModel.getRoot());
							// Keeps the root expanded, so top-level entries stay visible after
							// each update.
							if (_tree.isCollapsed(rootPath)) {
								_tree.expandPath(rootPath);
							}
							_tree.repaint();
						}
						// Button states and reference lists are refreshed in every case, including
						// when no tree exists.
						FeatureTransportPanel.this.update(_currentFeature);
					}
				});
			}
		});
		return _modelChangeDispatcher.getModelTypes();
	}

	/**
	 * Column behaviour for the tree table; each provider returns the node's element or null when
	 * the action does not apply to that node.
	 */
	private static TreeColumnTableComponent.TreeTableColumnsConfigurator getTreeTableColumnsConfigurator(final SpecialistsBroker broker, final FeatureCreationModel referencesModel) {
		return new TreeColumnTableComponent.TreeTableColumnsConfigurator() {
			@Override
			public UnaryFunction<IDProvider, Object> getFlyoutElementProvider() {
				return new UnaryFunction<IDProvider, Object>() {
					@Override
					public IDProvider invoke(final Object value) {
						// Flyouts exist for FEATURE_ENTRY and FEATURE_ENTRY_CHILD nodes and for
						// any entity node, whatever its state.
						if (value instanceof FeatureEntryTreeNode) {
							final FeatureEntryTreeNode node = (FeatureEntryTreeNode) value;
							if (node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY
									|| node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY_CHILD
									|| node instanceof ContentEntryEntityTreeNode) {
								return node.getElement();
							}
						}
						return null;
					}
				};
			}

			@Override
			public JComponent createFlyoutComponent(final Runnable closeFlyoutCallback, final ContentEntryTreeNode treeNode) {
				// Assumes the table passes only FeatureEntryTreeNode instances.
				final FeatureEntryTreeNode node = (FeatureEntryTreeNode) treeNode;
				final FeatureFlyoutPanel panel;
				if (node instanceof ContentEntryEntityTreeNode) {
					// Entity nodes also get their entity gids, and include container references
					// only when they are feature entries or their children.
					boolean includeEntityContainerRefs = node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY
							|| node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY_CHILD;
					final ContentEntryEntityTreeNode contentEntryEntityTreeNode = (ContentEntryEntityTreeNode) node;
					panel = new FeatureFlyoutPanel(broker, referencesModel, contentEntryEntityTreeNode.getElement(),
							contentEntryEntityTreeNode.getEntityGids(),
							includeEntityContainerRefs, closeFlyoutCallback);
				} else {
					panel = new FeatureFlyoutPanel(broker, referencesModel, node.getElement(), closeFlyoutCallback);
				}

				return panel;
			}

			@Override
			public UnaryProcedure<IDProvider> getOpenGraphHandler() {
				return new UnaryProcedure<IDProvider>() {
					@Override
					public void invoke(final IDProvider element) {
						// Uses the globally registered ActionProcessor, not the panel's own field,
						// because this configurator is static.
						LookUp.getNotNull(ActionProcessor.class).process(FeatureTransportEvents.openRefGraph(element));
					}
				};
			}

			@Override
			public UnaryFunction<IDProvider, Object> getOpenGraphElementProvider() {
				return new UnaryFunction<IDProvider, Object>() {
					@Override
					public IDProvider invoke(final Object value) {
						// Same node rule as the flyout provider: entity nodes, feature entries and
						// their children.
						if (value instanceof FeatureEntryTreeNode) {
							final FeatureEntryTreeNode node = (FeatureEntryTreeNode) value;
							if (node instanceof ContentEntryEntityTreeNode
									|| node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY
									|| node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY_CHILD) {
								return node.getElement();
							}
						}
						return null;
					}
				};
			}

			@Override
			public TableCellRenderer getReferencesCellRenderer() {
				return new ReferencesStateCellRenderer(broker, referencesModel, true);
			}

			@Override
			public UnaryFunction<IDProvider, Object> getRemoveElementProvider() {
				return new UnaryFunction<IDProvider, Object>() {
					@Override
					public IDProvider invoke(final Object value) {
						if (value instanceof FeatureEntryTreeNode) {
							final FeatureEntryTreeNode node = (FeatureEntryTreeNode) value;
							// Removal is offered for entity nodes and top-level feature entries
							// only, and only when the node reports a remove action; children of
							// entries give null.
							if ((node instanceof ContentEntryEntityTreeNode
									|| node.getState() == FeatureEntryTreeNode.State.FEATURE_ENTRY)
									&& node.hasRemoveAction()) {
								return node.getElement();
							}
						}
						return null;
					}
				};
			}
		};
	}

	/**
	 * Brings toolbar, reference cards and info panel in line with the given model; a null model
	 * means no feature is loaded.
	 */
	private void update(final FeatureCreationModel currentFeature) {
		if (_featureLabel != null) {
			_featureLabel.setText(currentFeature != null ? currentFeature.getFeatureName() : _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.NoFeatureLoaded2"));
			// A changed, unsaved feature gets a save overlay on the label icon.
			_featureLabel.setIcon(currentFeature != null && currentFeature.isChanged() ?
					new OverlayIcon(IconLibrary.navigationCardSearchSettingsActive,
							IconLibrary.getIcon("feature/feature_overlay_save")) :
					IconLibrary.navigationCardSearchSettingsActive);
			_featureLabel.setEnabled(currentFeature != null);
		}
		if (_saveBtn != null) {
			_saveBtn.setEnabled(currentFeature != null && currentFeature.isChanged());
		}
		if (_openFeatureBtn != null) {
			// Only one feature at a time: creating or loading is possible only while none is
			// loaded.
			_openFeatureBtn.setEnabled(currentFeature == null);
		}

		// No feature: disable both select-all boxes, clear the lists and take the list components
		// out of their cards.
		if (currentFeature == null) {
			final JCheckBox essentialCheckBox = _essentialReferencesListProvider.getSelectAllJCb();
			essentialCheckBox.setEnabled(false);
			if (_essentialReferencesComp != null) {
				_essentialReferencesListProvider.clear();
				_essentialReferencesComp.remove(_essentialReferencesListProvider.getComponent());
				_essentialReferencesComp.repaint();
			}
			final JCheckBox optionalCheckBox = _optionalReferencesListProvider.getSelectAllJCb();
			optionalCheckBox.setEnabled(false);
			if (_optionalReferencesComp != null) {
				_optionalReferencesListProvider.clear();
				_optionalReferencesComp.remove(_optionalReferencesListProvider.getComponent());
				_optionalReferencesComp.repaint();
			}
		} else {
			// With a feature, each reference list is wrapped in a fresh layer, then the info panel
			// and reference lists are updated.
			if (_essentialReferencesComp != null) {
				// Every non-null update replaces the previous layer in the container with a new one.
				// The null branch removes only the list component, not the layers.
				if (_essentialRefLayer != null) {
					_essentialReferencesComp.remove(_essentialRefLayer);
				}
				_essentialRefLayer = new JXLayer<>();
				_essentialRefLayer.setView(_essentialReferencesListProvider.getComponent());
				_essentialRefLayer.getGlassPane().setLayout(new BorderLayout());
				_essentialReferencesComp.add(_essentialRefLayer);
				_essentialReferencesComp.repaint();
			}
			if (_optionalReferencesComp != null) {
				if (_optionalRefLayer != null) {
					_optionalReferencesComp.remove(_optionalRefLayer);
				}
				_optionalRefLayer = new JXLayer<>();
				_optionalRefLayer.setView(_optionalReferencesListProvider.getComponent());
				_optionalRefLayer.getGlassPane().setLayout(new BorderLayout());
				_optionalReferencesComp.add(_optionalRefLayer);
				_optionalReferencesComp.repaint();
			}
			// getFeatureInfoPanel creates the panel if it is missing, so the info panel is always
			// updated here.
			getFeatureInfoPanel().update(currentFeature);
			updateReferencePanels(currentFeature);
		}
		// Writing needs at least one store entry, entity gid mapping or global export; for
		// example, a feature with only global exports still enables the button.
		final boolean hasEntries = currentFeature != null
				&& (!currentFeature.getStoreEntries().isEmpty()
				|| !currentFeature.getContent2EntityGids().isEmpty()
				|| !currentFeature.getGlobalExports().isEmpty());
		_writeFileBtn.setEnabled(hasEntries);
		_discardFeatureBtn.setEnabled(currentFeature != null);
	}

	/**
	 * Computes the missing references in the background; the layers' glass panes show loading
	 * indicators meanwhile. This needs both layers to exist, which update guarantees before
	 * calling it.
	 */
	private void updateReferencePanels(final FeatureCreationModel currentFeature) {
		GuiUtil.execute(
				new SwingWorker<Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>>, Void>() {
					@Override
					protected Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> doInBackground() {
						// Publishing with no values still makes process run on the event thread,
						// which puts up the loading indicators.
						publish();
						// The key of the pair holds the essential references and the value holds
						// the optional ones, as done reads them.
						return currentFeature.getMissingReferences();
					}

					@Override
					protected void process(final List<Void> chunks) {
						// Clears the glass panes first, so repeated calls do not stack indicators.
						_optionalRefLayer.getGlassPane().removeAll();
						_optionalRefLayer.getGlassPane().add(new LoadingIndicator(32, true), BorderLayout.CENTER);
						_essentialRefLayer.getGlassPane().removeAll();
						_essentialRefLayer.getGlassPane().add(new LoadingIndicator(32, true), BorderLayout.CENTER);
					}

					@Override
					protected void done() {
						// Empty defaults stay in place if getting the result fails, so the lists
						// end up empty.
						List<FeatureReference<?>> essentialRefs = Collections.emptyList();
						List<FeatureReference<?>> optionalRefs = Collections.emptyList();
						try {
							final Pair<Collection<FeatureReference<?>>, Collection<FeatureReference<?>>> missingReferences = get();
							getFeatureInfoPanel().updateReferences(missingReferences);
							essentialRefs = new ArrayList<>(missingReferences.getKey());
							optionalRefs = new ArrayList<>(missingReferences.getValue());
							// Copies are sorted with the reference comparator; the returned
							// collections are not modified.
							Collections.sort(essentialRefs, FeatureReference.COMPARATOR);
							Collections.sort(optionalRefs, FeatureReference.COMPARATOR);
						} catch (final InterruptedException e) {
							// Interruption is turned into the unchecked InterruptedError.
							throw new InterruptedError();
						} catch (final ExecutionException e) {
							// The real failure behind the ExecutionException is rethrown.
							Objects.rethrowException(e.getCause());
						} finally {
							// Runs on success and on failure alike: indicators are removed, lists
							// are filled and each select-all box is enabled only if its list has
							// entries.
							_essentialRefLayer.getGlassPane().removeAll();
							_essentialReferencesListProvider.setRefs(essentialRefs);
							_optionalRefLayer.getGlassPane().removeAll();
							_optionalReferencesListProvider.setRefs(optionalRefs);
							_essentialReferencesListProvider.getSelectAllJCb().setEnabled(!essentialRefs.isEmpty());
							_optionalReferencesListProvider.getSelectAllJCb().setEnabled(!optionalRefs.isEmpty());
						}
					}
				}
		);
	}

	//show detail or preview window on current node
	private void showElement(final FeatureEntryTreeNode node) {
		// Store root nodes have nothing to show.
		if (node instanceof FeatureStoreRootTreeNode) {
			return;
		}
		final IDProvider element = node.getElement();
		if (node instanceof ContentEntryEntityTreeNode) {
			// Entity nodes show their entities taken from the current feature; other nodes show
			// their element directly.
			final FeatureEntities featureEntities = ((ContentEntryEntityTreeNode) node).getFeatureEntities(_currentFeature);

			ClientUtil.show(featureEntities).actionProcessor(_actionProcessor).execute();
		} else {
			ClientUtil.show(element).actionProcessor(_actionProcessor).execute();
		}
	}

	/**
	 * Forwards every event to the dispatcher, which passes feature changes to the receiver
	 * enrolled in getModelTypes.
	 */
	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		_modelChangeDispatcher.onModelChange(process, event);
	}

	// -------------------------------------------------------
	// Methods for private configuration/help components.
	// -------------------------------------------------------

	private FeatureInfoPanel getFeatureInfoPanel() {
		// Created once and reused until the model receiver drops it when the feature goes away.
		if (_featureInfoPanel == null) {
			_featureInfoPanel = new FeatureInfoPanel(_actionProcessor, _broker);
		}
		return _featureInfoPanel;
	}

	/**
	 * Builds the placeholder once and caches it until initFeatureInfoPanel clears the field. It
	 * has a title and two link labels stacked vertically and centered with GridBag constraints.
	 */
	private JPanel getNoFeaturePanel() {
		if (_noFeaturePanel == null) {
			final JPanel noFeaturePanel = new JPanel(new GridBagLayout());
			final GridBagConstraints constraint = new GridBagConstraints();
			constraint.anchor = GridBagConstraints.CENTER;
			constraint.fill = GridBagConstraints.NONE;
			constraint.weightx = 0;
			constraint.weighty = 0;
			constraint.gridx = 0;
			constraint.gridy = 0;
			JPanel labels = new JPanel();
			labels.setLayout(new BoxLayout(labels, BoxLayout.PAGE_AXIS));
			JPanel firstLabel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JLabel noFeatureLabel = new JLabel(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.NoFeatureLoaded"), SwingConstants.CENTER);
			Font font = noFeatureLabel.getFont();
			font = font.deriveFont(font.getSize() - 1.0f);
			noFeatureLabel.setFont(font.deriveFont(Font.BOLD));
			firstLabel.add(noFeatureLabel);
			labels.add(firstLabel);
			JPanel secondLabel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			UnderlinedLabel linkLabel = new UnderlinedLabel(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.CreateLoadFeature"));
			font = linkLabel.getFont();
			font = font.deriveFont(font.getSize() - 1.0f);
			linkLabel.setFont(font.deriveFont(Font.BOLD));
			linkLabel.setForeground(FsColors.Generic.BLACKBERRY);
			linkLabel.setHorizontalAlignment(SwingConstants.CENTER);
			linkLabel.addClickListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The link reuses the toolbar button, so both paths send the same
					// createFeature event; the toolbar must be built first.
					_openFeatureBtn.doClick();
				}
			});
			secondLabel.add(linkLabel);
			labels.add(secondLabel);
			noFeaturePanel.add(labels, constraint);
			JPanel thirdLabel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			UnderlinedLabel installLabel = new UnderlinedLabel(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureTransportPanel.InstallFeature"));
			font = installLabel.getFont();
			font = font.deriveFont(font.getSize() - 1.0f);
			installLabel.setFont(font.deriveFont(Font.BOLD));
			installLabel.setForeground(FsColors.Generic.BLACKBERRY);
			installLabel.setHorizontalAlignment(SwingConstants.CENTER);
			installLabel.addClickListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Reuses the toolbar's install button in the same way.
					_installFeatureBtn.doClick();
				}
			});
			thirdLabel.add(installLabel);
			labels.add(thirdLabel);
			noFeaturePanel.add(labels, constraint);

			// Caching the placeholder lets initFeatureInfoPanel find and remove the same instance
			// later.
			_noFeaturePanel = noFeaturePanel;
		}
		return _noFeaturePanel;
	}
}
