/*
 * Records recent model changes from four client models (editor focus, tree selection, editorial
 * tabs and application tabs) as entries in a ModelChangeBackTrace that trace collectors can read.
 * getModelTypes builds a fresh ModelChangeDispatcher, enrols one receiver per model with it, and
 * returns the model types that dispatcher reports. onModelChange then forwards each event to that
 * dispatcher. Each receiver turns its model into a ModelChangeBackTraceElement and appends it to
 * the shared _backTrace, and getData hands out a separate trace holding the entries collected so
 * far. getModelTypes must run before onModelChange, because the dispatcher field stays null until
 * then.
 */
package de.galbevo.firstspirit.client.recorder;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabsHandler;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.recorder.ModelChangeBackTrace.ModelChangeBackTraceElement;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("RefusedBequest")
final class ModelChangeLogger implements ModelChangeListener, BackTraceProvider<BackTrace> {
	private static final Class<?> LOGGER = ModelChangeLogger.class;

	/**
	 * Created anew by every getModelTypes call, so onModelChange only reaches the dispatcher from
	 * the latest call.
	 */
	private ModelChangeDispatcher _modelChangeDispatcher;

	/**
	 * Shared by all four receivers, and each recorded model change appends one element here;
	 * TraceRecorder.MAX_MODEL_TRACES (10) is passed in at construction.
	 */
	private final ModelChangeBackTrace _backTrace = new ModelChangeBackTrace(TraceRecorder.MAX_MODEL_TRACES);

	@Override
	public List<BackTrace> getData() {
		// Copies the current entries into a fresh trace, so the caller gets an object separate
		// from _backTrace, wrapped in a one-element list.
		final ModelChangeBackTrace trace = new ModelChangeBackTrace();
		final List<BackTraceElement> traces = _backTrace.getTrace();
		for (BackTraceElement element : traces) {
			trace.add(element);
		}
		return Collections.<BackTrace>singletonList(trace);
	}

