/*
 * Describes where a GUI option list gets its values. The type picks one IncludeVariant, which
 * builds a matching configuration element and later an OptionFactory. setType picks the variant
 * and drops any configuration built for a different variant. getConfiguration then builds the
 * configuration lazily, and getMixins exposes it as the one variant-specific child.
 * getOptionFactory gathers the label expressions per language and passes them, with the
 * configuration, to the variant. The resulting factory wraps provider values as GenericOption
 * objects, lists them through a ListOptionAdapter that fetches the values once, and takes keys and
 * labels from the value provider and the expressions.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.AbstractList;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.access.editor.value.OptionImpl;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.SimpleOption;
import de.galbevo.firstspirit.access.store.ItemEvaluator;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.ListOptionModel;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration container backing the defaults for GUI options.
 */
@GomDoc(
        description = "Configuration container for includes of options.",
        since       = "4.2"
)
public class GomIncludeOptions extends AbstractGomElement
    implements GomIncludeConfiguration, GomPolymorphic, OptionFactoryProvider, GomCheckable {

    /** Element's XML name. */
    public static final String TAG = "CMS_INCLUDE_OPTIONS";

    private static final long serialVersionUID = 0L;

    /**
     * Null until setType runs; getType, getConfiguration and verify all read null here as "no type
     * given".
     */
    private IncludeVariant _variant;

    /**
     * Created on the first getLabels call, so getOptionFactory iterates an empty collection rather
     * than failing when no labels were set.
     */
    private GomLabelExpressions _expressions;

    /**
     * Cached configuration for the current _variant; setType resets it to null on a variant
     * change, and getConfiguration rebuilds it on demand.
     */
    private GomElement _configuration;

    /**
     * Type variants used by {@link GomIncludeOptions#getType() the type property of an CMS_INCLUDE_OPTIONS-element}.
     */
    public enum IncludeVariant implements GomVariantContractor {

        /**
         * Type for including available languages.
         */
        LANGUAGE(IncludeType.LANGUAGE) {
            @Override
            public OptionFactory getFactory(final GomElement configuration,
                                            final Map<String, String> expressions) {
                // The configuration argument is not used here; the language provider supplies the
                // values and the expressions supply the labels.
                return new OptionFactoryImpl<>(expressions, new LanguageValueProvider());
            }
        },

        /**
         * Type for including available template sets.
         */
        TEMPLATESET(IncludeType.TEMPLATESET) {
            @Override
            protected OptionFactory getFactory(final GomElement configuration,
                                               final Map<String, String> expressions) {
                // As with LANGUAGE, only the expressions and a template set provider are used; the
                // configuration is ignored.
                return new OptionFactoryImpl<>(expressions, new TemplateSetValueProvider());
            }
        },

        /**
         * Type for including values from a database table.
         *
         * @see ContentOptionFactory
         * @see GomIncludeOptions#getConfiguration()
         */
        DATABASE(IncludeType.DATABASE) {
            @Override
            protected OptionFactory getFactory(final GomElement configuration,
                                               final Map<String, String> expressions) {
                // The cast relies on getConfiguration having built this element through
                // buildConfiguration below, which creates exactly this class.
                final ContentOptionFactory.Configuration dbConfiguration =
                        (ContentOptionFactory.Configuration) configuration;
                // Table, query parameters and key come from the configuration element, and the
                // labels come from the language expressions.
                return new ContentOptionFactory(dbConfiguration.table(),
                        dbConfiguration.getQueryParams(),
                        dbConfiguration.key(),
                        expressions);
            }

            @Override
            protected GomElement buildConfiguration() {
                return new ContentOptionFactory.Configuration();
            }
        },

        /**
         * Type for including public hotspots from media based data.
         *
         * @see HotspotValueProvider
         * @see GomIncludeOptions#getConfiguration()
         */
        PUBLIC(IncludeType.PUBLIC) {
            @Override
            protected OptionFactory getFactory(final GomElement configuration,
                                               final Map<String, String> expressions) {
                // The hotspot provider gets the configuration that this variant's
                // buildConfiguration created, cast back to its own type.
                return new OptionFactoryImpl<>(expressions,
                        new HotspotValueProvider((HotspotValueProvider.Configuration) configuration));
            }

            @Override
            protected GomElement buildConfiguration() {
                return new HotspotValueProvider.Configuration();
            }
        };

        private final IncludeType _type;

        IncludeVariant(final IncludeType type) {
            _type = type;
        }

        /** Returns the {@link IncludeType VariantType} representing this variant. */
        public IncludeType getType()  {
            return _type;
        }

        /**
         * Value factory to be used for resolving the {@link OptionFactory} with default labels.
         *
         * @param configuration may be empty, but not {@code null}.
         * @param expressions    the default labels for every supported language, may be empty, but not {@code null}.
         */
        protected abstract OptionFactory getFactory(final GomElement configuration,
                                                    final Map<String, String> expressions);

        /** Used to build variant specific configurations. Returns {@link EmptyConfiguration} if not overridden. */
        protected GomElement buildConfiguration() {
            return new EmptyConfiguration();
        }

        /** Returns the matching variant for given type. */
        public static IncludeVariant valueFrom(final IncludeType includeType) {
            // Linear search over the four constants. A null or unmatched type finds nothing and
            // ends in the exception below, so setType(null) throws too.
            for (final IncludeVariant variant : values()) {
                if (variant.getType() == includeType) {
                    return variant;
                }
            }
            throw new IllegalArgumentException("'" + includeType + "' is no valid variant type");
        }

        /** Returns every variant mapped to its freshly built default configuration. */
        public static Map<IncludeVariant, List<GomElement>> variants() {
            // An EnumMap keeps the variants in declaration order: LANGUAGE, TEMPLATESET, DATABASE,
            // PUBLIC.
            final EnumMap<IncludeVariant, List<GomElement>> variants
                    = new EnumMap<IncludeVariant, List<GomElement>>(IncludeVariant.class);
            for (final IncludeVariant type : values()) {
                // Each call builds new configuration objects; LANGUAGE and TEMPLATESET map to an
                // EmptyConfiguration because they do not override buildConfiguration.
                variants.put(type, Collections.singletonList(type.buildConfiguration()));
            }
            return variants;
        }
    }

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    /**
     * Provides the type of include.
     */
    @GomDoc(
            description = "Type of inclusion.",
            since       = "4.2"
    )
    @Mandatory
    public IncludeType getType() {
        return _variant == null ? null : _variant.getType();
    }

    /** Setter for property {@link #getType()}. */
    public void setType(final IncludeType value) {
        // The variant is resolved first, so an unknown type throws before any field changes.
        final IncludeVariant variant = IncludeVariant.valueFrom(value);
        // Setting the same type again keeps an already built configuration along with any values
        // in it. Switching variants drops it, so the next getConfiguration builds the class that
        // fits the new variant.
        if (variant != _variant) {
            _configuration = null;
        }
        _variant = variant;
    }

    /**
     * Language dependent expressions for producing labels.
     */
    @GomDoc(
            description = "Language-dependent expressions for producing labels.",
            since       = "4.2"
    )
    public GomLabelExpressions getLabels() {
        if (_expressions == null) {
            _expressions = new GomLabelExpressions();
        }
        return _expressions;
    }

    /**
     * Built lazily from the variant and then kept; changing the type drops it so it is rebuilt.
     */
    GomElement getConfiguration() throws ConfigurationException {
        if (_configuration == null) {
            // Without a variant there is no configuration class to build, so the missing type
            // attribute is reported with the element's tag as context.
            if (_variant == null) {
                final String attribute = "type";
                final ConfigurationException exception
                    = new ConfigurationException("Must provide a value for the 'type' attribute.",
                     "fs-resource.fs.access.store.templatestore.gom.GomParser_MissingMixinType");
                exception.setDetail(attribute);
                exception.putContext("attribute", attribute);
                exception.putContext("tag", getGomElementTag());
                throw exception;
            }
            // Built once per variant and kept, so later calls and getMixins return the same
            // element.
            _configuration = _variant.buildConfiguration();
        }
        return _configuration;
    }

    /** Retrieves {@link #getType()} specific configuration. */
    @Override
    @GomVariants(IncludeVariant.class)
    public List<GomElement> getMixins() throws ConfigurationException {
        // The list always holds exactly one element: the configuration of the current variant.
        return Collections.singletonList(getConfiguration());
    }

    @Override
    public String getGuiXml() {
        return "<ENTRIES><ENTRY value=\"dummy\"/></ENTRIES>";
    }

    @Override
    public void verify() throws IllegalStateException {
        // Checking the type first means the getConfiguration call below cannot reach its
        // missing-type branch, because getType is null exactly when _variant is null.
        if (getType() == null) {
            throw new IllegalStateException("Must provide a type for inclusion!");
        }
        final GomElement configuration = getConfiguration();
        if (configuration instanceof GomCheckable) {
            ((GomCheckable) configuration).verify();
        }
    }

    @Override
    public void validate(final Context context) throws GomValidationError {
        // verify builds the configuration if needed, so _configuration is already set when it is
        // tested below.
        verify();
        if (_configuration instanceof GomCheckable) {
            ((GomCheckable) _configuration).validate(context);
        }
    }

    @Override
    public OptionFactory getOptionFactory() {
        final Map<String, String> expressions = new HashMap<String, String>();

        // A later expression for the same language replaces an earlier one in the map.
        for (final GomLabelExpressions.GomLabelExpression source : getLabels()) {
            expressions.put(source.getLang(), source.getText());
        }
        // The variant chooses the factory class, and the configuration is built here if no earlier
        // call has built it.
        return _variant.getFactory(getConfiguration(), expressions);
    }

    /**
     * Empty configuration. Contains no elements.
     */
    @GomDoc(
            description = "Empty configuration. Contains no elements.",
            since       = "4.2"
    )
    public static final class EmptyConfiguration extends AbstractGomElement {

        private static final long serialVersionUID = 1L;

        @Override
        protected String getDefaultTag() {
            return "EMPTY_CONFIG";
        }
    }

    /** The actual {@link OptionFactory}. */
    private static class OptionFactoryImpl<T> implements OptionFactory {

        /** Identifiers of languages supported here mapped to default labels that should be used for every item of list. */
        private final Map<String, String> _lang2exprSrc;

        private final ItemEvaluator _itemEvaluator;

        private final GomIncludeValueProvider<T> _valueProviderFactory;

        /** Creates a factory from label expressions and a provider for the values. */
        OptionFactoryImpl(final Map<String, String> expressions, final GomIncludeValueProvider<T> valueProviderFactory) {

            this._lang2exprSrc = expressions;

            this._valueProviderFactory = valueProviderFactory;

            // The evaluator is built once from the same expression map, so every label this
            // factory produces comes from these expressions.
            this._itemEvaluator = new ItemEvaluator(_lang2exprSrc);
        }

        @Override
        public Option create(final Object object) throws FactoryException {
            // Inputs are handled in this order: null yields null, existing options pass through,
            // and strings become simple options. Anything else must be an instance of the
            // provider's value type, because Class.cast throws ClassCastException otherwise.
            if (object == null) {
                return null;
            }
            if (object instanceof Option) {
                return (Option) object;
            }
            if (object instanceof String) {
                return SimpleOption.valueOf(object);
            }

            final Class<T> type = _valueProviderFactory.getType();
            return new GenericOption<T>(type.cast(object), this);
        }

        @Override
        public String getPersistence(final Option option) {
            // The stored form is the option's key; for a GenericOption, that is the key the value
            // provider derives from the value.
            return option.getKey();
        }

        @Override
        public OptionModel getOptionModel(final SpecialistsBroker broker,
                                          final Language language,
                                          final boolean release) {
            // Language and release are not used. Each call creates a new adapter, so values are
            // fetched once per option model.
            return new ListOptionModel(new ListOptionAdapter(broker, this));
        }

        GomIncludeValueProvider<T> getValueProviderFactory() {
            return _valueProviderFactory;
        }

        /** Returns label for given value, evaluated from the expressions of this factory; the key serves as fallback. */
        public String getLabel(final String lang, final T value) {
            // The generator asks the value provider for the value's key.
            return _itemEvaluator.evaluate(lang, value, new Generator<String>() {
                @Override
                public String invoke() {
                    return getValueProviderFactory().getKey(value);
                }
            });
        }

    }

    /** Adapter for the configured list. */
    private static class ListOptionAdapter<T> extends AbstractList<Option> {
        private final SpecialistsBroker _broker;
        private final OptionFactoryImpl<T> _optionFactory;
        private List<T> _values;

        ListOptionAdapter(final SpecialistsBroker broker, final OptionFactoryImpl<T> optionFactory) {
            _broker = broker;
            _optionFactory = optionFactory;
        }

        /** @return value list. The result of the provider is cached. */
        private List<T> getValues(final SpecialistsBroker broker) {
            // Fetched on the first get or size call, using the broker given at construction, and
            // kept for the adapter's lifetime; later changes at the provider are not picked up.
            if (_values == null) {
                _values = _optionFactory.getValueProviderFactory().getValues(broker);
            }
            return _values;
        }

        @Override
        public Option get(final int index) {
            final T value = getValues(_broker).get(index);

            // Each access creates a new option through the factory; values of the provider type
            // become GenericOption objects tied to the same factory.
            return _optionFactory.create(value);
        }

        @Override
        public int size() {
            return getValues(_broker).size();
        }
    }

    /** Adapter for custom choice options. */
    private static class GenericOption<T> extends OptionImpl {

        private final OptionFactoryImpl<T> _optionFactory;

        /** {@link OptionImpl}. @param value value to represent. @param optionFactory custom option factory. */
        GenericOption(final T value, final OptionFactoryImpl<T> optionFactory) {
            super(value);
            _optionFactory = optionFactory;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getValue() {
            return (T) super.getValue();
        }

        @Override
        public String getKey() {
            // The key is derived from the wrapped value by the provider, which is also what
            // getPersistence stores.
            return _optionFactory.getValueProviderFactory().getKey(getValue());
        }

        @Override
        public String getLabel(final Language language) {
            // Looks up the label by the language's abbreviation, which is matched against the
            // languages in the expression map.
            return getLabel(language.getAbbreviation());
        }

        @Override
        public String getLabel(final String lang) {
            // Labels are always computed from the factory's expressions, since putLabel below
            // stores nothing.
            return _optionFactory.getLabel(lang, getValue());
        }

        @Override
        public void putLabel(final Language language, final String label) {
            putLabel(language.getAbbreviation(), label);
        }

        @Override
        public void putLabel(final String lang, final String label) {
            // do not support custom labels here
        }

    }

}
