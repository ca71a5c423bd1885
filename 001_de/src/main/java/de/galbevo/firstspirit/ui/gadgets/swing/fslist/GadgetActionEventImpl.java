package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This is the default implementation of the GadgetActionEvent.
 *
 * The implementation uses the builder-pattern
 *
 * <blockquote><pre>
 *  GadgetActionEvent build = new GadgetActionEventBuilder(...).setX().setY().build();
 * </pre></blockquote>
 *
 * to construct its instances.
 *
 * @see GadgetActionEventBuilder
 */
@findbugs.SuppressWarnings(value = {"SE_TRANSIENT_FIELD_NOT_RESTORED", "SE_BAD_FIELD"})
class GadgetActionEventImpl extends EventObject implements GadgetActionEvent
{

	private static final long serialVersionUID = 1L;
	// Trace logging is keyed on the context class, not on the event class, so both share one log
	// switch.
	private static final Class<?> LOGGER = GadgetUIContextImpl.class;

	private final EventType _eventType;
	private final String _actionCommand;
	private final GadgetUIContext _context;

	/**
	 * Creates a new GadgetActionEventImpl.
	 *
	 * @param source the source of this event
	 * @param eventType the type of event
	 * @param form the form
	 * @param actionCommand the action command or <code>null</code> for the event type
	 * @param editable <code>true</code> whether the form is editable
	 * @param contextValues the values contained in the context
	 * @param element the element for this form
	 * @param storeType the type of the store
	 * @param persistencyLanguage the persistency language
	 * @param displayLanguage the display language
	 * @param specialistsBroker the SpecialistsBroker of this application
	 */
	GadgetActionEventImpl(final Object source,
            final GadgetActionEvent.EventType eventType,
            final GomFsList form,
            final String actionCommand,
            final boolean editable,
            final Map<String, Object> contextValues,
            final IDProvider element,
            final Store.Type storeType,
            final Language persistencyLanguage,
            final Language displayLanguage,
            final SpecialistsBroker specialistsBroker,
            final boolean isDefault,
            final boolean isRelease)
    {
		super(source);
		_eventType = eventType;
		// A null action command falls back to the event type's enum name, so getActionCommand
		// never returns null unless the event type is null, which throws here.
		_actionCommand = actionCommand == null ? _eventType.name() : actionCommand;
		// The context is built once per event; the context values map is copied inside, so later
		// builder changes do not reach this event.
		_context = new GadgetUIContextImpl(form,
              specialistsBroker,
              editable,
              contextValues,
              element,
              storeType,
              persistencyLanguage,
              displayLanguage,
              isDefault,
              isRelease);
	}

	public EventType getEventType()
    {
		return _eventType;
	}

	@Override
	public String getActionCommand()
    {
		return _actionCommand;
	}

	@Override
	public GadgetUIContext getContext()
    {
		return _context;
	}

	/**
	 * This is a static implementation of the GadgetUIContext.
	 */
	static class GadgetUIContextImpl implements GadgetUIContext
    {
		private static final long serialVersionUID = 1L;
		private final boolean _editable;
		private final transient IDProvider _element;
		private final Store.Type _storeType;
		private final Language _persistencyLanguage;
		private final Language _displayLanguage;
		private final boolean _isRelease;
		private final boolean _isDefault;
		private final GomFsList _form;
		private final transient SpecialistsBroker _specialistsBroker;
		private final transient OperationAgent _operationAgent;
		private final transient Map<String, Object> _contextValues;

		/**
		 * Created lazily on the first handle call; stays null until then, so getHandles may return
		 * null.
		 */
		private LinkedList<UIHandle<?>> _uiHandles;

