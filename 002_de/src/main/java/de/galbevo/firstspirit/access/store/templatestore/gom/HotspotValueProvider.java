/*
 * Value provider that delegates to another provider class looked up by name through the module
 * agent. The constructor copies the name and parameters out of a PUBLIC_CONFIG configuration
 * element. The delegate is created lazily on the first getValues call, given the parameters if it
 * is Parameterizable, and then cached. getKey therefore works only after getValues has run. The
 * nested Configuration element carries the mandatory name and an optional parameter list.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider-implementation which gets values from a public-class (referenced by its unique name).
 *
 */
/* package */ final class HotspotValueProvider implements GomIncludeValueProvider<Object> {
	private final String _name;
	private final Map<String, String> _parameters;
	private GomIncludeValueProvider<?> _valueProvider;

	/* package */ HotspotValueProvider(Configuration config) {
		_name = config.name();
		if (_name == null) {
			// A missing name fails at construction rather than on first lookup.
			throw new NullPointerException();
		}
		_parameters = new HashMap<String, String>();
		final GomPublicParams params = config.getParams();
		// Parameters with the same name overwrite each other, so the last one wins.
		for (final GomPublicParams.Param param : params) {
			_parameters.put(param.getName(), param.getText());
		}
	}

	@Override
	public Class<Object> getType() {
		return Object.class;
	}

	@Override
	public List<Object> getValues(SpecialistsBroker specialists) {
		final List<?> values = getValueProvider(specialists).getValues(specialists);
		// The caller receives a read-only view of the delegate's list.
		return Collections.unmodifiableList(values);
	}

	private GomIncludeValueProvider<?> getValueProvider(SpecialistsBroker specialists) {
		final ModuleAgent moduleAgent = specialists.requireSpecialist(ModuleAgent.TYPE);
		return getValueProvider(moduleAgent);
	}

	private GomIncludeValueProvider<?> getValueProvider(ModuleAgent moduleAgent) {
		// The delegate is created once per instance and reused afterwards. A failed lookup or
		// instantiation leaves the field null, so the next call tries again.
		if (_valueProvider == null) {
			final Class<?> providerClass = moduleAgent.getTypeForName(_name, GomIncludeValueProvider.class);
			if (providerClass == null) {
				throw new IllegalStateException("No public class named '" + _name + "' found!");
			}
			try {
				// newInstance needs an accessible no-argument constructor; its checked failures
				// are rethrown as IllegalStateException.
				_valueProvider = (GomIncludeValueProvider<?>) providerClass.newInstance();
				if (_valueProvider instanceof Parameterizable) {
					((Parameterizable) _valueProvider).setParameters(_parameters);
				}
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return _valueProvider;
	}

	@Override
	public String getKey(Object value) {
		if (_valueProvider == null) {
			// Throws when getValues has not yet created the delegate.
			throw new IllegalStateException();
		}
		return getKey(_valueProvider, value);
	}

	/**
	 * Workaround to let Generics type valid for 'provider' and 'value'.
	 */
	@SuppressWarnings("unchecked")
	private <T> String getKey(GomIncludeValueProvider<T> provider, Object value) {
		// Casting to the delegate's declared type makes a value of any other type fail with
		// ClassCastException before it reaches the delegate.
		return provider.getKey(provider.getType().cast(value));
	}

	/**
	 * Configuration for service based options.
	 *
	 */
	@GomDoc(description = "Configuration for service based options.", since = "4.2")
	public static final class Configuration extends AbstractGomElement implements GomCheckable {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getDefaultTag() {
			return "PUBLIC_CONFIG";
		}

		private GomInnerText _name;
		private GomPublicParams _params;

		/**
		 * Get the full-qualified name of the class providing values.
		 *
		 * @return GomInnerText
		 */
		@GomDoc(description = "Name of public hot-spot class.", since = "4.2")
		@Mandatory
		public GomInnerText getName() {
			return _name;
		}

		/**
		 * Set the full-qualified name of the class providing values.
		 *
		 * @param value
		 *            a GomInnerText object.
		 */
		public void setName(GomInnerText value) {
			_name = value;
		}

		public String name() {
			// Returns the name element's text, or null when no name element is set.
			return getName() == null ? null : getName().getText();
		}

		/**
		 * Embedded parameters.
		 *
		 * @return GomPublicParams
		 */
		@GomDoc(description = "Arbitrary parameters for configuring the referenced hot-spot class.", since = "4.2")
		public GomPublicParams getParams() {
			// Never returns null; the provider constructor depends on this when it iterates the
			// parameters.
			if (_params == null) {
				_params = new GomPublicParams();
			}
			return _params;
		}

		@Override
		public void verify() throws IllegalStateException {
			// Only the name is checked, and validate performs no checks at all.
			if (getName() == null) {
				throw new IllegalStateException("The name must be set.");
			}
		}

		@Override
		public void validate(Context context) throws GomValidationError {
		}
	}
}
