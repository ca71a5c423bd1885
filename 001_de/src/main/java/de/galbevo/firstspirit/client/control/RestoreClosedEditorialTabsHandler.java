package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Icon;

/**
 * This handler is used to manage {@link #RESTOREABLE_EDITORIAL_TABS_MODEL} (of type List<RestoreableTab>).
 * If a tab was closed, it will be added to the {@link #RESTOREABLE_EDITORIAL_TABS_MODEL} model.
 * All registered elements of {@link #RESTOREABLE_EDITORIAL_TABS_MODEL} can be restored.
 * That means they are opened on a new editorial tab.
 * To restore a tab {@link #RESTORE_EDITORIAL_TAB} must be dispatched with the restorable tab.
 * If a registered element is deleted during runtime, the element will be removed from the {@link #RESTOREABLE_EDITORIAL_TABS_MODEL}.
 *
 * The {@link #RESTOREABLE_EDITORIAL_TABS_MODEL} is limited to 10 elements.
 */
public class RestoreClosedEditorialTabsHandler implements ActionHandler, ModelOwner {

	/** the model type */
	public static final ModelType RESTOREABLE_EDITORIAL_TABS_MODEL =
		new ModelType("RestoreableEditorialTabsModel");
	/** the action-event type */
	public static final ActionEventType RESTORE_EDITORIAL_TAB =
		new ActionEventType("RestoreEditorialTab");

	private static final int HISTORY_COUNT = 10;
	private final List<RestorableTab> _model = new ArrayList<>();


	@Override
	public ModelType getModelType() {
		return RESTOREABLE_EDITORIAL_TABS_MODEL;
	}


	@Override
	public List<RestorableTab> getModel() {
		return _model;
	}


	/**
	 * @param dispatcher the model-change dispatcher
	 * @param receiver the receiver to enroll
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<List<RestoreClosedEditorialTabsHandler.RestorableTab>> receiver) {
		final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {
			@Override
			public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
				if(event.getType() == RESTOREABLE_EDITORIAL_TABS_MODEL) {
					receiver.onModelChange(process, (List<RestoreClosedEditorialTabsHandler.RestorableTab>)event.getModel());
				}
			}
		};
		dispatcher.register(RESTOREABLE_EDITORIAL_TABS_MODEL, unit);
	}

	private boolean add(final TabContext guiContext) {
		final TabConfiguration config = guiContext.getConfig();
		if (!(config instanceof ElementTabConfiguration)) {
			return false;
		}

		final RestorableTab restorable = new RestorableTab(((ElementTabConfiguration)config).getGuiStoreElement());
		// Duplicates are detected through RestorableTab.equals, which compares element ids, so
		// reclosing an element already in the history leaves its position unchanged.
		if (!_model.contains(restorable)) {
			// Newest entries go to the front, so trimming from the back drops the oldest.
			_model.add(0, restorable);
			final int currentSize = _model.size();
			if (currentSize > HISTORY_COUNT) {
				final ListIterator<RestorableTab> backIter = _model.listIterator(currentSize);
				// Walks backwards from the end and removes every index above HISTORY_COUNT - 1;
				// with 11 entries only index 10 is removed, leaving 10.
				while (backIter.previousIndex() > HISTORY_COUNT - 1) {
					final RestorableTab previous = backIter.previous();
					// The removed entry is torn down first, so its element reference is dropped;
					// calling equals or hashCode on it afterwards would fail.
					previous.tearDown();
					backIter.remove();
				}
			}

			return true;
		}
		
		return false;
	}


	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Arrays.asList(
		RESTORE_EDITORIAL_TAB,
			EditorialTabsEvents.TAB_CLOSED,
			StoreElementEvents.STORE_ELEMENT_DELETED);
	}


	@Override
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == RESTORE_EDITORIAL_TAB) {
			final RestorableTab toRestore = (RestorableTab) event.getData();

			if(toRestore != null) {
				// Opened in a new tab even if the element is already shown in an existing one.
				ClientUtil.show(toRestore.getGuiElement()).forceNewTab(true).execute();

				// always remove the tab from the model
				_model.remove(toRestore);
				process.markChanged(RestoreClosedEditorialTabsHandler.this);
			}
			
			return Handle.done();
			
		} 
		
		if (event.getType() == EditorialTabsEvents.TAB_CLOSED) {
			final TabContext closed = (TabContext) event.getData();
			if (closed != null) {
				// Invalid tab contexts are never recorded; the model is only marked changed when
				// an entry was actually added.
				if(!closed.isInvalid() && this.add(closed)) {
					process.markChanged(RestoreClosedEditorialTabsHandler.this);
				}
			}
			
			return Handle.done();
			
		} 
		
		if (event.getType() == StoreElementEvents.STORE_ELEMENT_DELETED){
			final StoreElement element = (StoreElement) event.getData();
			if(element instanceof IDProvider) {
				final IDProvider idProvider = (IDProvider) element;
				
				final Iterator<RestorableTab> iter = _model.iterator();
				while (iter.hasNext()) {
					final RestorableTab restorableTab = iter.next();
					// Matches by id only, so an entry whose element shares the deleted element's
					// id is removed whatever its store.
					if(restorableTab.getGuiElement().getId() == idProvider.getId()) {
						iter.remove();
					}
				}
				
				// Marked changed for every deleted IDProvider, even when no entry matched.
				process.markChanged(RestoreClosedEditorialTabsHandler.this);
			}
			
			return Handle.done();
		}
		
		// Only the three types from getHandleTypes are expected; anything else is treated as a
		// registration error.
		throw new IllegalArgumentException("unknown handle type '" + event.getType() + '\'');
	}

	/**
	 * @param toRestore the tab which is restored via the event
	 * @return the event to restore the given tab
	 */
	public static ActionEvent restoreEditorialTab(final RestorableTab toRestore) {
		return new DefaultActionEvent(RESTORE_EDITORIAL_TAB, toRestore);
	}

	/**
	 * A restorable tab. A tab is represented by the belonging displayed label and icon.
	 */
	public static class RestorableTab {
		private GuiStoreElement _guiElement;
		
		/**
		 * Creates a new restorable tab.
		 * @param guiElement the element which will be shown in the tab
		 */
		public RestorableTab(final GuiStoreElement guiElement) {
			_guiElement = guiElement;
		}

		/**
		 * @return the icon which is shown in the tab
		 */
		public Icon getIcon() {
			return _guiElement.getIcon();
		}

		/**
		 * @return the current label of the tab
		 */
		public String getLabel() {
			return _guiElement.getLanguageSpecificLabel();
		}

		/**
		 * @return the element which belongs to the tab. Only for internal use.
		 */
		protected GuiStoreElement getGuiElement() {
			return _guiElement;
		}

		@Override
		public boolean equals(final Object obj) {
			// Exact class match, so subclasses never equal a RestorableTab.
			if(obj == null || !obj.getClass().equals(RestorableTab.class)) {
				return false;
			}
			
			final RestorableTab restorable = (RestorableTab) obj;
			return restorable.getGuiElement().getId() == getGuiElement().getId(); 
		}
		
		@Override
		public int hashCode() {
			// Consistent with equals, which also uses only the id; the long id is truncated to
			// int, so ids differing in the upper 32 bits may collide, which is allowed.
			return 42 ^ (int) _guiElement.getId();
		}

		/**
		 * Releases the element which belongs to this {@link RestorableTab}. Only for internal use.
		 */
		public void tearDown() {
			// After this the getters and equals/hashCode throw NullPointerException, so torn-down
			// entries must not stay in the model.
			_guiElement = null;
		}
	}
}