		/**
         * Creates a new GadgetUIContextImpl instance.
         *
         * @param form the form
         * @param specialistsBroker the SpecialistsBroker of this application
         * @param editable <code>true</code> whether the form is editable
         * @param contextValues the values contained in the context
         * @param element the element for this form
         * @param storeType the type of the store
         * @param persistencyLanguage the persistency language
         * @param displayLanguage the display language
         */
		GadgetUIContextImpl(final GomFsList form,
                final SpecialistsBroker specialistsBroker,
                final boolean editable,
                final Map<String, Object> contextValues,
                final IDProvider element,
                final Store.Type storeType,
                final Language persistencyLanguage,
                final Language displayLanguage,
                final boolean isDefault,
                final boolean isRelease)
        {
			_form = form;
			_editable = editable;
			// Copies the caller's map so that subFormModelIndex writes into this context only; a
			// null map becomes an empty, still writable map.
			_contextValues = contextValues != null ? new HashMap<String, Object>(contextValues) : new HashMap<String, Object>();
			_element = element;
			_storeType = storeType;
			_persistencyLanguage = persistencyLanguage;
			_displayLanguage = displayLanguage;
			_specialistsBroker = specialistsBroker;
			// Throws at construction if the broker has no OperationAgent, and a null broker fails
			// here with a NullPointerException.
			_operationAgent = _specialistsBroker.requireSpecialist(OperationAgent.TYPE);
			_isDefault = isDefault;
			_isRelease = isRelease;
		}

		public boolean isEditable()
        {
			// Both the flag given at build time and the form configuration must allow editing;
			// either one alone cannot enable it.
			return _editable && getForm().getConfiguration().allowsEditing(getSpecialistsBroker());
		}

		@Override
		public Object getValue(final String name)
        {
			// A missing name and a name mapped to null both return null; only the missing case is
			// traced.
			if (_contextValues.containsKey(name) == false)
			{
				if (Logging.isTraceEnabled(LOGGER))
				{
					Logging.logTrace("context value for name '" + name + "' not found.", LOGGER);
				}
			}
			return _contextValues.get(name);
		}

		public IDProvider getElement()
        {
			return _element;
		}

		public Store.Type getStoreType()
        {
			return _storeType;
		}

		@Override
		public Language getPersistencyLanguage()
        {
			return _persistencyLanguage;
		}

		@Override
		public Language getDisplayLanguage()
        {
			return _displayLanguage;
		}

		public OperationAgent getOperationAgent()
        {
			return _operationAgent;
		}

		@Override
		public void handle(final UIHandle<?> handle)
        {
			if (_uiHandles == null)
			{
				// LinkedList keeps handles in the order they were registered; duplicates are kept.
				_uiHandles = new LinkedList<>();
			}

			_uiHandles.add(handle);
		}

		/**
		 * Opens the given element in the client; without a DisplayElementOperation this silently
		 * does nothing.
		 */
		public void jumpTo(final IDProvider element)
        {
			final OperationAgent operationAgent = getOperationAgent();
			final DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
			if (operation == null)
			{
				return;
			}
			final JavaClientDisplayElementConfigurator configurator = operation
					.getConfigurator(JavaClientDisplayElementConfigurator.class);

			// Requires a "SOURCE_EVENT" value that is an ActionEvent whose source is a Component,
			// otherwise this throws.
			final ActionEvent eventObject = (ActionEvent) getValue("SOURCE_EVENT");
			// The action event is turned into a single click at 0,0 on the same component, so the
			// configurator can place the display relative to that component.
			final MouseEvent mouseEvent = new MouseEvent((Component) eventObject.getSource(), eventObject.getID(), eventObject.getWhen(), eventObject.getModifiers(), 0, 0, 1, false);

			configurator.configureFrom(mouseEvent);

			try
			{
				// A null element is reported to the user as a localized error dialog instead of
				// being passed to the operation.
				if (element == null)
				{
					final String message = getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE)
                            .getMessage("fs-resource.fs.client.fslist.actions.goto_failed");
					showMessageDialog(operationAgent, message);
					return;
				}
				else
				{
					operation.perform(element);
				}
			}
			catch (final OperationSetupException e)
			{
				showMessageDialog(operationAgent, e.getLocalizedMessage());
			}
		}

		/**
		 * Fails with a NullPointerException when no RequestOperation is available, rather than
		 * dropping the message.
		 */
		private static void showMessageDialog(final OperationAgent operationAgent, final String message)
        {
			final RequestOperation request = operationAgent.getOperation(RequestOperation.TYPE);
			if (request == null)
			{
				throw new NullPointerException("Could not get RequestOperation! Was null!");
			}
			request.setKind(RequestOperation.Kind.ERROR);
			request.perform(message);
		}

