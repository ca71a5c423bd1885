package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.io.Serializable;

/**
 * A gadget action adds his type and additional properties to this event.
 */
public interface GadgetActionEvent extends Serializable {

	/**
	 * An Enum to provide the caller of a <code>GadgetActionEvent</code> with information about the eventType of the action.
	 */
	public enum EventType {
        /**
		 * This event informs about a selection change.
		 */
		SELECTION_CHANGED_EVENT,

		/**
		 * This event informs about the performance of an action.
		 */
		ACTION_PERFORMED_EVENT,

		/**
		 * This event informs about a state change.
		 */
		STATE_CHANGED_EVENT,

        /**
         * This event informs about nothing.
         */
		DUMMY_EVENT
	}

    /**
     * Get the event eventType.
     *
     * @return eventType of event
     *
     * @see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.EventType
     */
    public EventType getEventType();

    /**
     * The returned name to this action event can have three different values:
     * <ul>
     *     <li><code>"selectionChanged"</code>: indicates a selection change</li>
     *     <li><code>"modified"</code>: indicates a modification (set, add, insert, delete, remove) at a subform model</li>
     *     <li>null: indicates a nested action will be executed (save, discard, snapshot, copy, paste)</li>
     * </ul>
     *
     * @return action name or null if a nested event occurred.
     *
     * @see de.galbevo.firstspirit.forms.FormField#setMessageListener(de.galbevo.firstspirit.forms.MessageListener)
     */
    public String getActionCommand();

	/**
	 * Returns a context in which this action occurred.
	 *
	 * @return action context.
	 *
	 * @see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.GadgetUIContext
	 */
	public GadgetUIContext getContext();

    /**
     * A UIHandle can be send with the action event. The Gadget "listener" reaction to the event is made with
     * the message handle. <br/>
     * Take a look at the <b>Gadget</b> implementation for further details.
     */
    public interface UIHandle<T> {
        /**
         * The name of the UIHandle.
         *
         * @return the name
         */
        String getName();

        /**
         * The value to the name.
         *
         * @return the value
         */
        T getValue();

        /**
         * Some UIHandle messages may expect a callback to the Gadget.
         * Use the {@link  de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback}'s <b>then</b>
         * method to do so. <br/>
         *
         * @param actionDescriptorCallback the callback object
         * @see de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback
         */
        void setCallback(ActionDescriptorCallback actionDescriptorCallback);

        /**
         * Get the callback to this UIHandle.
         *
         * @return the callback to this UIHandle.
         */
        ActionDescriptorCallback getCallback();

    }

	/**
	 * The context in which the GadgetActionEvent occurred.
	 */
	public interface GadgetUIContext extends Serializable {

        /**
         * The key to the affected rows array.
         */
        static final String SELECTED_ROWS_KEY = "SELECTED_ROWS";

        /**
         * The key to the affected rows array, when the selection has been changed.
         */
        static final String SELECTION_CHANGE_AFFECTED_ROWS = "CHANGE_AFFECTED_ROWS";

        /**
         * The key to the last selected subforms array.
         */
        static final String LAST_SELECTED_SUBFORMS_IDENTIFIER = "LAST_SELECTED_SUBFORMS_IDENTIFIER";

        /**
         * The key to the source event of the action<br>
         * Possible value types: REMOVED_FROM / COPIED_FORM_EVENT / MOVE_FROM
         */
        static final String SOURCE_EVENT = "SOURCE_EVENT";

        /**
         * The key to whether the inline viewport (comparison mode) is enabled.
         */
        static final String INLINE_VIEWPORT_ENABLED = "COMPARISON_MODE";

        /**
         * The key to the form that was modified
         */
        static final String MODIFIED_SUBFORMS = "MODIFIED_FORMS";

        /**
         * The key to whether there are changes.
         */
        static final String HAS_CHANGES = "HAS_CHANGES";

        /**
         * The key to the validation state.
         */
        static final String VALIDATION_STATE = "VALIDATION_STATE";

        /**
         * Only used internally to transfer the modification state from subform model to gadget
         */
        static final String MODIFICATION_STATE = "MODIFICATION_STATE";

        /**
         * The key to the subform model index.
         */
        static final String SUBFORM_MODEL_INDEX = "SUBFORM_INDEX";

        /**
         * Retrieve the Specialists broker.
         *
         * @return the Specialists broker
         */
        SpecialistsBroker getSpecialistsBroker();

        /**
         * Retrieves the current form associated with the corresponding gadget
         *
         * @return the form of the gadget
         */
        GomFsList getForm();

        /**
         * Returns whether the context is editable. This is possible if the model of the user
         * interface is a {@link de.galbevo.firstspirit.access.store.sitestore.GeneratorFormModel}.
         */
        boolean isEditable();
        
        /**
         * Looks up a value stored under one of the keys above, such as SELECTED_ROWS_KEY or
         * SUBFORM_MODEL_INDEX.
         */
        Object getValue(final String key);

        /**
         * The element this gadget context belongs to.
         */
        IDProvider getElement();

        /**
         * The store type of that element.
         */
        Store.Type getStoreType();

        /**
         * The language used to store values.
         */
        Language getPersistencyLanguage();

        /**
         * The language used to display values.
         */
        Language getDisplayLanguage();

        /**
         * Gives access to the operations used for user dialogs.
         */
        OperationAgent getOperationAgent();

        /**
         * Whether the context is the release state.
         */
        boolean isRelease();

        /**
         * Returns whether the version id of the template equals {@link Files#DEFAULT_VERSION}.
         *
         * @return Whether the version id is actually the {@link Files#DEFAULT_VERSION}.
         */
        boolean isDefault();

        /**
         * Gives the client the ability to react on the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.UIHandle} message.
         *
         * @param uiHandle The handle to UI message the FSList field received.
         */
        void handle(final UIHandle<?> uiHandle);


        /**
         * Compels client to open specific store element if an entry is clicked in a GadgetedForm/FSList.
         *
         * @param element Denotes the {@link de.galbevo.firstspirit.access.store.IDProvider}, which the user wants to open.
         */
        void jumpTo(final IDProvider element);

        /**
         * Set the subform model index of this {@link GadgetUIContext}.
         */
        void subFormModelIndex(final int index);
	}
}
