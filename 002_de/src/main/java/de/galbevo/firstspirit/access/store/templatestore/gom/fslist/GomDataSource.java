package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.ListDataFactoryProvider;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.PageDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.ConfigurationException;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabelExpressions;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPolymorphic;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomVariantContractor;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomVariants;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.number.PositiveInteger;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GomDataSource.
 */
public class GomDataSource extends AbstractGomElement implements GomPolymorphic, ListDataFactoryProvider, GomCheckable {
  private static final long serialVersionUID = 1L;

  private static final String TAG = "DATASOURCE";

  private GomElement _gomConfiguration;
  private GomDataSource.DataSourceType _type;
  private GomLabelExpressions _expressions;
  private transient ListDataFactory<?, ?> _factory;

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  /**
   * Checks the type, and that LABEL children are not used with the PAGE type, where labels are
   * unsupported.
   */
  public void validate() throws IllegalStateException {
    final DataSourceType dataSourceType = this.getType();
    if (dataSourceType == null) {
      throw new IllegalStateException("Must provide a data source! Should be one of '" + Arrays.toString(DataSourceType.values()) + "'.");
    }

    // getLabels creates an empty container on demand, so this check never sees null.
    if (this._type == DataSourceType.PAGE && !this.getLabels().isEmpty()) {
      final GomValidationError error = new GomValidationError("Unsupported Tag 'LABEL' for Data source type '" + this.getType().name() + "'.", this, "LABEL");
      error.setErrorCode("fs-resource.fs.access.store.templatestore.gom.GomDataSource_UnsupportedTag");
      error.putContext("tag", "LABEL");
      error.putContext("type", this.getType().name());
      throw error;
    }
  }

  @Override
  public void verify() throws IllegalStateException {
    // Type must be checked first, since getConfiguration fails without a type.
    this.validate();
    ((GomCheckable) getConfiguration()).verify();
  }

  @Override
  public void validate(final Context context) throws GomValidationError {
    try {
      this.validate();
    } catch (IllegalStateException ignore) {
      throw new GomValidationError("Must provide a valid data source! Should be one of '" + Arrays.toString(DataSourceType.values()) + "'.", this, null);
    }

    ((GomCheckable) this.getConfiguration()).validate(context);
  }

  /**
   * Creates a corresponding configuration element if {@link GomDataSource#setType(DataSourceType)} specified.
   *
   * @return a new configuration element with default configuration
   * @throws ConfigurationException no dataSource type set
   */
  public GomElement getConfiguration() throws ConfigurationException {
    // The configuration is built once from the type and then cached; changing the type later drops
    // it so it is rebuilt here.
    if (_gomConfiguration == null) {
      final DataSourceType type = getType();
      if (type == null) {
        final String attribute = "type";
        final ConfigurationException exception = new ConfigurationException(
            "Must provide a value for the 'type' attribute.",
            "fs-resource.fs.access.store.templatestore.gom.GomParser_MissingMixinType");
        exception.setDetail(attribute);
        exception.putContext("attribute", attribute);
        exception.putContext("tag", getGomElementTag());
        throw exception;
      }
      // Each type builds its own configuration class, which its newFactory later casts back.
      _gomConfiguration = type.buildGomConfiguration();
    }
    return _gomConfiguration;
  }

  @GomVariants(DataSourceType.class)
  @Override
  public List<GomElement> getMixins() {
    return Collections.singletonList(getConfiguration());
  }

  /**
   * Returns the 'concrete' configuration with intermediate {@link CommonConfiguration}.<br />
   * This enables the access to more specific properties.
   *
   * @param type of the current configuration. The type must be a sub-type of {@link CommonConfiguration}
   * @return the concrete configuration
   * @throws IllegalArgumentException if type is not valid (from respect of {@link DataSourceType} for {@link #getType()}
   */
  public <T extends CommonConfiguration<?>> T configurationForType(final Class<T> type) throws IllegalArgumentException {
    final GomElement instance = getConfiguration();
    // Allows supertypes such as CommonConfiguration as well as the exact configuration class.
    if (type.isAssignableFrom(instance.getClass())) {
      return type.cast(instance);
    }
    throw new IllegalArgumentException("Type '" + type +
        "' not valid for current data source configuration '" + getType().name() +
        "'! Should be one of '" + Arrays.toString(DataSourceType.values()) + "'.");
  }

  @Override
  public ListDataFactory<?, ?> newDataFactory() {
    final Map<String, String> expressions = new HashMap<>();
    final GomLabelExpressions labels = this.getLabels();
    // Builds a language-to-expression map; a later label with the same language replaces an
    // earlier one.
    if (labels != null) {
      for (final GomLabelExpressions.GomLabelExpression source : labels) {
        expressions.put(source.getLang(), source.getText());
      }
    }
    return this.getType().newFactory(this.getConfiguration(), expressions);
  }

  /**
   * Return data factory for this source. Gom element must not be modified after calling this method!
   *
   * @return data factory to create producer from
   *
   * @see DataSourceType#newFactory(GomElement, Map)
   */
  @Override
  public ListDataFactory<?, ?> getDataFactory() {
    // The factory is cached and not serialized; only setType clears it, so later edits to labels
    // or configuration are not picked up.
    if (_factory == null) {
      _factory = newDataFactory();
    }
    return _factory;
  }

