/*
 * Base for the form configuration of a list element. It holds the action entries, column hints,
 * layout, maximum entry count and language flag, and it builds actions, columns, layout and
 * provided actions with defaults on the first get. validate checks the action entries against the
 * provided actions, then the layout, then the columns against the index-to-name map from
 * getColumnMapping. Each nested property-value class describes one layout property by its key,
 * accepted strings and default. DefaultLayoutIdentifier records which of those properties each
 * built-in layout component offers.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.util.EnumUtil;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.number.PositiveInteger;

import javax.swing.JTabbedPane;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GomDoc(description = "Default configuration implementation.", since = "4.2")
public abstract class AbstractConfiguration<C extends CommonConfiguration<C>>
		extends AbstractGomElement
		implements CommonConfiguration<C> {

	private static final long serialVersionUID = 1L;

	public static final String TREE_ROW_COLUMN_NAME = "#identifier";
	public static final String TEXT_COLUMN_NAME = "#text";

	private GomActionEntries _actions;
	private DefaultActions _providedActions;
	private volatile GomColumnList _columns;
	private volatile GomLayout _layout;
	private PositiveInteger _maxEntries;

	/**
	 * Never initialised here, so getUseLanguages returns null until setUseLanguages is called.
	 */
	private YesNo _useLanguages;

	protected AbstractConfiguration() {
	}

	@Override
	@GomDoc(description = "Allow separate values for different languages.", since = "4.2")
	@Default("YES")
	public YesNo getUseLanguages() {
		return _useLanguages;
	}

	public void setUseLanguages(final YesNo useLanguages) {
		_useLanguages = useLanguages;
	}

	@Override
	@GomDoc(description = "Maximum number of list entries.", since = "4.2")
	public PositiveInteger getMaxEntries() {
		return _maxEntries;
	}

	@Override
	public void setMaxEntries(final PositiveInteger maxEntries) {
		_maxEntries = maxEntries;
	}

	@Override
	public boolean allowsRelations() {
		return false;
	}

	@Override
	public boolean isEmptyValue(final List<IdProvidingFormData> value) {
		// Only a list with no entries counts as empty; the value must not be null, since isEmpty
		// is called on it directly.
		return value.isEmpty();
	}

	@Override
	public boolean allowsEditing(final SpecialistsBroker specialistsBroker) {
		return true;
	}

	private void validate() {
	}

	@Override
	public void verify() throws IllegalStateException {
		validate();
	}

	@Override
	public void validate(final GomCheckable.Context context) throws GomValidationError {
		validate();
		// Each entry is checked against getProvidedActions(), which creates and caches the
		// provided set on first use. The layout and column checks follow, and both getters build
		// defaults when nothing was set, so neither is null here.
		for (final GomActionEntries.GomActionEntry gomActionEntry : getActions()) {
			gomActionEntry.validate(context, getProvidedActions());
		}
		getLayout().validate(context, getLayout());

		validateGomColumns(context);
	}

	/**
	 * Validates the referenced column indices used in ui hints like layouts.
	 *
	 * @param context the validation context.
	 * @throws GomValidationError if an invalid index is used.
	 */
	protected void validateGomColumns(final GomCheckable.Context context) {
		final GomColumnList columns = getColumns();
		if (columns != null) {
			// The validation context doubles as the broker for getColumnMapping, and the resulting
			// index-to-name map is what the column list checks its referenced indices against.
			final Map<Integer, String> result = getColumnMapping(context);
			columns.validate(this, context, result);
		}
	}

	@Override
	public Map<Integer, String> getColumnMapping(final SpecialistsBroker broker) {
		// A fresh map on every call: index 0 is the tree-row identifier column and index 1 the
		// text column. The broker is not used here, and subclasses may override the method to map
		// further indices.
		final Map<Integer, String> result = new HashMap<Integer, String>();
		result.put(0, TREE_ROW_COLUMN_NAME);
		result.put(1, TEXT_COLUMN_NAME);
		return result;
	}

	/**
	 * The actionlist<br><br><br>
	 * A list of actions, created empty on first access.
	 *
	 * @return a list of actions.
	 */
	@Override
	@GomDoc(description = "Defines the available gui actions.", since = "4.2")
	public GomActionEntries getActions() {
		if (_actions == null) {
			_actions = new GomActionEntries();
		}
		return _actions;
	}

	@Override
	public GomActionEntries.GomActionEntry getActionEntry(final String actionCommand) {
		// Names match ignoring case and the first match wins, so "Add" finds an entry named "add".
		// Null means that no entry has the name.
		for (final GomActionEntries.GomActionEntry actionEntry : getActions()) {
			if (actionEntry.getName().equalsIgnoreCase(actionCommand)) {
				return actionEntry;
			}
		}

		return null;
	}

	@HideJavaDoc
	public void setActions(final GomActionEntries actions) {
		_actions = actions;
	}

	@Override
	@GomDoc(description = "Set some column ui attributes.", since = "4.2")
	public final GomColumnList getColumns() {
		if (_columns == null) {
			// The list is filled before it is stored in the volatile field, so no other thread
			// sees it half populated. Two threads racing here may each build one, and the last
			// assignment wins.
			final GomColumnList list = new GomColumnList();
			populateColumnsWithDefaults(list);
			_columns = list;
		}
		return _columns;
	}

	protected final GomColumnList columns() {
		// Returns the raw field without building defaults, so the result is null until getColumns
		// or setColumns has run.
		return _columns;
	}

	/**
	 * Allows subclasses to add default columns if none were present in the dom.
	 *
	 * @param columns column list which can be filled.
	 */
	protected abstract void populateColumnsWithDefaults(final GomColumnList columns);

	public void setColumns(final GomColumnList columns) {
		_columns = columns;
	}

	public void convertOldColumnIndices(final SpecialistsBroker broker) throws GomValidationError {
		// Runs the same column check as validateGomColumns, but with the mapping from the given
		// broker and a null validation context.
		final Map<Integer, String> result = getColumnMapping(broker);
		final GomColumnList columns = getColumns();
		if (columns != null) {
			columns.validate(this, null, result);
		}
	}

	/**
	 * A layout lays out a bunch of components within its container, arranging and resizing
	 * its components to fit in five regions:
	 * top, bottom, left, right, and center.
	 * Each region may contain no more than one component, and
	 * is identified by a corresponding constant:
	 * <code>TOP</code>, <code>BOTTOM</code>, <code>LEFT</code>,
	 * <code>RIGHT</code>, and <code>CENTER</code>.  When adding a
	 * component to a container with a layout, use one of these
	 * five constants, for example:
	 * <pre>
	 *     &lt;layout&gt;
	 *   		&lt;add component="ToolBar" constraint="TOP"/&gt;
	 *   		&lt;add component="Overview" constraint="CENTER"/&gt;
	 *   		&lt;add component="DetailView" constraint="BOTTOM/&gt;
	 *   	&lt;/layout&gt;
	 * </pre>
	 *
	 * @return the container layout.
	 */
	@Override
	@GomDoc(description = "A layout lays out a bunch of components within its container, arranging and resizing\n" +
			" * its components to fit in five regions:\n" +
			" * top, bottom, left, right, and center.\n" +
			" * Each region may contain no more than one component, and\n" +
			" * is identified by a corresponding constant:\n" +
			" * <code>TOP</code>, <code>BOTTOM</code>, <code>LEFT</code>,\n" +
			" * <code>RIGHT</code>, and <code>CENTER</code>.  When adding a\n" +
			" * component to a container with a layout, use one of these\n" +
			" * five constants, for example:\n" +
			" * <pre>\n" +
			"    &lt;layout&gt;\n" +
			"  \t\t&lt;add component=\"ToolBar\" constraint=\"TOP\"/&gt;\n" +
			"  \t\t&lt;add component=\"Overview\" constraint=\"CENTER\"/&gt;\n" +
			"  \t\t&lt;add component=\"DetailView\" constraint=\"BOTTOM/&gt;\n" +
			"  \t&lt;/layout&gt;\n" +
			" * </pre>;",
			since = "4.2.400")
	public GomLayout getLayout() {
		if (_layout == null) {
			// Same pattern as getColumns: the defaults are added before the volatile field is
			// assigned.
			final GomLayout layout = new GomLayout();
			populateLayoutWithDefaults(layout);
			_layout = layout;
		}
		return _layout;
	}

	protected final GomLayout layout() {
		return _layout;
	}

	/**
	 * Is called if the layout is not initalized.
	 *
	 * @param layout the new layout.
	 */
	protected void populateLayoutWithDefaults(final GomLayout layout) {
		// The default layout knows a single component, overview, keyed by its name and placed in
		// the CENTER region.
		layout.setComponentIdentifier(Collections.<String, LayoutIdentifier>singletonMap(DefaultLayoutIdentifier.overview.name(), DefaultLayoutIdentifier.overview));
		final GomLayout.GomLayoutEntry layoutEntry = new GomLayout.GomLayoutEntry();
		layoutEntry.setComponent(DefaultLayoutIdentifier.overview.name());
		layoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.CENTER);
		layout.add(layoutEntry);
	}

	public void setLayout(final GomLayout layout) {
		_layout = layout;
	}

	@Override
	public DefaultActions getProvidedActions() {
		if (_providedActions == null) {
			// createActions runs once, and its first result is cached and returned on every later
			// call.
			_providedActions = createActions();
		}
		return _providedActions;
	}

	@Override
	public DefaultActions createActions() {
		return CommonConfiguration.DEFAULT_ACTIONS;
	}

	/**
	 * Layout identifier named "NONE" that offers no properties.
	 */
	public static class NoneLayoutIdentifier implements LayoutIdentifier {

		@Override
		public Map<String, GomActionEntries.PropertyValue> availableProperties() {
			return Collections.emptyMap();
		}

		@Override
		public String name() {
			return "NONE";
		}
	}

	/**
	 * The constants satisfy LayoutIdentifier.name() through Enum.name(), so identifiers are the
	 * lowercase constant names such as "overview".
	 */
	public enum DefaultLayoutIdentifier implements LayoutIdentifier {


		toolbar,
		overview,
		stackedview {
			@Override
			void registerProperties() {
				_availableProperties.put(AbstractConfiguration.ExpandBehaviourPropertyValue.KEY, new AbstractConfiguration.ExpandBehaviourPropertyValue());
				_availableProperties.put(AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.KEY, new AbstractConfiguration.FormViewToolbarAssemblyPropertyValue());
				_availableProperties.put(AbstractConfiguration.ShowLanguageTabsPropertyValue.KEY, new AbstractConfiguration.ShowLanguageTabsPropertyValue());
			}
		},
		simpleview {
			@Override
			void registerProperties() {
				_availableProperties.put(AbstractConfiguration.ShowLanguageTabsPropertyValue.KEY, new AbstractConfiguration.ShowLanguageTabsPropertyValue());
			}
		};

		/* not serializable */ transient Map<String, GomActionEntries.PropertyValue> _availableProperties = new HashMap<String, GomActionEntries.PropertyValue>();

		/**
		 * Field initialisers run before the constructor body, so _availableProperties already
		 * exists when the constant-specific registerProperties fills it. stackedview gets
		 * expand-behaviour, toolbar-assembly and show-language-tabs, simpleview gets only
		 * show-language-tabs, and toolbar and overview get none.
		 */
		DefaultLayoutIdentifier() {
			registerProperties();
		}

		void registerProperties() {
		}

		@Override
		public final Map<String, GomActionEntries.PropertyValue> availableProperties() {
			// Read-only view of the per-constant map filled during construction.
			return Collections.unmodifiableMap(_availableProperties);
		}

	}

	/*
	 * Property value types
	 */


	public static class ExpandBehaviourPropertyValue implements GomActionEntries.PropertyValue {
		public static final String KEY = "expand-behaviour";
		/**
		 * Name of COLLAPSE_ALL, which serves both as defaultValue() and as the fallback in
		 * valueOf.
		 */
		public static final String DEFAULT_VALUE = Values.COLLAPSE_ALL.name();

		public static Values valueOf(final String name) {
			// When EnumUtil.valueOf gives null, the lookup runs again with DEFAULT_VALUE, so the
			// result falls back to COLLAPSE_ALL.
			Values values = EnumUtil.valueOf(Values.class, name);
			return values == null ? valueOf(DEFAULT_VALUE) : values;
		}

		public enum Values {
			COLLAPSE_ALL,
			EXPAND_ALL,
			EXPAND_FIRST,
			EXPAND_LAST,
			EXPAND_FOLLOWS_MOUSE,
			EXPAND_FOLLOWS_CURRENT
		}

		@Override
		public String getKey() {
			return KEY;
		}

		@Override
		public boolean isValid(final Object value) {
			// Only String values qualify, and names compare ignoring case, so "expand_all" is
			// accepted while a Values constant itself is not.
			if (value instanceof String) {
				final String s = String.valueOf(value);
				if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(s, Values.values())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Collection<String> validValues() {
			return EnumUtil.getEnumStrings(Values.values());
		}

		@Override
		public String defaultValue() {
			return DEFAULT_VALUE;
		}
	}

	public static class FormViewToolbarAssemblyPropertyValue implements GomActionEntries.PropertyValue {
		public static final String KEY = "toolbar-assembly";

		public static Values valueOf(final String name) {
			Values values = EnumUtil.valueOf(Values.class, name);
			// Falls back to SUBFORM, matching defaultValue().
			return values == null ? Values.SUBFORM : values;
		}

		public enum Values {
			SUBFORM,
			PANEL
		}

		@Override
		public String getKey() {
			return KEY;
		}

		@Override
		public boolean isValid(final Object value) {
			if (value instanceof String) {
				final String s = String.valueOf(value);
				if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(s, Values.values())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Collection<String> validValues() {
			return EnumUtil.getEnumStrings(Values.values());
		}

		@Override
		public String defaultValue() {
			return Values.SUBFORM.name();
		}
	}

	public static class ShowLanguageTabsPropertyValue implements GomActionEntries.PropertyValue {
		public static final String KEY = "show-language-tabs";

		@Override
		public String getKey() {
			return KEY;
		}

		@Override
		public boolean isValid(final Object value) {
			if (value instanceof String) {
				final String s = String.valueOf(value);
				if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(s, YesNo.values())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Collection<String> validValues() {
			return EnumUtil.getEnumStrings(YesNo.values());
		}

		@Override
		public String defaultValue() {
			return YesNo.NO.name();
		}

		public static YesNo valueOf(final String name) {
			YesNo values = EnumUtil.valueOf(YesNo.class, name);
			// Falls back to NO, matching defaultValue().
			return values == null ? YesNo.NO : values;
		}
	}

	public static class TabLayoutPolicyPropertyValue implements GomActionEntries.PropertyValue {
		public static final String KEY = "tab-layout-policy";

		public static Values valueOf(final String name) {
			Values values = EnumUtil.valueOf(Values.class, name);
			// Falls back to SCROLL, matching defaultValue().
			return values == null ? Values.SCROLL : values;
		}

		public enum Values {
			/**
			 * Each policy carries the matching JTabbedPane tab-layout constant, which getIntValue
			 * returns.
			 */
			SCROLL(JTabbedPane.SCROLL_TAB_LAYOUT),
			WRAP(JTabbedPane.WRAP_TAB_LAYOUT);

			private final int _intValue;

			Values(final int intValue) {
				_intValue = intValue;
			}

			public int getIntValue() {
				return _intValue;
			}
		}

		@Override
		public String getKey() {
			return KEY;
		}

		@Override
		public boolean isValid(final Object value) {
			if (value instanceof String) {
				final String s = String.valueOf(value);
				if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(s, Values.values())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Collection<String> validValues() {
			return EnumUtil.getEnumStrings(Values.values());
		}

		@Override
		public String defaultValue() {
			return Values.SCROLL.name();
		}
	}


	public static class TemplateSelectionBoxPropertyValue implements GomActionEntries.PropertyValue {
		public static final String KEY = "show-selection-box";

		public static YesNo valueOf(final String name) {
			YesNo values = EnumUtil.valueOf(YesNo.class, name);
			// Falls back to NO, matching defaultValue().
			return values == null ? YesNo.NO : values;
		}

		@Override
		public String getKey() {
			return KEY;
		}

		@Override
		public boolean isValid(final Object value) {
			if (value instanceof String) {
				final String s = String.valueOf(value);
				if (EnumUtil.hasConstantWithNameEqualsIgnoreCase(s, YesNo.values())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Collection<String> validValues() {
			return EnumUtil.getEnumStrings(YesNo.values());
		}

		@Override
		public String defaultValue() {
			return YesNo.NO.name();
		}
	}

	/**
	 * Implemented by NoneLayoutIdentifier and the DefaultLayoutIdentifier constants. name() is the
	 * key under which populateLayoutWithDefaults registers a component.
	 */
	public interface LayoutIdentifier {
		Map<String, GomActionEntries.PropertyValue> availableProperties();

		String name();
	}
}
