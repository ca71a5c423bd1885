/*
 * Provides the Swing editor for a single reference value. The value is held in three places: a
 * renderable field holding the referenced element or, if it cannot be resolved, a bare identifier;
 * the remote project name; and an optional section combo box. getValue combines these three into a
 * new TargetReference each time it is called. setValue resolves an incoming reference, possibly
 * through another project's broker, and passes the result to setReferencedElement, which updates
 * the info panel, section selector, toolbar buttons and thumbnail, while the _adjustingValue flag
 * stops duplicate change notifications. Toolbar models, transfer suppliers, validators and
 * handlers read and write the same fields. getComponent creates the field, info display and main
 * panel, so it must run before setValue, getValue or assemble.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.reference;

import com.google.common.collect.HashMultimap;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.editor.value.TargetReferenceUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.SectionMode;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.GomAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.SimpleThumbNail;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailInfo;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueLikening;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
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
import de.galbevo.firstspirit.ui.operations.SelectFileOperation;
import org.apache.commons.lang.time.FastDateFormat;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Swing gadget (GUI component) for value objects of type {@link TargetReference}
 * with additional specialized properties of type {@link GomReference}.
 */
public class ReferenceSwingGadget extends AbstractValueHoldingSwingGadget<TargetReference, GomReference>
		implements ToolbarAssembling, PropertyProcessing, TransferSupplying, TransferValidating, TransferHandling,
			IntegrityValidating, ItemListener, SequencesHighlightable, StringRepresentableValueType, DisplaySettingsAware {

	/**
	 * Kept so that section-only mode can take the page from the context's own element rather than
	 * from the value being set.
	 */
	private final SwingGadgetContext<GomReference> _context;

	/**
	 * <tt>true</tt> if the gadget should allow the user to edit it.
	 */
	private boolean _editable;
	/**
	 * The main GUI component.
	 */
	private JComponent _component;

	/**
	 * The thumbnail preview of the referenced media or <tt>null</tt> if no thumbnail is shown.
	 */
	private SimpleThumbNail                    _imagePreview;

	/**
	 * A textfield displaying the currently referenced element.
	 */
	private RenderableField<IDProvider>        _referencedElementField;

	/**
	 * The remote project name of the referenced element or <tt>null</tt> if it is within the local project.
	 */
	private String _referencedElementRemoteProject;

	/**
	 * The section selector or <tt>null</tt> if no selector must be shown.
	 */
	private SortedComboBox<String>			   _sectionSelector;
	/**
	 * The dyamic section selector label or <tt>null</tt> if the corresponding {@link #_sectionSelector} is <tt>null</tt>.
	 */
	private JLabel _sectionSelectorLabel;

	/**
	 * Main panel containg all necessary controls.
	 */
	private JPanel _mainPanel;

	/**
	 * Shows information about the current value of the referenced element {@link #_referencedElementField}.
	 */
	private InfoDisplay _infoDisplay;

	/**
	 * The toolbar model for the select element button.
	 */
	private SelectButtonModel _selectButtonModel;

	/**
	 * The toolbar model for the upload button.
	 */
	private UploadButtonModel _uploadButtonModel;

	/**
	 * The toolbar model for the jump-to button.
	 */
	private JumpToButtonModel _jumpToButtonModel;

	/**
	 * The toolbar model for the clear button.
	 */
	private ClearButtonModel _clearButtonModel;

	/**
	 * <tt>true</tt> if {@link #setValue(TargetReference)} is running.
	 */
	private final AtomicBoolean _adjustingValue;

	/**
	 * Creates a new instance.
	 *
	 * @param context the Gadget context of the new gadget
	 */
	ReferenceSwingGadget(final SwingGadgetContext<GomReference> context) {
		// The superclass receives the context; the same context is also kept in _context for
		// getElement lookups in section-only mode.
		super(context);

		// Created before any aspect is registered, because every path through setValue and
		// setReferencedElement reads this flag.
		_adjustingValue = new AtomicBoolean();

		_context = context;
		// Registers this one instance under each aspect type it implements, so toolbar, transfer,
		// validation, highlighting, string representation, display settings and property access
		// all share the gadget's state; ItemListener is not an aspect and is attached to the
		// section selector instead.
		addAspect(ToolbarAssembling.TYPE, this);
		addAspect(TransferSupplying.TYPE, this);
		addAspect(TransferHandling.TYPE, this);
		addAspect(TransferValidating.TYPE, this);
		addAspect(IntegrityValidating.TYPE, this);
		addAspect(SequencesHighlightable.TYPE, this);
		addAspect(StringRepresentableValueType.TYPE, this);
		addAspect(DisplaySettingsAware.TYPE, this);
		addAspect(PropertyProcessing.TYPE, this);

		// Tells whether a candidate value equals the current one; the cast means a
		// non-TargetReference argument throws ClassCastException.
		addAspect(ValueLikening.TYPE, (ValueLikening) value -> {
			final TargetReference target = (TargetReference) value;
			if (target == null) {
				// A null candidate counts as alike only when the gadget is empty, for example
				// after the clear button was used.
				return isEmpty();
			}
			// getValue builds a fresh reference from the field, remote project and section, so the
			// comparison always uses the current UI state.
			return Objects.equal(getValue(), target);
		});
	}

	/**
	 * Indicates whether sections should be shown in this gadget.
	 */
	private boolean allowsSectionSelection() {
		// Both SOME-style modes and ONLY count as allowing sections; the selector is still created
		// only when the referenced page actually has sections.
		return getForm().sections() != SectionMode.NO;
	}

	/**
	 * Indicates whether this gadget should show the thumbnail for media references.
	 */
	private boolean showsThumbnail() {
		return getForm().showsThumbnail();
	}

	/**
	 * Checks if this gadget is a section-only gadget.
	 * @return <code>true</code> if this gadget is a section-only gadget, otherwise <code>false</code>.
	 */
	private boolean isSectionOnlyMode() {
		// In ONLY mode the gadget references a section of the page it belongs to; setValue,
		// assemble, registerSuppliers and registerHandlers all branch on this.
		return getForm().sections() == SectionMode.ONLY;
	}

	/**
	 * Returns a list of the allowed projects (restricted via filter) for this reference.
	 *
	 * @return restricted projects for this reference
	 */
	private List<ProjectRestriction> getProjectRestrictions() {
		// The second argument is passed as null; the result feeds the select dialog, the upload
		// operation, acceptsElement and determineProject.
		return getBroker().requireSpecialist(GomAgent.TYPE)
				.getProjectRestrictions(getForm(), null);
	}

	/**
	 * Queries whether this gadget's current settings allow a new media to be uploaded.
	 *
	 * @return <tt>true</tt> if an upload is possible, <tt>false</tt> if not
	 */
	private boolean allowsUpload() {
		// Upload needs both the form flag and at least one media-like type in the filter; for
		// example a filter that allows only pages yields false even when the form allows upload.
		return getForm().allowsUpload()
			&& (acceptsEntry(Media.class) || acceptsEntry(Picture.class) || acceptsEntry(File.class));
	}

	/**
	 * Queries whether this gadget's current settings allow a specific type to be uploaded
	 * or targeted by reference.
	 *
	 * @param type element type (may be a filter implementation)
	 * @return <tt>true</tt> if the type is allowed, <tt>false</tt> if not
	 */
	private boolean acceptsEntry(final Class<?> type) {
		// Converts a class, possibly a filter marker class, into the filter type the GOM filter
		// understands.
		final GomFilterEntry.FilterType filterType = GomFilterEntry.FilterType.fromType(type);
		// Both checks must pass: a type the filter allows but whose filter type has no UID is
		// still rejected, because a reference is stored by UID.
		return getForm().filter().allows(filterType) && filterType.hasUid();
	}

	// ####################################################################################################

	public TargetReference getValue() {
		// A new instance is created on every call in the persistency language, so callers never
		// share state with the gadget.
		final TargetReference target = TargetReference.TargetReferences.newInstance(getPersistencyLanguage());
		// When the field only holds an identifier, getValue passes a null element here together
		// with the remote project name.
		target.resetTo(_referencedElementField.getValue(), _referencedElementRemoteProject);

		// The section is only set when a selector exists; for a page without sections, or in NO
		// mode, the reference carries no section.
		if (_sectionSelector != null) {
			// The combo box model holds Section objects (see SectionComboBoxModel) even though the
			// selector is typed on String, hence the cast.
			target.setSection((Section) _sectionSelector.getSelectedItem());
		}

		return target;
	}

	/**
	 * Raising the flag makes setReferencedElement skip its own notification; each branch below
	 * then notifies explicitly once, after the section has also been applied.
	 */
	public void setValue(final TargetReference value) {
		// The finally block clears the flag again even when resolving throws, so later user edits
		// still notify.
		_adjustingValue.set(true);
		try {
			if (value == null) {
				// Clearing via setValue sends no notification, because the flag suppresses the one
				// in setReferencedElement; eraseTransferValue and the media eraser therefore
				// notify themselves afterwards.
				setReferencedElement(null, null, null);
			} else if (isSectionOnlyMode()){
				// The element stored in the incoming value is ignored here; only its section name
				// is used, looked up on the context element's page.
				final Page page = determinePage(_context.getElement());
				// When the context element does not map to a page, nothing changes and no
				// notification is sent.
				if (page != null) {
					setReferencedElement(page, page.getUid(), null);
					// Must come after setReferencedElement, which rebuilds the selector model and
					// resets its selection to null.
					setSection(value.loadSection(page, value.getSectionName()));
					notifyValueChange(getGadgetId());
				}
			} else {
				// If the reference points into another project, obtain the correct project broker first.
				final String remote = value.getRemoteSymName();
				// The local broker is used by default; a remote symbolic name replaces it with
				// that project's broker.
				SpecialistsBroker broker = getBroker();
				if (remote != null) {
					broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(remote);
				}

				// Resolution takes the release flag into account, so a release view may not find
				// an element that exists only in the current state.
				final IDProvider idProvider = TargetReferenceUtil.resolveElement(value, isRelease(), broker);
				if (idProvider != null) {
					setReferencedElement(idProvider, idProvider.getName(), remote);
					// Again applied after setReferencedElement so the freshly built section model
					// is not overwritten.
					setSection(TargetReferenceUtil.resolveSection(value));
					notifyValueChange(getGadgetId());
				} else {
					// The element could not be resolved; the UID is still kept as an identifier so
					// the field shows it and validateIntegrity reports it.
					final ReferenceType referenceType = ReferenceType.typeOf(value.getUidType());
					String identifier = value.getUid();
					// If the UID type maps to a ReferenceType, its prefix is put in front of the
					// UID; otherwise the bare UID is used.
					if (referenceType != null) {
						identifier = referenceType.prefix() + identifier;
					}
					setReferencedElement(null, identifier, remote);
					notifyValueChange(getGadgetId());
				}
			}
		} finally {
			_adjustingValue.set(false);
		}
	}

	/**
	 * All value changes pass through here: from setValue, from the select dialog, from the clear
	 * button, from drops and from uploads.
	 */
	private void setReferencedElement(final IDProvider element, final String uid, final String remote) {
		final IDProvider referencedElement = _referencedElementField.getValue();
		// Returns early when the same element is already referenced, so reselecting it neither
		// rebuilds the section selector nor notifies; with a null current element this check never
		// returns early, so clearing an empty field still runs the updates.
		if ((referencedElement != null) && StoreElements.identical(element, referencedElement)) {
			return;
		}
		// The field stores either the element or, when the element is null, the given identifier.
		_referencedElementField.setValueOrIdentifier(element, uid);
		// Replaced on every change, so a locally selected element drops any earlier remote
		// project.
		_referencedElementRemoteProject = remote;

		// The order matters: the selector is rebuilt before updateTools, because the clear
		// button's state calls isEmpty, which reads the selector in section-only mode.
		_infoDisplay.updateFrom(element);
		setupSectionSelector();
		updateTools();
		updateThumbnail();

		// Only changes that do not come from setValue notify here; setValue notifies itself once
		// it is done.
		if (!_adjustingValue.get()) {
			notifyValueChange(getGadgetId());
		}
	}

	/**
	 * Skips the call when the selector is missing or already shows this section, which avoids an
	 * extra item event.
	 */
	private void setSection(final Section<?> section) {
		if (_sectionSelector != null && !Objects.equal(section, _sectionSelector.getSelectedItem())) {
			_sectionSelector.setSelectedItem(section);
		}
	}

	/**
	 * Used by the clear button state, by ValueLikening and by callers of the gadget.
	 */
	public boolean isEmpty() {
		if (isSectionOnlyMode()) {
			// In section-only mode only the section choice counts; without a selector (the page
			// has no sections) no section is chosen.
			return (_sectionSelector == null) || (_sectionSelector.getSelectedItem() == null);
		}
		// Both must be absent: for example, a null element with the identifier of a missing page
		// is not empty.
		return (_referencedElementField.getValue() == null) && de.galbevo.common.StringUtil.isEmpty(_referencedElementField.getIdentifier());
	}

	// ####################################################################################################

	private Page getReferencedPage() {
		// In section-only mode the page comes from the context element, otherwise from the
		// referenced element.
		final IDProvider element;
		if (isSectionOnlyMode()) {
			element = _context.getElement();
		} else {
			element = _referencedElementField.getValue();
		}
		return determinePage(element);
	}

	/**
	 * Maps a Page to itself, a PageRef to its page and a Section to its grandparent; any other
	 * element, or null, yields null.
	 */
	private Page determinePage(final IDProvider element) {
		if (element instanceof Page) {
			return (Page) element;
		}
		if (element instanceof PageRef) {
			return ((PageRef) element).getPage();
		}
		if (element instanceof Section) {
			// The cast assumes that a section's grandparent is a Page; any other parent chain
			// throws ClassCastException.
			return (Page) element.getParent().getParent();
		}
		return null;
	}

	// ####################################################################################################

	/**
	 * @return <tt>true</tt> if the currently referenced page has sections, <tt>false</tt> otherwise.
	 */
	private boolean hasSections() {
		// A missing page means no sections, so the selector is removed.
		final Page page = getReferencedPage();
		if (page != null) {
			// Asks for Section children with the flag true and checks whether the first result
			// exists.
			return page.getChildren(Section.class, true).getFirst() != null;
		}
		return false;
	}

	// ####################################################################################################

	/**
	 * Specifies whether the gadget should be editable or not.
	 *
	 * @param editable <tt>true</tt> if the gadget should allow
	 *        the user to edit it, <tt>false</tt> if not
	 */
	public void setEditable(boolean editable) {
		// The buttons read _editable in their updateState, so they are refreshed here together
		// with the selector.
		_editable = editable;
		updateSectionSelector();
		// Button models not created in assemble stay null and are skipped by updateTools.
		updateTools();
	}

	public JComponent getComponent() {
		// Built only once; later calls return the same container. This creates
		// _referencedElementField, _infoDisplay and _mainPanel, which almost every other method
		// dereferences.
		if (_component == null) {
			_referencedElementField = new RenderableField<IDProvider>(IDProviderFieldRenderer.employing(getUiAgent()));
			// The test name is the class's simple name, '_' and the form's GOM tag, so several
			// reference gadgets on one form get distinct names.
			GuiUtil.setGuiTestName(_referencedElementField, ReferenceSwingGadget.class.getSimpleName() + '_'
					+ getForm().getGomElementTag());
			_referencedElementField.setDisabledTextColor(Color.DARK_GRAY);

			_infoDisplay = new InfoDisplay(getLocalizationAgent());

			// g is the outer margin and v the vertical gap between rows, both in pixels.
			final double g = 4;
			final double v = 7;

			// Columns: 1 holds the label, 3 the stretching field, 5 the toolbar added in assemble,
			// 7 the thumbnail; the even columns are spacing.
			final double[] columns = {17, TableLayout.PREFERRED, 10, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, g};
			// Rows: 1 holds the field, 3 the section selector once it is added, 5 the info
			// display, 7 fills the remaining height; 0, 2, 4, 6 and 8 are spacing.
			final double[] rows = {g, TableLayout.MINIMUM, v, TableLayout.MINIMUM, 0, TableLayout.MINIMUM, v, TableLayout.FILL, g};

			TableLayout tbl = new TableLayout(columns, rows);
			_mainPanel = new JPanel(tbl);

			// TableLayout constraints here read column, row, column, row, giving the cell range a
			// component spans.
			_mainPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ReferenceMsg")), "1, 1, 1, 1");
			_mainPanel.add(_referencedElementField, "3, 1, 3, 1");
			// The info display spans columns 3 to 5, i.e. under both the field and the toolbar.
			_mainPanel.add(_infoDisplay.getComponent(), "3, 5, 5, 5");
			if (showsThumbnail()) {
				// Only created when the form asks for thumbnails; otherwise _imagePreview stays
				// null and setThumbnailInfo must not be called.
				_imagePreview = new SimpleThumbNail(null);
				setThumbnailInfo(null);
				// The preview spans rows 1 to 8, fills its column horizontally and sticks to the
				// top, next to both the field and the info panel.
				_mainPanel.add(_imagePreview, "7, 1, 7, 8, F, T");
			}

			final JComponent editorContainer = new JPanel();
			editorContainer.setLayout(new BorderLayout());
			editorContainer.setOpaque(false);
			editorContainer.add(_mainPanel, BorderLayout.CENTER);
			_component = editorContainer;
		}
		return _component;
	}

	public TableLayout getLayout() {
		return (TableLayout) _mainPanel.getLayout();
	}

	/**
	 * Requires _imagePreview to exist; callers check showsThumbnail first.
	 */
	private void setThumbnailInfo(final ThumbNailInfo info) {
		_imagePreview.setThumbNailInfo(info);
		String displayName = getDisplayName();
		// With no thumbnail the tooltip is built with an empty name instead of the referenced
		// element's name.
		if (info == null) {
			displayName = "";
		}
		_imagePreview.setToolTipText(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_MediaPreview", displayName));
	}

	/**
	 * @return the display name of the referenced element or the identifier (uid) if the element is not available.
	 */
	private String getDisplayName() {
		// Tries, in order, the UIAgent display name of the element, the stored identifier and
		// finally the localized "unknown" text, so the result is never null.
		final IDProvider element = _referencedElementField.getValue();
		String name = null;
		if (element != null) {
			name = getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(element);
		}
		if (name == null) {
			name = _referencedElementField.getIdentifier();
		}
		if (name == null) {
			name = getLocalizationAgent().getMessage("fs-resource.global_Unknown");
		}
		return name;
	}

	/**
	 * Creates and removes the section selector depending on the config.
	 */
	private void setupSectionSelector() {
		// Creates the selector on first need and removes it when the new element has no sections
		// or sections are not allowed; called on every element change.
		if (allowsSectionSelection() && hasSections()) {

			if (_sectionSelector == null) {
				_sectionSelector = new SortedComboBox<String>();
				// The combo box is configured once; only its model is replaced on later element
				// changes.
				_sectionSelector.setOpaque(true);

				// set combobox dimensions
				Dimension dimension = new Dimension(50, 23);
				_sectionSelector.setMinimumSize(dimension);
				_sectionSelector.setPreferredSize(dimension);
				// At most eight sections are shown before the popup scrolls.
				_sectionSelector.setMaximumRowCount(8);
				// This gadget is the item listener, so user section choices go through
				// itemStateChanged.
				_sectionSelector.addItemListener(this);

				_sectionSelector.setComparableRenderer(new SectionRenderer(getBroker()));
				// KEEP_ORDER keeps the sections in page order, with the leading null entry first.
				_sectionSelector.setMode(SortOrder.KEEP_ORDER);
				_sectionSelectorLabel = new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_SectionMsg"));

				// The panel changes are deferred to the event dispatch thread; inserting a 7-pixel
				// row at index 4 separates the selector in row 3 from the info display, and the
				// removal branch deletes that same row again.
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					public void run() {
						((TableLayout) _mainPanel.getLayout()).insertRow(4, 7);
						_mainPanel.add(_sectionSelectorLabel, "1, 3, 1, 3");
						_mainPanel.add(_sectionSelector, "3, 3, 5, 3");
					}
				});
			}

			// Cannot be null here because hasSections has just returned true for this page.
			final Page page = getReferencedPage();
			assert page != null;

			// A new model per element change, so the list always matches the currently referenced
			// page.
			_sectionSelector.setModel(new SectionComboBoxModel(page));
			// Resets to the leading null entry (no section); setValue applies the requested
			// section afterwards.
			_sectionSelector.setSelectedItem(null);
			updateSectionSelector();

		} else if (_sectionSelector != null) {

			// The fields are cleared at once so getValue, isEmpty and setSection see no selector
			// immediately, while the deferred runnable removes the components through these local
			// copies.
			final SortedComboBox<String> sectionSelector = _sectionSelector;
			final JLabel sectionSelectorLabel = _sectionSelectorLabel;
			_sectionSelector = null;
			_sectionSelectorLabel = null;

			EventDispatchThreadHelper.invokeLater(new Runnable() {
				public void run() {
					_mainPanel.remove(sectionSelector);
					_mainPanel.remove(sectionSelectorLabel);
					// remove the row inserted for the selector
					getLayout().deleteRow(4);
				}
			});
		}
	}

	/**
	 * Enables or disables the section selector depending on its state.
	 */
	private void updateSectionSelector() {
		// The selector may not exist yet, for example while no page is referenced.
		if (_sectionSelector != null) {
			_sectionSelector.setEnabled(_editable);
		}
	}

	/**
	 * Replaces the current thumbnail image of the preview field.<br>
	 * The image is determined by looking for a thumbnail for the media referenced by the current state
	 * of {@link #_referencedElementField}
	 */
	private void updateThumbnail() {
		// A no-op when the form shows no thumbnails, since _imagePreview is then null.
		if (showsThumbnail()) {
			final IDProvider element = _referencedElementField.getValue();
			if (element == null) {
				setThumbnailInfo(null);
			} else {
				try {
					// Use the master language instead of the meta language.
					Language language = getPersistencyLanguage();
					// The meta language is replaced by the master language because a thumbnail is
					// looked up per content language.
					LanguageAgent languageAgent = getBroker().requireSpecialist(LanguageAgent.TYPE);
					if (languageAgent.getMetaLanguage().equals(language)) {
						language = languageAgent.getMasterLanguage();
					}
					ThumbNailInfo info = new ThumbNailInfo(element, language, getBroker());
					setThumbnailInfo(info);
				} catch (Exception e) {
					// A failure is only logged at debug level; the previous thumbnail stays in
					// place because setThumbnailInfo is not reached.
					Logging.logDebug("Setting ThumbNailInfo failed.", e, ReferenceSwingGadget.class);
				}
			}
		}

	}

	/**
	 * This is called by the section selector
	 * whenever a new item (section) has been selected.
	 */
	public void itemStateChanged(final ItemEvent e) {
		// Propagate selection changes to value listeners.
		if (!_adjustingValue.get()) {
			// Skipped while setValue runs, so a programmatic section change is reported only by
			// setValue's own notification.
			notifyValueChange(getGadgetId());
		}
	}

	// ####################################################################################################

	public void assemble(final ToolbarHost host) {
		// Position NONE is requested from the host; the toolbar is then put into column 5, row 1
		// of the main panel, so getComponent must already have run.
		final Toolbar toolbar = host.create(ToolbarHost.Position.NONE);

		// Section-only mode only offers jump-to, because the page is fixed and only the section
		// can change.
		if (!isSectionOnlyMode()) {
			_selectButtonModel = new SelectButtonModel();
			toolbar.addButton(_selectButtonModel);
		}
		// The upload button additionally needs allowsUpload, i.e. the form flag and an accepted
		// media-like type.
		if (!isSectionOnlyMode() && allowsUpload()) {
			_uploadButtonModel = new UploadButtonModel();
			toolbar.addButton(_uploadButtonModel);
		}
		_jumpToButtonModel = new JumpToButtonModel();
		toolbar.addButton(_jumpToButtonModel);
		// The clear button only appears when the form allows an empty value.
		if (!isSectionOnlyMode() && getForm().allowsEmpty()) {
			_clearButtonModel = new ClearButtonModel();
			toolbar.addButton(_clearButtonModel);
		}
		_mainPanel.add(toolbar.getComponent(), "5, 1, 5, 1");
	}

	/**
	 * Each model exists only if assemble created it, hence the null checks.
	 */
	private void updateTools() {
		if (_selectButtonModel != null) {
			_selectButtonModel.updateState();
		}
		if (_uploadButtonModel != null) {
			_uploadButtonModel.updateState();
		}
		if (_clearButtonModel != null) {
			_clearButtonModel.updateState();
		}
		if (_jumpToButtonModel != null) {
			_jumpToButtonModel.updateState();
		}
	}

	// ------------- Button models -----------------------------------------

	private class SelectButtonModel implements ToolbarButton.Model {

		private ToolbarButton _button;

		/**
		 * The button is stored first because updateState dereferences it.
		 */
		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.selectFile);
			_button.setTooltip(getLocalizationAgent().getMessage("global_Choose"));
			_button.setName(getLocalizationAgent().getMessage("global_Choose"));
			updateState();
		}

		public void onActivation(final ActionEvent event) {
			// Without a select operation the button does nothing.
			final SelectStoreElementOperation operation = getOperationAgent().getOperation(SelectStoreElementOperation.TYPE);
			if (operation == null) {
				return;
			}

			operation.setTitle(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ChooseFileMsg"));
			// Restricts the dialog to elements that can be referenced by UID.
			operation.applyFilterUidBased(true);

			final IDProvider element = _referencedElementField.getValue();
			if (element != null) {
				// Preselects the current element, in its remote project if any, so the dialog
				// opens where the current reference points.
				operation.setPreselection(_referencedElementRemoteProject, element, null);
			}

			// Collects filter classes per entry type; a HashMultimap drops duplicates within each
			// entry type.
			final HashMultimap<GomFilterEntry.EntryType, Class<?>> types = HashMultimap.create();

			final GomFilterList projectFilters = getForm().filter();
			for (final GomFilterEntry projectFilter : projectFilters) {
				final GomFilterEntry.EntryType entryType = projectFilter.getEntryType();
				final GomFilterEntry.FilterType type = projectFilter.getType();

				// hide the types excluded by the filter type
				for (final Class<? extends StoreElement> aClass : type.getExcludes()) {
					operation.addTypeToHide(aClass);
				}

				// An ALLOW entry counts only for types with a UID or wildcard types, e.g. an
				// allowed type without a UID that is not a wildcard is dropped and cannot be
				// selected.
				if (entryType == GomFilterEntry.EntryType.ALLOW && (type.hasUid() ||
					GomFilterEntry.FilterType.WildCardFilterTypesRegistry.isWildCardFilterType(type.getType()))) {
					types.put(GomFilterEntry.EntryType.ALLOW, type.getType());
				} else if (entryType != GomFilterEntry.EntryType.ALLOW) {
					types.put(entryType, type.getType());
				}
			}

			final Set<Class<? extends StoreElement>> hiddenTypes = new HashSet<Class<? extends StoreElement>>();
			// collectTypes expands the All and Folders marker classes into concrete store element
			// types before they are hidden.
			collectTypes(hiddenTypes, types.get(GomFilterEntry.EntryType.HIDE));
			for (Class<?> type : hiddenTypes) {
				operation.addTypeToHide(type);
			}
			// hide datasets explicitly
			operation.addTypeToHide(Dataset.class);

			final Set<Class<? extends StoreElement>> allowedTypes = new HashSet<Class<? extends StoreElement>>();
			// Allowed markers are expanded the same way, then each concrete type becomes
			// selectable in the dialog.
			collectTypes(allowedTypes, types.get(GomFilterEntry.EntryType.ALLOW));
			for (final Class<? extends StoreElement> aType : allowedTypes) {
				operation.addTypeToSelect(aType);
			}

			// Each restricted project is offered with its store types and, per store type, the
			// folders the user may navigate.
			for (ProjectRestriction project : getProjectRestrictions()) {
				ProjectOptions projectOptions = operation.addProject(project.getName());
				for (Store.Type type : project.getStoreTypes()) {
					ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(type);
					storeTypeOptions.addNavigatableFolders(project.getFolders(type));
				}
			}

			final List<SelectStoreElementOperation.Selection> selections = operation.perform();
			// Only a single selection is applied; an empty or multiple selection leaves the
			// reference unchanged.
			if (selections.size() == 1) {
				final SelectStoreElementOperation.Selection selection = selections.get(0);
				IDProvider selectedElement = selection.getElement();
				if (selectedElement instanceof Dataset) {
					// A dataset is replaced by its parent; a dataset without a parent throws
					// NullPointerException with the given message.
					selectedElement = java.util.Objects.requireNonNull(selectedElement.getParent(), "Dataset selection without content source!");
				}
				// Goes through setReferencedElement with the flag down, so this user choice
				// notifies.
				setReferencedElement(selectedElement, selectedElement.getUid(), selection.getRemoteProjectName());
			}
		}

		/**
		 * Recursive: concrete StoreElement classes are added directly, All and Folders markers are
		 * expanded, and any other class is ignored.
		 */
		private void collectTypes(final Set<Class<? extends StoreElement>> types, final Collection<Class<?>> classes) {
			for (final Class<?> clazz : classes) {
				if (StoreElement.class.isAssignableFrom(clazz)) {
					types.add(clazz.asSubclass(StoreElement.class));
				} else if (GomFilterEntry.FilterType.All.class.isAssignableFrom(clazz)) {
					collectTypes(types, GomFilterEntry.FilterType.All.getTypes());
				} else if (GomFilterEntry.FilterType.Folders.class.isAssignableFrom(clazz)) {
					collectTypes(types, GomFilterEntry.FilterType.Folders.getTypes());
				}
			}
		}

		public void updateState() {
			// Selecting is possible whenever the gadget is editable, whether or not a value is
			// set.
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

		public void onActivation(final ActionEvent event) {
			// Passing null makes doUpload open a file chooser first.
			doUpload(null);
		}

		public void updateState() {
			_button.setEnabled(_editable);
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

		public void onActivation(final ActionEvent event) {
			// Clears element, identifier and remote project; since this is not inside setValue,
			// the change notifies.
			setReferencedElement(null, null, null);
		}

		public void updateState() {
			// Disabled when there is nothing to clear, e.g. an empty field, or no section chosen
			// in section-only mode.
			_button.setEnabled(_editable && (!isEmpty()));
		}

	}

	private class JumpToButtonModel implements ToolbarButton.Model {

		private ToolbarButton _button;

		public void setTool(final ToolbarButton button) {
			_button = button;
			_button.setIcon(IconLibrary.goTo);
			_button.setTooltip(getLocalizationAgent().getMessage("fs-resource.fs.client.ReferenceGraph_ContextJumpTo"));
			_button.setName(getLocalizationAgent().getMessage("fs-resource.fs.client.ReferenceGraph_ContextJumpTo"));
			updateState();
		}

		public void onActivation(final ActionEvent event) {
			final OperationAgent operationAgent = getOperationAgent();

			final DisplayElementOperation operation =
					operationAgent.getOperation(DisplayElementOperation.TYPE);
			final IDProvider value = _referencedElementField.getValue();
			// An unresolved identifier has no element, so jump-to silently does nothing.
			if (operation == null || value == null) {
				return;
			}

			final JavaClientDisplayElementConfigurator configurator =
					operation.getConfigurator(JavaClientDisplayElementConfigurator.class);
			// The Java client configurator takes its settings from the button's action event.
			configurator.configureFrom(event);

			try {
				operation.perform(value);
			} catch (OperationSetupException e) {
				// Setup errors are shown through an error request; a missing request operation
				// throws NullPointerException here.
				final RequestOperation request =
						java.util.Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
				request.setKind(RequestOperation.Kind.ERROR);
				request.perform(e.getLocalizedMessage());
			}
		}

		public void updateState() {
			// jumping to remote references is not offered
			_button.setEnabled(_referencedElementField.getValue() != null &&
					_referencedElementRemoteProject == null);
		}

	}

	// ------------ Validation ---------------------------------------------

	public Set<? extends Problem> validateIntegrity() {
		// Reports a problem only when an identifier is kept but no element resolved, which is the
		// state setValue leaves for a dangling reference.
		final String identifier = _referencedElementField.getIdentifier();

		if (!de.galbevo.firstspirit.common.StringUtil.isEmpty(identifier) && _referencedElementField.getValue() == null) {
			final DefaultProblem problem = new DefaultProblem("fs-resource.ui.gadgets.reference.ReferencedElementDoesNotExist");
			String reference = identifier;
			// For remote references the context text gets a suffix; e.g. identifier X in remote
			// project p becomes "X (label: name)", where name is p's project name if its broker is
			// found, otherwise p itself.
			if (_referencedElementRemoteProject != null) {
				final String remoteLabel =
						getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.client.gui.tree.store_RemoteProject");
				String remoteValue = _referencedElementRemoteProject;
				final SpecialistsBroker remoteBroker =
						getBroker().requireSpecialist(BrokerAgent.TYPE).getBroker(_referencedElementRemoteProject);
				if (remoteBroker != null) {
					remoteValue = remoteBroker.requireSpecialist(ProjectAgent.TYPE).getName();
				}
				reference += " (" + remoteLabel + ": " + remoteValue + ')';
			}
			problem.putContext("reference", reference);
			// Exactly one problem at most; a resolved or empty reference yields an empty set.
			return Collections.singleton(problem);
		}

		return Collections.emptySet();
	}

	// ------------- Transfer Aspects -------------------------------------

	public void registerSuppliers(final SupplierHost host) {
		// Element and text suppliers are attached to the preview and the field; the reference, raw
		// string and query segment suppliers are registered without a component.
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

		// Section-only mode offers no element, text or media suppliers, because the element is
		// fixed by the context.
		if (!isSectionOnlyMode()) {
			final SupplierHost.ErasureSupportingSupplier<IDProvider> idProviderSupplier = new SupplierHost.ErasureSupportingSupplier<IDProvider>() {
				// One element, or an empty list when only an identifier or nothing is held.
				public List<IDProvider> supply() {
					final IDProvider element = _referencedElementField.getValue();
					if (element == null) {
						return Collections.emptyList();
					}
					return Collections.singletonList(element);
				}

				// Used when a transfer moves the value out; erasing only happens if the gadget is
				// editable.
				public void erase() {
					eraseTransferValue();
				}
			};

			final TransferType<IDProvider> elementType = transferAgent.getType(IDProvider.class);

			host.register(_imagePreview, elementType, idProviderSupplier);
			host.register(_referencedElementField, elementType, idProviderSupplier);

			final SupplierHost.ErasureSupportingSupplier<String> stringSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
				public List<String> supply() {
					final IDProvider value = _referencedElementField.getValue();
					if (value == null) {
						return Collections.emptyList();
					}
					// Supplies the element's UI display name as plain text.
					return Collections.singletonList(getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(value));
				}

				public void erase() {
					eraseTransferValue();
				}
			};

			host.register(_imagePreview, transferAgent.getPlainTextType(), stringSupplier);
			host.register(_referencedElementField, transferAgent.getPlainTextType(), stringSupplier);
		}

		final SupplierHost.Supplier<SegmentProvider> segmentSupplier = new SupplierHost.Supplier<SegmentProvider>() {
			public List<SegmentProvider> supply() {
				// A new provider on every call; providers compare equal by their segment text.
				final SegmentProvider provider = new ReferenceGadgetSegmentProvider();
				return Collections.singletonList(provider);
			}
		};
		host.register(transferAgent.getQuerySegmentType(), segmentSupplier);

		final SupplierHost.Supplier<TargetReference> valueSupplier = new SupplierHost.Supplier<TargetReference>() {
			public List<TargetReference> supply() {
				// Always exactly one item, even when the gadget is empty.
				return Collections.singletonList(getValue());
			}
		};
		host.register(transferAgent.getRawValueType(TargetReference.class), valueSupplier);

		final SupplierHost.Supplier<String> valueTextSupplier = new SupplierHost.Supplier<String>() {
			public List<String> supply() {
				final IDProvider value = _referencedElementField.getValue();
				if (value == null) {
					return Collections.emptyList();
				}
				// The UID comes first, then the selected section's name if any, e.g. a page with a
				// chosen section yields [uid, sectionName].
				final List<String> values = new ArrayList<String>();
				values.add(value.getUid());
				if (_sectionSelector != null) {
					final Section<?> section = (Section<?>) _sectionSelector.getSelectedItem();
					if (section != null) {
						values.add(section.getName());
					}
				}
				return values;
			}
		};
		host.register(transferAgent.getRawValueToStringType(), valueTextSupplier);

		if (!isSectionOnlyMode()) {
			final SupplierHost.ErasureSupportingSupplier<Media> mediaSupplier = new SupplierHost.ErasureSupportingSupplier<Media>() {
				public List<Media> supply() {
					final IDProvider element = _referencedElementField.getValue();
					// Only media elements are supplied; any other element gives an empty list.
					if (element instanceof Media) {
						return Collections.singletonList((Media) element);
					} else {
						return Collections.emptyList();
					}
				}

				public void erase() {
					// Erasing clears only when editable and the current element is a medium, then
					// notifies, because setValue(null) does not notify by itself.
					if (_editable) {
						final IDProvider element = _referencedElementField.getValue();
						if (element instanceof Media) {
							setValue(null);
							notifyValueChange(getGadgetId());
						}
					}
				}
			};
			// Picture type goes to the gadget and the preview, file type to the gadget and the
			// field.
			host.register(transferAgent.getMediaType(Picture.class), mediaSupplier);
			host.register(_imagePreview, transferAgent.getMediaType(Picture.class), mediaSupplier);
			host.register(transferAgent.getMediaType(File.class), mediaSupplier);
			host.register(_referencedElementField, transferAgent.getMediaType(File.class), mediaSupplier);
		}
	}

	/**
	 * setValue(null) runs with the adjusting flag set and does not notify, so the explicit
	 * notification after it is needed; nothing happens when not editable or already empty.
	 */
	private void eraseTransferValue() {
		if (_editable) {
			final IDProvider element = _referencedElementField.getValue();
			if (element != null) {
				setValue(null);
				notifyValueChange(getGadgetId());
			}
		}
	}

	public void registerValidator(final ValidatorHost host) {
		host.register(new ValidatorHost.Validator() {
			// Checks elements first, then raw references, then external files; the first non-empty
			// kind decides and only its first item is examined.
			public boolean accept(final CommodityContainer commodities, final Point location) {
				final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

				final List<IDProvider> elements = commodities.get(transferAgent.getType(IDProvider.class));
				if (!elements.isEmpty()) {
					final IDProvider element = elements.get(0);
					return acceptsElement(element);
				}

				final TransferType<TargetReference> rawValueType = transferAgent.getRawValueType(TargetReference.class);
				final List<TargetReference> references = commodities.get(rawValueType);
				if (!references.isEmpty()) {
					final TargetReference reference = references.get(0);
					// A raw reference is accepted only through the element its get() returns,
					// checked the same way as a dropped element.
					return acceptsElement(reference.get());
				}

				final List<EnhancedFile> files = commodities.get(transferAgent.getExternalType());
				if (!files.isEmpty()) {
					// If any media is accepted, every external file is; otherwise pictures need
					// Picture and other files need File.
					if (acceptsEntry(Media.class)) {
						return true;
					}

					final EnhancedFile enhancedFile = files.get(0);
					if (enhancedFile.isPicture()) {
						return acceptsEntry(Picture.class);
					} else {
						return acceptsEntry(File.class);
					}
				}

				// Drops of any other kind, e.g. plain text only, are refused.
				return false;
			}
		});
	}

	/**
	 * @param element the element to check; may be <tt>null</tt>
	 * @return <tt>true</tt> if the element has a UID, the type is accepted and
	 *   the element is contained in the projects allowed, <tt>false</tt> otherwise
	 */
	private boolean acceptsElement(final IDProvider element) {
		// An element without a UID can never be referenced, so it is refused before any type
		// check.
		if (element == null || !element.hasUid()) {
			return false;
		}

		// When the concrete class is not accepted, a medium gets a second chance via its media
		// type: PICTURE maps to Picture, any other type to File.
		if (!acceptsEntry(element.getClass())) {
			if (!(element instanceof Media)) {
				return false;
			}
			final int type = ((Media) element).getType();
			final Class<?> clazz = (type == Media.PICTURE) ? Picture.class : File.class;
			if (!acceptsEntry(clazz)) {
				return false;
			}
		}

		// The element must also lie in at least one restricted project; with no restrictions at
		// all, nothing is accepted.
		for (final ProjectRestriction projectRestriction : getProjectRestrictions()) {
			if (projectRestriction.allows(element)) {
				return true;
			}
		}

		return false;
	}

	public void registerHandlers(final HandlerHost host) {
		// No handlers in section-only mode, so nothing can be dropped there.
		if (!isSectionOnlyMode()) {
			final HandlerHost.Handler handler = new HandlerHost.Handler() {
				public void handle(final CommodityContainer commodities, final Point location) throws TransferException {
					handleReferenceTransfer(commodities);
				}
			};

			final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
			final HashSet<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
			transferTypes.add(transferAgent.getType(IDProvider.class));
			transferTypes.add(transferAgent.getRawValueType(TargetReference.class));
			// External files are accepted only when an upload is allowed, since handling them
			// starts an upload.
			if (allowsUpload()) {
				transferTypes.add(transferAgent.getExternalType());
			}

			host.registerHandler(_imagePreview, handler, transferTypes);
			host.registerHandler(_referencedElementField, handler, transferTypes);
			// The same handler serves drops on the preview, on the field and on the gadget as a
			// whole.
			host.registerGadgetHandler(handler, transferTypes);
		}
	}

	private void handleReferenceTransfer(final CommodityContainer commodities) throws TransferException {
		final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
		final TransferType<TargetReference> rawValueType = transferAgent.getRawValueType(TargetReference.class);
		// A raw reference has priority and goes through setValue, which resolves remote projects
		// and sections itself.
		final List<TargetReference> references = commodities.get(rawValueType);
		if (!references.isEmpty()) {
			final TargetReference reference = references.get(0);
			// setValue notifies on its own, so nothing more is needed here.
			setValue(reference);
			return;
		}

		final List<IDProvider> elements = commodities.get(transferAgent.getType(IDProvider.class));
		if (!elements.isEmpty()) {
			final IDProvider element = elements.get(0);
			// Determine the remote project name
			final String remoteProjectName = determineProject(element);
			// A dropped element outside all restricted projects never gets here, because
			// determineProject throws first.
			setReferencedElement(element, element.getUid(), remoteProjectName);
			return;
		}

		final List<EnhancedFile> enhancedFiles = commodities.get(transferAgent.getExternalType());
		if (!enhancedFiles.isEmpty()) {
			final EnhancedFile enhancedFile = enhancedFiles.get(0);
			// Only the first dropped file is uploaded; the new medium becomes the reference.
			doUpload(enhancedFile);
		}
	}

	/**
	 * Checks, if an element is part of one of the projects allowed by the project restrictions.
	 * If yes, the name of the project is returned.
	 * If no,  a TransferException is thrown.
	 *
	 * @param element to check for restriction validation
	 * @return String - the project name
	 * @throws TransferException is thrown, if element is not part of one of the restricted projects
	 */
	private String determineProject(final IDProvider element) throws TransferException {
		// Returns the name of the first restriction that allows the element; the order of the
		// restriction list decides between overlapping projects.
		final List<ProjectRestriction> restrictions = getProjectRestrictions();

		for (final ProjectRestriction restriction : restrictions) {
			if (restriction.allows(element)) {
				return restriction.getName();
			}
		}

		final IDProvider parent = element.getParent();
		// The message names the element's parent, or an empty string when there is none, as the
		// disallowed folder.
		final String message = getLocalizationAgent().getMessage("fs-resource.fs.client.gadgets.swing.reference_ErrorSettingValue") + '\n'
				+ getLocalizationAgent().getMessage("fs-resource.fs.client.gadgets.swing.reference_FolderNotAllowed", (parent != null ? parent.getName() : ""), "");
		throw new TransferException(message);
	}

	private void doUpload(final EnhancedFile file) {
		EnhancedFile currentFile = file;

		// let the user select a file if no file has been given
		if (currentFile == null) {
			// A cancelled chooser returns null and ends the upload without change.
			currentFile = selectFile();
			if (currentFile == null) {
				return;
			}
		}

		final UploadMediaOperation uploadMediaOperation = getOperationAgent().getOperation(UploadMediaOperation.TYPE);
		if (uploadMediaOperation == null) {
			return;
		}
		// Single selection, so at most one medium comes back.
		uploadMediaOperation.setMultiSelect(false);
		for (ProjectRestriction project : getProjectRestrictions()) {
			uploadMediaOperation.addProjectFromRestriction(project);
		}
		uploadMediaOperation.setFiles(Collections.singleton(currentFile));

		final UploadMediaOperation.MediaType type;
		final MediaConstraintsAgent mediaConstraintsAgent = getBroker().requireSpecialist(MediaConstraintsAgent.TYPE);
		// The media constraints agent decides between picture and file upload for this file.
		if (currentFile.isPicture(mediaConstraintsAgent)) {
			type = UploadMediaOperation.MediaType.PICTURE;
		} else {
			type = UploadMediaOperation.MediaType.FILE;
		}

		final UploadMediaOperation.Uploads uploads = uploadMediaOperation.perform(type);
		if (uploads != null) {
			// Only the first uploaded medium is used; a null result or an empty list leaves the
			// reference unchanged.
			final Media medium = uploads.getMedia().getFirst();
			if (medium != null) {
				// Goes through setReferencedElement, so the upload notifies as a user change.
				setReferencedElement(medium, medium.getUid(), uploads.getRemoteProjectName());
			}
		}
	}

	private EnhancedFile selectFile() {
		final SelectFileOperation selectFileOperation = getOperationAgent().getOperation(SelectFileOperation.TYPE);
		if (selectFileOperation == null) {
			return null;
		}

		// Pictures only when Picture is the sole accepted media-like type, files only when File
		// is; e.g. a filter allowing both Picture and File falls to the combined constraint.
		final boolean imagesOnly = acceptsEntry(Picture.class) && !acceptsEntry(File.class) && !acceptsEntry(Media.class);
		final boolean filesOnly = acceptsEntry(File.class) && !acceptsEntry(Media.class) && !acceptsEntry(Picture.class);
		if (imagesOnly) {
			selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_PICTURE);
			selectFileOperation.setPathContext(SelectFileOperation.PathContext.PICTURE);
		} else if (filesOnly) {
			selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT_FILE);
			selectFileOperation.setPathContext(SelectFileOperation.PathContext.FILE);
		} else {
			selectFileOperation.setMediaConstraint(SelectFileOperation.MediaConstraint.PROJECT);
			selectFileOperation.setPathContext(SelectFileOperation.PathContext.PICTURE_OR_FILE);
		}

		final List<EnhancedFile> selection = selectFileOperation.perform();
		// An empty selection, e.g. a cancelled dialog, yields null.
		if (selection.isEmpty()) {
			return null;
		}
		return selection.get(0);
	}

	// ####################################################################################################

	public boolean highlightSequences(final String regExp) {
		final IDProvider element = _referencedElementField.getValue();
		// A plain substring test: if the pattern text contains the element's UID, the whole field
		// is highlighted with ".*" and true is returned.
		if ((regExp != null) && (element != null) && regExp.contains(element.getUid())) {
			de.galbevo.firstspirit.client.gui.util.GuiUtil.highlightMatches(_referencedElementField, ".*");
			return true;
		}
		// Otherwise the pattern is matched against the field's text as a regular expression.
		return de.galbevo.firstspirit.client.gui.util.GuiUtil.highlightMatches(_referencedElementField, regExp);
	}

	public String toStringTypeRepresentation(final Object data) {
		final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		// Strings get the text type label; any other data, including references, gets the
		// reference type label.
		if (data instanceof String) {
			return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.TransferDataItem_HeaderTypeText");
		}
		return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.reference_TargetReferenceValueType");
	}

	// ####################################################################################################

	public void onDisplayLanguageChange() {
		// Before getComponent the field does not exist yet, so nothing is done.
		if (_referencedElementField != null) {
			final IDProvider value = _referencedElementField.getValue();
			if (value != null) {
				// Setting the same element again makes the field render its display name in the
				// new language.
				_referencedElementField.setValue(value);
			}
		}
	}

	// ####################################################################################################

	public Object getProperty(final String name) throws NoSuchPropertyException {
		// Only "section", in any letter case, is supported, and only when sections are allowed;
		// the result is the section name or null.
		if ("section".equalsIgnoreCase(name) && allowsSectionSelection()) {
			if (_sectionSelector != null) {
				final Section<?> section = (Section<?>) _sectionSelector.getSelectedItem();
				if (section != null) {
					return section.getName();
				}
			}
			return null;
		}
		// Any other name, or "section" in NO mode, throws.
		throw new NoSuchPropertyException();
	}

	public boolean setProperty(final String name, final Object value) throws NoSuchPropertyException,
		InvalidValueException {
		// there are no editable properties
		throw new NoSuchPropertyException();
	}

	// ####################################################################################################

	private static class SectionComboBoxModel extends AbstractListModel<Section<?>> implements ComboBoxModel<Section<?>> {

		/**
		 * Lists the sections of one page in page order, with a leading null entry meaning no
		 * section.
		 */
		private static final long serialVersionUID = 1L;

		private final ArrayList<Section<?>> _sections;

		private Section<?> _selectedSection;

		SectionComboBoxModel(final Page page) {
			_sections = new ArrayList<Section<?>>();
			// The null entry lets the user deselect a section and is the initial selection.
			_sections.add(null);

			final Listable<Section> sections = page.getChildren(Section.class, true);
			for (Section<?> section : sections) {
				_sections.add(section);
			}

			// The list already holds the null entry, so the initial selection is that entry.
			if (_sections.size() > 0) {
				_selectedSection = _sections.get(0);
			}
		}

		public int getSize() {
			return _sections.size();
		}

		public Section<?> getElementAt(final int index) {
			return _sections.get(index);
		}

		public void setSelectedItem(final Object anItem) {
			// Only a change to a different Section or to null is stored; objects of other types
			// are ignored.
			if (!Objects.equal(_selectedSection, anItem)) {
				if (anItem instanceof Section || anItem == null) {
					_selectedSection = (Section) anItem;
					// The -1 indexes mark a selection change rather than a list change, as Swing
					// combo box models do.
					fireContentsChanged(this, -1, -1);
				}
			}
		}

		public Section<?> getSelectedItem() {
			return _selectedSection;
		}
	}

	// ####################################################################################################

	private static class SectionRenderer implements ComparableRenderer<String> {
		private static final long serialVersionUID = 0L;

		private final SpecialistsBroker _broker;

		SectionRenderer(final SpecialistsBroker broker) {
			_broker = broker;
		}

		/**
		 * The null entry renders as an empty string, as does a section whose display name is null.
		 */
		public String render(final Object object) {
			if (object == null) {
				return "";
			}
			// Sections are rendered through the UIAgent's display name.
			final IDProvider section = (IDProvider) object;
			final String displayName = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(section);
			return displayName == null ? "" : displayName;
		}
	}

	// ####################################################################################################

	private class ReferenceGadgetSegmentProvider implements SegmentProvider {
		/**
		 * Builds the search query for the current element, e.g. UID u of type T gives "\"u T\" or
		 * fs.uid=" followed by u as quoteIfNecessary returns it; null when no element is
		 * referenced.
		 */
		public String getSegment() {
			final IDProvider value = _referencedElementField.getValue();
			if (value == null) {
				return null;
			}
			final String uid = value.getUid();
			final IDProvider.UidType uidType = value.getUidType();
			return "\"" + uid + ' ' + uidType.name() + '"' + " or fs.uid=" +
				de.galbevo.common.StringUtil.quoteIfNecessary(uid);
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

			// Equal to any SegmentProvider producing the same segment text, null segments
			// included.
			return NullSafe.equal(getSegment(), that.getSegment());
		}

		@Override
		public int hashCode() {
			// Matches equals by hashing the same segment, with 0 for a null segment.
			final String segment = getSegment();
			return segment != null ? segment.hashCode() : 0;
		}
	}

    // ####################################################################################################

    /**
     * A panel that displays some info about the referenced element.
     */
    private static class InfoDisplay {
        /**
         * One formatter shared by all instances; FastDateFormat is thread-safe and uses medium
         * date and time styles.
         */
        private static final FastDateFormat DATE_TIME_INSTANCE = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM);

        private final LocalizationAgent _localizationAgent;

        private JPanel _panel;
        private JLabel _statusTitleLabel;
        private JLabel _statusLabel;
        private JLabel _statusUserLabel;
        private JLabel _modifiedTitleLabel;
        private JLabel _modifiedLabel;
        private JLabel _modifiedUserLabel;

        InfoDisplay(final LocalizationAgent localizationAgent) {
            _localizationAgent = localizationAgent;
        }

        /**
         * Creates the info display panel.<br>
         * It shows the release status and the last modification of the current element, each with the user.
         */
        public JPanel getComponent() {
            // Built once; later calls return the same panel.
            if (_panel != null) {
                return _panel;
            }

            _panel = new JPanel();

            final double b = 4;
            final double g = 0;

            // Column 1 holds the titles and column 3 the values; rows 1 and 3 show the release
            // state and its user, rows 5 and 7 the last change and its user.
            double[][] size = {
                // Columns
                {b, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, b},
                // Rows
                {b, TableLayout.MINIMUM, g, TableLayout.MINIMUM, 6, TableLayout.MINIMUM, g, TableLayout.MINIMUM, b}};

            TableLayout tbl = new TableLayout(size);
            _panel.setLayout(tbl);
            _panel.setOpaque(true);

            _panel.setBorder(BorderFactory.createLineBorder(GUIResources.getColor("pagestore-frame")));
            _panel.setBackground(Color.WHITE);

            _statusTitleLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.access.editor.swing.ReferenceGuiEditor_State"));
            _statusTitleLabel.setOpaque(false);
            _statusTitleLabel.setForeground(UIManager.getColor("textInactiveText"));
            _panel.add(_statusTitleLabel, "1, 1, 1, 1");

            _statusLabel = new JLabel();
            _statusLabel.setOpaque(false);
            _statusLabel.setForeground(UIManager.getColor("textInactiveText"));
            _panel.add(_statusLabel, "3, 1, 3, 1");

            _statusUserLabel = new JLabel();
            _statusUserLabel.setOpaque(false);
            _statusUserLabel.setForeground(UIManager.getColor("textInactiveText"));
            _panel.add(_statusUserLabel, "3, 3, 3, 3");

            _modifiedTitleLabel = new JLabel(_localizationAgent.getMessage("fs-resource.fs.client.access.editor.swing.ReferenceGuiEditor_lastChange"));
            _modifiedTitleLabel.setOpaque(false);
            _modifiedTitleLabel.setForeground(UIManager.getColor("textInactiveText"));
            _panel.add(_modifiedTitleLabel, "1, 5, 1, 5");

            _modifiedLabel = new JLabel();
            _modifiedLabel.setOpaque(false);
            _modifiedLabel.setForeground(UIManager.getColor("textInactiveText"));
            _panel.add(_modifiedLabel, "3, 5, 3, 5");

            _modifiedUserLabel = new JLabel();
            _modifiedUserLabel.setOpaque(false);
            _modifiedUserLabel.setForeground(UIManager.getColor("textInactiveText"));
            _panel.add(_modifiedUserLabel, "3, 7, 3, 7");

            return _panel;
        }

        /**
         * Resets the text displayed in the {@link InfoDisplay} to that derived from the {@link IDProvider element}
         * indicated in the preview associated with this {@link InfoDisplay}.
         *
         * @param element The {@link IDProvider} providing the relevant information for the {@link InfoDisplay}
         */
        void updateFrom(IDProvider element) {
            // With no element, every label shows a single space instead of stale data.
            if (element != null) {
                String releasedBy = getReleasedBy(element);

                String userName;
                // 3: never released
                if (element.getReleaseStatus() == IDProvider.NEVER_RELEASED) {
                    userName = "";
                } else {
                    userName = "(" + releasedBy + ')';
                }
                setStatusText(releaseStatusToText(element), userName);

                // The element's editor is the user shown for the last change.
                User user = element.getEditor();

                userName = "(" + getUsername(user) + ')';

                Revision revision = element.getRevision();

                // The revision time is taken in milliseconds and formatted with the shared medium
                // date-time format.
                Date date = new Date(revision.getCommitOrCreationTime());
                String dateFormat = DATE_TIME_INSTANCE.format(date);

                setLastModifiedText(dateFormat, userName);
            } else {
                setStatusText(" ", " ");
                setLastModifiedText(" ", " ");
            }
        }

        /**
         * @param user User
         * @return Returns the real name of the user or <tt>unknown</tt>
         */
        private String getUsername(User user) {
            // A null user gives the localized "unknown" text.
            return (user != null) ? user.getRealname() : _localizationAgent.getMessage("fs-resource.global_Unknown");
        }

        /**
         * @return Returns the name of the releasing user. Searches up to two parent levels.
         */
        private String getReleasedBy(IDProvider element) {
            // Walks the element, its parent and its grandparent and takes the first that supports
            // release; if none does, "unknown" is returned.
            if (element.isReleaseSupported()) {
                return getReleasedByName(element);
            }

            IDProvider parent = element.getParent();
            if (parent != null) {
                if (parent.isReleaseSupported()) {
                    return getReleasedByName(parent);
                }

                IDProvider granny = parent.getParent();
                if (granny != null && granny.isReleaseSupported()) {
                    return getReleasedByName(granny);
                }
            }

            return _localizationAgent.getMessage("fs-resource.global_Unknown");
        }

        private String getReleasedByName(IDProvider element) {
            // Prefers the releasing user's real name, then the editor recorded on the release
            // revision, then "unknown".
            User releasedBy = element.getReleasedBy();

            if (releasedBy != null) {
                return releasedBy.getRealname();
            }

            Revision releaseRevision = element.getReleaseRevision();

            if (releaseRevision != null) {
                return releaseRevision.getEditor();
            }

            return _localizationAgent.getMessage("fs-resource.global_Unknown");
        }

        private void setStatusText(final String status, final String user) {
            _statusLabel.setText(status);
            _statusUserLabel.setText(user);
        }

        private void setLastModifiedText(final String date, final String user) {
            _modifiedLabel.setText(date);
            _modifiedUserLabel.setText(user);
        }

        private String releaseStatusToText(final IDProvider element) {
            // Maps the three known statuses to localized texts; any other status is shown as its
            // number, and elements without release support show "unknown".
            if (element.isReleaseSupported()) {
                switch (element.getReleaseStatus()) {
                    case IDProvider.RELEASED:
                        return _localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.release.released");
                    case IDProvider.CHANGED:
                        return _localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.release.changed");
                    case IDProvider.NEVER_RELEASED:
                        return _localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.release.neverReleased");
                    default:
                        return Integer.toString(element.getReleaseStatus());
                }
            }
            return _localizationAgent.getMessage("fs-resource.global_Unknown");
        }
    }

}
