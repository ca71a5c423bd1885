/*
 * Collects report parameters and, on perform, sends a show-report application event for a plugin
 * type through the ActionEventsAgent. Parameters are stored by name. perform passes a copy, so
 * setParameter calls made afterward do not change an event already sent.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.util.HashMap;

/**
 * Implementation of the {@link ShowReportOperation} interface.
 *
 */
public class ShowReportOperationImpl implements ShowReportOperation {
	private final SpecialistsBroker _broker;
	/**
	 * Kept across perform calls, so parameters set earlier also apply to later reports.
	 */
	private final ParameterMapImpl _parameter;

	public ShowReportOperationImpl(final SpecialistsBroker broker) {
		_broker = broker;
		_parameter = new ParameterMapImpl();
	}

	@Override
	public <T> void setParameter(final Parameter<T> parameter, final T value) {
		_parameter.put(parameter, value);
	}

	@Override
	public void perform(final Class<?> pluginType) {
		final ActionEvent event = ApplicationEvents.showReport(pluginType, _parameter.copy());
		_broker.requireSpecialist(ActionEventsAgent.TYPE).process(event, null);
	}

	private static class ParameterMapImpl implements ParameterMap {
		private static final long serialVersionUID = 1L;
		private final HashMap<String, Object> _values = new HashMap<>();

		/**
		 * Keyed by parameter name, so two Parameter objects with the same name replace each
		 * other's value.
		 */
		@Override
		public <T> void put(final Parameter<T> parameter, final T value) {
			_values.put(parameter.getName(), value);
		}

		/**
		 * The cast is unchecked; a name that was never set returns null.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(final Parameter<T> parameter) {
			return (T) _values.get(parameter.getName());
		}

		/**
		 * The copy is shallow: the map is new, but the values are shared.
		 */
		public ParameterMapImpl copy() {
			final ParameterMapImpl copy = new ParameterMapImpl();
			copy._values.putAll(_values);
			return copy;
		}
	}
}
