/*
 * Offers one suggestion for each DataAccessPlugin component that the module agent reports, so the
 * name of a data source can be chosen from the installed plugins. Each suggestion carries the
 * component's description, and its value is the plugin name qualified by its module unless it
 * comes from the System module. None is marked deprecated.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSuggester;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessPlugin;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@code GomSuggester} that suggests DataAccess-Specialists ("Datenschnittstellen") as names for the DataSource.
 */
public class DataAccessPluginGomSuggester implements GomSuggester {
	
	@Override
	public List<Suggestion> getSuggestions(final Context context) {
		final List<Suggestion> suggestions = new ArrayList<>();
		// An empty component collection yields an empty suggestion list.
		final Collection<ComponentDescriptor> dataAccessPlugins =
				context.requireSpecialist(ModuleAgent.TYPE).getComponents(DataAccessPlugin.class);

		for (final ComponentDescriptor plugin : dataAccessPlugins) {
			final String module = plugin.getModuleName();
			final String name = plugin.getName();
			final String description = plugin.getDescription();

			suggestions.add(new SuggestionImpl(module, name, description));
		}
		return suggestions;
	}

	private static class SuggestionImpl implements Suggestion {
		private final String _value;
		private final String _description;

		/**
		 * Example: module "shop" with name "products" gives "shop/products", while a component of
		 * module "System" named "products" gives just "products".
		 */
		SuggestionImpl(final String module, final String name, final String description) {
			_description = description;
			if ("System".equals(module)) {
				_value = name;
			} else {
				_value = module + '/' + name;
			}
		}

		@Override
		public String getValue() {
			return _value;
		}

		@Override
		public String getDescription() {
			return _description;
		}

		@Override
		public boolean isDeprecated() {
			return false;
		}
	}
}