  public PositiveInteger getMaxEntries() {
    // Works for every type whose configuration extends CommonConfiguration; otherwise
    // configurationForType throws IllegalArgumentException.
    return configurationForType(CommonConfiguration.class).getMaxEntries();
  }

  public void setMaxEntries(PositiveInteger maxEntries) {
    configurationForType(CommonConfiguration.class).setMaxEntries(maxEntries);
  }

  /**
   * The data source type.
   *
   * @return type of datasource
   */
  @GomDoc(
      description = "Data source type definition.",
      since = "4.2.403"
  )
  @Mandatory
  public DataSourceType getType() {
    return _type;
  }

  /**
   * Set the type of data source
   *
   * @param value The value.
   */
  public void setType(final DataSourceType value) {
    if (value != _type) {
      _gomConfiguration = null;
    }
    _type = value;
    // Drops the cached factory so the next request uses the new type.
    _factory = null;
  }

  /**
   * The label generation expressions per language.
   *
   * @return the container
   */
  @GomDoc(
      description = "Language-dependent expressions for producing labels.",
      since = "4.2.403"
  )
  public GomLabelExpressions getLabels() {
    if (_expressions == null) {
      _expressions = new GomLabelExpressions();
    }
    return _expressions;
  }

  /**
   * Creates pre-configured provider for given portlet instance configuration.
   *
   * @param broker              {@link SpecialistsBroker}
   * @param portletConfigSource portlet instance providing this type
   *
   * @return data producer of this list
   *
   * @see FormDataProducer
   */
  public FormDataProducer getFormDataProducer(final SpecialistsBroker broker, final GomFsList portletConfigSource) {
    return getDataFactory().getProducer(broker, portletConfigSource);
  }

  @GomDoc(
      description = "Supported data source types.",
      since = "4.2.403"
  )
  public static enum DataSourceType implements GomVariantContractor {

    /**
     * If you want to use the contentStore (e. g.) to get data.
     */
    @GomDoc(
        description = "Database source type. To use with Content-Store data.",
        since = "4.2.403"
    )
    DATABASE {
      @Override
      protected ContentDataFactory newFactory(final GomElement configuration, final Map<String, String> expressions) {
        // The cast relies on buildGomConfiguration of this constant having created the matching
        // configuration class.
        final ContentDataFactory.ContentDataConfiguration dbConfiguration = (ContentDataFactory.ContentDataConfiguration) configuration;
        return new ContentDataFactory(dbConfiguration, expressions);
      }

      @Override
      protected GomElement buildGomConfiguration() {
        return new ContentDataFactory.ContentDataConfiguration();
      }

      @Override
      public boolean isReference() {
        return true;
      }
    },

    /**
     * If you want to use a static list of items.
     */
    @GomDoc(
        description = "Inline source type. To use with link- or section-templates as templates source.",
        since = "4.2.403"
    )
    INLINE {
      @Override
      protected TemplateDataFactory newFactory(final GomElement configuration, final Map<String, String> expressions) {
        final TemplateDataFactory.TemplateDataConfiguration config = (TemplateDataFactory.TemplateDataConfiguration) configuration;
        return new TemplateDataFactory(config, expressions);
      }

      @Override
      protected GomElement buildGomConfiguration() {
        return new TemplateDataFactory.TemplateDataConfiguration();
      }

      @Override
      public boolean isReference() {
        return false;
      }
    },

    /**
     * If you want to use a static list of items on page inclusion
     */
    @GomDoc(
        description = "Inline source type. To use with link- or section-Templates.",
        since = "4.2.403"
    )
    PAGE {
      @Override
      protected PageDataFactory newFactory(final GomElement configuration, final Map<String, String> expressions) {
        final PageDataFactory.PageDataConfiguration config = (PageDataFactory.PageDataConfiguration) configuration;
        return new PageDataFactory(config, expressions);
      }

      @Override
      protected GomElement buildGomConfiguration() {
        return new PageDataFactory.PageDataConfiguration();
      }

      @Override
      public boolean isReference() {
        return false;
      }
    },

    @GomDoc(
        description = "Service based source.",
        since = "4.2.403"
    )
    SERVICE {
      @Override
      protected ExternalListDataFactory newFactory(final GomElement configuration, final Map<String, String> expressions) {
        final ExternalListDataFactory.ExternalListDataConfiguration listDataConfiguration = (ExternalListDataFactory.ExternalListDataConfiguration) configuration;
        return new ExternalListDataFactory(listDataConfiguration, expressions);
      }

      @Override
      protected GomElement buildGomConfiguration() {
        return new ExternalListDataFactory.ExternalListDataConfiguration();
      }

      @Override
      public boolean isReference() {
        return true;
      }
    },
    ;

    protected abstract ListDataFactory<?, ?> newFactory(GomElement configuration, Map<String, String> expressions);

    protected abstract GomElement buildGomConfiguration();

    /**
     * Whether this source type references persistent elements in FirstSpirit, e.g. pages or content.
     *
     * @return {@code true} if the source type references persistent elements.
     */
    protected abstract boolean isReference();

    /**
     * One fresh default configuration per type, in enum order through the EnumMap.
     */
    static public Map<DataSourceType, List<GomElement>> variants() {
      Map<DataSourceType, List<GomElement>> sources = new EnumMap<>(DataSourceType.class);
      for (final DataSourceType sourceType : DataSourceType.values()) {
        sources.put(sourceType, Collections.singletonList(sourceType.buildGomConfiguration()));
      }
      return sources;
    }
  }
}
