/*
 * Presents an Index value as an editable Swing list of records whose data comes from a data-access
 * plugin session. The constructor creates an empty index, a DataAccess over a new session and an
 * IndexSnippetGridModel. It attaches a model listener that turns additions, removals, moves and
 * edits into value-change notices and toolbar refreshes, then registers the aspects that need no
 * UI. getComponent builds the panel lazily and only then registers the UI aspects (transfers,
 * toolbar, status bar, child-forms view, context menu), because they capture the snippet grid it
 * creates. getValue and setValue convert between the model and Index objects, while the toolbar
 * buttons and drop handlers change the model directly.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.tools.Colors;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TransferEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferHandling;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTransferReceiver;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.ViewMode;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.NotificationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.access.editor.lists.IndexImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessPlugin;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessions;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStream;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ContextMenuComposing;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ContextMenuHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessControlling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterables;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataAccepting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.PluginStyling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.QuerySegmentProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.TemplateProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Updating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueCommitting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueCreating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueLocking;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterField;
import de.galbevo.firstspirit.client.plugin.report.ParameterFields;
import de.galbevo.firstspirit.client.plugin.report.SubmitNotifying;
import de.galbevo.firstspirit.client.plugin.report.Updatables;
import de.galbevo.firstspirit.client.plugin.report.UpdateNotifying;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.generate.TransferConstraintUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.accessrequest.AccessRequest;
import de.galbevo.firstspirit.ui.common.accessrequest.AccessRequestView;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.snippet.DropTarget;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetViewMode;
import de.galbevo.firstspirit.ui.common.swing.snippet.ViewListener;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;
import de.galbevo.firstspirit.ui.gadgets.aspects.HiddenOperatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.Resizable;
import de.galbevo.firstspirit.ui.gadgets.aspects.StoreEventListening;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValue;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueAdopting;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueLikening;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormCommitting;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormCreating;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormLocking;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifying;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsViewAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ContextMenuAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.CloseChildFormsOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowChildFormOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdatable;
import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SettingsUpdateHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarLabel;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.lists.index.IndexAction;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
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
import de.galbevo.firstspirit.ui.gadgets.swing.lists.TransferHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ViewModeSplitButtonModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms.IndexChildFormCommitting;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms.IndexChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms.IndexChildFormLocking;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms.IndexChildFormModifiable;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms.IndexChildFormModifying;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.navigation.NavigationButton;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.navigation.NavigationButtonData;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetTransferRequest;
import de.galbevo.firstspirit.ui.operations.DisplayErrorOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientRequestConfigurator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Embedded client gadget implementation for the {@code IndexImpl}.
 */
