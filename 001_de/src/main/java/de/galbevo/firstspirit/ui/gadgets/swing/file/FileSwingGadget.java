/*
 * Edits a reference to one media-store file, or a media folder when the form allows it, together
 * with a free-text comment, and exposes both as a BinaryMedium value. The Swing panel and its two
 * fields are built lazily in getComponent, and almost every other method reads those fields, so
 * getComponent must run before getValue, setValue, setEditable, assemble or any transfer
 * registration. Toolbar button models are created in assemble, and updateTools refreshes whichever
 * of them exist after each change of value or editability. A new reference arrives through the
 * select dialog, the upload operation or drag-and-drop; each path ends in updateSelection or
 * setValue. Project restrictions from the GomAgent limit which projects can be browsed and which
 * transferred media are accepted.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.file;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.BinaryMediumImpl;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;
import de.galbevo.firstspirit.agency.GomAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.UploadMediaOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A gadget that is capable of editing references to Files given in FirstSpirit mediastore.
 */
public class FileSwingGadget extends AbstractValueHoldingSwingGadget<BinaryMedium, GomFile> implements DocumentListener,
    ToolbarAssembling, IntegrityValidating, TransferHandling, TransferSupplying, TransferValidating, StringRepresentableValueType {
	/**
	 * Holds either a resolved element or only its identifier; validateIntegrity and the clear and
	 * jump buttons depend on that difference.
	 */
	private RenderableField<IDProvider> _referenceField;
	private JTextComponent _commentField;
	/**
	 * Name of the remote project the referenced element came from; null means the element belongs
	 * to the local project, and only then is the jump button enabled.
	 */
	private String _referencedRemoteProject;

	/**
	 * The button models stay null until assemble runs, and the upload and clear models stay null
	 * when the form disallows them, which is why updateTools checks each one for null.
	 */
	private SelectButtonModel _selectButtonModel;
	private JumpToButtonModel _jumpToButtonModel;
	private ClearButtonModel _clearButtonModel;
	private UploadButtonModel _uploadButtonModel;
	private JPanel _component;

	/**
	 * Starts false, so the buttons that depend on it stay disabled until setEditable(true) is
	 * called.
	 */
	private boolean _editable;
	/**
	 * Placeholder in the reference row; assemble later inserts the real toolbar component into it.
	 */
	private JPanel _toolbar;

	/**
	 * Registers this gadget under six aspect types so the host finds its toolbar, validation,
	 * transfer and string-representation behaviour.
	 */
	public FileSwingGadget(final SwingGadgetContext<GomFile> context) {
		super(context);

		addAspect(ToolbarAssembling.TYPE, this);
		addAspect(IntegrityValidating.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferValidating.TYPE, this);
		addAspect(StringRepresentableValueType.TYPE, this);
	}

	/**
	 * Builds a new BinaryMedium on every call from the current field state; the element and its
	 * identifier are passed together so an unresolved reference keeps its name, and the comment
	 * text is stored as alt text.
	 */
	public BinaryMedium getValue() {
		BinaryMediumImpl medium = new BinaryMediumImpl(getPersistencyLanguage());

		medium.setElementOrName(_referenceField.getValue(), _referenceField.getIdentifier());
		medium.setRemoteName(_referencedRemoteProject);
		medium.setAltText(_commentField.getText());

		return medium;
	}

	@Override
	public void setValue(final BinaryMedium value) {
		// A null value clears all three parts, with the comment set to an empty string rather than
		// null.
		if (value == null) {
			_referencedRemoteProject = null;
			_referenceField.setValue(null);
			_commentField.setText("");
		}
		else {
			_referencedRemoteProject = value.getRemoteName();
			// setValueOrIdentifier lets a reference whose element is absent still keep and show
			// its name.
			_referenceField.setValueOrIdentifier(value.getElement(), value.getElementName());
			_commentField.setText(value.getComment());
		}

		// The jump and clear buttons depend on whether a reference is set, so their states are
		// recomputed after every value change.
		updateTools();
	}

	/**
	 * Builds a complete value just to ask whether it is empty, so it reflects the live field
	 * contents.
	 */
	public boolean isEmpty() {
		return getValue().isEmpty();
	}

	/**
	 * Only the comment field's editability is switched here; the reference field changes through
	 * the buttons and transfer handlers, whose enabled state follows _editable.
	 */
	public void setEditable(final boolean editable) {
		_editable = editable;

		_commentField.setEditable(editable);

		updateTools();
	}

	/**
	 * Each model may be absent because assemble has not run yet or skipped the optional upload and
	 * clear buttons.
	 */
	private void updateTools() {
		if (_selectButtonModel != null) {
			_selectButtonModel.updateState();
		}

		if (_uploadButtonModel != null) {
			_uploadButtonModel.updateState();
		}

		if (_jumpToButtonModel != null) {
			_jumpToButtonModel.updateState();
		}

		if (_clearButtonModel != null) {
			_clearButtonModel.updateState();
		}
	}

	@Override
	public Set<? extends IntegrityValidating.Problem> validateIntegrity() {
		String identifier = _referenceField.getIdentifier();

		// Reports a broken reference when an identifier is present but no element resolves for it;
		// for example identifier "logo" with a null element yields one problem whose context
		// carries the gadget label and "logo", while an empty identifier always yields an empty
		// set.
		if (!StringUtil.isEmpty(identifier) && _referenceField.getValue() == null) {
			DefaultProblem problem = new DefaultProblem("fs-resource.fs.access.editor.value.BrokenMediumReferenceException");
			problem.putContext("editorlabel", getLabel());
			problem.putContext("reference", identifier);
			return Collections.singleton(problem);
		}

		return Collections.emptySet();
	}

	/**
	 * Built only once; later calls return the same panel instance.
	 */
	public JComponent getComponent() {
		if (_component == null) {
			_referenceField = new RenderableField<IDProvider>(IDProviderFieldRenderer.employing(getUiAgent()));
			GuiUtil.setGuiTestName(_referenceField, FileSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag());

			// Both fields forward every document change to the document listener methods of this
			// gadget, which report it as a value change.
			_referenceField.getDocument().addDocumentListener(FileSwingGadget.this);

			_commentField = new FsTextField();
			_commentField.getDocument().addDocumentListener(FileSwingGadget.this);
			// The comment field starts read-only and becomes editable only through setEditable.
			_commentField.setEditable(false);

			_toolbar = new JPanel(new BorderLayout(0, 0));

			TableLayout tableLayout = new TableLayout();

			final double border = 4;
			final double rowsGap = 7;

			// Seven columns: a 4-pixel border, the label, a 10-pixel gap, the filling field, a
			// 10-pixel gap, the toolbar and a 4-pixel border, so indices 1, 3 and 5 hold label,
			// field and toolbar.
			tableLayout.setColumn(new double[]{
					border, TableLayout.PREFERRED, 10, TableLayout.FILL, 10, TableLayout.PREFERRED, border});

			JPanel fieldsPanel = new JPanel(tableLayout);

			// Each row is appended at the layout's current end, so row indices follow the order of
			// insertion.
			int row = tableLayout.getNumRow();
			tableLayout.insertRow(row, TableLayout.PREFERRED);

			fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ReferenceMsg")), "1, " + row);
			fieldsPanel.add(_referenceField, "3, " + row);
			fieldsPanel.add(_toolbar, "5, " + row);

			// Inserts a fixed 7-pixel spacer row between the reference row and the comment row.
			tableLayout.insertRow(tableLayout.getNumRow(), rowsGap);

			row = tableLayout.getNumRow();
			tableLayout.insertRow(row, TableLayout.PREFERRED);

			fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_CommentMsg")), "1, " + row);
			// The comment field spans columns 3 through 5, taking the width the toolbar uses in
			// the row above.
			fieldsPanel.add(_commentField, "3, " + row + ", 5, " + row);

			_component = new JPanel(new BorderLayout(5, 5));
			_component.add(fieldsPanel, BorderLayout.CENTER);
		}
		return _component;
	}

	/**
	 * Returns silently when no selection operation is available; otherwise the dialog opens
	 * preselected on the current element in its project.
	 */
	private void doSelect() {
		SelectStoreElementOperation operation = getOperationAgent().getOperation(SelectStoreElementOperation.TYPE);
		if (operation == null) {
			return;
		}

		operation.setTitle(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ChooseFileMsg"));

		Referenceable referenceable = getValue().getElement();
		if (referenceable != null) {
			operation.setPreselection(_referencedRemoteProject, referenceable, null);
		}

		// Files are always selectable; folders only when the form allows them.
		operation.addTypeToSelect(File.class);
		if (getForm().allowsFolder()) {
			operation.addTypeToSelect(MediaFolder.class);
		}

		// Each project restriction adds its project with only the media store and its permitted
		// folders navigable.
		for (ProjectRestriction project : getProjectRestrictions()) {
			ProjectOptions projectOptions = operation.addProject(project.getName());
			ProjectOptions.StoreTypeOptions storeTypeOptions =
					projectOptions.addStoreType(Store.Type.MEDIASTORE);
			storeTypeOptions.addNavigatableFolders(
					project.getFolders(Store.Type.MEDIASTORE));
		}

		List<SelectStoreElementOperation.Selection> selections = operation.perform();

		// Only a single selection is applied; a cancelled dialog returning nothing, or several
		// selections, leaves the value unchanged.
		if (selections.size() == 1) {
			SelectStoreElementOperation.Selection selection = selections.get(0);
			updateSelection(selection.getElement(), selection.getRemoteProjectName());
		}
	}

	/**
	 * A null file comes from the upload button and lets the operation ask the user; a non-null
	 * file comes from a dropped external file.
	 */
	private void doUpload(final EnhancedFile file) {
		UploadMediaOperation operation = getOperationAgent().getOperation(UploadMediaOperation.TYPE);
		if (operation == null) {
			return;
		}

		operation.setMultiSelect(false);

		for (ProjectRestriction project : getProjectRestrictions()) {
			operation.addProjectFromRestriction(project);
		}

		if (file != null) {
			operation.setFiles(Collections.singleton(file));
		}

		// When uploads is non-null, only the first uploaded medium is used, paired with the
		// project it was uploaded into.
		UploadMediaOperation.Uploads uploads = operation.perform(UploadMediaOperation.MediaType.FILE);
		if (uploads != null) {
			Media medium = uploads.getMedia().getFirst();
			if (medium != null) {
				updateSelection(medium, uploads.getRemoteProjectName());
			}
		}
	}

	/**
	 * Restrictions are fetched again on every call; the filter keeps only remote project
	 * configurations that use remote media.
	 */
	private List<ProjectRestriction> getProjectRestrictions() {
		Filter<RemoteProjectConfiguration> remoteCondition = new RemoteProjectConfigurationFilter();
		return getBroker().<GomAgent>requireSpecialist(GomAgent.TYPE).getProjectRestrictions((GomProjectProvider) getForm(), remoteCondition);
	}

	private void updateSelection(final IDProvider selectedElement, final String remoteProjectName) {
		// Only media and media folders are applied; any other element, including null, leaves the
		// field and project untouched, though the tools are still refreshed.
		if (selectedElement instanceof Media) {
			final Media medium = ((Media) selectedElement);
			_referenceField.setValue(medium);
			_referencedRemoteProject = remoteProjectName;
		} else if (selectedElement instanceof MediaFolder) {
			_referenceField.setValue(selectedElement);
			_referencedRemoteProject = remoteProjectName;
		}

		updateTools();
	}

	/**
	 * Adds buttons in the order select, upload (if uploads are allowed), jump, clear (if an empty
	 * value is allowed); it writes into _toolbar, so getComponent must already have run.
	 */
	public void assemble(final ToolbarHost host) {
		Toolbar toolbar = host.create(ToolbarHost.Position.NONE);

		_selectButtonModel = new SelectButtonModel();
		toolbar.addButton(_selectButtonModel);

		if (getForm().allowsUpload()) {
			_uploadButtonModel = new UploadButtonModel();
			toolbar.addButton(_uploadButtonModel);
		}

		_jumpToButtonModel = new JumpToButtonModel();
		toolbar.addButton(_jumpToButtonModel);

		if (getForm().allowsEmpty()) {
			_clearButtonModel = new ClearButtonModel();
			toolbar.addButton(_clearButtonModel);
		}

		_toolbar.add(toolbar.getComponent(), BorderLayout.CENTER);
	}

	/**
	 * All three document callbacks treat any edit in either field the same way.
	 */
	public void insertUpdate(final DocumentEvent e) {
		notifyValueChange(getGadgetId());
	}

	public void removeUpdate(final DocumentEvent e) {
		notifyValueChange(getGadgetId());
	}

	public void changedUpdate(final DocumentEvent e) {
		notifyValueChange(getGadgetId());
	}

	/**
	 * The file supplier is registered both on the reference field and for the whole gadget, while
	 * the folder and plain-text suppliers apply only to the field and the raw-value suppliers only
	 * to the gadget.
	 */
	public void registerSuppliers(final SupplierHost host) {
		TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		SupplierHost.ErasureSupportingSupplier<Media> mediaSupplier =
				new SupplierHost.ErasureSupportingSupplier<Media>() {
					public List<Media> supply() {
						IDProvider element = _referenceField.getValue();
						if (element instanceof Media) {
							return Collections.singletonList((Media) element);
						}
						return Collections.emptyList();
					}

					// Erasing does nothing unless the gadget is editable and the current element
					// is a Media, so a referenced folder survives an erase on this file supplier.
					public void erase() {
						if (_editable) {
							IDProvider element = _referenceField.getValue();
							if (element instanceof Media) {
								setValue(null);
								notifyValueChange(getGadgetId());
							}
						}
					}
				};
		host.register(_referenceField, transferAgent.getMediaType(File.class), mediaSupplier);
		host.register(transferAgent.getMediaType(File.class), mediaSupplier);

		SupplierHost.ErasureSupportingSupplier<MediaFolder> mediaFolderSupplier =
				new SupplierHost.ErasureSupportingSupplier<MediaFolder>() {
					public List<MediaFolder> supply() {
						IDProvider element = _referenceField.getValue();
						if (element instanceof MediaFolder) {
							return Collections.singletonList((MediaFolder) element);
						}
						return Collections.emptyList();
					}

					// Mirrors the file supplier: clears only an editable gadget whose current
					// element is a media folder.
					public void erase() {
						if (_editable) {
							IDProvider element = _referenceField.getValue();
							if (element instanceof MediaFolder) {
								setValue(null);
								notifyValueChange(getGadgetId());
							}
						}
					}
				};
		host.register(_referenceField, transferAgent.getType(MediaFolder.class), mediaFolderSupplier);

		SupplierHost.ErasureSupportingSupplier<String> textSupplier =
				new SupplierHost.ErasureSupportingSupplier<String>() {
					public List<String> supply() {
						return getTextTransferValue();
					}

					// Unlike the typed suppliers, erasing plain text clears whatever reference is
					// present, provided the gadget is editable.
					public void erase() {
						if (_editable) {
							setValue(null);
							notifyValueChange(getGadgetId());
						}
					}
				};
		host.register(_referenceField, transferAgent.getPlainTextType(), textSupplier);

		SupplierHost.Supplier<BinaryMedium> valueSupplier =
				new SupplierHost.Supplier<BinaryMedium>() {
					public List<BinaryMedium> supply() {
						// Always supplies exactly one value, even when that value is empty.
						return Collections.singletonList(getValue());
					}
				};
		host.register(transferAgent.getRawValueType(BinaryMedium.class), valueSupplier);

		SupplierHost.Supplier<String> textValueSupplier =
				new SupplierHost.Supplier<String>() {
					public List<String> supply() {
						// Supplies the element name, or nothing when the name is empty.
						final BinaryMedium medium = getValue();

						String name = medium.getElementName();
						if (!StringUtil.isEmpty(name)) {
							return Collections.singletonList(name);
						}

						return Collections.emptyList();
					}
				};

		host.register(transferAgent.getRawValueToStringType(), textValueSupplier);
	}

	/**
	 * Text is the element's display name from the UIAgent, or an empty list when nothing is
	 * referenced.
	 */
	private List<String> getTextTransferValue() {
		IDProvider value = _referenceField.getValue();
		return value == null
				? Collections.<String>emptyList()
				: Collections.singletonList(
				getBroker().<UIAgent>requireSpecialist(UIAgent.TYPE).
						getDisplayName(value));
	}

	public void registerValidator(final ValidatorHost host) {
		host.register(new ValidatorHost.Validator() {
			public boolean accept(final CommodityContainer commodities, final Point location) {
				return acceptsCommodities(commodities);
			}
		});
	}

	/**
	 * Checks commodity types in a fixed priority: file media, then a raw BinaryMedium, then
	 * pictures, then external files; the first non-empty list decides, so a drop holding only a
	 * picture is rejected while one holding a file and a picture is judged by the file.
	 */
	private boolean acceptsCommodities(final CommodityContainer commodities) {
		TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		List<Media> files = commodities.get(transferAgent.getMediaType(File.class));
		if (!files.isEmpty()) {
			Media medium = files.get(0);
			return acceptsMedium(medium);
		}

		TransferType<BinaryMedium> rawValueType = transferAgent.getRawValueType(BinaryMedium.class);

		List<BinaryMedium> binaryMediums = commodities.get(rawValueType);
		if (!binaryMediums.isEmpty()) {
			BinaryMedium graphicalMedium = binaryMediums.get(0);
			return acceptsMedium(graphicalMedium.getMedium());
		}

		List<Media> pics = commodities.get(transferAgent.getMediaType(Picture.class));
		if (!pics.isEmpty()) {
			return false;
		}

		List<EnhancedFile> enhancedFiles = commodities.get(transferAgent.getExternalType());
		return !enhancedFiles.isEmpty();
	}

	/**
	 * Accepts when any restriction allows the medium; with no restrictions it returns false.
	 */
	private boolean acceptsMedium(final Media media) {
		for (ProjectRestriction projectRestriction : getProjectRestrictions()) {
			if (projectRestriction.allows(media)) {
				return true;
			}
		}

		return false;
	}

	public void registerHandlers(final HandlerHost host) {
		// The same handler instance serves both the reference field and the whole gadget.
		HandlerHost.Handler handler = new HandlerHost.Handler() {
			public void handle(final CommodityContainer commodities, final Point location) throws TransferException {
				handleReferenceTransfer(commodities);
			}
		};

		TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		Set<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
		transferTypes.add(transferAgent.getMediaType(File.class));
		transferTypes.add(transferAgent.getType(MediaFolder.class));
		transferTypes.add(transferAgent.getRawValueType(BinaryMedium.class));

		// External files are handled only when the form allows uploads, since they are stored via
		// doUpload.
		if (getForm().allowsUpload()) {
			transferTypes.add(transferAgent.getExternalType());
		}

		host.registerHandler(_referenceField, handler, transferTypes);
		host.registerGadgetHandler(handler, transferTypes);
	}

	/**
	 * Files, folders and pictures are checked in that order and each returns once handled; the
	 * raw-value and external-file branches do not return, so both run when a container holds both
	 * kinds.
	 */
	private void handleReferenceTransfer(final CommodityContainer commodities) throws TransferException {
		TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		// if medium has been selected, accept it directly
		List<Media> files = commodities.get(transferAgent.getMediaType(File.class));
		if (!files.isEmpty()) {
			Media medium = files.get(0);
			// Throws TransferException when no restriction allows the medium, leaving the current
			// value untouched.
			String remoteProjectName = determineProject(medium);
			updateSelection(medium, remoteProjectName);
			return;
		}

		List<MediaFolder> mediaFolders = commodities.get(transferAgent.getType(MediaFolder.class));
		if (!mediaFolders.isEmpty()) {
			MediaFolder folder = mediaFolders.get(0);
			String remoteProjectName = determineProject(folder);
			updateSelection(folder, remoteProjectName);
			return;
		}

		// Pictures are rejected with an error dialog that offers a single OK button.
		List<Media> pictures = commodities.get(transferAgent.getMediaType(Picture.class));
		if (!pictures.isEmpty()) {
			RequestOperation operation = getOperationAgent().getOperation(RequestOperation.TYPE);
			if (operation != null) {
				operation.addOk();
				operation.setKind(RequestOperation.Kind.ERROR);
				operation.perform(getLocalizationAgent().getMessage("fs-resource.fs.client.gadgets.swing_MediaTypeNotAllowed"));
			}
			return;
		}

		// binary medium value transferred as a whole
		TransferType<BinaryMedium> rawValueType = transferAgent.getRawValueType(BinaryMedium.class);
		List<BinaryMedium> binaryMediums = commodities.get(rawValueType);
		if (!binaryMediums.isEmpty()) {
			BinaryMedium binaryMedium = binaryMediums.get(0);
			// throws if the medium is not allowed by any project restriction
			determineProject(binaryMedium.getMedium());
			// setValue does not notify on its own account, so the change is reported explicitly.
			setValue(binaryMedium);
			notifyValueChange(getGadgetId());
		}

		// from extern
		List<EnhancedFile> enhancedFiles = commodities.get(transferAgent.getExternalType());
		if (!enhancedFiles.isEmpty()) {
			doUpload(enhancedFiles.get(0));
		}
	}

	/**
	 * Returns the name of the first restriction that allows the element, so the order of the
	 * restriction list decides between projects that both allow it.
	 */
	private String determineProject(final IDProvider medium) throws TransferException {
		List<ProjectRestriction> restrictions = getProjectRestrictions();
		for (ProjectRestriction restriction : restrictions) {
			if (restriction.allows(medium)) {
				return restriction.getName();
			}
		}

		// The error message joins two localized texts with a newline and names the element's
		// parent, or an empty string when there is none.
		IDProvider parent = medium.getParent();
		String message = getLocalizationAgent().getMessage("fs.client_CreateMediaErrorMsg") + "\n" +
				getLocalizationAgent().getMessage("fs-resource.fs.access.store.mediastore.gom_SourcesFolder_NotAllowed",
						parent != null ? parent.getName() : "", "");
		throw new TransferException(message);
	}

	/**
	 * String data is labelled as plain text; any other data is labelled as a file value.
	 */
	public String toStringTypeRepresentation(final Object data) {
		LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		if (data instanceof String) {
			return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.TransferDataItem_HeaderTypeText");
		}
		return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.file_FileValueType");
	}

	private static class RemoteProjectConfigurationFilter implements Filter<RemoteProjectConfiguration> {

		private static final long serialVersionUID = -8281459906667229290L;

		@Override
		public boolean accept(final RemoteProjectConfiguration itemToFilter) {
			return itemToFilter.useRemoteMedia();
		}
	}

	/**
	 * The select button is enabled exactly when the gadget is editable.
	 */
	private class SelectButtonModel implements ToolbarButton.Model {
		private ToolbarButton _button;

		/**
		 * Called by the toolbar with the concrete button; the enabled state is set immediately
		 * rather than waiting for the next updateTools.
		 */
		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.selectFile);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Choose"));
			_button.setName(getLocalizationAgent().getMessage("global_Choose"));

			updateState();
		}

		public void onActivation(final ActionEvent event) {
			doSelect();
		}

		public void updateState() {
			_button.setEnabled(_editable);
		}
	}

	private class UploadButtonModel implements ToolbarButton.Model {
		private ToolbarButton _button;

		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.uploadPicture);
			_button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_UploadMessage"));
			_button.setName(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_UploadMessage"));

			updateState();
		}

		/**
		 * Passing null makes the upload operation let the user choose the file.
		 */
		public void onActivation(final ActionEvent event) {
			doUpload(null);
		}

		public void updateState() {
			_button.setEnabled(_editable);
		}
	}

	private class JumpToButtonModel implements ToolbarButton.Model {
		private ToolbarButton _button;

		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.goToMediaStore);
			_button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_GoToMedium"));
			_button.setName(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_GoToMedium"));

			updateState();
		}

		/**
		 * Does nothing when no display operation is available or no element is resolved.
		 */
		public void onActivation(final ActionEvent event) {
			OperationAgent operationAgent = getOperationAgent();
			DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
			IDProvider value = _referenceField.getValue();
			if (operation != null && value != null) {
				JavaClientDisplayElementConfigurator configurator =
						operation.getConfigurator(JavaClientDisplayElementConfigurator.class);
				configurator.configureFrom(event);
				try {
					operation.perform(value);
				}
				catch (OperationSetupException e) {
					RequestOperation request = operationAgent.getOperation(RequestOperation.TYPE);
					request.setKind(RequestOperation.Kind.ERROR);
					request.perform(e.getLocalizedMessage());
				}
			}
		}

		public void updateState() {
			// Enabled only for a resolved element of the local project, independent of
			// editability.
			_button.setEnabled(_referenceField.getValue() != null && _referencedRemoteProject == null);
		}
	}

	private class ClearButtonModel implements ToolbarButton.Model {
		private ToolbarButton _button;

		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.clearField);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Remove"));
			_button.setName(getLocalizationAgent().getMessage("global_Remove"));

			updateState();
		}

		/**
		 * Clears the reference, project and comment together, then reports the change explicitly.
		 */
		public void onActivation(final ActionEvent event) {
			setValue(null);
			notifyValueChange(getGadgetId());
		}

		public void updateState() {
			// Requires both editability and a resolved element, so a reference that holds only an
			// identifier leaves this button disabled.
			_button.setEnabled(_editable && _referenceField.getValue() != null);
		}
	}
}
