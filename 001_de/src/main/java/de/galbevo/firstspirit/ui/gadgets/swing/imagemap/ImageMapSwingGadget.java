/*
 * Edits an image map value in a Swing form: a picture medium with a resolution, an optional remote
 * project name and linked areas drawn on a graph over the image. The value is held in the medium
 * fields and in the graph model's areas. setValue writes the fields and then rebuilds the graph
 * through updateGraph, and getValue reads both back into a new MappingMedium each time. Pictures
 * chosen in the toolbar, uploaded, dropped or pasted all end in replaceMedia or setValue.
 * getComponent creates the graph, so it must run before assemble, registerSuppliers,
 * registerHandlers, setEditable or any call that reads areas or rebuilds the graph.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.imagemap;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.MappingMedium;
import de.galbevo.firstspirit.access.editor.value.MappingMediumImpl;
import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomImageMap;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.FormValidationReport;
import de.galbevo.firstspirit.agency.GomAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.access.editor.swing.FocusOnClickMouseListener;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragEventListener;
import de.galbevo.firstspirit.client.datatransfer.VetoableTransferException;
import de.galbevo.firstspirit.client.gui.imagemap.ActionManager;
import de.galbevo.firstspirit.client.gui.imagemap.ImageMapContextMenu;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraph;
import de.galbevo.firstspirit.client.gui.imagemap.graph.ImageMapGraphModel;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.UploadMediaOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.NoSuchSubFormException;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferNotifying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SubFormWrappingBroker;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar.ButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar.CircleButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar.EditLinkButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar.PolygonButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar.RectangleButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar.RemoveAreasButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.imagemap.toolbar.RemoveLinksButtonModel;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;

/**
 * Implements all nine gadget aspects itself; the constructor registers this instance under each
 * aspect type, so the form finds toolbar, validation, change, transfer, text and sub-form support
 * on the gadget.
 */
