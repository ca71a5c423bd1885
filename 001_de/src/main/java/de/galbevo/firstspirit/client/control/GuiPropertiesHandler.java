package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.agency.ActionEventsAgent;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages a {@code ModelType} with properties or settings for the UI. The properties are maintained
 * in a map of keys and values.
 */
public class GuiPropertiesHandler implements ModelOwner, ActionHandler {

	/**
	 * Event types are matched by identity, so these constants must be shared instances and not
	 * recreated.
	 */
	public final static ModelType GUIPROPERTIES_MODEL_TYPE = new ModelType("GuiProperties");


	public final static ActionEventType CHANGE_GUI_PROPERTY = new ActionEventType("ChangeGuiProperty");

	public final static ActionEventType CHANGE_GUI_PROPERTIES = new ActionEventType("ChangeGuiProperties");

	public static final String GUI_LANGUAGE = "GuiLanguage";
	public static final String PROJECT_LOAD_DURATION = "projectLoadDuration";
	public static final String CONNECTION_SPEED = "connectionSpeed";

	/**
	 * The same map instance is handed out as the model and changed in place, so receivers see
	 * later changes through it.
	 */
	private final Map<String, Object> _guiProperties = new HashMap<String, Object>();


	/**
	 * Creates an {@link ActionEvent} for a single GUI property.
	 */
	public static ActionEvent changeGuiProperty(final Pair<String, Object> changedProperty) {
		return new DefaultActionEvent(CHANGE_GUI_PROPERTY, changedProperty);
	}

	/**
	 * Creates an {@link ActionEvent} for GUI properties.
	 */
	public static ActionEvent changeGuiProperties(final Map<String, Object> changedProperties) {
		return new DefaultActionEvent(CHANGE_GUI_PROPERTIES, changedProperties);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModelType getModelType() {
		return GUIPROPERTIES_MODEL_TYPE;
	}

	/**
	 * {@inheritDoc}<br>
	 * Models for this {@link ModelOwner} are of the type {@code Map<String, Object>}.
	 */
	@Override
	public Map<String, Object> getModel() {
		return _guiProperties;
	}

	/**
	 * Enrols a {@link ModelChangeReceiver} of a ModelUnit for the gui model in a {@link ModelChangeDispatcher} to receive
	 * changes of the gui model. The gui model will be casted to it's class in order to provide the gui model as it's specific
	 * class in the {@link ModelChangeReceiver#onModelChange(ActionProcess, Object)} implementation
	 *
	 * @param dispatcher the dispatcher in which a registration takes place.
	 * @param receiver   the receiver to receive the changes of the {@link Map} model. Must not be {@code null}.
	 */
	public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<Map<String, Object>> receiver) {
		ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit() {

			@Override
			public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
				if (event.getType() == GUIPROPERTIES_MODEL_TYPE) {
					Map<String, Object> model = (Map<String, Object>) event.getModel();
					receiver.onModelChange(process, model);
				}
			}
		};
		dispatcher.register(GUIPROPERTIES_MODEL_TYPE, unit);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ActionEventType> getHandleTypes() {
		return Arrays.asList(CHANGE_GUI_PROPERTY, CHANGE_GUI_PROPERTIES);
	}

	/**
	 * {@inheritDoc}<br>
	 * Perceives the following action event types:<br>
	 * <ul>
	 * <li>{@link GuiPropertiesHandler#CHANGE_GUI_PROPERTY}</li>
	 * <li>{@link GuiPropertiesHandler#CHANGE_GUI_PROPERTIES}</li>
	 * </ul>
	 */
	@Override
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
		if (event.getType() == CHANGE_GUI_PROPERTY) {
			@SuppressWarnings("unchecked")
			Pair<String, Object> changedSetting = (Pair<String, Object>) event.getData();
			// A null payload changes nothing and does not mark the model as changed, so no
			// listeners are notified.
			if ((_guiProperties != null) && (changedSetting != null)) { // anything to change?
				_guiProperties.put(changedSetting.getKey(), changedSetting.getValue());
				process.markChanged(this);
			}
			return Handle.done();
		}
		else if (event.getType() == CHANGE_GUI_PROPERTIES) {
			@SuppressWarnings("unchecked")
			Map<String, Object> changedSettings = (Map<String, Object>) event.getData();
			if ((_guiProperties != null) && (changedSettings != null)) { // anything to change?
				// Merges the given entries; keys missing from the map are kept, not removed.
				_guiProperties.putAll(changedSettings);
				process.markChanged(this);
			}
			return Handle.done();
		}
		// Only the two types from getHandleTypes are expected here.
		throw new IllegalArgumentException("unsupported event type=" + event.getType());

	}

	public static class GuiPropertyHandlerImpl implements GuiPropertyHandler, ModelChangeListener {

		private final ActionEventsAgent _eventsAgent;
		private ModelChangeDispatcher _dispatcher;
		private Map<String, Object> _properties;

		public GuiPropertyHandlerImpl(final ActionEventsAgent actionEventsAgent) {
			_eventsAgent = actionEventsAgent;
			// Registers itself as listener right away so the properties model is delivered through
			// getModelTypes and onModelChange.
			_eventsAgent.register(this, null);
		}

		@Override
		public Object getProperty(final String key) {
			// Throws NullPointerException if called before the first properties model has arrived.
			return _properties.get(key);
		}

		@Override
		public void setProperty(final String key, final Object value) {
			// Goes through the action process, so the value is readable only after the resulting
			// model change reaches this listener.
			_eventsAgent.process(changeGuiProperty(Pair.create(key, value)), null);
		}

		@Override
		public Collection<ModelType> getModelTypes() {
			_dispatcher = new ModelChangeDispatcher();
			enrolForDispatch(_dispatcher, new ModelChangeReceiver<Map<String, Object>>() {
				@Override
				public void onModelChange(final ActionProcess process, final Map<String, Object> model) {
					// A null model is replaced by an empty map so getProperty can always look up a
					// key.
					_properties = model != null ? model : new HashMap<String, Object>();
				}
			});
			return _dispatcher.getModelTypes();
		}

		@Override
		public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
			_dispatcher.onModelChange(process, event);
		}
	}

	public interface GuiPropertyHandler {
		Object getProperty(String key);

		void setProperty(String key, Object value);
	}
}
