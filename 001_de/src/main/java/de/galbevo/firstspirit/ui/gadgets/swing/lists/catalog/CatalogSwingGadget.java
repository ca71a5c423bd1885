/*
 * Provides the Swing editor for a catalog value, which is an ordered list of cards built from form
 * data and shown in a snippet grid with a toolbar, context menu, clipboard and drag support. The
 * constructor builds the grid model and a listener that turns model events into value or state
 * notifications plus a deferred refresh of toolbar, child-form toolbar and status bar. Data
 * aspects are registered in the constructor, while the UI aspects are registered only when
 * getComponent first builds the panel, because they need the grid. Toolbar assembly adds to that
 * panel, so it must come after getComponent. getValue copies the model into a newly created
 * catalog, setValue loads one into the model, and a small enum-keyed model decides which card
 * actions are enabled.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.MonoglotImpl;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomTypeRestrictedTemplates;
import de.galbevo.firstspirit.agency.ClipboardAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.PreconditionFailedException;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetViewMode;
import de.galbevo.firstspirit.ui.common.swing.snippet.ViewListener;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.HiddenOperatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.Invalidatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.Resizable;
import de.galbevo.firstspirit.ui.gadgets.aspects.StoreEventListening;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValue;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueAdopting;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueLikening;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsViewAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.DiscardChildFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectUiType;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowChildFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.lists.catalog.CatalogAction;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.TransferWrappingCommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.InternalReferenceTransferHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsChildFormsViewAware;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsDifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsSequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsStatusbarSettingUp;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsStringRepresentableValue;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsStringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ListsTransfers;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.Reference;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ViewModeSplitButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.childforms.CatalogChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.childforms.CatalogChildFormModifiable;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup.CopyElementPopupModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup.CutElementPopupModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup.DelegateToActionPopupModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup.PasteElementPopupModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.supplier.CatalogCardReferenceSupplier;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.supplier.CatalogFormDataSupplier;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.supplier.CatalogTextSupplier;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.navigation.NavigationButton;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.navigation.NavigationButtonData;
import de.galbevo.firstspirit.ui.operations.JavaClientRequestConfigurator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Swing Gadget fuer Kataloge.
 */
public class CatalogSwingGadget extends AbstractValueHoldingSwingGadget<Catalog, GomCatalogImpl> {
	/**
	 * The grid model is the single holder of the cards; getValue, setValue, the aspects and the
	 * toolbar buttons all read or change this instance.
	 */
	private final CatalogSnippetGridModel _model;
	private final SnippetGridModel.Listener.Adapter _modelListener;
	/**
	 * Shared with the property-processing and child-form aspects and read by every button model;
	 * an action with no recorded state counts as enabled.
	 */
	private final CatalogAction.Model _actionStateModel;
	private final SwingGadgetContext<GomCatalogImpl> _context;
	private JPanel _component;
	private WheelingScrollPane _scrollPane;
	/**
	 * Created in getComponent; confirmAndRemoveCards and the New and Show buttons call it, so they
	 * need the component to exist first.
	 */
	private ViewListener<CatalogImpl.IdentifiedCard> _viewListener;
	private SnippetGrid<CatalogImpl.IdentifiedCard> _snippetGrid;
	private ListsStatusbarSettingUp _statusbarSettingUp;
	private CatalogChildFormsViewAware _childFormsViewAware;
	/**
	 * Catalog used only as a factory and transfer container for new cards; it is not the value
	 * returned by getValue, which builds its own catalog.
	 */
	private final Catalog _catalog;
	/**
	 * Starts false, so New, Delete and the editing paste and duplicate entries stay disabled until
	 * setEditable(true).
	 */
	private boolean _editable;
	private Toolbar _toolbar;
	/**
	 * Stays null until the settings host is handed in, which is why the scroll listener checks it
	 * before publishing.
	 */
	private SettingsUpdateHost _settingsUpdateHost;
	/**
	 * Kept in a field, and not only as an aspect, because onBeforeStore calls isValid on it
	 * directly.
	 */
	private CatalogIntegrityValidating _integrityValidating;
	/**
	 * Built in registerUIAspects; hasFittingClipboardContent dereferences it, so clipboard checks
	 * only work after getComponent.
	 */
	private ListsTransfers<Catalog, CatalogImpl.IdentifiedCard> _transfers;