public class ImageMapSwingGadget extends AbstractValueHoldingSwingGadget<MappingMedium, GomImageMap>
		implements ToolbarAssembling, IntegrityValidating, ChangeManaging<MappingMedium>, TransferHandling,
		TransferSupplying, TransferValidating, TransferNotifying,
		StringRepresentableValueType, SubFormContaining {

	/**
	 * Store type on which this gadget is working.
	 */
	private final Store.Type _storeType;
	/**
	 * Set while the areas are read from the graph, so that graph changes are not taken as modifications.
	 */
	private final AtomicBoolean _isReading;

	/**
	 * Context element, checked in registerHandlers so that no drop handlers are installed when it
	 * is a section reference.
	 */
	private final IDProvider _owner;
	/**
	 * Same context element as _owner; passed to link validation as the element that holds the
	 * links.
	 */
	private final IDProvider _element;
	/**
	 * Null until getComponent builds the UI; most methods dereference it without a check.
	 */
	private ImageMapGraph _graph;
	/**
	 * Transparent label over the graph that receives clicks while polygon mode puts it in front.
	 */
	private JComponent _polygonModePane;
	/**
	 * Starts false; gates the upload, select and clear buttons, the erase side of each supplier
	 * and the drag veto.
	 */
	private boolean _editable;
	/**
	 * Built lazily by getComponent; updateGraph swaps its viewport view between the image layers
	 * and the empty placeholder.
	 */
	private WheelingScrollPane _component;
	/**
	 * May be null; getValue then reports the project's original resolution instead.
	 */
	private Resolution _resolution;
	private Media _media;
	/**
	 * Element name of the last value, kept even when the medium itself could not be resolved, so
	 * validateIntegrity can report a broken reference and the clear button stays enabled.
	 */
	private String _mediaRefName;
	/**
	 * Null for a medium from the current project, otherwise the name of the remote project it came
	 * from.
	 */
	private String _remoteName;
	private JLayeredPane _layers;
	/**
	 * Reported by hasChanges; set by beModified and overwritten at the end of each setValue.
	 */
	private boolean _modified;
	/**
	 * Created on first use and reused for every project restriction lookup.
	 */
	private RemoteProjectConfigurationFilter _remoteCondition;
	/**
	 * Placeholder shown in the scroll pane when no image could be loaded.
	 */
	private JLabel _emptyLayer;
	/**
	 * Stays null until the operative broker reports a sub-form through its callback; getSubForm
	 * throws until then.
	 */
	private SubForm _subForm;
	/**
	 * Created on first use by getOperativeBroker.
	 */
	private SpecialistsBroker _operativeBroker;

	/**
	 * Registers the aspects before the remaining fields are assigned; none of the registered
	 * methods are called here, so the order has no effect.
	 */
	public ImageMapSwingGadget(final SwingGadgetContext<GomImageMap> context) {
		super(context);

		_element = context.getElement();

		addAspect(ToolbarAssembling.TYPE, this);
		addAspect(IntegrityValidating.TYPE, this);
		addAspect(ChangeManaging.TYPE, this);
		addAspect(SubFormContaining.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferValidating.TYPE, this);
		addAspect(TransferNotifying.TYPE, this);
		addAspect(StringRepresentableValueType.TYPE, this);

		_owner = context.getElement();
		_storeType = context.getStoreType();
		_isReading = new AtomicBoolean();
	}

	@Override
	public MappingMedium getValue() {
		// A new medium is built on every call, so callers never share state with the gadget.
		// getAreas needs the graph to exist.
		final MappingMediumImpl medium = new MappingMediumImpl(getPersistencyLanguage(), getBroker());
		medium.setMedium(_media);
		// Read once into a local so the null check and the value used are the same reference.
		final Resolution resolution = _resolution;
		medium.setResolution(resolution != null ?
				resolution :
				getBroker().requireSpecialist(ResolutionAgent.TYPE).getOriginalResolution());
		medium.setRemoteName(_remoteName);
		medium.setAreas(getAreas());
		return medium;
	}

	@Override
	public void setValue(final MappingMedium medium) {
		setValue(medium, false);
	}

	/**
	 * The plain setValue passes false, so loading a stored value is not a change; replaceValue,
	 * clearValue, the clear button and replaceMedia pass true. A null medium resets all four
	 * fields and gives the graph an empty area list.
	 */
	public void setValue(final MappingMedium medium, final boolean modified) {
		if (medium != null) {
			_media = medium.getMedium();
			_mediaRefName = medium.getElementName();
			_resolution = medium.getResolution();
			_remoteName = medium.getRemoteName();
		} else {
			_media = null;
			_mediaRefName = null;
			_resolution = null;
			_remoteName = null;
		}

		// Rebuilds image and areas from the fields just set, so those fields must be assigned
		// first.
		updateGraph(medium != null ? medium.getAreas() : Collections.<Area>emptyList());
		// Assigned after updateGraph so that any beModified fired by graph listeners while the
		// areas are replaced is overridden by the caller's flag.
		_modified = modified;
	}

	/**
	 * Builds the whole value, including the area list, just to ask it whether it is empty.
	 */
	public boolean isEmpty() {
		return getValue().isEmpty();
	}

	public void setEditable(final boolean editable) {
		_editable = editable;

		_graph.setEnabled(_editable);
		// Clears the selection so no area stays selected once editing is switched off or on.
		_graph.setSelectionCells(new Object[0]);
	}

	@Override
	public JComponent getComponent() {
		// Builds the UI only once; later calls return the same scroll pane.
		if (_component == null) {
			_graph = new ImageMapGraph();
			_graph.setEnabled(_editable);
			_graph.setSelectionCells(new Object[0]);
			// Only this listener honours _isReading; the model listener below fires beModified on
			// every model event.
			_graph.addChangeListener(evt -> {
				if (!_isReading.get()) {
					beModified();
				}
			});
			_graph.getGraphModel().addGraphModelListener(graphModelEvent -> beModified());
			final ActionManager actionManager = new ActionManager(_graph);

			_graph.setContextMenu(new ImageMapContextMenu(actionManager));
			_graph.setLinkEditor(new ImageMapLinkEditor(getOperativeBroker(), getPersistencyLanguage(),
					getForm().linkEditors(), _storeType));

			FocusOnClickMouseListener.on(_graph);

			_polygonModePane = new JLabel();
			// The first click with no polygon in progress starts one at the click point; each
			// later click adds a vertex. The event is consumed so nothing below reacts to it.
			_polygonModePane.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					if (_graph.getCurrentPolygonCell() == null) {
						_graph.createPolygon(e.getPoint());
					} else {
						_graph.addPolygonPoint(e.getPoint());
					}
					e.consume();
				}
			});

			// A layered pane has no layout manager, so graph, overlay and pane size are kept equal
			// by hand whenever the model or the graph's preferred size changes.
			_graph.addPropertyChangeListener(evt -> {
				final String prop = evt.getPropertyName();
				if ("model".equals(prop) || "preferredSize".equals(prop)) {
					final Dimension size = _graph.getPreferredSize();
					_graph.setBounds(0, 0, size.width, size.height);
					_polygonModePane.setBounds(0, 0, size.width, size.height);
					_layers.setPreferredSize(size);
				}
			});

			_emptyLayer = new JLabel(IconLibrary.imageMapEmpty);

			_layers = new JLayeredPane();
			// Both children share the same pane; polygon mode switches which one is in front with
			// moveToFront instead of adding or removing them.
			_layers.add(_graph, BorderLayout.CENTER, 0);
			_layers.add(_polygonModePane, BorderLayout.CENTER, 1);

			_component = new WheelingScrollPane(_layers);
		}

		return _component;
	}

	/**
	 * Marks the value as changed and tells the form, which then reads the value again through
	 * getValue.
	 */
	private void beModified() {
		_modified = true;
		notifyValueChange(getGadgetId());
	}

	@Override
	public void assemble(final ToolbarHost host) {
		final Toolbar toolbar = host.create(ToolbarHost.Position.AUTO);

		if (getForm().allowsUpload()) {
			toolbar.addButton(new UploadButtonModel());
		}
		toolbar.addButton(new SelectButtonModel());
		toolbar.addButton(new GoToButtonModel());
		toolbar.addButton(new ClearButtonModel());

		toolbar.addSeparator();

		toolbar.addButton(new RectangleButtonModel(getBroker(), _graph));
		if (!getForm().simpleMode()) {
			toolbar.addButton(new CircleButtonModel(getBroker(), _graph));
			toolbar.addToggleButton(new PolygonButtonModel(getBroker(), _graph, new SignalListener() {
				// Toggle state owned by the listener; each signal flips it, so it stays in step
				// with the toggle button only if every press signals once.
				private boolean _polygonMode;

				@Override
				public void onEvent() {
					_polygonMode = !_polygonMode;
					// Entering polygon mode clears the selection and moves the click overlay in
					// front; leaving it closes the open polygon, gives the graph back the front
					// position and keyboard focus.
					if (_polygonMode) {
						_graph.setSelectionCells(new Object[0]);
						_layers.moveToFront(_polygonModePane);
					} else {
						_graph.finishPolygon();
						_layers.moveToFront(_graph);
						_graph.requestFocusInWindow();
					}
				}
			}));
		}
		toolbar.addButton(new RemoveAreasButtonModel(getBroker(), _graph));

		toolbar.addSeparator();

		toolbar.addButton(new EditLinkButtonModel(getBroker(), _graph));
		toolbar.addButton(new RemoveLinksButtonModel(getBroker(), _graph));

		toolbar.addGlue();
	}

	/**
	 * Does nothing when the file selection operation is unavailable; from the selection only the
	 * first file is uploaded.
	 */
	private void uploadPicture() {
		final SelectFileOperation selectFileOperation =
				getOperationAgent().getOperation(SelectFileOperation.TYPE);
		if (selectFileOperation != null) {
			selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_PICTURE);
			selectFileOperation.setPathContext(SelectFileOperation.PathContext.PICTURE);

			final List<EnhancedFile> selection = selectFileOperation.perform();
			if (!selection.isEmpty()) {
				doUpload(selection.get(0));
			}
		}
	}

	private void selectPicture() {
		// Throws NullPointerException when no store element selection operation is available.
		final SelectStoreElementOperation operation =
				Objects.requireNonNull(getOperationAgent().getOperation(SelectStoreElementOperation.TYPE));
		operation.setTitle(getLocalizationAgent().getMessage(
				"de.galbevo.firstspirit.client_ChoosePictureMsg"));
		// The user may choose a resolution only when the form does not fix one.
		operation.setSelectResolution(getForm().getResolution() == null);
		operation.addTypeToSelect(Picture.class);
		operation.addTypeToHide(File.class);
		operation.setMultiSelect(false);

		// Each allowed project contributes its media store with just the folders its restriction
		// permits.
		for (final ProjectRestriction projectRestriction : getProjectRestrictions()) {
			final ProjectOptions projectOptions = operation.addProject(projectRestriction.getName());
			final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(Store.Type.MEDIASTORE);
			storeTypeOptions.addNavigatableFolders(
					projectRestriction.getFolders(Store.Type.MEDIASTORE));
		}

		// The current picture, project and resolution are preselected so the dialog opens on them.
		if (_media != null) {
			operation.setPreselection(_remoteName, _media, _resolution);
		}

		final List<SelectStoreElementOperation.Selection> selectionList = operation.perform();

		// Anything other than exactly one selection, such as a cancel, leaves the value as it is.
		if (selectionList.size() == 1) {
			final SelectStoreElementOperation.Selection selection = selectionList.get(0);
			final Media media = (Media) selection.getElement();
			final String remoteProjectName = selection.getRemoteProjectName();
			final Resolution resolution = selection.getResolution();
			replaceMedia(media, remoteProjectName, resolution);
		}
	}

	/**
	 * Resolution is taken in this order: the form's fixed resolution by name, the given
	 * resolution, then the original resolution of the project the medium belongs to. When no
	 * broker exists for the remote project, the resolution stays unset.
	 */
	private void replaceMedia(final Media media, final String remoteProjectName, final Resolution resolution) {
		final MappingMediumImpl medium = new MappingMediumImpl(getPersistencyLanguage(), getBroker());
		medium.setMedium(media);
		medium.setRemoteName(remoteProjectName);
		final String fixedResolution = getForm().getResolution();
		// A remote name selects that project's broker so resolutions are resolved in the project
		// that owns the medium.
		final SpecialistsBroker remoteBroker = remoteProjectName != null
				? getBroker().requireSpecialist(BrokerAgent.TYPE).getBroker(remoteProjectName)
				: getBroker();
		if (remoteBroker != null) {
			final ResolutionAgent resolutionAgent = remoteBroker.requireSpecialist(ResolutionAgent.TYPE);
			if (fixedResolution != null) {
				medium.setResolution(resolutionAgent.getResolutionByName(fixedResolution));
			} else if (resolution != null) {
				medium.setResolution(resolution);
			} else {
				medium.setResolution(resolutionAgent.getOriginalResolution());
			}
		}

		// Example: same project, same resolution, a different picture: the old areas are copied
		// onto the new medium. If the project or the resolution differs, no areas are copied, and
		// the graph is rebuilt from whatever areas the new medium has.
		if (NullSafe.equal(_remoteName, medium.getRemoteName()) &&
				NullSafe.equal(_resolution, medium.getResolution())) {
			if (NullSafe.equal(_media, medium.getMedium())) {
				// Nothing changed.
				return;
			} else {
				// Remote name and resolution match.
				// Copy areas from the old medium to keep them.
				medium.setAreas(getAreas());
			}
		}

		// The result is applied as a modification so the form sees the change.
		setValue(medium, true);
	}

	/**
	 * The filter keeps only remote project configurations that use remote media, so restrictions
	 * cover the current project plus those remotes. The form is cast to GomProjectProvider without
	 * a check.
	 */
	private List<ProjectRestriction> getProjectRestrictions() {
		if (_remoteCondition == null) {
			_remoteCondition = new RemoteProjectConfigurationFilter();
		}

		return getBroker().requireSpecialist(GomAgent.TYPE).getProjectRestrictions((GomProjectProvider) getForm(), _remoteCondition);
	}

	@Override
	public Set<? extends Problem> validateIntegrity() {
		if (_media == null && _mediaRefName != null) {
			final DefaultProblem problem = new DefaultProblem(
					"fs-resource.fs.access.editor.value.BrokenMediumReferenceException");
			problem.putContext("editorlabel", getLabel());
			problem.putContext("reference", _mediaRefName);
			return Collections.<Problem>singleton(problem);
		}

		final Set<Problem> problems = new HashSet<>();
		for (final AbstractArea area : getAreas()) {
			final Link link = area.getLink();
			ValueState valueState = ValueState.OK;
			if (link != null) {
				// Validated in the image map container context with the persistency language and
				// the owning element.
				final Map<ValueState, FormValidationReport> reports = Links.validate(link,
						ContainerType.CMS_INPUT_IMAGEMAP, getPersistencyLanguage(), _element, getBroker());
				// An ERROR report takes precedence over WARN; an area without a link stays OK.
				if (reports.containsKey(ValueState.ERROR)) {
					valueState = ValueState.ERROR;
				} else if (reports.containsKey(ValueState.WARN)) {
					valueState = ValueState.WARN;
				}
				if (valueState != ValueState.OK) {
					problems.add(createProblem(valueState));
				}
			}
			// Set for every area, OK included, so marks from an earlier validation are cleared.
			area.setValueState(valueState);
		}
		// Reload and repaint let the graph draw the new area states.
		_graph.getGraphLayoutCache().reload();
		_graph.repaint();
		return problems;
	}

	@Override
	public boolean hasChanges() {
		return _modified;
	}

	@Override
	public void replaceValue(final MappingMedium value) {
		setValue(value, true);
	}

	@Override
	public void clearValue() {
		setValue(null, true);
	}

	@Override
	public void registerSuppliers(final SupplierHost host) {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		final SupplierHost.ErasureSupportingSupplier<MappingMedium> mappingMediumErasureSupportingSupplier = new SupplierHost.ErasureSupportingSupplier<MappingMedium>() {
			@Override
			public List<MappingMedium> supply() {
				// A value is offered only when a medium is set, so an empty gadget supplies
				// nothing.
				if (getValue().getMedium() != null) {
					return Collections.singletonList(getValue());
				} else {
					return Collections.emptyList();
				}
			}

			@Override
			public void erase() {
				// Erasing after a move only clears the value while the gadget is editable.
				if (_editable) {
					clearValue();
				}
			}
		};
		final TransferType<MappingMedium> mappingMediumTransferType = transferAgent
				.getType("x-firstspirit/" + MappingMedium.class.getSimpleName(), MappingMedium.class);
		host.register(_graph, mappingMediumTransferType, mappingMediumErasureSupportingSupplier);

		final SupplierHost.ErasureSupportingSupplier<Media> mediaSupplier = new SupplierHost.ErasureSupportingSupplier<Media>() {
			@Override
			public List<Media> supply() {
				final Media element = getValue().getImage();
				if (element != null) {
					return Collections.singletonList(element);
				} else {
					return Collections.emptyList();
				}
			}

			@Override
			public void erase() {
				if (_editable) {
					final Media element = getValue().getImage();
					if (element != null) {
						clearValue();
					}
				}
			}
		};
		final TransferType<Media> pictureType = transferAgent.getMediaType(Picture.class);
		host.register(_graph, pictureType, mediaSupplier);
		// Registered both on the graph and gadget-wide.
		host.register(pictureType, mediaSupplier);

		final SupplierHost.ErasureSupportingSupplier<IDProvider> idProviderSupplier = new SupplierHost.ErasureSupportingSupplier<IDProvider>() {
			@Override
			public List<IDProvider> supply() {
				final IDProvider element = getValue().getImage();
				if (element != null) {
					return Collections.singletonList(element);
				} else {
					return Collections.emptyList();
				}
			}

			@Override
			public void erase() {
				if (_editable) {
					final IDProvider element = getValue().getImage();
					if (element != null) {
						clearValue();
					}
				}
			}
		};
		final TransferType<IDProvider> idProviderTransferType = transferAgent.getType(IDProvider.class);
		host.register(_graph, idProviderTransferType, idProviderSupplier);
		host.register(idProviderTransferType, idProviderSupplier);

		final SupplierHost.ErasureSupportingSupplier<String> stringSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
			@Override
			public List<String> supply() {
				// The display name of the referenced element, or nothing when none is set.
				return getTextTransferValue();
			}

			@Override
			public void erase() {
				if (_editable) {
					clearValue();
				}
			}
		};
		host.register(_graph, transferAgent.getPlainTextType(), stringSupplier);

		final TransferType<MappingMedium> rawValueType = transferAgent.getRawValueType(MappingMedium.class);
		// Unlike the other suppliers, this one always supplies the value, even an empty one.
		final SupplierHost.Supplier<MappingMedium> rawGadgetValueSupplier = () -> Collections.singletonList(getValue());

		host.register(rawValueType, rawGadgetValueSupplier);

		// Supplies the element name, or nothing when the name is empty.
		final de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost.Supplier<String> valueTextSupplier = () -> {
			final MappingMedium medium = getValue();
			final String name = medium.getElementName();
			if (!StringUtil.isEmpty(name)) {
				return Collections.singletonList(name);
			} else {
				return Collections.emptyList();
			}
		};

		host.register(transferAgent.getRawValueToStringType(), valueTextSupplier);

		// A new provider is supplied each time; equality is by segment text, so two providers for
		// the same element compare equal.
		final de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost.Supplier<SegmentProvider> segmentSupplier = () -> {
			final SegmentProvider provider = new ImageMapGadgetSegmentProvider();
			return Collections.singletonList(provider);
		};

		host.register(transferAgent.getQuerySegmentType(), segmentSupplier);
	}

	@Override
	public void registerValidator(final ValidatorHost host) {
		// Drop location is ignored; acceptance depends only on the offered commodities.
		host.register((commodities, location) -> acceptsCommodities(commodities));
	}

	private boolean acceptsCommodities(final CommodityContainer commodities) {
		// Checks the types in a fixed order and lets the first non-empty one decide, looking only
		// at its first item. Media must be allowed by a project restriction; external files are
		// accepted whenever any are offered.
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final TransferType<MappingMedium> mappingMediumTransferType = transferAgent
				.getType("x-firstspirit/" + MappingMedium.class.getSimpleName(), MappingMedium.class);
		final List<MappingMedium> mappingMediumList = commodities.get(mappingMediumTransferType);
		if (!mappingMediumList.isEmpty()) {
			final MappingMedium mappingMedium = mappingMediumList.get(0);
			return acceptsMedium(mappingMedium.getMedium());
		}

		final List<Media> pictures = commodities.get(transferAgent.getMediaType(Picture.class));
		if (!pictures.isEmpty()) {
			final Media medium = pictures.get(0);
			return acceptsMedium(medium);
		}

		final List<IDProvider> elements = commodities.get(transferAgent.getType(IDProvider.class));
		if (!elements.isEmpty()) {
			final IDProvider idProvider = elements.get(0);
			// An element that is not a medium does not decide here; the checks go on with the raw
			// value and external files.
			if (idProvider instanceof Media) {
				return acceptsMedium((Media) idProvider);
			}
		}

		final TransferType<MappingMedium> rawValueType = transferAgent.getRawValueType(MappingMedium.class);
		final List<MappingMedium> mappingMediums = commodities.get(rawValueType);
		if (!mappingMediums.isEmpty()) {
			final MappingMedium mappingMedium = mappingMediums.get(0);
			return acceptsMedium(mappingMedium.getMedium());
		}

		final List<EnhancedFile> enhancedFiles = commodities.get(transferAgent.getExternalType());
		return !enhancedFiles.isEmpty();
	}

	/**
	 * Null is rejected; otherwise the medium is accepted when at least one project restriction
	 * allows it.
	 */
	private boolean acceptsMedium(final Media media) {
		if (media == null) {
			return false;
		}
		for (final ProjectRestriction projectRestriction : getProjectRestrictions()) {
			if (projectRestriction.allows(media)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void registerHandlers(final HandlerHost host) {
		if (_owner instanceof SectionReference) {
			// No drop support inside section references.
			return;
		}
		final HandlerHost.Handler handler = (commodities, location) ->
				handleTransfer(commodities);

		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		final HashSet<TransferType<?>> transferTypes = new HashSet<>();
		final TransferType<MappingMedium> mappingMediumTransferType = transferAgent
				.getType("x-firstspirit/" + MappingMedium.class.getSimpleName(), MappingMedium.class);
		transferTypes.add(mappingMediumTransferType);
		transferTypes.add(transferAgent.getMediaType(Picture.class));
		transferTypes.add(transferAgent.getType(IDProvider.class));
		transferTypes.add(transferAgent.getType(Media.class));

		final TransferType<MappingMedium> rawValueType = transferAgent.getRawValueType(MappingMedium.class);
		transferTypes.add(rawValueType);

		// External files are handled only when the form allows uploads.
		if (getForm().allowsUpload()) {
			transferTypes.add(transferAgent.getExternalType());
		}

		host.registerHandler(_graph, handler, transferTypes);
		host.registerHandler(_layers, handler, transferTypes);

		host.registerGadgetHandler(handler, transferTypes);
	}

	/**
	 * Tries the types in order and applies the first one found: a mapping medium, a raw value, a
	 * picture, an element that is a picture medium, then an external file.
	 */
	private void handleTransfer(final CommodityContainer commodities) throws TransferException {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final TransferType<MappingMedium> mappingMediumTransferType = transferAgent
				.getType("x-firstspirit/" + MappingMedium.class.getSimpleName(), MappingMedium.class);
		final List<MappingMedium> mappingMediumList = commodities.get(mappingMediumTransferType);
		if (!mappingMediumList.isEmpty()) {
			final MappingMedium mappingMedium = mappingMediumList.get(0);
			// setValue leaves the modified flag false, so the change is announced directly
			// afterwards.
			setValue(mappingMedium);
			updateGraph(mappingMedium.getAreas());
			_resolution = mappingMedium.getResolution();
			notifyValueChange(getGadgetId());
			return;
		}

		final TransferType<MappingMedium> rawValueType = transferAgent.getRawValueType(MappingMedium.class);
		final List<MappingMedium> mappingMediums = commodities.get(rawValueType);
		if (!mappingMediums.isEmpty()) {
			final MappingMedium mappingMedium = mappingMediums.get(0);
			setValue(mappingMedium);
			updateGraph(mappingMedium.getAreas());
			_resolution = mappingMedium.getResolution();
			notifyValueChange(getGadgetId());
			return;
		}

		final List<Media> pictures = commodities.get(transferAgent.getMediaType(Picture.class));
		// Only when no picture was offered is a generic element considered, and it is taken only
		// if it is a picture medium.
		if (pictures.isEmpty()) {
			final List<IDProvider> elements = commodities.get(transferAgent.getType(IDProvider.class));
			if (!elements.isEmpty()) {
				final IDProvider idProvider = elements.get(0);
				if (idProvider instanceof Media) {
					final Media media = (Media) idProvider;
					// type 1: picture
					if (media.getType() == Media.PICTURE) {
						pictures.add(media);
					}
				}
			}
		}
		if (!pictures.isEmpty()) {
			final Media medium = pictures.get(0);
			// Throws TransferException when no project restriction allows the medium, which aborts
			// the drop.
			final String remoteProjectName = determineProject(medium);
			// Passing no resolution lets replaceMedia use the form's fixed resolution or the
			// project's original one.
			replaceMedia(medium, remoteProjectName, null);
			return;
		}

		final List<EnhancedFile> enhancedFiles = commodities.get(transferAgent.getExternalType());
		if (!enhancedFiles.isEmpty()) {
			// Only the first external file is uploaded.
			doUpload(enhancedFiles.get(0));
		}
	}

	/**
	 * Does nothing when no upload operation is available. A null file lets the operation ask the
	 * user; a null result or an empty first entry leaves the value unchanged.
	 */
	private void doUpload(final EnhancedFile file) {
		final UploadMediaOperation operation =
				getOperationAgent().getOperation(UploadMediaOperation.TYPE);
		if (operation == null) {
			return;
		}
		// Restricts the upload to picture file extensions and the projects the restrictions allow.
		operation.addSelectableExtensions(MediaConstraintsAgent.getPictureExtensions(getBroker()).toArray(new String[0]));
		operation.setMultiSelect(false);
		for (final ProjectRestriction projectRestriction : getProjectRestrictions()) {
			operation.addProjectFromRestriction(projectRestriction);
		}
		if (file != null) {
			operation.setFiles(Collections.singleton(file));
		}
		final UploadMediaOperation.Uploads uploads =
				operation.perform(UploadMediaOperation.MediaType.PICTURE);
		if (uploads != null) {
			// Only the first uploaded medium is used, together with the project it was uploaded
			// to.
			final Media medium = uploads.getMedia().getFirst();
			if (medium != null) {
				final String remoteProjectName = uploads.getRemoteProjectName();
				replaceMedia(medium, remoteProjectName, null);
			}
		}
	}

	/**
	 * Returns the name of the first restriction that allows the medium. Otherwise it throws with a
	 * localized message naming the medium's parent folder, or an empty name when there is no
	 * parent.
	 */
	private String determineProject(final Media medium) throws TransferException {
		final List<ProjectRestriction> restrictions = getProjectRestrictions();
		for (final ProjectRestriction restriction : restrictions) {
			if (restriction.allows(medium)) {
				return restriction.getName();
			}
		}

		final IDProvider parent = medium.getParent();
		final String message = getLocalizationAgent().getMessage("fs.client_CreateMediaErrorMsg") + '\n' +
				getLocalizationAgent().getMessage("fs-resource.fs.access.store.mediastore.gom_SourcesFolder_NotAllowed",
						parent != null ? parent.getName() : "", "");
		throw new TransferException(message);
	}

	private List<String> getTextTransferValue() {
		// Text transfer carries the element's display name, or nothing when no element is set.
		final IDProvider value = getValue().getElement();
		return value == null
				? Collections.<String>emptyList()
				: Collections.singletonList(
						getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(value));
	}

	@Override
	public String toStringTypeRepresentation(final Object data) {
		final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		if (data instanceof String) {
			return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.TransferDataItem_HeaderTypeText");
		}
		return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.imagemap_ImageMapValueType");
	}

	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
	public void dragNotify(final DragSourceEvent dse, final DragEventListener.NotifyType notifyType)
			throws VetoableTransferException {
		// Veto drags started by a gesture while the gadget is editable.
		if (_editable && notifyType == DragEventListener.NotifyType.beforeDragStart) {
			// Only a drag started by a gesture is vetoed; a beforeDragStart without a gesture
			// event passes.
			final DragGestureEvent dragGestureEvent = (DragGestureEvent) notifyType.getEvent();
			if (dragGestureEvent != null) {
				throw new VetoableTransferException("Area selection active for="
						+ this.getClass() + " VETO ! ");
			}
		}
	}

	@Override
	public Iterable<DragEventListener.NotifyType> typesOfInterest() {
		// The only notification this gadget reacts to.
		return Collections.singletonList(DragEventListener.NotifyType.beforeDragStart);
	}

	private List<AbstractArea> getAreas() {
		// The flag keeps the graph change listener from calling beModified while areas are read;
		// finally resets it even when reading throws.
		_isReading.set(true);
		try {
			return _graph.getGraphModel().getAreas();
		} finally {
			_isReading.set(false);
		}
	}

	/**
	 * Problem code and state both come from the link state, so WARN and ERROR give different
	 * messages.
	 */
	private static StatefulProblem createProblem(final de.galbevo.firstspirit.ui.gadgets.ValueState valueState) {
		return new StatefulProblem(Links.getValidationMessageCode(valueState), valueState);
	}

	/**
	 * Loads the image for the current medium and replaces the graph's image and areas. A missing
	 * picture or a load failure leaves the image null, which shows the empty placeholder.
	 */
	private void updateGraph(final List<? extends Area> areas) {
		final Media media = _media;
		Image image = null;
		if (media != null) {
			LanguageAgent languageAgent = getOperativeBroker().requireSpecialist(LanguageAgent.TYPE);
			Language language = getPersistencyLanguage();
			// The meta language has no own picture content, so the master language is used
			// instead.
			if (languageAgent.getMetaLanguage().equals(language)) {
				language = languageAgent.getMasterLanguage();
			}

			// The media may have no picture content for this language; then no image is shown.
			Picture picture = (Picture) media.getMediaContent(language);
			Resolution resolution = _resolution;
			if (resolution != null && picture != null) {
				// Example: the stored resolution no longer exists on the picture, so
				// getPictureResolution throws IllegalStateException. The resolution becomes null
				// and the project's original resolution is loaded.
				try {
					picture.getPictureResolution(resolution);
				} catch (IllegalStateException e) {
					resolution = null;
				}
			}
			if (resolution == null) {
				resolution = media.getProject().getOriginalResolution();
			}
			try {
				if (picture != null) {
					image = ImageUtil.loadImageFromStream(picture.getInputStream(resolution));
				}
			} catch (IOException e) {
				Logging.logWarning("Could not load image: " + e.getMessage(), e, ImageMapSwingGadget.class);
			}
		}

		// Areas are cloned so edits in the graph do not change the area objects of the value
		// passed in.
		final ArrayList<AbstractArea> clonedAreas = new ArrayList<>();
		for (final Area area : areas) {
			clonedAreas.add(AbstractArea.clone(area, getBroker()));
		}

		final ImageMapGraphModel model = _graph.getGraphModel();
		model.setImage(image);
		model.setAreas(clonedAreas);

		// The view work runs later on the event dispatch thread, so it may happen after setValue
		// has returned.
		EventDispatchThreadHelper.invokeLater(() -> {
			_graph.getGraphLayoutCache().reload();
			_graph.repaint();

			final JComponent newView = model.getImage() != null ? _layers : _emptyLayer;
			// The viewport is switched only when the view really changes, avoiding needless layout
			// work.
			if (!NullSafe.equal(newView, _component.getViewport().getView())) {
				_component.setViewportView(newView);
			}
			final Container parent = _component.getParent();
			if (parent instanceof JComponent) {
				((JComponent) parent).revalidate();
			}
		});
	}

	@Override
	public SubForm getSubForm(final Serializable subFormIdentifier) throws NoSuchSubFormException {
		if (_subForm == null) {
			throw new NoSuchSubFormException(subFormIdentifier);
		}
		return _subForm;
	}

	@Override
	public boolean requireValidation() {
		// Validation is always required for this gadget.
		return true;
	}

	@Override
	public boolean supportsIdentification() {
		return false;
	}

	private SpecialistsBroker getOperativeBroker() {
		// Built once and used for the link editor and the language lookup. Its callback stores the
		// sub-form that getSubForm returns.
		if (_operativeBroker == null) {
			_operativeBroker = new SubFormWrappingBroker(
					getBroker(),
					ContainerType.CMS_INPUT_IMAGEMAP,
					_storeType,
					subForm -> _subForm = subForm);
		}
		return _operativeBroker;
	}

	/**
	 * Keeps only remote project configurations that use remote media.
	 */
	private static class RemoteProjectConfigurationFilter implements Filter<RemoteProjectConfiguration> {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean accept(final RemoteProjectConfiguration configuration) {
			return configuration.useRemoteMedia();
		}
	}

	// region: toolbar button models
	private class UploadButtonModel extends ButtonModel {
		/**
		 * Takes the graph at construction, so button models are created only after getComponent
		 * has built it.
		 */
		private UploadButtonModel() {
			super(ImageMapSwingGadget.this.getBroker(), ImageMapSwingGadget.this._graph);
		}

		@Override
		protected void setUp(final ToolbarButton button) {
			button.setIcon(IconLibrary.uploadPicture);
			button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_UploadMessage"));
			button.setName(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_UploadMessage"));
		}

		@Override
		protected boolean isEnabled() {
			// Upload is offered only while the gadget is editable.
			return _editable;
		}

		@Override
		public void onActivation(final ActionEvent event) {
			uploadPicture();
		}
	}

	/**
	 * Opens the store element selection dialog; enabled only while editable.
	 */
	private class SelectButtonModel extends ButtonModel {
		private SelectButtonModel() {
			super(ImageMapSwingGadget.this.getBroker(), ImageMapSwingGadget.this._graph);
		}

		@Override
		protected void setUp(final ToolbarButton button) {
			button.setName("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_chooseimage.tooltip");
			button.setIcon(IconLibrary.selectFile);
			button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client.gui.imagemap.ImageMapEditor_chooseimage.tooltip"));
		}

		@Override
		protected boolean isEnabled() {
			return _editable;
		}

		@Override
		public void onActivation(final ActionEvent event) {
			selectPicture();
		}
	}

	private class GoToButtonModel extends ButtonModel {
		/**
		 * Navigates to the current medium in the store.
		 */
		private GoToButtonModel() {
			super(ImageMapSwingGadget.this.getBroker(), ImageMapSwingGadget.this._graph);
		}

		@Override
		public void setUp(final ToolbarButton button) {
			button.setIcon(IconLibrary.goToMediaStore);
			button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_GoToMedium"));
		}

		@Override
		public void onActivation(final ActionEvent event) {
			// Throws NullPointerException when no display operation exists; a setup failure is
			// shown to the user as an error request.
			final DisplayElementOperation operation = Objects.requireNonNull(ImageMapSwingGadget.this.getOperationAgent().getOperation(DisplayElementOperation.TYPE));

			final JavaClientDisplayElementConfigurator configurator = operation
					.getConfigurator(JavaClientDisplayElementConfigurator.class);

			configurator.configureFrom(event);

			try {
				operation.perform(_media);
			} catch (final OperationSetupException e) {
				final RequestOperation request = Objects.requireNonNull(ImageMapSwingGadget.this.getOperationAgent().getOperation(RequestOperation.TYPE));
				request.setKind(RequestOperation.Kind.ERROR);
				request.perform(e.getLocalizedMessage());
			}
		}

		@Override
		protected boolean isEnabled() {
			// Enabled whenever a medium is set, even while the gadget is read-only.
			return _media != null;
		}
	}

	/**
	 * Clears the whole value, image and areas, and marks it modified.
	 */
	private class ClearButtonModel extends ButtonModel {
		private ClearButtonModel() {
			super(ImageMapSwingGadget.this.getBroker(), ImageMapSwingGadget.this._graph);
		}

		@Override
		public void setUp(final ToolbarButton button) {
			button.setIcon(IconLibrary.clearField);
			button.setTooltip(getLocalizationAgent().getMessage("global_Remove"));
		}

		@Override
		public void onActivation(final ActionEvent event) {
			setValue(null, true);
		}

		@Override
		protected boolean isEnabled() {
			// Needs only a reference name, so a broken reference that resolves to no medium can
			// still be cleared.
			return _editable && _mediaRefName != null;
		}
	}
	// endregion

	private class ImageMapGadgetSegmentProvider implements SegmentProvider {
		@Override
		public String getSegment() {
			final Referenceable value = getValue().getElement();
			if (value == null) {
				return null;
			}
			final String uid = value.getUid();
			final IDProvider.UidType uidType = value.getUidType();
			final StringBuilder builder = new StringBuilder();
			builder.append('"').append(uid).append(' ').append(uidType.name()).append('"');
			builder.append(" or fs.uid=").append(de.galbevo.common.StringUtil.quoteIfNecessary(uid));
			return builder.toString();
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof SegmentProvider)) {
				return false;
			}

			final SegmentProvider that = (SegmentProvider) o;

			return NullSafe.equal(getSegment(), that.getSegment());
		}

		@Override
		public int hashCode() {
			// Consistent with equals: a null segment hashes to zero.
			final String segment = getSegment();
			return segment != null ? segment.hashCode() : 0;
		}
	}
}