		@Override
		public void subFormModelIndex(final int modelIndex)
		{
			// Overwrites any earlier index; readers get it back through getValue("SUBFORM_INDEX")
			// as an Integer.
			_contextValues.put("SUBFORM_INDEX", Integer.valueOf(modelIndex));
		}

		/**
		 * Returns an list of the handles.
		 *
		 * @return the list of handles
		 */
		LinkedList<UIHandle<?>> getHandles()
        {
			// Returns the live list, not a copy, or null if nothing was handled.
			return _uiHandles;
		}

        @Override
        public SpecialistsBroker getSpecialistsBroker()
        {
            return _specialistsBroker;
        }

        @Override
        public GomFsList getForm()
        {
            return _form;
        }

		@Override
		public boolean isRelease()
		{
			return _isRelease;
		}

		/**
		 * Returns the default flag of this context.
		 *
		 * @return the default flag
		 */
		public boolean isDefault()
		{
			return _isDefault;
		}

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("GadgetUIContextImpl");
			sb.append("{_editable=").append(_editable);
			sb.append(", _element=").append(_element);
			sb.append(", _storeType=").append(_storeType);
			sb.append(", _persistencyLanguage=").append(_persistencyLanguage);
			sb.append(", _displayLanguage=").append(_displayLanguage);
			sb.append(", _isRelease=").append(_isRelease);
			sb.append(", _isDefault=").append(_isDefault);
			sb.append(", _form=").append(_form);
			sb.append(", _specialistsBroker=").append(_specialistsBroker);
			sb.append(", _operationAgent=").append(_operationAgent);
			sb.append(", _contextValues=").append(_contextValues);
			sb.append(", _uiHandles=").append(_uiHandles);
			sb.append('}');
			return sb.toString();
		}
	}

	@Override
	public String toString()
    {
		final StringBuilder sb = new StringBuilder();
		sb.append("GadgetActionEventImpl");
		sb.append("{_eventType=").append(_eventType);
		sb.append(", _actionCommand='").append(_actionCommand).append('\'');
		sb.append(", _context=").append(_context);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * A builder for {@link GadgetActionEventImpl}s.
	 * <p>
	 * For the constructor arguments which can be <code>null</code> setter-methods are provided.
	 * The {@link SpecialistsBroker}
	 * and the {@link GomFsList} instance are passed to the constructor.
	 *
	 * @see GadgetUIContext
	 */
	static class GadgetActionEventBuilder
    {
		private final SpecialistsBroker _specialistsBroker;
		private final GomFsList _form;
		private Object _source;
	    private EventType _eventType;
	    private String _actionCommand;
	    private boolean _editable;
	    private IDProvider _element;
	    private Store.Type _storeType;
	    private Language _persistencyLanguage;
		private boolean _isDefault;
		private boolean _isRelease;
	    private Language _displayLanguage;
	    private Map<String, Object> _contextValues;

		/**
		 * Constructor for the GadgetActionEventBuilder.
		 * To keep the interface flexible the builder is decoupled by the
		 * {@link SpecialistsBroker} and a {@link GomFsList} instances.
		 * This allows to reuse the builder for more instances.
		 *
		 * @param specialistsBroker A broker instance for accessing the other specialists.
		 * @param form A form instance used for the creation of the events.
		 */
	    GadgetActionEventBuilder(final SpecialistsBroker specialistsBroker, final GomFsList form)
        {
			// Broker and form are fixed per builder, so one builder can produce several events
			// that differ only in the settable fields.
			_specialistsBroker = specialistsBroker;
			_form = form;
		}

		/**
		 * Sets the source of the event.
		 *
		 * @param source the source of the event.
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setSource(final Object source)
        {
			_source = source;
			return this;
		}

		/**
		 * Sets the event type.
		 *
		 * @param eventType the event type.
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setEventType(final EventType eventType)
        {
			_eventType = eventType;
			return this;
		}

		/**
		 * Sets the action command.
		 * If this value is <code>null</code> the name of the event
		 * type is used.
		 *
		 * @param actionCommand the action command
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setActionCommand(final String actionCommand)
        {
			_actionCommand = actionCommand;
			return this;
		}

		/**
		 * Sets a flag to indicated whether the form is editable or not.
		 *
		 * @param editable <code>true</code> if the form is editable
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setEditable(final boolean editable)
        {
			_editable = editable;
			return this;
		}

		/**
		 * Adds a named value to the internal map.
		 * This map is used for the implementation of the GadgetUIContext.
		 *
		 * @param name the name of the value
		 * @param value the value
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setValue(final String name, final Object value)
        {
			// The map is created only on the first value; build passes null when no value was ever
			// set, and the context then uses an empty map.
			if (_contextValues == null)
			{
				_contextValues = new HashMap<>();
			}
			_contextValues.put(name, value);
			return this;
		}

		/**
		 * Sets all entries of the given map to the internal map.
		 * This map is used for the implementation of the GadgetUIContext.
		 *
		 * @param values the values
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setValues(final Map<String, Object> values)
        {
			if (_contextValues == null)
			{
				_contextValues = new HashMap<>();
			}
			// Existing keys are overwritten by the given map; a null map throws.
			_contextValues.putAll(values);
			return this;
		}

		/**
		 * Sets the element for this form.
		 *
		 * @param element the element
		 * @return the GadgetActionEventBuilder instance
		 */
		public GadgetActionEventBuilder setElement(final IDProvider element)
		{
			_element = element;
			return this;
		}

		/**
		 * Sets the type of the store.
		 *
		 * @param storeType the type of the store
		 * @return the GadgetActionEventBuilder instance
		 */
		public GadgetActionEventBuilder setStoreType(final Store.Type storeType)
		{
			_storeType = storeType;
			return this;
		}

		/**
		 * Sets the persistency language.
		 *
		 * @param persistencyLanguage the persistency language
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setPersistencyLanguage(final Language persistencyLanguage)
        {
			_persistencyLanguage = persistencyLanguage;
			return this;
		}

		/**
		 * Sets the display language.
		 *
		 * @param displayLanguage the display language
		 * @return the GadgetActionEventBuilder instance
		 */
	    public GadgetActionEventBuilder setDisplayLanguage(final Language displayLanguage)
        {
			_displayLanguage = displayLanguage;
			return this;
		}

		/**
		 * Indicates whether the current Store is a release store
		 */
		public GadgetActionEventBuilder setRelease(final boolean isRelease)
		{
			_isRelease = isRelease;
			return this;
		}

		/**
		 * Sets the default flag.
		 *
		 * @param isDefault the default flag
		 * @return the GadgetActionEventBuilder instance
		 */
		public GadgetActionEventBuilder setDefault(final boolean isDefault)
		{
			_isDefault = isDefault;
			return this;
		}

		/**
		 * Creates a new GadgetActionEvent using the defined fields of the builder.
		 *
		 * @return the GadgetActionEventImpl
		 */
		public GadgetActionEvent build()
        {
			// The source is passed to EventObject, which rejects null, so setSource must be called
			// before build.
			return new GadgetActionEventImpl(_source, _eventType, _form, _actionCommand, _editable, _contextValues, _element, _storeType, _persistencyLanguage, _displayLanguage, _specialistsBroker, _isDefault, _isRelease);
		}

		@Override
		public String toString()
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("GadgetActionEventBuilder");
			sb.append("{_specialistsBroker=").append(_specialistsBroker);
			sb.append(", _form=").append(_form);
			sb.append(", _source=").append(_source);
			sb.append(", _eventType=").append(_eventType);
			sb.append(", _actionCommand='").append(_actionCommand).append('\'');
			sb.append(", _editable=").append(_editable);
			sb.append(", _element=").append(_element);
			sb.append(", _storeType=").append(_storeType);
			sb.append(", _persistencyLanguage=").append(_persistencyLanguage);
			sb.append(", _isDefault=").append(_isDefault);
			sb.append(", _isRelease=").append(_isRelease);
			sb.append(", _displayLanguage=").append(_displayLanguage);
			sb.append(", _contextValues=").append(_contextValues);
			sb.append('}');
			return sb.toString();
		}
	}

}