	@Override
	public Collection<ModelType> getModelTypes() {
		_modelChangeDispatcher = new ModelChangeDispatcher();

		// Focus receiver: logs the store type and debug string of the focused editor, plus whether
		// the model is waiting for a response.
		FocusCoordinator.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<FocusCoordinator.Model>() {
			@SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "ChainOfInstanceofChecks", "NumericCastThatLosesPrecision", "UnusedCatchParameter"})
			public void onModelChange(final ActionProcess process, final FocusCoordinator.Model model) {
				Store.Type storeType = null;
				try {
					if (model != null) {
						EditorIdentifier editorIdentifier = model.getFocus();
						String debugString = null;
						if (editorIdentifier != null) {
							storeType = editorIdentifier.getStoreType();
							debugString = editorIdentifier.toDebugString();
						}
						// With no focused editor, or an editor without a store type, this column
						// reads "[ UNDEFINED ]"; without an editor the debug string also stays
						// null.
						final String storeString = storeType != null ? storeType.getName() : "[ UNDEFINED ]";
						// Argument slots: model class name, store name, four empty slots, debug
						// string, then the waiting flag as "true" or "false".
						final ModelChangeBackTraceElement element = new ModelChangeBackTraceElement(model.getClass().getName(),
								storeString, "", "", "", "", debugString, String.valueOf(model.isWaitingForResponse()));
						_backTrace.add(element);
					}
				} catch (RuntimeException e) {
					// A runtime failure while reading the model is logged at debug level instead
					// of propagating out of the receiver.
					Logging.logDebug("", e, LOGGER);
				}
			}
		});
		// Selection receiver: logs the store, the name of the focused element and the list of
		// selected GUI elements.
		SelectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<SelectionModel>() {
			@SuppressWarnings({"ChainOfInstanceofChecks", "NumericCastThatLosesPrecision", "ThrowableResultOfMethodCallIgnored", "UnusedCatchParameter"})
			public void onModelChange(final ActionProcess process, final SelectionModel selectionModel) {
				String elementName = "";
				Store.Type storeType = null;
				String storeName = "";
				List<GuiStoreElement> guiElements = null;

				try {
					if (selectionModel != null) {
						// A context menu selection takes priority, and the ordinary store
						// selection is used only when there is none.
						SelectionStore<?> selectionStore = selectionModel.getSelectedStore(GuiStoreElementSelection.CONTEXT_MENU);
						if (selectionStore == null) {
							// No context menu selection, try "ordinary" selection
							selectionStore = selectionModel.getSelectedStore(GuiStoreElementSelection.STORES);
						}

						if (selectionStore != null) {
							storeType = GuiStoreElementSelection.getStoreType(selectionStore);
							storeName = storeType == null ? "[ UNDEFINED ]" : storeType.getName();

							final Selection<?> selection = selectionModel.getSelection(selectionStore);
							// Only GuiStoreElementSelection values with a non-null element produce
							// an entry; any other selection is ignored.
							if (selection instanceof GuiStoreElementSelection) {
								final GuiStoreElementSelection.MultiGuiStoreElementSelection guiElementSelection = ((GuiStoreElementSelection) selection).getElement();
								if (guiElementSelection != null) {
									final GuiStoreElement focusGuiElement = guiElementSelection.getFocusGuiElement();
									guiElements = guiElementSelection.getGuiElements();

									final IDProvider idProvider = focusGuiElement.getStoreElement();
									// A missing store element is recorded with placeholder text
									// rather than skipped.
									elementName = idProvider == null ? "no idProvider selected (maybe project startup)" : idProvider.getName();

									// Slots: model class name, store name, empty, element name,
									// the toString of guiElements, then three empty slots.
									final ModelChangeBackTraceElement element = new ModelChangeBackTraceElement(selectionModel.getClass().getName(),
										storeName, "", elementName, guiElements.toString(), "", "", "");
									_backTrace.add(element);
								}
							}
						}
					}
				} catch (RuntimeException e) {
					Logging.logDebug("", e, LOGGER);
				}
			}

		});
		// Editorial tab receiver: logs only a selected tab whose configuration is an
		// ElementTabConfiguration.
		EditorialTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel>() {
			@SuppressWarnings({"ChainOfInstanceofChecks", "NumericCastThatLosesPrecision", "ThrowableResultOfMethodCallIgnored", "OverlyComplexMethod"})
			public void onModelChange(final ActionProcess process, final EditorialTabsHandler.EditorialTabsModel tabSelectionModel) {
				try {
					if ((tabSelectionModel != null)
						&& (tabSelectionModel.getSelectedTab() != null)
						&& tabSelectionModel.getSelectedTab().getConfig() instanceof ElementTabConfiguration) {
						final ElementTabConfiguration selected = (ElementTabConfiguration) tabSelectionModel.getSelectedTab().getConfig();
						if (selected != null) {

							final GuiStoreElement activeGuiElement = selected.getGuiStoreElement();

							// Collects tab details as "key=value, " pairs, e.g. "tabText=Home,
							// styleName=..., hasPendingDeepSelect=false, isFixed=true, " including
							// the trailing separator.
							final StringBuilder buf = new StringBuilder();
							buf.append("tabText=").append(selected.getTabText()).append(", ");
							buf.append("styleName=").append(selected.getStyleName()).append(", ");
							buf.append("hasPendingDeepSelect=").append(tabSelectionModel.hasPendingDeepSelect()).append(", ");
							buf.append("isFixed=").append(selected.isFixed()).append(", ");

							final Store.Type type = activeGuiElement.getStoreType();
							final String storeType = (type != null) ? type.getName() : "[ UNDEFINED ]";

							final IDProvider storeElement = activeGuiElement.getStoreElement();

							final String idProvider;
							if (storeElement != null) {
								// Name and UID are joined without a separator: name N, UID type T
								// and UID U give "NT:U". Without a UID only the name is used.
								idProvider = storeElement.getName()
									+ (storeElement.hasUid() ? (storeElement.getUidType() + ":" + storeElement.getUid()) : "");
							} else {
								// An element without a store element falls back to its GUI label.
								idProvider = activeGuiElement.getLabel();
							}

							// Slots: model class name, store type name, element identifier, three
							// empty slots, the tab detail string, then one empty slot.
							final ModelChangeBackTraceElement element = new ModelChangeBackTraceElement(tabSelectionModel.getClass().getName(),
								storeType, idProvider, "", "", "", buf.toString(), "");
							_backTrace.add(element);
						}
					}
				} catch (RuntimeException e) {
					Logging.logDebug(e.toString(), e, LOGGER);
				}
			}

		});
		// Application tab receiver: logs only the identifier of the selected tab's configuration.
		// It has no try/catch, so runtime exceptions leave the receiver.
		ApplicationTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ApplicationTabsHandler.TabSelectionModel>() {
			public void onModelChange(final ActionProcess process, final ApplicationTabsHandler.TabSelectionModel model) {
				if (model != null) {
					final TabContext context = model.getSelectedTab();
					if (context != null) {
						final TabConfiguration configuration = context.getConfig();
						final ModelChangeBackTraceElement element = new ModelChangeBackTraceElement(model.getClass().getName(),
							"", "", "", "", "", configuration.getIdentifier(), "");
						_backTrace.add(element);
					}
				}
			}
		});

		// Returns whatever model types the new dispatcher reports after the four enrolments above.
		return _modelChangeDispatcher.getModelTypes();
	}

	/**
	 * Forwards to the dispatcher built by the latest getModelTypes call.
	 */
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
		_modelChangeDispatcher.onModelChange(process, event);
	}
}