class IndexSwingGadget
		extends AbstractValueHoldingSwingGadget<Index, GomIndexImpl> {

	/**
	 * Gadget context, read by createIndex, getTransferTypes and the drop editor path for the GOM
	 * source, broker, store type and persistency language.
	 */
	private final SwingGadgetContext<GomIndexImpl> _context;
	/**
	 * Empty index created once in the constructor. It serves as the transfer container, as the
	 * factory for records added from the selection dialog and as an argument to the locking
	 * aspect; it is not the gadget value, which getValue builds fresh each time.
	 */
	private final Index _index;

	/**
	 * One-shot veto for reopening child forms: onBeforeItemRemoved may set it to false, and
	 * isAllowedToOpenChildFormViews reads it with getAndSet(true), so a false blocks exactly one
	 * request and then reverts to true.
	 */
	private final AtomicBoolean _allowToOpenFromChildFormsView;

	/**
	 * Wraps this gadget's own plugin session; requestAspect may return null for aspects the plugin
	 * lacks, which decides which gadget aspects and buttons exist.
	 */
	private final DataAccess<?> _dataAccess;
	/**
	 * Holds the records shown in the grid and converts them to and from Index values via store and
	 * load.
	 */
	private final IndexSnippetGridModel<?> _model;
	/**
	 * Kept as a field so the anonymous listener created in the constructor stays reachable from
	 * the gadget.
	 */
	private final SnippetGridModel.Listener.Adapter _modelListener;
	/**
	 * Per-action enablement shared with the property processing, child form and plugin transfer
	 * aspects, and read by the toolbar buttons.
	 */
	private final IndexAction.Model _actionStateModel;

	/**
	 * UI fields stay null until getComponent runs; updateTools and adoptSettings check for null
	 * because they can be called earlier.
	 */
	private JPanel _component;
	/**
	 * Scroll pane whose scroll bar values adoptSettings copies between gadgets.
	 */
	private WheelingScrollPane _scrollPane;
	/**
	 * Listener on the main grid, created in getComponent, for selection, show and context menu
	 * requests.
	 */
	private ViewListener<Index.Record> _viewListener;
	/**
	 * Main grid; most UI aspects and toolbar models read it, so they work only after getComponent
	 * has created it.
	 */
	private SnippetGrid<Index.Record> _snippetGrid;
	/**
	 * Set only through setEditable; false until then, which keeps Add, New, Remove and the
	 * navigation buttons disabled.
	 */
	private boolean _editable;

	/**
	 * Main toolbar, assigned when the toolbar host calls IndexToolbarAssembling.assemble.
	 */
	private Toolbar _toolbar;
	/**
	 * Status bar aspect, created in registerUIAspects and refreshed by updateTools.
	 */
	private ListsStatusbarSettingUp _statusbarSettingUp;
	/**
	 * Child-forms view aspect; updateTools refreshes its toolbar once setUp has supplied one.
	 */
	private IndexChildFormsViewAware _childFormsViewAware;
	/**
	 * Host passed in through the SettingsUpdatable aspect; the scroll listener uses it when it is
	 * non-null.
	 */
	private SettingsUpdateHost _settingsUpdateHost;

	// plugin is resolved lazily
	private DataAccessPlugin<?> _accessPlugin;


	/**
	 * Creates a new instance with the given context.
	 *
	 * @param context the context.
	 */
	IndexSwingGadget(final SwingGadgetContext<GomIndexImpl> context) {
		// The superclass is initialised first, because createIndex and createDataAccess below rely
		// on inherited accessors such as getForm, getBroker and isRelease.
		super(context);

		// Must be assigned before createIndex, which reads _context.getGom().
		_context = context;

		// allow to open child-forms from the child forms view
		_allowToOpenFromChildFormsView = new AtomicBoolean(true);

		// create empty index
		_index = createIndex();

		// create data access model
		_dataAccess = createDataAccess();
		// The model needs the data access, so _dataAccess has to be created on the line before.
		_model = createModel(_dataAccess);
		// Loading only refreshes the tools; structural or content changes also raise a value
		// change through the private notifyValueChange, which refreshes tools as well.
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
			public void onBeforeItemRemoved(final int index) {
				// Child forms close when this removal empties the list: with one record left,
				// size() - 1 == 0 holds; with three records it is 2 and the record check below
				// decides instead.
				boolean closeChildForms = _model.size() - 1 == 0;

				// close child forms too if the removed record is a new one created by the gadget
				if (!closeChildForms) {
					Index.Record record = _model.get(index);
					if (record instanceof VirtualRecord<?>) {
						VirtualRecord<?> virtualRecord = (VirtualRecord<?>) record;
						// Otherwise child forms close only for a VirtualRecord that is still new
						// and was created by the gadget (Origin.GADGET); loaded records and those
						// created from the child forms view (Origin.RECORD) leave the forms open.
						closeChildForms = virtualRecord.isNew() && virtualRecord.getOrigin() == VirtualRecord.Origin.GADGET;

						// prevent reopening child forms from the child forms view
						if (closeChildForms) {
							// Blocks the next request from the child forms view so the form of the
							// record being removed is not reopened right after closing.
							_allowToOpenFromChildFormsView.set(false);
						}
					}
				}

				if (closeChildForms) {
					// When the operation agent offers no close operation, nothing is closed and
					// the removal continues.
					CloseChildFormsOperation operation = getOperationAgent().getOperation(CloseChildFormsOperation.TYPE);
					if (operation != null) {
						operation.perform();
					}
				}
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
		};
		// Registered only after the model exists, so events during later setValue or synchronize
		// calls reach the listener.
		_model.addListener(_modelListener);
		// Created before the aspects below because several of them receive this model.
		_actionStateModel = new IndexActionModel();

		// Runs last so every aspect captures initialised _model, _actionStateModel and _dataAccess
		// fields.
		registerGadgetAspects();
	}

	/**
	 * Create a new index instance
	 */
	private Index createIndex() {
		// Builds a fresh empty IndexImpl for the form's GOM source, the persistency language and
		// the release flag; used for _index and for every getValue call.
		return new IndexImpl(_context.getGom().source(), getPersistencyLanguage(), isRelease());
	}

	/**
	 * Registers the gadget aspects.
	 */
	private void registerGadgetAspects() {
		// operation aspect
		addAspect(HiddenOperatable.TYPE, new HiddenOperatable() {});

		// format aspect
		addAspect(StringRepresentableValueType.TYPE,
				new ListsStringRepresentableValueType(getLocalizationAgent()));
		// Formatting aspects let the framework turn the value and its type into text.
		addAspect(StringRepresentableValue.TYPE,
				new ListsStringRepresentableValue());

		// basics aspect
		addAspect(ValueLikening.TYPE, candidate -> de.galbevo.common.tools.Objects.equal(candidate, getValue()));
		// Property processing shares the action state model, so property changes can enable or
		// disable toolbar actions.
		addAspect(PropertyProcessing.TYPE, new IndexPropertyProcessing(_model, _actionStateModel,_dataAccess.getSession()));

		// child form aspects
		if (_dataAccess.requestAspect(FormDataProviding.TYPE) != null) {
			// Child form aspects build on each other: containing needs FormDataProviding;
			// modifiable and modifying also need FormDataAccepting; locking, committing and
			// creating each need their own plugin aspect on top. ChildFormCreating, which gates
			// the New button, therefore needs providing, accepting and creating together.
			addAspect(ChildFormContaining.TYPE, new IndexChildFormContaining(_model, _actionStateModel));
			if (_dataAccess.requestAspect(FormDataAccepting.TYPE) != null) {
				addAspect(ChildFormModifiable.TYPE, new IndexChildFormModifiable(_model));
				addAspect(ChildFormModifying.TYPE, new IndexChildFormModifying(_dataAccess));
				if (_dataAccess.requestAspect(ValueLocking.TYPE) != null) {
					addAspect(ChildFormLocking.TYPE, new IndexChildFormLocking(_model, _dataAccess, _index));
				}
				if (_dataAccess.requestAspect(ValueCommitting.TYPE) != null) {
					addAspect(ChildFormCommitting.TYPE, new IndexChildFormCommitting(_dataAccess));
				}
				if (_dataAccess.requestAspect(ValueCreating.TYPE) != null) {
					addAspect(ChildFormCreating.TYPE, new ChildFormCreating() {});
				}
			}
		}

		// change manager aspect
		addAspect(ChangeManaging.TYPE, new ListsChangeManaging<>(_model));

		// synchronizing settings for updates
		addAspect(SettingsUpdatable.TYPE, new SettingsUpdatable() {
			@Override
			public void setSettingsUpdateHost(final SettingsUpdateHost host) {
				// Stored for the scroll-bar listener in getComponent, which asks the host to
				// propagate settings on every scroll adjustment.
				_settingsUpdateHost = host;
			}

			@Override
			public void adoptSettings(final SwingGadget source) {
				// The source must be an IndexSwingGadget because of the cast; adoptSettings copies
				// its view mode and scroll positions.
				IndexSwingGadget.this.adoptSettings((IndexSwingGadget) source);
			}
		});

		// validation
		addAspect(IntegrityValidating.TYPE, new IndexIntegrityValidating(_model));

		// adopting value
		addAspect(ValueAdopting.TYPE, source -> adoptValue((IndexSwingGadget) source));

		// mark model as persisted after store
		addAspect(StoreEventListening.TYPE, new StoreEventListening.Adapter() {
			@Override
			public void onAfterStore() {
				// Clears the model's changed state after the value has been stored, so later
				// change checks compare against the stored state.
				_model.resetChanged();
			}
		});
	}

	/**
	 * Adopts gadget's value
	 *
	 * @param source the source gadget containing the value to adopt
	 */
	private void adoptValue(IndexSwingGadget source) {
		// Copies the other gadget's records into this model, then raises a value change through
		// the inherited overload; this line itself does not call updateTools.
		_model.synchronize(source._model);
		notifyValueChange(getGadgetId());
	}

	/**
	 * Registers transfer handlers for cross plugin communication.
	 */
	@SuppressWarnings("unchecked")
	private <D> void registerPluginTransferHandlers(final ListsTransfers<Index, Index.Record> transfers, DataAccessSession<D> session) {
		// The unchecked cast binds the session's data type D; a session without TransferHandling
		// adds no plugin handlers.
		TransferHandling<D> transferHandling = (TransferHandling<D>) session.getAspect(TransferHandling.TYPE);
		if (transferHandling != null) {
			// Each handler the plugin registers is wrapped so it works on this gadget's model,
			// action state and session inside ListsTransfers.
			transferHandling.registerHandlers(new HandlerHost<D>() {
				@Override
				public <A> void registerHandler(final TransferType<A> type, final Handler<D, A> handler) {
					transfers.registerHandler(new WrappingPluginTransferHandler<>(type, handler, session, _model, _actionStateModel, getBroker()));
				}
			});
		}
	}

	/**
	 * Creates a transfer supplying aspect.
	 * @param dataAccess the data access.
	 * @param <D> the type of underlying data.
	 * @return the new supplying aspect.
	 */
	private <D> TransferSupplying createTransferSupplying(DataAccess<D> dataAccess) {
		// Supplies selected records as references, text, HTML and any plugin-specific or
		// query-segment transfer types.
		return new IndexTransferSupplying<>(dataAccess);
	}

	/**
	 * Creates a context menu assembling aspect.
	 *
	 * @param dataAccess the data access.
	 * @param <D> the type of underlying data.
	 * @return the new assembling aspect or {@code null} if the plugin does not compose context menus.
	 */
	private <D> ContextMenuAssembling createContextMenuAssembling(final DataAccess<D> dataAccess) {
		// Returns null when the plugin does not compose context menus; registerUIAspects then
		// registers no ContextMenuAssembling aspect, and the grid shows no context menu.
		ContextMenuComposing<D> contextMenuComposing = dataAccess.requestAspect(ContextMenuComposing.TYPE);
		if (contextMenuComposing != null) {
			return (menuContainer, identifiers) -> {
				// A new host per request binds the identifiers of the records clicked at that
				// moment, so getElements resolves the current data.
				IndexContextMenuHost<D> menuHost = new IndexContextMenuHost<>(identifiers);
				contextMenuComposing.compose(menuContainer, menuHost);
			};
		} else {
			return null;
		}
	}

	/**
	 * Creates a data access aspect for the given gadget/model.
	 *
	 * @return the created data access aspect.
	 */
	private <D> DataAccess<D> createDataAccess() {
		// Each gadget opens its own session from the form's source using the broker and release
		// flag; it is created in the constructor before the model.
		final SpecialistsBroker broker = getBroker();
		DataAccessSession<D> session = getForm().getSource().createSession(broker, isRelease());
		return new DataAccess<>(session);
	}

	/**
	 * Fetches the plugin on the fly.
	 *
	 * @return the resolved plugin.
	 */
	private DataAccessPlugin<?> getPlugin() {
		// Looks the plugin up by the source's name on first use and caches it; if the lookup
		// returns null the field stays null and the next call tries again.
		if (_accessPlugin == null) {
			String name = getForm().getSource().getName();
			_accessPlugin = DataAccessSessions.getDataAccess(name, getBroker());
		}
		return _accessPlugin;
	}

	/**
	 * Creates a model for the given data access.
	 *
	 * @param dataAccess the data access.
	 * @param <D> the type of underlying data.
	 * @return the model.
	 */
	private <D> IndexSnippetGridModel<D> createModel(final DataAccess<D> dataAccess) {
		// The model uses the persistency language, the same language createIndex gives to new
		// indexes.
		final Language language = getPersistencyLanguage();
		return new IndexSnippetGridModel<>(dataAccess, language, getBroker());
	}

	/**
	 * Fires a change event to any listeners.
	 */
	private void notifyValueChange() {
		// Tools are refreshed before listeners hear of the change.
		updateTools();
		notifyValueChange(getGadgetId());
	}

	/**
	 * Stores the flag read by the Add, New and Remove models and by the navigation buttons'
	 * editable provider, then refreshes the tools so their enablement follows.
	 */
	public void setEditable(final boolean editable) {
		_editable = editable;
		updateTools();
	}

	@Override
	public JComponent getComponent() {
		// Built only once. Columns are FILL, a 5-pixel gap and PREFERRED; rows are PREFERRED
		// (toolbar at "0, 0", mode bar at "2, 0"), a 5-pixel gap, PREFERRED (access request) and
		// FILL (grid).
		if (_component == null) {
			_component = new JPanel(new TableLayout(new double[]{TableLayout.FILL, 5, TableLayout.PREFERRED}, new double[]{TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL}));

			// Starts in the view mode from the GOM form; getSnippetViewMode falls back to DETAILS.
			SnippetViewMode viewMode = getSnippetViewMode(getForm());
			_snippetGrid = new SnippetGrid<Index.Record>(getBroker(), _model, viewMode);
			// Dragging lets selected records leave through the suppliers registered by
			// IndexTransferSupplying.
			_snippetGrid.setDragEnabled(true);
			// Selection changes refresh the toolbar and status bar; show requests open the
			// record's child form.
			_viewListener = new ViewListener.Adapter<Index.Record>() {
				@Override
				public void onSelectionChanged(final List<Index.Record> selection) {
					updateTools();
				}

				@Override
				public void onShowRequested(final Index.Record record) {
					showChildForm(record);
				}

				@Override
				public void onContextMenuRequested(final ExecutionContext context, final List<Index.Record> records) {
					// The aspect exists only when the plugin composes context menus, and it is
					// registered by registerUIAspects at the end of this method.
					ContextMenuAssembling contextMenuAssembling = getAspect(ContextMenuAssembling.TYPE);
					if (contextMenuAssembling != null) {
						// Records are turned into their identifiers; the set drops duplicates.
						Set<Serializable> identifiers = new HashSet<>();
						for (Index.Record record : records) {
							identifiers.add(record.getIdentifier());
						}

						Popup popup = context.createPopup();
						contextMenuAssembling.assemble(popup, identifiers);
						// An empty popup, for example when the plugin added no entries for these
						// elements, is not shown.
						if (!popup.isEmpty()) {
							popup.show();
						}
					}
				}
			};

			// define access request for complete view
			DataAccessControlling dataAccessControlling = _dataAccess.requestAspect(DataAccessControlling.TYPE);
			// The access request row (row 2, spanning columns 0 to 2) exists only when the plugin
			// controls data access.
			if (dataAccessControlling != null) {
				_component.add(applyAccessRequest(dataAccessControlling), new TableLayoutConstraints(0, 2, 2, 2));
			}
			_snippetGrid.addViewListener(_viewListener);

			_scrollPane = new WheelingScrollPane(_snippetGrid.getComponent());
			// Transparent viewport on an opaque pane, so the pane's background shows behind the
			// grid.
			_scrollPane.getViewport().setOpaque(false);
			_scrollPane.setOpaque(true);

			// set height to show the number of items defined in the template definition plus a third of a row
			final int viewportHeight = (int) (_snippetGrid.getRowHeight() * getForm().height() + _snippetGrid.getRowHeight() * 0.33 + 2);
			// Width 200 is only a preferred value; the FILL column stretches the pane to the
			// available width.
			_scrollPane.setPreferredSize(new Dimension(200, viewportHeight));
			_scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));
			// Each scroll adjustment asks the settings host, when set, to update settings;
			// adoptSettings is what copies view mode and scroll positions between gadgets.
			_scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
				// apply settings
				if (_settingsUpdateHost != null) {
					_settingsUpdateHost.updateSettings();
				}
			});

			// The grid fills row 3 across all three columns.
			_component.add(_scrollPane, new TableLayoutConstraints(0, 3, 2, 3));

			// Must follow creation of _snippetGrid, since the UI aspects read it.
			registerUIAspects();
		}

		return _component;
	}

	/**
	 * Creates the access request component for the given controlling aspect and checks the current access.
	 *
	 * @param dataAccessControlling the controlling instance with his function set to perform.
	 * @return the access request component.
	 */
	private JPanel applyAccessRequest(DataAccessControlling dataAccessControlling) {
		// Shows the access state and lets the user acquire access through the plugin's controlling
		// aspect.
		final AccessRequest accessRequest = new AccessRequest(new AccessRequestView(), getBroker(), dataAccessControlling);
		final NotificationAgent notificationAgent = getBroker().requireSpecialist(NotificationAgent.TYPE);
		// The id is the controlling class as a string, so every participant observing the same
		// class shares one notification channel.
		final String eventObjectId = dataAccessControlling.getClass().toString();
		final NotificationAgent.Participant participant = notificationAgent.participate();

		participant.observe(eventObjectId, accessRequest);
		// On an access change the grid is redrawn and the other observers of the same id are
		// notified.
		accessRequest.addAccessStateChangedListener(event -> {
			_snippetGrid.invalidateView();
			participant.publish(eventObjectId);
		});
		// After access changes the request reloads by invalidating the data access.
		accessRequest.setLoader(_dataAccess::invalidate);

		try {
			// If the check throws, the request is locked with the denial and the plugin's
			// acquire-access label, so the user sees how to get access.
			accessRequest.checkAccess(false);
		} catch (DataAccessControlling.AccessDeniedException ade) {
			accessRequest.lock(ade, dataAccessControlling.getAcquireAccessLabel());
		}

		return accessRequest.getComponent();
	}

	/**
	 * Registers UI relevant aspects.
	 */
	private void registerUIAspects() {
		// create transfer handling
		ListsTransfers<Index, Index.Record> transfers = new ListsTransfers<Index, Index.Record>() {
			// Transfers target the empty _index as container and the main grid for drop positions.
			@Override
			protected Index getContainer() {
				return _index;
			}

			@Override
			public SnippetGrid<Index.Record> getSnippetGrid() {
				return _snippetGrid;
			}
		};

		// References count as internal only when every one of them came from this gadget instance,
		// see isInternal.
		transfers.registerHandler(new InternalReferenceTransferHandler<>(this::isInternal, getBroker(), _model, RecordReference.class));
		// Then plugin handlers, then template transfer-editor handlers; ListsTransfers receives
		// all three groups.
		registerPluginTransferHandlers(transfers, _dataAccess.getSession());
		registerTemplateDropEditorDelegatingHandlers(transfers);

		// validating for transfer
		addAspect(TransferValidating.TYPE, new IndexTransferValidating(transfers));

		// handling transfer
		addAspect(de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling.TYPE, new IndexTransferHandling(transfers));

		// supplying transfer value
		addAspect(TransferSupplying.TYPE, createTransferSupplying(_dataAccess));

		// resizable aspect
		addAspect(Resizable.TYPE, new Resizable() {});

		// focusable feature
		addAspect(SwingFocusable.TYPE,
				(SwingFocusable) handler -> handler.focusOn(_snippetGrid.getComponent()));

		// status bar
		_statusbarSettingUp = new ListsStatusbarSettingUp(_model, getLocalizationAgent()) {
			// The status bar reports the current selection of the main grid.
			@Override
			protected List<?> getSelection() {
				return _snippetGrid.getSelection();
			}
		};
		// Kept in a field so updateTools can refresh it.
		addAspect(StatusbarSettingUp.TYPE, _statusbarSettingUp);

		// tool bar controls
		addAspect(ToolbarAssembling.TYPE, new IndexToolbarAssembling());

		// difference visualizing
		addAspect(DifferenceVisualizing.TYPE, new ListsDifferenceVisualizing<Index.Record>(_model) {
			@Override
			protected SnippetGrid<Index.Record> getSnippetGrid() {
				return _snippetGrid;
			}
		});

		// highlight sequences
		addAspect(SequencesHighlightable.TYPE, new ListsSequencesHighlightable() {
			@Override
			protected SnippetGrid<?> getSnippetGrid() {
				return _snippetGrid;
			}
		});

		// handle child forms view
		_childFormsViewAware = new IndexChildFormsViewAware();
		// Kept in a field so updateTools can refresh its toolbar.
		addAspect(ChildFormsViewAware.TYPE, _childFormsViewAware);

		// assemble popup menu aspect
		ContextMenuAssembling contextMenuAssembling = createContextMenuAssembling(_dataAccess);
		// Registered only when the plugin composes context menus; otherwise the view listener
		// finds no aspect.
		if (contextMenuAssembling != null) {
			addAspect(ContextMenuAssembling.TYPE, contextMenuAssembling);
		}
	}

	/**
	 * Registers additional handlers handling the TransferEditor declared in the {@link Template}
	 * specified by the given {@link DataAccessPlugin} to handle drag and drop operations via this IndexSwingGadget.
	 *
	 * @param transfers the ListsTransfers.
	 */
	private <D> void registerTemplateDropEditorDelegatingHandlers(final ListsTransfers<Index, Index.Record> transfers) {
		// All four aspects must be present; handleDrop later uses requireAspect on three of them,
		// relying on this check.
		final TemplateProviding<D> templateProviding = _dataAccess.requestAspect(TemplateProviding.TYPE);
		final ValueCreating<D> valueCreating = _dataAccess.requestAspect(ValueCreating.TYPE);
		final FormDataProviding<D> formDataProviding = _dataAccess.requestAspect(FormDataProviding.TYPE);
		final FormDataAccepting<D> formDataAccepting = _dataAccess.requestAspect(FormDataAccepting.TYPE);


		// Handlers are added only for a template that provides a non-null transfer editor;
		// otherwise drops go only to the internal and plugin handlers.
		if (templateProviding != null && valueCreating != null && formDataProviding != null && formDataAccepting != null) {
			final Template template = templateProviding.getTemplate();
			if (template instanceof TransferEditorProvider) {
				final GomFormElement transferEditor = ((TransferEditorProvider) template).getTransferEditor();
				if (transferEditor != null) {
					// One delegating handler per transfer type the editor accepts.
					final List<TransferType<?>> transferTypes = getTransferTypes(transferEditor);
					for (TransferType<?> transferType : transferTypes) {
						@SuppressWarnings({"TypeParameterExplicitlyExtendsObject", "ObjectAllocationInLoop"})
						final TransferHandler<Index, Index.Record, ? extends Object> templateDropEditorDelegatingHandler =
								new TemplateDropEditorDelegatingHandler<>(transferType);
						transfers.registerHandler(templateDropEditorDelegatingHandler);
					}
				}
			}
		}
	}

	/**
	 * Returns Java representations of all TransferTypes for TemplateDropEditor delegation available from the given
	 * GomFormElement via the broker of the gadget context.
	 * @param gom the GomFormElement.
	 * @return a list of TransferTypes.
	 */
	private List<TransferType<?>> getTransferTypes(final GomFormElement gom) {
		// Collects types from both interfaces; an element implementing both contributes both
		// lists, and one implementing neither yields an empty list and so no handlers.
		final List<TransferType<?>> result = new ArrayList<>();

		if (gom instanceof GomTransferHandling) {
			final List<TransferType<?>> transferTypes = ((GomTransferHandling) gom).getTransferTypes(_context.getBroker());
			// A null list from the element is skipped rather than added.
			if (transferTypes != null) {
				result.addAll(transferTypes);
			}
		}

		if (gom instanceof GomTransferReceiver) {
			final TransferConstraint transferConstraint = ((GomTransferReceiver) gom).getTransferConstraints(_context.getBroker());
			// A null constraint adds nothing; otherwise it is converted into transfer types with
			// the broker.
			if (transferConstraint != null) {
				result.addAll(TransferConstraintUtil.convert(_context.getBroker(), transferConstraint));
			}
		}

		return result;
	}

	/**
	 * Returns whether given list of references and action type match internal transfer.
	 *
	 * @param references the references.
	 * @param action the action type.
	 * @param <R> the type of reference used.
	 * @return {@code true} if internal.
	 */
	private <R extends Reference<?>> Boolean isInternal(List<R> references, ActionType action) {
		// Every reference must come from this gadget; an empty list returns true. The action type
		// is not consulted.
		for (R reference : references) {
			if (!reference.getSource().equals(this)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Opens the child form view for the given record
	 *
	 * @param record the record to show in the child form view.
	 */
	private void showChildForm(final Index.Record record) {
		// Only when child form containing is registered, which needs the plugin's
		// FormDataProviding.
		if (getAspect(ChildFormContaining.TYPE) != null) {
			try {
				// Its return value is unused; it acts as a check, since a NoSuchElementException
				// for a record without data skips the open.
				_model.getData(record);

				@SuppressWarnings("unchecked")
				ShowChildFormOperation operation = Objects.requireNonNull(
						getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(ShowChildFormOperation.TYPE));
				// requireNonNull throws when the operation agent offers no show operation; the
				// operation receives the record's identifier.
				operation.perform(record.getIdentifier());
			} catch (NoSuchElementException e) {
				// ignore
			}
		}
	}

	@Override
	public Index getValue() {
		// Builds a new Index on each call and stores the model into it, so two calls return
		// distinct objects; ValueLikening compares candidates against such a freshly built value.
		final Index index = createIndex();
		_model.store(index);
		return index;
	}

	@Override
	public void setValue(final Index value) {
		// Loading replaces the model content; the listener's onLoad then refreshes the tools.
		_model.load(value);
	}

	/**
	 * Returns whether the gadget value is empty.
	 *
	 * @return {@code true} if the gadget is empty, else {@code false}.
	 */
	public boolean isEmpty() {
		// query model size
		return _model.size() == 0;
	}

	/**
	 * Maps GOM view mode to snippet-grid view mode.
	 *
	 * @param form the index GOM form element.
	 */
	private static SnippetViewMode getSnippetViewMode(final GomIndexImpl form) {
		// A null view mode gives DETAILS; HEADERS maps to HEADINGS, SYMBOLS to SYMBOLS and any
		// other mode to DETAILS.
		ViewMode viewMode = form.getViewMode();
		if (viewMode == null) {
			return SnippetViewMode.DETAILS;
		}

		switch (viewMode) {
			case HEADERS:
				return SnippetViewMode.HEADINGS;
			case SYMBOLS:
				return SnippetViewMode.SYMBOLS;
			default:
				return SnippetViewMode.DETAILS;
		}
	}

	/**
	 * Informs aspect components about changes to prompt updates.
	 */
	private void updateTools() {
		// Refresh work goes through EventDispatchThreadHelper.invokeLater; each part is checked
		// for null because it may not have been created yet.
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
	 * Adopts settings from the given other gadget.
	 *
	 * @param sibling the sibling gadget to adopt settings from.
	 */
	private void adoptSettings(final IndexSwingGadget sibling) {
		// View mode is copied only when both gadgets have built their grids.
		if (_snippetGrid != null) {
			SnippetGrid<?> siblingSnippetGrid = sibling._snippetGrid;
			if (siblingSnippetGrid != null) {
				_snippetGrid.setViewMode(siblingSnippetGrid.getViewMode());
			}
		}

		// Vertical and horizontal scroll positions are copied as raw scroll-bar values.
		if (_scrollPane != null) {
			WheelingScrollPane siblingScrollPane = sibling._scrollPane;
			if (siblingScrollPane != null) {
				_scrollPane.getVerticalScrollBar().setValue(siblingScrollPane.getVerticalScrollBar().getValue());
				_scrollPane.getHorizontalScrollBar().setValue(siblingScrollPane.getHorizontalScrollBar().getValue());
			}
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Shows an error dialog about failing creating a new record.
	 */
	private void handleNewRecordCreationFailure() {
		// inform user
		String message = getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(
				"fs-resource.fs.client.gadgets.swing.index_FailureCreatingNewRecord");

		// requireNonNull throws if no request operation is available; otherwise an error dialog
		// with a single OK answer is shown.
		RequestOperation requestOperation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
		requestOperation.setKind(RequestOperation.Kind.ERROR);
		requestOperation.addOk();
		requestOperation.perform(message);
	}

	/**
	 * Default model for the index actions.
	 */
	private class IndexActionModel
			implements IndexAction.Model {

		/**
		 * Only actions that were explicitly set have an entry.
		 */
		private final EnumMap<IndexAction, Boolean> _states;

		IndexActionModel() {
			_states = new EnumMap<>(IndexAction.class);
		}

		@Override
		public boolean isEnabled(final IndexAction action) {
			// A missing entry or TRUE means enabled; only an explicit FALSE disables an action.
			return !Boolean.FALSE.equals(_states.get(action));
		}

		@Override
		public void setEnabled(final IndexAction action, final boolean enabled) {
			// Every change refreshes the tools so buttons reflect the new state.
			_states.put(action, Boolean.valueOf(enabled));
			updateTools();
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Handles drops by passing them to the transfer editor of the plugin's template and adding the resulting record.
	 */
	private class TemplateDropEditorDelegatingHandler<A>
			implements TransferHandler<Index, Index.Record, A> {
		/**
		 * The transfer type this handler was created for, one per type from the template's
		 * transfer editor.
		 */
		private final TransferType<A> _transferType;

		TemplateDropEditorDelegatingHandler(final TransferType<A> transferType) {
			_transferType = transferType;
		}

		public TransferType<A> getTransferType() {
			return _transferType;
		}

		/**
		 * Claims every transfer of its type regardless of the data, drop state or action.
		 */
		public boolean isResponsible(final List<A> transferData, final boolean wasDropped, final ActionType action) {
			return true;
		}

		public boolean accept(final List<A> transferData, final Point location, final SnippetGrid<Index.Record> snippetGrid, final Index container) {
			// Shows the drop indicator at the cursor; the drop is accepted only while the NEW
			// action is enabled.
			final DropTarget dropTarget = snippetGrid.getDropTarget(location, true);
			snippetGrid.setDropInformation(dropTarget);
			return _actionStateModel.isEnabled(IndexAction.NEW);
		}

		public boolean handle(final CommodityContainer commodities, final List<A> transferData, final Point location,
			                  final SnippetGrid<Index.Record> snippetGrid, final Index container) throws TransferException {

			// Delegates with only the commodities, position and grid; the transfer data and
			// container are not used.
			return handleDrop(commodities, location, snippetGrid);
		}

		private <D> boolean handleDrop(final CommodityContainer commodities,
		                               final Point location, final SnippetGrid<Index.Record> snippetGrid) {
			// requireAspect is used because registration created this handler only when these
			// aspects were present.
			final TemplateProviding<D> templateProviding = _dataAccess.requireAspect(TemplateProviding.TYPE);
			final FormDataProviding<D> formDataProviding = _dataAccess.requireAspect(FormDataProviding.TYPE);
			final FormDataAccepting<D> formDataAccepting = _dataAccess.requireAspect(FormDataAccepting.TYPE);

			final Template template = Objects.requireNonNull(templateProviding.getTemplate());
			// The cast holds for the same reason: registration checked that the template is a
			// TransferEditorProvider with a non-null transfer editor.
			final GomFormElement transferEditor = Objects.requireNonNull(((TransferEditorProvider) template).getTransferEditor());
			try {
				final DropTarget dropTarget = snippetGrid.getDropTarget(location, false);
				// An insert index inside the list selects the record to insert before; an index
				// equal to the size or outside 0..size-1 gives null. With 3 records, index 1
				// inserts before record 1 and index 3 gives null.
				final int dropIndex = dropTarget.getInsertIndex();
				final Index.Record insertBefore = dropIndex >= 0 && dropIndex < _model.size() ? _model.get(dropIndex) : null;

				// The record is created as gadget-originated, so removing it while still new also
				// closes its child forms.
				final Index.Record record = _model.create(VirtualRecord.Origin.GADGET);
				// The unchecked cast assumes the session returns the plugin's data type D for the
				// new identifier.
				final D data = (D) _dataAccess.getData(record.getIdentifier());
				final FormData formData = formDataProviding.getFormData(data);
				final List<Language> visibleLanguages = getBroker().requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();
				// Builds a form view for the record's form, using the template's rules and the
				// user's visible languages, to feed the drop into the transfer editor.
				final SwingMultiFormView swingMultiFormView = SwingMultiFormView.Builder
						.on(getBroker(), formData.getForm(), _context.getStoreType())
						.ruleset(Rules.from(template))
						.languages(visibleLanguages)
						.toView();

				// The returned component is unused; the call builds the view for the persistency
				// language before load and handle are called on it.
				swingMultiFormView.getComponent(_context.getPersistencyLanguage());
				swingMultiFormView.load(formData, false);
				swingMultiFormView.setEditable(true);
				final GadgetIdentifier gadgetIdentifier = GadgetIdentifier.from(transferEditor).forLanguage(_context.getPersistencyLanguage());
				// Passes the dropped commodities to the transfer editor gadget, addressed by its
				// GOM element and the persistency language.
				swingMultiFormView.handle(new SwingGadgetTransferRequest(gadgetIdentifier, commodities));
				// Only a drop that changed the form creates a record; form data is stored, handed
				// back to the plugin, and the record is inserted.
				if (swingMultiFormView.isModified()) {
					swingMultiFormView.store(formData);
					swingMultiFormView.onAfterStore(_context.getPersistencyLanguage());

					formDataAccepting.setFormData(data, formData);
					// The record is inserted before validation is checked, so invalid records are
					// added too and get their child form opened instead of being committed.
					_model.add(record, insertBefore);

					// auto-saving model
					if (swingMultiFormView.getValidationState().ordinal() < ValueState.WARN.ordinal()) {

						// commit created record
						final ValueCommitting<D> valueCommitting = _dataAccess.requestAspect(ValueCommitting.TYPE);
						// The branch above depends on ValueState's declaration order: states
						// before WARN count as valid. Committing marks the record unmodified and
						// OK; without the committing aspect it stays as created.
						if (valueCommitting != null) {
							valueCommitting.commit(data, "cs commit");
							_model.onModification(record, false);
							_model.onValidation(record, ValueState.OK);
						}

						// unlock new created object
						final ValueLocking<D> valueLocking = _dataAccess.requestAspect(ValueLocking.TYPE);
						// A lock failure is only reported through the error operation; the record
						// stays in the list.
						if (valueLocking != null) {
							try {
								valueLocking.setLock(data, false);
							} catch (ValueLocking.ValueLockException e) {
								DisplayErrorOperation operation = Objects.requireNonNull(getBroker()
										.requireSpecialist(OperationAgent.TYPE)
										.getOperation(DisplayErrorOperation.TYPE));
								operation.setMessage(e.getMessage());
								operation.perform(e);
							}
						}
					} else {
						// Validation reached WARN or worse, so the child form is opened for the
						// user to finish the record.
						showChildForm(record);
					}

					// One value-change notice after the whole drop.
					notifyValueChange();
				} else {
					// An unchanged editor discards the new record's data by setting it to null for
					// its identifier; the record was never added.
					_dataAccess.setData(record.getIdentifier(), null);
				}
			} catch (ValueCreating.ValueCreationFailedException e) {
				// could not create record
				handleNewRecordCreationFailure();
			}

			// Returns true in every case, including an unchanged editor and a failed creation.
			return true;
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Toolbar button removing the selected records after confirmation.
	 */
	private abstract class RemoveButtonModel
			implements ToolbarButton.UpdatableModel {

		/**
		 * Abstract so one model serves both the gadget's grid and the child forms view's grid.
		 */
		abstract SnippetGrid<Index.Record> getSnippetGrid();

		@Override
		public void setTool(final ToolbarButton button) {
			button.setName("remove");
			button.setIcon(IconLibrary.getIcon("list-remove-entry"));
			button.setTooltip(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(
					"global_Remove"));
			// Bound to the Delete key without modifiers.
			button.setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0).toString());
			// Sets the initial enabled state right away.
			update(button);
		}

		@Override
		public void onActivation(final ActionEvent event) {
			// obtain selected records and remember them for the dialog
			List<Index.Record> selection = getSnippetGrid().getSelection();
			// A separate model built by createModel holds the selection, so the dialog shows the
			// records without touching the gadget's own model.
			IndexSnippetGridModel<?> selectionModel = createModel(_dataAccess);
			selectionModel.addAll(selection);

			// create a grid component for the selected records
			SnippetGrid<Index.Record> snippetGrid = new SnippetGrid<>(getBroker(), selectionModel, SnippetViewMode.DETAILS);
			// The preview grid is read-only for selection.
			snippetGrid.setSelectionEnabled(false);

			// request confirmation from the user
			@SuppressWarnings("unchecked")
			RequestOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			operation.setKind(RequestOperation.Kind.QUESTION);

			RequestOperation.Answer yes = operation.addYes();
			operation.addNo();
			JavaClientRequestConfigurator configurator = operation.getConfigurator(JavaClientRequestConfigurator.class);

			// create the component to be shown in the dialog
			WheelingScrollPane scrollPane = new WheelingScrollPane(snippetGrid.getComponent());

			// limit list's height to four rows
			final int viewportHeight = Math.min(selection.size(), 4) * snippetGrid.getRowHeight() + 2;
			scrollPane.setPreferredSize(new Dimension(200, viewportHeight));
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));

			configurator.setAdditionalComponent(scrollPane);

			LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
			final String message;
			// One record gets the singular message, more than one the plural.
			if (selection.size() == 1) {
				// single entry
				message = localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.index_RemoveEntry");
			} else {
				// multiple entries
				message = localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.index_RemoveEntries");
			}

			// perform confirm dialog, remove entries if yes was clicked
			RequestOperation.Answer answer = operation.perform(message);
			if (yes.equals(answer)) {
				// The grid's selection is read again after the dialog, and each selected record is
				// removed from the model.
				for (Index.Record record : getSnippetGrid().getSelection()) {
					_model.remove(record);
				}
			}
		}

		@Override
		public void update(final ToolbarButton button) {
			// Enabled only while editable, REMOVE is allowed and something is selected.
			button.setEnabled(_editable && _actionStateModel.isEnabled(IndexAction.REMOVE)
					&& !getSnippetGrid().getSelection().isEmpty());
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Toolbar label showing the plugin icon and the elements caption.
	 */
	private class SnippetGridLabelModel
			implements ToolbarLabel.UpdatableModel {

		/**
		 * The map holding the filter values of the selection dialog; an empty map means no filter
		 * is active.
		 */
		private final IndexParameterMap _parameterMap;

		SnippetGridLabelModel(final IndexParameterMap parameterMap) {
			_parameterMap = parameterMap;
		}

		@Override
		public void setTool(final ToolbarLabel label) {
			try {
				// Any failure while loading the plugin icon is logged at debug level; the label
				// then has no icon but still gets its text.
				Image<?> image = getPlugin().getIcon();
				label.setIcon(Images.getIcon(image, getPersistencyLanguage()));
			} catch (Exception e) {
				Logging.logDebug("failed loading icon from plug-in" + e.getMessage(), IndexSwingGadget.class);
			}

			update(label);
		}

		@Override
		public void update(final ToolbarLabel label) {
			// Switches between the plain and the filtered caption depending on whether any filter
			// value is set.
			if (_parameterMap.isEmpty()) {
				label.setText(getLocalizationAgent().getMessage("fs-resource.ui.dataaccess.Elements"));
			} else {
				label.setText(getLocalizationAgent().getMessage("fs-resource.ui.dataaccess.ElementsFiltered"));
			}
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Toolbar button creating a new record.
	 */
	private class NewButtonModel
			implements ToolbarButton.UpdatableModel {

		/**
		 * GADGET from the main toolbar, RECORD from the child forms view; onBeforeItemRemoved
		 * closes child forms early only for GADGET records.
		 */
		private final VirtualRecord.Origin _origin;

		NewButtonModel(final VirtualRecord.Origin origin) {
			_origin = origin;
		}

		@Override
		public void setTool(final ToolbarButton button) {
			button.setName("new");
			button.setIcon(IconLibrary.NEW);
			button.setTooltip(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(
					"global_new"));
			// The platform menu-shortcut modifier combined with Shift, then N.
			int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | Event.SHIFT_MASK;
			String prefix = KeymapUtil.getModifiersText(mask);
			button.setKeyStroke(prefix + " N");
			update(button);
		}

		@Override
		public void onActivation(final ActionEvent event) {
			// perform record creation
			try {
				// Appends the new record and opens its child form; if creation fails, nothing is
				// added and the user sees an error.
				final Index.Record record = _model.create(_origin);
				_model.add(record);

				// show child-form
				showChildForm(record);
			} catch (ValueCreating.ValueCreationFailedException e) {
				// inform user
				handleNewRecordCreationFailure();
			}
		}

		@Override
		public void update(final ToolbarButton button) {
			// Enabled only while editable and NEW is allowed.
			button.setEnabled(_editable && _actionStateModel.isEnabled(IndexAction.NEW));
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Toolbar button showing the child form of the selected record.
	 */
	private class ShowButtonModel
			implements ToolbarButton.UpdatableModel {

		@Override
		public void setTool(final ToolbarButton button) {
			button.setName("show");
			button.setIcon(IconLibrary.CST_viewpreviewpage_normal);
			button.setTooltip(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.global_Show"));
			int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			String prefix = KeymapUtil.getModifiersText(mask);
			button.setKeyStroke(prefix + " G");
			update(button);
		}

		@Override
		public void onActivation(final ActionEvent event) {
			List<Index.Record> selection = _snippetGrid.getSelection();
			// Acts only when exactly one record is selected, matching the enablement rule below.
			if (selection.size() == 1) {
				Index.Record record = selection.get(0);
				showChildForm(record);
			}
		}

		@Override
		public void update(final ToolbarButton button) {
			// Does not depend on the editable flag, so records can be shown in read-only mode.
			button.setEnabled(_snippetGrid.getSelection().size() == 1);
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Toolbar button adding records chosen in a selection dialog.
	 */
	private class AddButtonModel
			implements ToolbarButton.UpdatableModel {

		/**
		 * Listener for show requests in the open selection dialog; cleared after records were
		 * added successfully.
		 */
		private ViewListener _viewListener;

		@Override
		public void setTool(final ToolbarButton button) {
			button.setName("add");
			button.setIcon(IconLibrary.getIcon("list-add-entry"));
			button.setTooltip(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_add"));
			int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			String prefix = KeymapUtil.getModifiersText(mask);
			// Uses the menu-shortcut modifier with N, without Shift, unlike NewButtonModel.
			button.setKeyStroke(prefix + " N");
			update(button);
		}

		@Override
		public void onActivation(final ActionEvent event) {
			// Passes the session so the generic helper binds the session's data type.
			selectRecords(_dataAccess.getSession());
		}

		@Override
		public void update(final ToolbarButton button) {
			// Enabled only while editable and ADD is allowed.
			button.setEnabled(_editable && _actionStateModel.isEnabled(IndexAction.ADD));
		}

		private <D> void selectRecords(final DataAccessSession<D> session) {
			final SpecialistsBroker broker = getBroker();
			// A fresh filter map per dialog, shared by the filterable stream, the label model and
			// the parameter fields.
			final IndexParameterMap parameterMap = new IndexParameterMap();

			// verify access and request it from the user if denied
			DataAccessControlling dataAccessControlling = session.getAspect(DataAccessControlling.TYPE);
			// If access is denied, it is requested once; a second denial logs, shows an info
			// message when a request operation exists, and returns without opening the dialog.
			if (dataAccessControlling != null) {
				try {
					dataAccessControlling.verifyAccess();
				} catch (DataAccessControlling.AccessDeniedException ignore) {
					// request access
					try {
						dataAccessControlling.requireAccess(BaseContextImpl.createContext(broker));
					} catch (DataAccessControlling.AccessDeniedException e) {
						Logging.logWarning("Access to denied for plug-in '" + _accessPlugin + "': " + e.getMessage(), IndexSwingGadget.class);

						RequestOperation requestOperation = broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
						if (requestOperation != null) {
							requestOperation.setKind(RequestOperation.Kind.INFO);
							requestOperation.setTitle(getLocalizationAgent().getMessage("fs-resource.global_NoAccess"));
							requestOperation.perform(getLocalizationAgent().getMessage("fs-resource.ui.dataaccess.NotAccessible"));
						}
						return;
					}

					// Access was just granted, so the gadget's model is updated before browsing.
					_model.update();
				}
			}

			// get parameter to determine if filter tool should be shown
			final DataStreamBuilder<D> dataStreamBuilder;
			final List<Parameter<?>> dataStreamFilter;
			final DataStream<D> dataStream;
			// Filterable is optional; when present, its unique parameters become the filter fields
			// and the stream is filtered by the still empty map. Any exception here is logged and
			// the dialog is not opened.
			try {
				dataStreamBuilder = session.createDataStreamBuilder();
				Filterable filterable = dataStreamBuilder.getAspect(Filterable.TYPE);
				if (filterable == null) {
					dataStreamFilter = null;
				} else {
					dataStreamFilter = Filterables.getUniqueParameters(filterable);
					filterable.setFilter(parameterMap);
				}
				dataStream = dataStreamBuilder.createDataStream();
			} catch (Exception e) {
				Logging.logError("Failed creating data stream within " + getForm().getName(), e, IndexSwingGadget.class, false);
				return;
			}

			// initialize dialog
			SelfDisposingDialog dialog = new SelfDisposingDialog(SwingUtilities.getWindowAncestor(getComponent()), true);
			dialog.setTitle(getLocalizationAgent().getMessage("global_Choose"));

			// initialize component encapsulating snippet grid
			JPanel container = new JPanel();
			container.setLayout(new BorderLayout(5, 0));
			container.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

			// initialize grid model with session
			DataSelectionSnippetGridModel<D> model = new DataSelectionSnippetGridModel<D>(session, dataStream, getPersistencyLanguage());

			// initialize Snippet grid with model
			final SnippetGrid<D> snippetGrid = new SnippetGrid<D>(broker, model, _snippetGrid.getViewMode());
			// A show request adds the single item and closes the dialog; if adding fails, the
			// dialog stays open.
			_viewListener = new ViewListener.Adapter<D>() {
				@Override
				public void onShowRequested(final D item) {
					boolean success = selectRecords(Collections.singleton(item), session);
					if (success) {
						AddButtonModel.this._viewListener = null;
						dialog.setVisible(false);
						dialog.dispose();
					}
				}
			};
			snippetGrid.addViewListener(_viewListener);

			// create a scrollable area for the grid and configure it
			WheelingScrollPane scrollPane = new WheelingScrollPane(snippetGrid.getComponent());
			Dimension preferredSize = scrollPane.getPreferredSize();
			// Width follows the gadget panel's current width; height keeps the pane's own
			// preferred height.
			preferredSize.width = getComponent().getWidth();
			scrollPane.setPreferredSize(preferredSize);
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder")));
			container.add(scrollPane, "Center");

			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));

			// create tool-bar with default view mode buttons
			final ToolbarImpl toolbar = new ToolbarImpl(ToolbarHost.StyleType.OFFICE, snippetGrid::getComponent, broker);
			toolbar.addLabel(new SnippetGridLabelModel(parameterMap));
			toolbar.addGlue();
			toolbar.addSplitButton(new ViewModeSplitButtonModel(broker, snippetGrid));

			// create filter tools
			if (!CollectionUtil.isEmpty(dataStreamFilter)) {
				// Builds a new stream with the current filter map, reloads the dialog model and
				// refreshes the toolbar so the caption can switch to its filtered text; failures
				// are logged and the old list remains.
				final ActionListener updateRecords = ae -> {
						try {
							final DataStreamBuilder<D> streamBuilder = session.createDataStreamBuilder();
							Filterable filterable = streamBuilder.getAspect(Filterable.TYPE);
							if (filterable != null) {
								filterable.setFilter(parameterMap);
							}
							final DataStream<D> dataStream1 = streamBuilder.createDataStream();
							model.load(dataStream1);
							toolbar.update();
						} catch (Exception e) {
							Logging.logError("Failed creating data stream within " + getForm().getName(),
									e, IndexSwingGadget.class, false);
						}
					};

				// the find elements label above the parameter fields
				final JPanel filterPanel = new JPanel(new GridBagLayout());
				final JLabel findLabel = new JLabel(getLocalizationAgent().getMessage("fs-resource.ui.dataaccess.findElements"), IconLibrary.searchTiny, JLabel.LEFT);
				filterPanel.add(findLabel, GridBag.forRemainingCells().noInsets().bottom(3).getConstraints());

				// create the parameter fields with the submit and update listener
				final List<ParameterField<?>> fields = new ArrayList<>();
				// Submitting a field runs the search; an update notice refreshes the fields from
				// the first stream builder's Updating aspect.
				final SignalListener submitListener = () -> updateRecords.actionPerformed(null);
				final SignalListener updateListener = () -> Updatables.updateFields(dataStreamBuilder.getAspect(Updating.TYPE), parameterMap, fields);
				for (Parameter<?> parameter : dataStreamFilter) {
					// Parameters for which no field can be created are skipped.
					ParameterField<?> field = ParameterFields.create(parameter, parameterMap);
					if (field != null) {
						if (field instanceof SubmitNotifying) {
							((SubmitNotifying) field).setSubmitListener(submitListener);
						}
						if (field instanceof UpdateNotifying) {
							((UpdateNotifying) field).setUpdateListener(updateListener);
						}
						fields.add(field);
					}
				}

				// the search button
				FsButton update = new FsButton();
				update.setIcon(IconLibrary.getIcon("search/button_startSearch"));
				update.setPressedIcon(IconLibrary.getIcon("search/button_startSearch_pressed"));
				update.setRolloverIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
				update.setRolloverSelectedIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
				update.setToolTipText(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_Search.searchButton"));
				update.setRolloverEnabled(true);
				update.setBorder(null);
				update.setMargin(new Insets(0, 0, 0, 0));
				update.setBorderPainted(false);
				update.setFocusPainted(false);
				update.addActionListener(updateRecords);

				// lay out the parameter fields, the last one is followed by the search button
				for (Iterator<ParameterField<?>> iterator = fields.iterator(); iterator.hasNext(); ) {
					ParameterField<?> field = iterator.next();

					// create cell with parameter field component
					JComponent component = field.getComponent();
					Dimension size = component.getPreferredSize();
					// Fields are at least 240 pixels wide: a preferred width of 180 becomes 240,
					// while 300 stays.
					size.width = Math.max(size.width, 240);
					component.setMinimumSize(size);
					component.setPreferredSize(size);
					filterPanel.add(component, GridBag.forCell().horizontal(0.3).noInsets().bottom(3).getConstraints());

					// end the row with a spacer or the search button
					if (iterator.hasNext()) {
						filterPanel.add(GridBag.finalSpacer(), GridBag.forRemainingCells().getConstraints());
					} else {
						filterPanel.add(update, GridBag.forRemainingCells().fillNone().anchorToFirstLineStart().noInsets().getConstraints());
					}
				}

				// vertically add the filter panel
				topPanel.add(filterPanel);
				topPanel.add(Box.createVerticalStrut(9));
			}

			final JPanel gridHeading = new JPanel(new BorderLayout());
			gridHeading.setOpaque(true);
			gridHeading.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, UIManager.getColor("activeCaptionBorder")));
			// The heading takes the plugin's styling colour or a default; if luminosity is below
			// 0.4, the colour is blended toward white with factor 0.66 so the toolbar stays
			// readable.
			PluginStyling pluginStyling = getPlugin().getAspect(PluginStyling.TYPE);
			Color backgroundColor;
			if (pluginStyling == null) {
				backgroundColor = FsColors.Generic.GLOBALSTORE_COLOR;
			} else {
				backgroundColor = pluginStyling.getColor();
			}
			final double luminosity = Colors.luminosity(backgroundColor);
			if (luminosity < 0.4) {
				backgroundColor = Colors.interpolate(backgroundColor, Color.WHITE, 0.66);
			}
			gridHeading.setBackground(backgroundColor);
			gridHeading.add(Box.createHorizontalStrut(13), BorderLayout.WEST);
			gridHeading.add(Box.createHorizontalStrut(2), BorderLayout.EAST);
			gridHeading.add(toolbar.getComponent(), BorderLayout.CENTER);
			topPanel.add(gridHeading);
			container.add(topPanel, BorderLayout.NORTH);

			// create and configure dialog buttons
			JPanel buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
			buttons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
			buttons.add(Box.createGlue());
			JButton ok = new JButton(getLocalizationAgent().getMessage("global_Choose"));
			// Disabled until the selection listener sees a usable selection.
			ok.setEnabled(false);
			ok.addActionListener(ae -> {
				// Adds the selected objects; only on success is the dialog closed.
				boolean success = selectRecords(snippetGrid.getSelection(), session);
				if (success) {
					_viewListener = null;
					dialog.setVisible(false);
					dialog.dispose();
				}
			});
			buttons.add(ok);
			buttons.add(Box.createHorizontalStrut(5));

			// add cancel button
			JButton cancel = new JButton(getLocalizationAgent().getMessage("global_Cancel"));
			cancel.addActionListener(e -> {
				dialog.setVisible(false);
				dialog.dispose();
			});
			buttons.add(cancel);
			container.add(buttons, BorderLayout.SOUTH);

			// add view listener to receive updates on selection
			ViewListener<D> selectionListener = new ViewListener.Adapter<D>() {
				@Override
				public void onSelectionChanged(final List<D> selection) {
					// Enabled only when something is selected and no selected entry is null.
					ok.setEnabled(!selection.isEmpty() && !selection.contains(null));
				}
			};
			snippetGrid.addViewListener(selectionListener);

			// finally arrange the dialog and show it
			dialog.add(container);
			dialog.pack();
			// Centered on its owner; the grid asks for focus before the dialog is shown.
			GuiUtil.centerWindow(dialog, dialog.getOwner());
			snippetGrid.getComponent().requestFocusInWindow();
			dialog.setVisible(true);
		}

		/**
		 * Resolves each object to an identifier, reuses a record already in the model or creates
		 * one via _index and appends it, then selects all of them in the main grid. Choosing A,
		 * already present, and new B appends B and selects [A, B].
		 */
		private <D> boolean selectRecords(final Collection<D> data, final DataAccessSession<D> session) {
			try {
				final ArrayList<Index.Record> records = new ArrayList<>();
				for (D object : data) {
					final String identifier = session.getIdentifier(object);
					// A null identifier aborts; objects handled before it stay added, and the user
					// gets an error and false is returned.
					if (identifier == null) {
						throw new NoSuchElementException("No identifier for data object '" + object
								+ "' returned by session " + session.getClass().getName());
					}

					Index.Record record = _model.find(identifier);
					if (record == null) {
						record = _index.create(identifier);
						_model.add(record);
					}

					records.add(record);
				}

				// update selection with gathered records
				_snippetGrid.setSelection(records);
				return true;
			} catch (NoSuchElementException e) {
				Logging.logWarning("Failure adding records: " + e.getMessage(), IndexSwingGadget.class);
				Logging.logDebug("Debug trace", e, IndexSwingGadget.class);

				// inform user
				RequestOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
				operation.setKind(RequestOperation.Kind.ERROR);
				operation.addOk();
				operation.perform(getLocalizationAgent().getMessage(
						"fs-resource.ui.gadgets.lists.index.add_ContainsNotEligibleDataObject"));
				return false;
			}
		}
	}


	// ---------------------------------------------------------------------------------------------


	private class IndexToolbarAssembling
			implements ToolbarAssembling {

		IndexToolbarAssembling() {
		}

		@Override
		public void assemble(final ToolbarHost host) {
			// basic buttons
			Toolbar toolbar = host.create(ToolbarHost.Position.NONE);

			// add button
			toolbar.addButton(new AddButtonModel());

			// New appears only with ChildFormCreating, that is, when the plugin provides and
			// accepts form data and creates values.
			if (getAspect(ChildFormCreating.TYPE) != null) {
				toolbar.addButton(new NewButtonModel(VirtualRecord.Origin.GADGET));
			}

			// Show appears only when child forms can be contained.
			if (getAspect(ChildFormContaining.TYPE) != null) {
				toolbar.addButton(new ShowButtonModel());
			}

			// The main toolbar's Remove works on the gadget's own grid.
			toolbar.addButton(new RemoveButtonModel() {
				@Override
				SnippetGrid<Index.Record> getSnippetGrid() {
					return _snippetGrid;
				}
			});

			// add navigation buttons
			NavigationButtonData<Index.Record> navigationButtonData = new NavigationButtonData<>();
			// The navigation buttons share the grid and model; the editable flag is read through a
			// lambda so later setEditable calls apply.
			navigationButtonData.setSnippetGrid(_snippetGrid);
			navigationButtonData.setModel(_model);
			navigationButtonData.setSpecialistBroker(getBroker());
			navigationButtonData.setEditableStatusProvider(() -> _editable);
			toolbar.addButton(new NavigationButton(NavigationButton.Direction.UP, navigationButtonData));
			toolbar.addButton(new NavigationButton(NavigationButton.Direction.DOWN, navigationButtonData));

			// Stored so updateTools can refresh the buttons; this requires that getComponent has
			// already built _component.
			_toolbar = toolbar;
			_component.add(toolbar.getComponent(), "0, 0");

			// view modes
			Toolbar modeBar = host.create(ToolbarHost.Position.NONE, ToolbarHost.StyleType.OFFICE);
			modeBar.addSplitButton(new ViewModeSplitButtonModel(getBroker(), _snippetGrid));
			// The view-mode bar sits in the top-right cell of the panel layout.
			_component.add(modeBar.getComponent(), "2, 0");
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Simple wrapper for a transfer supplier relaying the requests to plugin specific suppliers
	 *
	 * @param <D> the type parameter of the underlying data.
	 * @param <A> the type parameter of the suppliers transfer data.
	 */
	private class WrappingPluginTransferSupplier<D, A>
			implements SupplierHost.Supplier<A> {

		/**
		 * The plugin's supplier, which converts one data object into transfer values of type A.
		 */
		private final de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost.Supplier<D, A> _supplier;

		private WrappingPluginTransferSupplier(final de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost.Supplier<D, A> supplier) {
			_supplier = supplier;
		}

		@Override
		public List<A> supply() {
			// Gathers values from each selected record; records without data are skipped silently.
			final List<A> transferables = new ArrayList<A>();

			for (Index.Record record : _snippetGrid.getSelection()) {
				try {
					D data = (D) _model.getData(record);
					transferables.addAll(_supplier.supply(data));
				} catch (NoSuchElementException e) {
					// ignore error, transferables not available for current record
				}
			}

			return transferables;
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * A specialized supplying aspect considering supply format, e.g. as plain text.
	 */
	private class IndexTransferSupplying<D>
			implements TransferSupplying {

		/**
		 * Either aspect may be null; the matching transfer types are then not registered.
		 */
		private final QuerySegmentProviding<D> _segmentProviding;
		private final de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying<D> _transferSupplying;

		IndexTransferSupplying(final DataAccess<D> dataAccess) {
			_segmentProviding = dataAccess.requestAspect(QuerySegmentProviding.TYPE);
			_transferSupplying = dataAccess.requestAspect(de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying.TYPE);
		}

		@Override
		public void registerSuppliers(final SupplierHost host) {
			// obtain transfer agent
			final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

			// record reference transfer
			host.register(_snippetGrid.getComponent(), transferAgent.getRawValueType(RecordReference.class),
					() -> {
						// References carry this gadget and its model, which lets isInternal
						// recognise transfers that stay inside this gadget.
						List<RecordReference> transferables = new ArrayList<RecordReference>();
						for (Index.Record record : _snippetGrid.getSelection()) {
							transferables.add(new RecordReference(IndexSwingGadget.this, _model, record));
						}

						return transferables;
					}
			);

			// plaintext transfer
			final SupplierHost.Supplier<String> plaintextSupplier = () -> getStringTransferValue(true);

			// One plaintext supplier serves three text types; HTML receives the headers
			// unstripped.
			host.register(_snippetGrid.getComponent(), transferAgent.getRawValueToStringType(), plaintextSupplier);
			host.register(_snippetGrid.getComponent(), transferAgent.getStringType(), plaintextSupplier);
			host.register(_snippetGrid.getComponent(), transferAgent.getPlainTextType(), plaintextSupplier);

			// html transfer
			host.register(_snippetGrid.getComponent(), transferAgent.getHtmlTextType(), () -> getStringTransferValue(false));

			// plug-in specific transfer value
			if (_transferSupplying != null) {
				// Each plugin supplier is wrapped so it reads the main grid's current selection.
				_transferSupplying.registerSuppliers(new de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost<D>() {
					@Override
					public <A> void registerSupplier(final TransferType<A> type, final Supplier<D, A> supplier) {
						host.register(_snippetGrid.getComponent(), type, new WrappingPluginTransferSupplier<>(supplier));
					}
				});
			}

			// query segment
			if (_segmentProviding != null) {
				// Registered without a component, with one segment provider over the model.
				host.register(transferAgent.getQuerySegmentType(),
						() -> Collections.singletonList(
								new IndexSegmentProvider(
										IndexSwingGadget.this._model,
										_segmentProviding
								)
						)
				);
			}
		}

		/**
		 * Creates a list of string value depending on selection.
		 *
		 * @param plaintext determines if html, strip html tags
		 * @return the string array.
		 */
		private List<String> getStringTransferValue(final boolean plaintext) {
			// One string per selected record, in selection order; plaintext strips HTML from the
			// header.
			final List<String> strings = new ArrayList<String>();

			for (Index.Record record : _snippetGrid.getSelection()) {
				String header = _model.getHeader(record);
				if (plaintext) {
					strings.add(StringUtil.stripHtml(header));
				} else {
					strings.add(header);
				}
			}

			return strings;
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Registers the validator of the list transfers.
	 */
	private static class IndexTransferValidating
			implements TransferValidating {

		private final ListsTransfers<Index, Index.Record> _transfers;

		IndexTransferValidating(final ListsTransfers<Index, Index.Record> transfers) {
			_transfers = transfers;
		}

		@Override
		public void registerValidator(final ValidatorHost host) {
			// Validation comes from the shared ListsTransfers, so it checks the same handlers that
			// handle drops.
			host.register(_transfers.createValidator());
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Registers the handlers of the list transfers.
	 */
	private static class IndexTransferHandling
			implements de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling {

		private final ListsTransfers<Index, Index.Record> _transfers;

		IndexTransferHandling(final ListsTransfers<Index, Index.Record> transfers) {
			_transfers = transfers;
		}

		@Override
		public void registerHandlers(final de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost host) {
			// Handlers are registered both on the grid component and at gadget level, with the
			// same transfer types.
			host.registerHandler(_transfers.getSnippetGrid().getComponent(), _transfers.createHandler(), _transfers.getTransferTypes());
			host.registerGadgetHandler(_transfers.createGadgetHandler(), _transfers.getTransferTypes());
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * A {@code ChildFormsViewAware} implementation for the associated gadget.
	 */
	private class IndexChildFormsViewAware
			extends ListsChildFormsViewAware<Index.Record> {

		/**
		 * Toolbar of the child forms view, set in setUp and refreshed through update.
		 */
		private Toolbar _toolbar;

		IndexChildFormsViewAware() {
			// Shares the gadget's model, so child-view edits change the gadget value.
			super(IndexSwingGadget.this.getBroker(), IndexSwingGadget.this._model);
		}

		@Override
		public void setUp(final Toolbar toolbar, final SnippetGrid<Index.Record> snippetGrid) {
			// The child view gets Add, New with Origin.RECORD when creation is supported, and a
			// Remove bound to the grid it passes in, not the gadget's.
			_toolbar = toolbar;
			toolbar.addButton(new AddButtonModel());
			if (getAspect(ChildFormCreating.TYPE) != null) {
				toolbar.addButton(new NewButtonModel(VirtualRecord.Origin.RECORD));
			}
			toolbar.addButton(new RemoveButtonModel() {
				@Override
				SnippetGrid<Index.Record> getSnippetGrid() {
					return snippetGrid;
				}
			});
		}

		@Override
		public Serializable getIdentifier(final Index.Record record) {
			return record.getIdentifier();
		}

		@Override
		public boolean isAllowedToOpenChildFormViews() {
			// Returns the current flag and resets it to true: after a removal set it to false, one
			// call returns false and the next returns true.
			return _allowToOpenFromChildFormsView.getAndSet(true);
		}

		/**
		 * Updates the toolbar.
		 */
		void update() {
			// A no-op until setUp has supplied a toolbar.
			if (_toolbar != null) {
				_toolbar.update();
			}
		}
	}


	// ---------------------------------------------------------------------------------------------


	/**
	 * Simple wrapper for a plugin specific context-menu host supporting local snippet-grid synchronization.
	 *
	 * @param <D> the type parameter of the underlying data.
	 */
	private class IndexContextMenuHost<D>
			implements ContextMenuHost<D> {

		/**
		 * Identifiers of the records the menu was opened for.
		 */
		private final Set<Serializable> _identifiers;

		IndexContextMenuHost(final Set<Serializable> identifiers) {
			_identifiers = identifiers;
		}

		@Override
		public Set<D> getElements() {
			Set<D> elements = new HashSet<>();
			for (Serializable identifier : _identifiers) {
				// Identifiers no longer in the model and records without data are skipped, so the
				// set may be smaller than the identifier set.
				Index.Record record = _model.find(identifier);
				if (record != null) {
					try {
						D data = (D) _model.getData(record);
						elements.add(data);
					} catch (NoSuchElementException e) {
						// ignore, context menu is not available for current record
					}
				}
			}

			return elements;
		}

		@Override
		public boolean isRelease() {
			// Returns false for the plugin's context menu regardless of the gadget's own release
			// flag.
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onElementChange() {
			// A change made by a menu entry is reported as a value change of this gadget.
			notifyValueChange();
		}
	}
}