	/**
	 * Order matters: _context must be set before createCatalog reads it, and _model and
	 * _actionStateModel must exist before registerGadgetAspects passes them to the aspects.
	 */
	CatalogSwingGadget(final SwingGadgetContext<GomCatalogImpl> context) {
		super(context);
		_context = context;
		_catalog = createCatalog();
		final Language language = getPersistencyLanguage();
		_model = new CatalogSnippetGridModel(context.getBroker(), language, context.getStoreType());
		// Structural and content changes of items become value changes, item state changes become
		// state changes, and a load only refreshes the tools.
		_modelListener = new SnippetGridModel.Listener.Adapter() {
			@Override
			public void onLoad() {
				updateTools();
			}

			@Override
			public void onItemAdded(final int index) {
				notifyValueChange();
			}

			@Override
			public void onItemRemoved(final int index) {
				notifyValueChange();
			}

			@Override
			public void onItemMoved(final int oldIndex, final int newIndex) {
				notifyValueChange();
			}

			@Override
			public void onItemModified(final int index) {
				notifyValueChange();
			}

			@Override
			public void onItemStateChanged(final int index) {
				notifyStateChange();
			}
		};
		_model.addListener(_modelListener);
		_actionStateModel = new CatalogActionModel();
		registerGadgetAspects(context);
	}

	/**
	 * Builds an empty catalog for the persistency language; it runs in the constructor and again
	 * on each getValue, so each call yields a separate instance.
	 */
	private Catalog createCatalog() {
		final Monoglot monoglot = MonoglotImpl.from(_context.getMonoglot(), getForm(), getPersistencyLanguage());
		// The fourth argument is true only when the persistency language equals the meta language
		// reported by the LanguageAgent.
		return new CatalogImpl(getPersistencyLanguage(), isRelease(), _context.isDefault(), getBroker().requireSpecialist(LanguageAgent.TYPE).getMetaLanguage().equals(getPersistencyLanguage()), getBroker(), monoglot);
	}

	/**
	 * Registers the aspects that need only the model, not the Swing component.
	 */
	private void registerGadgetAspects(final SwingGadgetContext<GomCatalogImpl> context) {
		// Empty anonymous implementation, so the aspect works purely through the interface's
		// default behaviour.
		addAspect(HiddenOperatable.TYPE, new HiddenOperatable() {
		});
		addAspect(StringRepresentableValueType.TYPE, new ListsStringRepresentableValueType(getLocalizationAgent()));
		addAspect(StringRepresentableValue.TYPE, new ListsStringRepresentableValue());
		// Compares against the current model content through a null-tolerant equality check.
		addAspect(ValueLikening.TYPE, o -> de.galbevo.common.tools.Objects.equal(o, getValue()));
		addAspect(PropertyProcessing.TYPE, new CatalogPropertyProcessing(_model, _actionStateModel));
		// A null template type also counts as non-link here; the child-form aspect receives the
		// negation of this flag.
		final boolean isLinkType = getForm().getTemplates().getType() == GomTypeRestrictedTemplates.TemplateType.LINK;
		addAspect(ChildFormContaining.TYPE, new CatalogChildFormContaining(_model, _actionStateModel, context.getStoreType(), !isLinkType));
		addAspect(ChildFormModifiable.TYPE, new CatalogChildFormModifiable(_model));
		addAspect(ChangeManaging.TYPE, new ListsChangeManaging<>(_model));
		// adoptSettings casts the source, so settings may only be synchronized from another
		// CatalogSwingGadget; any other gadget type raises a ClassCastException.
		addAspect(SettingsUpdatable.TYPE, new SettingsUpdatable() {
			@Override
			public void setSettingsUpdateHost(final SettingsUpdateHost host) {
				_settingsUpdateHost = host;
			}

			@Override
			public void adoptSettings(final SwingGadget source) {
				CatalogSwingGadget.this.adoptSettings((CatalogSwingGadget) source);
			}
		});
		addAspect(Invalidatable.TYPE, new CatalogInvalidatable(_model, context));
		_integrityValidating = new CatalogIntegrityValidating(_model, context);
		addAspect(IntegrityValidating.TYPE, _integrityValidating);
		// Same cast rule as for settings: the source must be a CatalogSwingGadget.
		addAspect(ValueAdopting.TYPE, source -> adoptValue((CatalogSwingGadget) source));
		addAspect(StoreEventListening.TYPE, new StoreEventListening.Adapter() {
			@Override
			public void onBeforeStore() throws PreconditionFailedException {
				CatalogSwingGadget.this.onBeforeStore();
			}

			@Override
			public void onAfterStore() {
				// Clears the model's change flags once the value has been stored.
				_model.resetChanged();
			}
		});
	}

	/**
	 * Checks only cards the model does not flag as modified, using the SAVE rule scope. An
	 * unmodified card failing validation is marked ERROR and then flagged modified so its new
	 * state is dispatched. Example: with cards A (modified), B (unmodified, invalid) and C
	 * (unmodified, valid), only B gets marked.
	 */
	private void onBeforeStore() {
		for (int i = 0; i < _model.size(); i++) {
			final CatalogImpl.IdentifiedCard card = _model.get(i);
			if (!_model.isModified(card)) {
				if (!_integrityValidating.isValid(card.getItem(), Rule.Scope.SAVE)) { // check invalidity
					_model.onValidation(card, ValueState.ERROR); // mark as erroneous
					_model.onModification(card, true); // dispatch state
				}
			}
		}
	}

	/**
	 * Copies the sibling's cards into this model and reports a value change under this gadget's
	 * id; it uses the inherited overload, so no extra tool refresh is scheduled here.
	 */
	private void adoptValue(final CatalogSwingGadget source) {
		_model.synchronize(source._model);
		notifyValueChange(getGadgetId());
	}

	/**
	 * Called from the model listener; schedules updateTools, which itself defers again to the
	 * event dispatch thread.
	 */
	private void notifyValueChange() {
		notifyValueChange(getGadgetId());
		EventDispatchThreadHelper.invokeLater(this::updateTools);
	}

	private void notifyStateChange() {
		notifyStateChange(getGadgetId());
		EventDispatchThreadHelper.invokeLater(this::updateTools);
	}

	/**
	 * Button enablement reads _editable, so the tools must be refreshed after each change.
	 */
	public void setEditable(final boolean editable) {
		_editable = editable;
		updateTools();
	}

	public boolean isEditable() {
		return _editable;
	}

	/**
	 * Builds the panel once and returns the same instance afterwards. The layout has three columns
	 * (fill, 5 px gap, preferred) and three rows (preferred, 5 px gap, fill): toolbar in cell 0,0,
	 * view-mode bar in 2,0 and the scroll pane across the whole bottom row.
	 */
	@Override
	public JComponent getComponent() {
		if (_component == null) {
			_component = new JPanel(new TableLayout(new double[] {TableLayout.FILL, 5, TableLayout.PREFERRED}, new double[] {TableLayout.PREFERRED, 5, TableLayout.FILL}));
			final SnippetViewMode viewMode = getSnippetViewMode(getForm());
			_snippetGrid = new SnippetGrid<>(getBroker(), _model, viewMode);
			_snippetGrid.setDragEnabled(true);
			// Routes grid events: selection changes refresh the tools, show and remove requests go
			// to child-form operations, and right clicks build the context menu.
			_viewListener = new ViewListener.Adapter<CatalogImpl.IdentifiedCard>() {
				@Override
				public void onSelectionChanged(final List<CatalogImpl.IdentifiedCard> selection) {
					updateTools();
				}

				@Override
				public void onShowRequested(final CatalogImpl.IdentifiedCard card) {
					if (getAspect(ChildFormContaining.TYPE) != null) {
						// requireNonNull makes a missing operation fail at once with a
						// NullPointerException instead of later.
						final ShowChildFormOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(ShowChildFormOperation.TYPE));
						operation.perform(card.getId());
					}
				}

				@Override
				public void onRemoveRequested(final CatalogImpl.IdentifiedCard card) {
					// Only discards the card's child form; removing the card from the model is
					// done by the caller, as in confirmAndRemoveCards.
					if (getAspect(ChildFormContaining.TYPE) != null) {
						final DiscardChildFormOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(DiscardChildFormOperation.TYPE));
						operation.perform(card.getId());
					}
				}

				@Override
				public void onContextMenuRequested(final ExecutionContext context, final List<CatalogImpl.IdentifiedCard> items) {
					final JComponent component = _snippetGrid.getComponent();
					final SpecialistsBroker broker = _context.getBroker();
					final Point eventLocation = context.getEventLocation();
					final Popup popup = context.createPopup();
					popup.addItem(new CutElementPopupModel<>(component, broker, items, isEditable() && canRemoveCard()));
					popup.addItem(new CopyElementPopupModel<>(component, broker, items));
					popup.addItem(new PasteElementPopupModel<>(component, broker, items, eventLocation, isEditable() && canAddCard() && hasFittingClipboardContent()));
					// Duplicate acts on the same items the menu was opened for, not on a later
					// selection.
					popup.addItem(new DelegateToActionPopupModel(broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Duplicate"), () -> duplicateItems(items), isEditable() && canAddCard()));
					popup.show();
				}
			};
			_snippetGrid.addViewListener(_viewListener);
			_scrollPane = new WheelingScrollPane(_snippetGrid.getComponent());
			_scrollPane.getViewport().setOpaque(false);
			_scrollPane.setOpaque(true);
			// Height is the form's row count times the row height plus a third of a row plus 2
			// pixels, truncated. Example: height 3 and row height 20 give 60 + 6.6 + 2 = 68.6, so
			// 68.
			final int viewportHeight = (int) (getForm().height() * _snippetGrid.getRowHeight() + _snippetGrid.getRowHeight() * 0.33d + 2);
			_scrollPane.setPreferredSize(new Dimension(200, viewportHeight));
			// Lets the grid cover the whole viewport even when it has only a few rows.
			_snippetGrid.getComponent().setFillsViewportHeight(true);
			_scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));
			_component.add(_scrollPane, "0, 2, 2, 2");
			// Each scroll adjustment asks the host to update settings, which lets siblings copy
			// the scroll position through adoptSettings.
			_scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
				// when scrolling via scrollbar, publish this change to noticing siblings
				if (_settingsUpdateHost != null) {
					_settingsUpdateHost.updateSettings();
				}
			});
			// Runs only now because the transfer, focus, status bar and difference aspects all
			// refer to _snippetGrid.
			registerUIAspects();
		}
		return _component;
	}

	/**
	 * Looks at the clipboard without taking its content, wraps it as a paste commodity limited to
	 * this gadget's transfer types and asks a fresh validator whether it would be accepted. An
	 * empty clipboard gives false.
	 */
	private boolean hasFittingClipboardContent() {
		final ClipboardAgent clipboardAgent = getBroker().requireSpecialist(ClipboardAgent.TYPE);
		final ClipboardTransferable<?> transferable = clipboardAgent.peek();
		if (transferable == null) {
			return false;
		}
		// token commodity container
		final CommodityContainer commodities = new TransferWrappingCommodityContainer(transferable, null, _transfers.getTransferTypes(), false, ActionType.PASTE);
		// validate
		return _transfers.createValidator().accept(commodities, null);
	}

	/**
	 * Copies the given cards in collection order and inserts them right after the highest model
	 * index among them. Example: items at indices 1 and 4 are inserted from index 5 on. An empty
	 * collection does nothing.
	 */
	private void duplicateItems(final Collection<CatalogImpl.IdentifiedCard> items) {
		if (!items.isEmpty()) {
			// insert after highest index
			final int lastIndex = items.stream()
					.mapToInt(_model::indexOf)
					.max()
					.getAsInt(); // not empty

			final List<FormData> formDatas = items.stream()
					.map(CatalogImpl.IdentifiedCard::getItem)
					.collect(Collectors.toList());

			// The form data of the originals is handed over; creating and inserting the new cards
			// is left to CatalogGridUtil.
			CatalogGridUtil.addCards(formDatas, _model, lastIndex + 1, _catalog, _snippetGrid);
		}
	}

	/**
	 * The transfer helper uses _catalog as container and the grid as view. Three handlers are
	 * registered: references coming from this gadget, references from elsewhere, and raw form
	 * data; the last two also require add permission.
	 */
	private void registerUIAspects() {
		_transfers = new ListsTransfers<Catalog, CatalogImpl.IdentifiedCard>() {
			@Override
			protected Catalog getContainer() {
				return _catalog;
			}

			@Override
			public SnippetGrid<CatalogImpl.IdentifiedCard> getSnippetGrid() {
				return _snippetGrid;
			}
		};
		// isInternal decides whether a reference transfer counts as coming from this gadget.
		_transfers.registerHandler(new InternalReferenceTransferHandler<>(this::isInternal, getBroker(), _model, CardReference.class));
		_transfers.registerHandler(new ExternalReferenceTransferHandler(this, getBroker(), _model, getForm(), this::canAddCard));
		_transfers.registerHandler(new FormDataTransferHandler(getBroker(), _model, getForm(), this::canAddCard));
		addAspect(TransferSupplying.TYPE, new CatalogTransferSupplying());
		addAspect(TransferValidating.TYPE, new CatalogTransferValidating(_transfers));
		addAspect(TransferHandling.TYPE, new CatalogTransferHandling(_transfers));
		addAspect(Resizable.TYPE, new Resizable() {
		});
		// Focus requests are sent to the grid component, not to the outer panel.
		addAspect(SwingFocusable.TYPE, (SwingFocusable) handler -> handler.focusOn(_snippetGrid.getComponent()));
		// The status bar counts the grid's current selection, so it needs the grid to exist.
		_statusbarSettingUp = new ListsStatusbarSettingUp(_model, getLocalizationAgent()) {
			@Override
			protected List<?> getSelection() {
				return _snippetGrid.getSelection();
			}
		};
		addAspect(StatusbarSettingUp.TYPE, _statusbarSettingUp);
		addAspect(ToolbarAssembling.TYPE, new CatalogToolbarAssembling());
		addAspect(DifferenceVisualizing.TYPE, new ListsDifferenceVisualizing<CatalogImpl.IdentifiedCard>(_model) {
			@Override
			protected SnippetGrid<CatalogImpl.IdentifiedCard> getSnippetGrid() {
				return _snippetGrid;
			}
		});
		addAspect(SequencesHighlightable.TYPE, new ListsSequencesHighlightable() {
			@Override
			protected SnippetGrid<?> getSnippetGrid() {
				return _snippetGrid;
			}
		});
		// Kept in a field so updateTools can refresh the child-form view's toolbar.
		_childFormsViewAware = new CatalogChildFormsViewAware();
		addAspect(ChildFormsViewAware.TYPE, _childFormsViewAware);
	}

	/**
	 * A COPY never counts as internal. For other actions the result is true only when every
	 * reference's source equals this gadget, so an empty list gives true.
	 */
	private <R extends Reference<?>> Boolean isInternal(final List<R> references, final ActionType action) {
		if (action == ActionType.COPY) {
			return false;
		}
		for (R reference : references) {
			if (!reference.getSource().equals(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a new snapshot on each call: a new catalog into which the model stores its cards.
	 * The ValueLikening aspect calls this on each comparison.
	 */
	@Override
	public Catalog getValue() {
		final Catalog catalog = createCatalog();
		_model.store(catalog);
		return catalog;
	}

	/**
	 * Loading triggers the listener's onLoad, which refreshes the tools.
	 */
	@Override
	public void setValue(final Catalog value) {
		_model.load(value);
	}

	public boolean isEmpty() {
		return _model.size() == 0;
	}

	/**
	 * HEADERS maps to HEADINGS and SYMBOLS to SYMBOLS; every other form mode, including none
	 * matching, falls back to DETAILS.
	 */
	private static SnippetViewMode getSnippetViewMode(final GomCatalogImpl form) {
		switch (form.viewMode()) {
			case HEADERS:
				return SnippetViewMode.HEADINGS;
			case SYMBOLS:
				return SnippetViewMode.SYMBOLS;
			default:
				return SnippetViewMode.DETAILS;
		}
	}

	/**
	 * Defers the refresh to the event dispatch thread. Each target is null-checked because the
	 * toolbar, child-form view and status bar are created lazily and this can run before any of
	 * them exists.
	 */
	private void updateTools() {
		EventDispatchThreadHelper.invokeLater(() -> {
			if (_toolbar != null) {
				_toolbar.update();
			}
			if (_childFormsViewAware != null) {
				_childFormsViewAware.update();
			}
			if (_statusbarSettingUp != null) {
				_statusbarSettingUp.update();
			}
		});
	}

	/**
	 * Copies the sibling's view mode and both scroll positions. Each step is skipped when either
	 * gadget has not built its grid or scroll pane yet.
	 */
	private void adoptSettings(final CatalogSwingGadget sibling) {
		if (_snippetGrid != null) {
			final SnippetGrid<?> siblingSnippetGrid = sibling._snippetGrid;
			if (siblingSnippetGrid != null) {
				_snippetGrid.setViewMode(siblingSnippetGrid.getViewMode());
			}
		}
		if (_scrollPane != null) {
			final WheelingScrollPane siblingScrollPane = sibling._scrollPane;
			if (siblingScrollPane != null) {
				_scrollPane.getVerticalScrollBar().setValue(siblingScrollPane.getVerticalScrollBar().getValue());
				_scrollPane.getHorizontalScrollBar().setValue(siblingScrollPane.getHorizontalScrollBar().getValue());
			}
		}
	}

	/**
	 * True unless NEW was explicitly disabled in the action model.
	 */
	private boolean canAddCard() {
		return _actionStateModel.isEnabled(CatalogAction.NEW);
	}

	public boolean canRemoveCard() {
		return _actionStateModel.isEnabled(CatalogAction.REMOVE);
	}

	/**
	 * Does nothing unless editable with remove permission. The cards are previewed in a separate
	 * read-only grid inside a yes/no question; on Yes, each card's child form is discarded first
	 * and the card is then removed from the model.
	 */
	public void confirmAndRemoveCards(final List<CatalogImpl.IdentifiedCard> cards) {
		if (isEditable() && canRemoveCard()) {
			// display selection
			final CatalogSnippetGridModel selectionModel = new CatalogSnippetGridModel(getBroker(), getPersistencyLanguage(), _context.getStoreType());
			selectionModel.addAll(cards);
			final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid = new SnippetGrid<>(getBroker(), selectionModel, SnippetViewMode.DETAILS);
			snippetGrid.setSelectionEnabled(false);
			final RequestOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			operation.setKind(RequestOperation.Kind.QUESTION);
			final RequestOperation.Answer yes = operation.addYes();
			operation.addNo();
			final JavaClientRequestConfigurator configurator = operation.getConfigurator(JavaClientRequestConfigurator.class);
			final WheelingScrollPane scrollPane = new WheelingScrollPane(snippetGrid.getComponent());
			// Shows at most four rows plus 2 pixels. Example: 7 cards with row height 20 give 4 *
			// 20 + 2 = 82.
			final int viewportHeight = Math.min(cards.size(), 4) * snippetGrid.getRowHeight() + 2;
			scrollPane.setPreferredSize(new Dimension(200, viewportHeight));
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));
			configurator.setAdditionalComponent(scrollPane);
			// localize message
			final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
			final String message;
			// Exactly one card uses the singular message; any other count uses the plural one.
			if (cards.size() == 1) {
				message = localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.catalog_DeleteEntry");
			} else {
				message = localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.catalog_DeleteEntries");
			}
			// ask
			if (yes.equals(operation.perform(message))) {
				for (final CatalogImpl.IdentifiedCard card : cards) {
					_viewListener.onRemoveRequested(card);
					_model.remove(card);
				}
			}
		}
	}

	/**
	 * Implementation of the CatalogAction Model
	 */
	private class CatalogActionModel implements CatalogAction.Model {
		/**
		 * Only actions that were explicitly set have an entry; isEnabled treats a missing entry as
		 * enabled.
		 */
		private final EnumMap<CatalogAction, Boolean> _states = new EnumMap<>(CatalogAction.class);

		@Override
		public boolean isEnabled(final CatalogAction action) {
			return !Boolean.FALSE.equals(_states.get(action));
		}

		/**
		 * Every change refreshes the tools, since button enablement depends on these states.
		 */
		@Override
		public void setEnabled(final CatalogAction action, final boolean enabled) {
			_states.put(action, enabled);
			updateTools();
		}
	}

	/**
	 * Builds the main toolbar (New, Show/Edit, Delete, Up, Down) and a separate view-mode bar. It
	 * adds both to _component, so getComponent must have run before assemble is called.
	 */
	private class CatalogToolbarAssembling implements ToolbarAssembling {
		@Override
		public void assemble(final ToolbarHost host) {
			// tool bar
			final Toolbar toolbar = host.create(ToolbarHost.Position.NONE);
			toolbar.addButton(new NewButtonModel());
			toolbar.addButton(new ShowButtonModel());
			toolbar.addButton(new DeleteButtonModel() {
				@Override
				SnippetGrid<CatalogImpl.IdentifiedCard> getSnippetGrid() {
					return _snippetGrid;
				}
			});
			final NavigationButtonData<CatalogImpl.IdentifiedCard> navigationButtonData = new NavigationButtonData<>();
			// Passes a supplier, not the current value, so the arrow buttons see later setEditable
			// calls.
			navigationButtonData.setEditableStatusProvider(() -> _editable);
			navigationButtonData.setModel(_model);
			navigationButtonData.setSnippetGrid(_snippetGrid);
			navigationButtonData.setSpecialistBroker(getBroker());
			toolbar.addButton(new NavigationButton(NavigationButton.Direction.UP, navigationButtonData));
			toolbar.addButton(new NavigationButton(NavigationButton.Direction.DOWN, navigationButtonData));
			// Stored so updateTools can refresh the buttons' enabled states.
			_toolbar = toolbar;
			_component.add(toolbar.getComponent(), "0, 0");
			// view mode button
			final Toolbar modeBar = host.create(ToolbarHost.Position.NONE, ToolbarHost.StyleType.OFFICE);
			modeBar.addSplitButton(new ViewModeSplitButtonModel(getBroker(), _snippetGrid));
			_component.add(modeBar.getComponent(), "2, 0");
		}
	}

	/**
	 * Shortcut is the platform menu modifier plus N. Activation picks a template, creates a card
	 * from it through _catalog, appends it to the model and then asks to open its child form.
	 */
	private class NewButtonModel implements ToolbarButton.UpdatableModel {
		@Override
		public void setTool(final ToolbarButton button) {
			button.setName("new");
			button.setIcon(IconLibrary.NEW);
			button.setTooltip(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_new"));
			final int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			button.setKeyStroke(KeymapUtil.getModifiersText(mask) + " N");
			update(button);
		}

		@Override
		public void onActivation(final ActionEvent event) {
			final Template template = selectTemplate();
			if (template != null) {
				// Cast needed because the catalog's create result is stored in the model as an
				// IdentifiedCard.
				final CatalogImpl.IdentifiedCard card = (CatalogImpl.IdentifiedCard) _catalog.create(template, null);
				_model.add(card);
				// The card is added before the show request so the child-form operation can find
				// it by id.
				_viewListener.onShowRequested(card);
			}
		}

		/**
		 * Returns null when the form defines no template type, or when the user does not pick
		 * exactly one template. With exactly one allowed uid, the template is looked up directly
		 * with no dialog; link types search the link templates and every other type searches the
		 * section templates.
		 */
		private Template selectTemplate() {
			final TemplateStoreRoot store = (TemplateStoreRoot) getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
			final GomTypeRestrictedTemplates templates = getForm().getTemplates();
			final GomTypeRestrictedTemplates.TemplateType templateType = templates.getType();
			if (templateType == null) {
				Logging.logError("GOM definition contains no template type.", CatalogSwingGadget.class, false);
				return null;
			}
			final Set<String> uids = templates.asNameSet();
			if (uids.size() == 1) {
				final String uid = uids.iterator().next();
				switch (templateType) {
					case LINK:
						return store.getLinkTemplates().getTemplate(uid);
					default:
						return store.getSectionTemplates().getTemplate(uid);
				}
			} else {
				// several possible template choices: let the user decide
				final SelectStoreElementOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(SelectStoreElementOperation.TYPE));
				final ProjectOptions projectOptions = operation.addProject(null);
				final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(Store.Type.TEMPLATESTORE);
				switch (templateType) {
					case LINK:
						operation.addTypeToSelect(LinkTemplate.class);
						storeTypeOptions.addTopLevelFolders(store.getLinkTemplates());
						break;
					default:
						operation.addTypeToSelect(SectionTemplate.class);
						storeTypeOptions.addTopLevelFolders(store.getSectionTemplates());
						break;
				}
				// Restricts the dialog to the uids the form allows.
				storeTypeOptions.addSelectableElements(uids.toArray(new String[0]));
				// An empty set or more than 21 uids uses the POPUP style, otherwise LIST. Example:
				// 5 uids give LIST and 30 give POPUP.
				operation.selectUiType(uids.isEmpty() || uids.size() > 21 ? SelectUiType.POPUP : SelectUiType.LIST);
				operation.setTitle(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ChooseTemplateMsg"));
				final List<SelectStoreElementOperation.Selection> selections = operation.perform();
				// A cancel (no selection) or several selections return null, so no card is
				// created.
				if (selections.size() == 1) {
					final SelectStoreElementOperation.Selection selection = selections.get(0);
					return (Template) selection.getElement();
				} else {
					return null;
				}
			}
		}

		@Override
		public void update(final ToolbarButton button) {
			// Enabled only when the gadget is editable and NEW is allowed.
			button.setEnabled(_editable && canAddCard());
		}
	}

	/**
	 * Shortcut is the menu modifier plus G. The icon and tooltip switch between Edit and Show
	 * depending on editability and the EDIT action state; either way activation requests the child
	 * form of the single selected card.
	 */
	private class ShowButtonModel implements ToolbarButton.UpdatableModel {
		@Override
		public void setTool(final ToolbarButton button) {
			button.setName("show");
			final int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			button.setKeyStroke(KeymapUtil.getModifiersText(mask) + " G");
			update(button);
		}

		@Override
		public void onActivation(final ActionEvent event) {
			final List<CatalogImpl.IdentifiedCard> selection = _snippetGrid.getSelection();
			// Only an exact single selection opens a child form; otherwise the click is ignored.
			if (selection.size() == 1) {
				final CatalogImpl.IdentifiedCard card = selection.get(0);
				_viewListener.onShowRequested(card);
			}
		}

		@Override
		public void update(final ToolbarButton button) {
			final Icon icon;
			final String tooltip;
			if (_editable && _actionStateModel.isEnabled(CatalogAction.EDIT)) {
				icon = IconLibrary.EDIT;
				tooltip = getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_edit");
			} else {
				icon = IconLibrary.CST_viewpreviewpage_normal;
				tooltip = getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.global_Show");
			}
			button.setIcon(icon);
			button.setTooltip(tooltip);
			// Enabled only with exactly one selected card, which matches the check in
			// onActivation.
			button.setEnabled(_snippetGrid.getSelection().size() == 1);
		}
	}

	/**
	 * The grid comes from the subclass, so the same logic serves the main grid and the child-form
	 * view's grid. Uses the Delete key without modifiers.
	 */
	private abstract class DeleteButtonModel implements ToolbarButton.UpdatableModel {
		@Override
		public void setTool(final ToolbarButton button) {
			button.setName("delete");
			button.setIcon(IconLibrary.TRASH);
			button.setTooltip(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_delete"));
			button.setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0).toString());
			update(button);
		}

		@Override
		public void onActivation(final ActionEvent event) {
			// Goes through the confirmation dialog, which checks editability and permission again.
			confirmAndRemoveCards(getSnippetGrid().getSelection());
		}

		@Override
		public void update(final ToolbarButton button) {
			// Enabled only when editable, REMOVE is allowed and the grid has a selection.
			button.setEnabled(_editable && _actionStateModel.isEnabled(CatalogAction.REMOVE) && !getSnippetGrid().getSelection().isEmpty());
		}

		abstract SnippetGrid<CatalogImpl.IdentifiedCard> getSnippetGrid();
	}

	/**
	 * Registers data suppliers on the grid component: card references, one shared plain-text
	 * supplier for raw-to-string, string and plain-text types, an HTML variant (flag false), and
	 * form data. The query-segment provider is not bound to a component.
	 */
	private class CatalogTransferSupplying implements TransferSupplying {
		@Override
		public void registerSuppliers(final SupplierHost host) {
			final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
			host.register(_snippetGrid.getComponent(), transferAgent.getRawValueType(CardReference.class), new CatalogCardReferenceSupplier(_model, _snippetGrid, CatalogSwingGadget.this));
			final SupplierHost.Supplier<String> plaintextSupplier = new CatalogTextSupplier(_model, _snippetGrid, true);
			host.register(_snippetGrid.getComponent(), transferAgent.getRawValueToStringType(), plaintextSupplier);
			host.register(_snippetGrid.getComponent(), transferAgent.getStringType(), plaintextSupplier);
			host.register(_snippetGrid.getComponent(), transferAgent.getPlainTextType(), plaintextSupplier);
			host.register(_snippetGrid.getComponent(), transferAgent.getHtmlTextType(), new CatalogTextSupplier(_model, _snippetGrid, false));
			host.register(_snippetGrid.getComponent(), transferAgent.getFormDataType(), new CatalogFormDataSupplier(_model, _snippetGrid, CatalogSwingGadget.this));
			// Each request builds a new single-element list with a provider over the current model
			// and persistency language.
			host.register(transferAgent.getQuerySegmentType(), () -> Collections.singletonList(new CatalogSegmentProvider(_model, CatalogSwingGadget.this.getPersistencyLanguage())));
		}
	}

	/**
	 * Static, so it holds the transfer helper only through its field; a fresh validator is created
	 * each time one is registered.
	 */
	private static class CatalogTransferValidating implements TransferValidating {
		private final ListsTransfers<Catalog, CatalogImpl.IdentifiedCard> _transfers;

		CatalogTransferValidating(final ListsTransfers<Catalog, CatalogImpl.IdentifiedCard> transfers) {
			_transfers = transfers;
		}

		@Override
		public void registerValidator(final ValidatorHost host) {
			host.register(_transfers.createValidator());
		}
	}

	/**
	 * Registers a component handler on the grid and a gadget-level handler with an empty list.
	 */
	private static class CatalogTransferHandling implements TransferHandling {
		private final ListsTransfers<Catalog, CatalogImpl.IdentifiedCard> _transfers;

		CatalogTransferHandling(final ListsTransfers<Catalog, CatalogImpl.IdentifiedCard> transfers) {
			_transfers = transfers;
		}

		@Override
		public void registerHandlers(final HandlerHost host) {
			host.registerHandler(_transfers.getSnippetGrid().getComponent(), _transfers.createHandler());
			host.registerGadgetHandler(_transfers.createGadgetHandler(), Collections.emptyList());
		}
	}

	/**
	 * Toolbar for the child-form view: it offers New and Delete, and Delete acts on the view's own
	 * grid passed to setUp. Cards are identified by their id, the same id the show and discard
	 * operations receive.
	 */
	private class CatalogChildFormsViewAware extends ListsChildFormsViewAware<CatalogImpl.IdentifiedCard> {
		private Toolbar _toolbar;

		CatalogChildFormsViewAware() {
			super(CatalogSwingGadget.this.getBroker(), CatalogSwingGadget.this._model);
		}

		@Override
		public void setUp(final Toolbar toolbar, final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid) {
			// Kept so update can refresh it; before setUp it is null and update does nothing.
			_toolbar = toolbar;
			toolbar.addButton(new NewButtonModel());
			toolbar.addButton(new DeleteButtonModel() {
				@Override
				SnippetGrid<CatalogImpl.IdentifiedCard> getSnippetGrid() {
					return snippetGrid;
				}
			});
		}

		@Override
		public Serializable getIdentifier(final CatalogImpl.IdentifiedCard card) {
			return card.getId();
		}

		@Override
		public boolean isAllowedToOpenChildFormViews() {
			// Returns true unconditionally, so opening child-form views is never blocked here.
			return true;
		}

		void update() {
			if (_toolbar != null) {
				_toolbar.update();
			}
		}
	}
}
