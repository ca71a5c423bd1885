package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.editor.value.EmptyNotAllowedException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.DatasetProvider;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.access.editor.EntityMappingProvider;
import de.galbevo.firstspirit.client.access.editor.MetadataProcessorProvider;
import de.galbevo.firstspirit.client.access.editor.ValueProcessor;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.EntityMapping;
import de.galbevo.firstspirit.common.EntityGidEntry;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SetAware;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.contentstore.metadata.FolderNode;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.ValueViolationException;
import de.galbevo.or.impl.EntityImpl;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.JsonValue;
import de.galbevo.or.impl.schema.XMLValue;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.SimpleAttribute;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Provides utility functions for store operations with {@link Content2 Content2} and {@link Dataset Dataset} objects.
 */
public final class ContentUtil {

  private static final Class<?> LOGGER = ContentUtil.class;

  private static final Filter<Content2> DEFAULT_CONTENT_PERMISSION_FILTER = new Filter<Content2>() {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean accept(final Content2 element) {
      return !element.isPermissionSupported() || element.getPermission().canRead();
    }
  };
  private static final EntityTransformer DEFAULT_ENTITY_TRANSFORMER = new DefaultEntityTransformer();
  private static final ValueProcessor DEFAULT_ATTRIBUTE_PROCESSOR = new ValueProcessor() {
    @Override
    public Object onAfterRead(final Language language, final Object value) {
      if (value instanceof AccessEditorHolder) {
        // Defaults to an empty <LANG>-element with attribute id set to the given language
        // in case there is no data element for it.
        final String languageKey = language.getAbbreviation();
        final Element element = ((AccessEditorHolder) value).getDataElement(languageKey);
        if (element == null) {
          return XmlUtilities.nparse("<LANG id=\"" + languageKey + "\"/>").getDocumentElement();
        }
        return element;
      }
      return value;
    }

    @Override
    public void onAfterWrite(final Language language, final Object value) {
    }
  };

  /**
   * Checks if a store table is read-only.
   *
   * @param template the TableTemplate to check
   * @return true if the table is read-only, otherwise false.
   */
  public static boolean isReadOnly(final TableTemplate template) {
    final Schema schema = template.getSchema();
    final Session session = schema.getSession();
    return schema.isReadOnly() || session.isReadOnly() || session.isRelease();
  }

  static Data fetchData(final SpecialistsBroker broker,
                        final TableTemplate template,
                        final Entity entity,
                        final boolean isRelease) {
    final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
    final Collection<Language> languages = languageAgent.getProjectLanguages(false).values();
    final List<Language> masterLanguage = Collections.singletonList(languageAgent.getMasterLanguage());
    final GomEditorProvider guiProvider = template.getGomProvider();
    return new DataImpl(guiProvider, isRelease) {
      @Override
      public synchronized DataValue get(final String name) {
        DataValue dataValue = super.get(name);
        if (dataValue != null) {
          return dataValue;
        }
        final TableTemplate.Mapping mapping = getMapping(name);
        if (mapping == null) {
          return null;
        }
        dataValue = create(mapping.getName(), null, broker);
        final EditorValue<?> editor = dataValue.getEditor();

        EntityTransformer entityTransformer = DEFAULT_ENTITY_TRANSFORMER;
        if (editor instanceof EntityMappingProvider) {
          final EntityMapping entityMapping = ((EntityMappingProvider) editor).getEntityMapping();
          if (entityMapping != null) {
            entityTransformer = new EntityMappingTransformer(entityMapping);
          }
        }

        final GomFormElement form = Objects.requireNonNull(editor.getForm());
        // check if editor requires custom attribute processor
        ValueProcessor valueProcessor = DEFAULT_ATTRIBUTE_PROCESSOR;
        if (form instanceof OptionFactoryProvider) {
          valueProcessor = new OptionValueProcessor(((OptionFactoryProvider) form).getOptionFactory());
        }

        // fetch entity metadata
        final EntityMetaData entityMetaData = getMetaData(entity);

        final boolean useLanguages = form.usesLanguages();
        for (Language language : useLanguages ? languages : masterLanguage) {
          ValueProcessor languageSpecificValueProcessor = appendMetaDataProcessor(valueProcessor, mapping, editor, language, entityMetaData);
          try {
            editor.assimilate(language, determineValue(entity, mapping, languageSpecificValueProcessor, entityTransformer, useLanguages, language));
          } catch (EmptyNotAllowedException e) {
            // skip if no value set
          } catch (InvalidValueException e) {
            Logging.logWarning("Failed fetching data for '" + form.name() + "': " + e.getMessage(), LOGGER);
          }
        }
        add(dataValue);
        return dataValue;
      }

      @Override
      protected synchronized Map<String, DataValue> getValues() {
        for (final TableTemplate.Mapping mapping : template.getMappings()) {
          get(mapping.getName());
        }
        return super.getValues();
      }

      TableTemplate.Mapping getMapping(final String name) {
        return ContentUtil.getMapping(template, name);
      }
    };
  }

  /**
   * Looks the entity with the given gid up: through the gid registry first, then by its gid in the
   * schema's data. An entity found only there is entered into the gid registry again.
   *
   * @param broker the broker of the caller
   * @param schema the schema, may be {@code null}
   * @param entityTypeName the name of the entity type
   * @param release whether the release state is wanted
   * @param gid the gid of the entity
   * @return the entity, or {@code null} if there is none
   */
  public static Entity findEntityAndRepairGidRegistry(final SpecialistsBroker broker, final Schema schema, final String entityTypeName, final boolean release, final UUID gid) {
    if (schema == null || gid == null) {
      return null;
    }
    final Session session = schema.getSession(release);
    final EntityType entityType = session.getSchema().getEntityType(entityTypeName);
    if (entityType == null) {
      return null;
    }
    final UserServiceImpl userService = (UserServiceImpl) schema.getStore().getUserService();
    final GidRegistry gidRegistry = new GidRegistry(userService.getManagerProvider().getManager(RegistryManager.class),
        schema.getProject().getId(), userService.getConnection().getSessionId());
    final EntityGidEntry entry = gidRegistry.getEntityGidEntry(gid);
    Entity entity = entry != null ? session.find(entityType.getName(), entry.getEntityId()) : null;
    if (entity == null) {
      entity = session.find(entityType, gid);
      if (entity != null) {
        final Object fsId = entity.getIdentifier().getValue(((de.galbevo.or.impl.schema.SchemaImpl) session.getSchema()).getFSID());
        if (fsId instanceof Number) {
          try {
            gidRegistry.setGidEntry(new EntityGidEntry(gid, schema.getId(), entityType.getTable().getName(), ((Number) fsId).longValue()));
          } catch (final RuntimeException e) {
            Logging.logWarning("could not repair gid registry entry for entity '" + gid + "': " + e, LOGGER);
          }
        }
      }
    }
    return entity;
  }

  private static ValueProcessor appendMetaDataProcessor(final ValueProcessor converter, final TableTemplate.Mapping mapping, final EditorValue<?> editor, final Language language, final EntityMetaData entityMetaData) {
    if (entityMetaData != null && editor instanceof MetadataProcessorProvider) {
      final String[] attributeReference = mapping.getAttributeReference(language.getAbbreviation());
      if (attributeReference == null) {
        Logging.logError("attribute '" + mapping.getName() + "' has no mapping!", LOGGER);
      } else {
        final FolderNode folder = entityMetaData.getFolder(attributeReference[0]);
        final ValueProcessor processor = ((MetadataProcessorProvider) editor).getMetadataProcessor(folder);
        if (processor != null) {
          return new ChainedValueProcessor(converter, processor);
        }
      }
    }
    return converter;
  }

  private static TableTemplate.Mapping getMapping(final TableTemplate template, final String name) {
    for (final TableTemplate.Mapping mapping : template.getMappings()) {
      if (name.equals(mapping.getName())) {
        return mapping;
      }
    }
    return null;
  }

  private static Object determineValue(final Entity entity, final TableTemplate.Mapping mapping, final ValueProcessor hook, final EntityTransformer entityTransformer, final boolean useLanguages, final Language language) {
    Object attribute = getValue(entity, mapping.getAttributeReference(language.getAbbreviation()));
    final Language conversionLanguage = getConversionLanguage(useLanguages, language);
    Object value = hook.onAfterRead(conversionLanguage, attribute);
    if (value instanceof List) {
      final List<?> list = (List<?>) value;
      if (!list.isEmpty() && list.get(0) instanceof Entity) {
        value = new EntityTransformingLazyList(entityTransformer, (List<Entity>) list);
      }
    } else if (value instanceof Entity) {
      value = entityTransformer.fromEntity((Entity) value);
    }
    return value;
  }

  /**
   * for data object without language specific values we set a default language.
   *
   * @param useLanguages determines of value is language specific
   * @param language     the current loop language
   * @return a Language either parameter language or a default language
   */
  private static Language getConversionLanguage(final boolean useLanguages, final Language language) {
    return useLanguages ? language : EditorValue.SOLE_LANGUAGE;
  }

  /**
   * Retrieves a table template data object.
   *
   * @param userService the user service to use
   * @param template    the table template to fetch the data from
   * @param entity      the entity for which data should be fetched
   * @param isRelease   whether to use the release-stores or not
   * @return the data object that is being retrieved
   */
  public static Data nFetchData(final UserService userService,
                                final TableTemplate template,
                                final Entity entity,
                                final boolean isRelease) {
    return fetchData(UserServiceDelegatingSpecialistsBroker.from(userService), template, entity, isRelease);
  }

  /**
   * Stores a table template data object.
   *
   * @param userService the user service to use
   * @param template    the table template for which the data is used
   * @param entity      the entity storing the data
   * @param data        the data object to be stored
   */
  static void nStoreData(final UserService userService,
                         final TableTemplate template,
                         final Entity entity,
                         final Data data) {
    storeData(UserServiceDelegatingSpecialistsBroker.from(userService), template, entity, data);
  }

  private static void storeData(final SpecialistsBroker specialistsBroker,
                                final TableTemplate tableTemplate,
                                final Entity entity,
                                final Data data) {
    final Map<String, Language> languages = specialistsBroker.requireSpecialist(LanguageAgent.TYPE).getProjectLanguages(false);
    storeData(tableTemplate, entity, data, languages.values());
  }

  /**
   * storeData fills the values of a {@link Entity table entity} with data extracted from a table template.
   *
   * @param template  the table template the data is based on
   * @param entity    the entity to store data into
   * @param data      the data that should be stored
   * @param languages the language that should be stored.
   */
  public static void storeData(final TableTemplate template,
                               final Entity entity,
                               final Data data,
                               final Iterable<Language> languages) {
    final Session session = entity.getSession();
    EntityMetaData entityMetaData = getMetaData(entity);
    for (final TableTemplate.Mapping mapping : template.getMappings()) {
      final DataValue dataValue = data.get(mapping.getName());
      storeDataValue(entity, languages, session, mapping, dataValue, entityMetaData);
    }
    setMetaData(entity, entityMetaData);
  }

  private static void storeDataValue(final Entity entity, final Iterable<Language> languages, final Session session, final TableTemplate.Mapping mapping, final DataValue dataValue, final EntityMetaData entityMetaData) {
    if (dataValue == null) {
      throw new NullPointerException("data value not found for '" + mapping.getName() + '\'');
    }
    final EditorValue<?> editor = dataValue.getEditor();

    EntityTransformer entityTransformer = DEFAULT_ENTITY_TRANSFORMER;
    if (editor instanceof EntityMappingProvider) {
      final EntityMapping entityMapping = ((EntityMappingProvider) editor).getEntityMapping();
      if (entityMapping != null) {
        entityTransformer = new EntityMappingTransformer(entityMapping);
      }
    }
    for (Language language : languages) {
      final String lang = language.getAbbreviation();
      final String[] attributeReference = mapping.getAttributeReference(lang);
      if (attributeReference == null || attributeReference.length != 1 || attributeReference[0] == null) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("Editor '" + mapping.getName() + "' incorrectly mapped to '" + StringUtil.toString(attributeReference) + "'!", LOGGER);
        }
        continue;
      }
      final String name = attributeReference[0];
      final Attribute<?> attribute = mapping.getEntityType().getAttribute(name);
      if (attribute == null) {
        if (Logging.isDebugEnabled(LOGGER)) {
          Logging.logDebug("no column for attribute '" + name + "' in language " + lang, LOGGER);
        }
      } else if (attribute instanceof ComposedAttribute) {
        final ComposedAttribute<?> reference = (ComposedAttribute<?>) attribute;
        if (Collection.class.isAssignableFrom(editor.getValueType())) {
          final Collection<?> values = (Collection<?>) editor.get(language);
          if (values == null) {
            throw new NullPointerException("attribute " + entity.getEntityType().getName() + '.' + reference.getName() + " is null");
          }
          final List<Entity> targets = determineTargets(session, reference.getTargetType(), values, entityTransformer);
          setRelations(entity, name, targets);
          updateEntityMetaData(editor, language, name, targets, entityMetaData);
        } else {
          final Entity target = entityTransformer.toEntity(session, reference.getTargetType(), editor.get(language));
          entity.setValue(attribute.getName(), target);
          updateEntityMetaData(editor, language, name, target, entityMetaData);
        }
      } else {
        final Object value;
        if (AccessEditorHolder.class.isAssignableFrom(attribute.getType())) {
          value = AccessEditorHolder.WRAPPER.wrapXml(editor, language);
        } else {
          value = editor.isSet(language) ? editor.get(language) : null;
        }
        setValue(entity, mapping.getAttributeReference(language.getAbbreviation()), Conversion.convert((SimpleAttribute<?>) attribute, value));
        updateEntityMetaData(editor, language, name, value, entityMetaData);
      }
    }
  }

  private static void updateEntityMetaData(final EditorValue<?> editor, final Language language, final String name, final Object value, final EntityMetaData entityMetaData) {
    if (entityMetaData != null && editor instanceof MetadataProcessorProvider) {
      final FolderNode folderNode = entityMetaData.getFolder(name);
      final ValueProcessor processor = ((MetadataProcessorProvider) editor).getMetadataProcessor(folderNode);
      if (processor != null) {
        processor.onAfterWrite(language, value);
        try {
          entityMetaData.putFolder(name, folderNode);
        } catch (final RuntimeException e) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Failed storing entity meta data: " + e.getMessage(), LOGGER);
          }
        }
      }
    }
  }

  private static void setRelations(final Entity entity, final String attributeName, final List<Entity> newTargets) {
    final List<Entity> targetList = entity.getList(attributeName);
    boolean changed = targetList.retainAll(newTargets);
    for (final Entity target : newTargets) {
      if (!targetList.contains(target)) {
        targetList.add(target);
        changed = true;
      }
    }
    if (changed && entity instanceof EntityImpl) {
      ((EntityImpl) entity).forceChanged();
    }
  }

  private static List<Entity> determineTargets(final Session session, final EntityType targetEntityType, final Collection<?> values, final EntityTransformer entityTransformer) {
    final List<Entity> targets = new ArrayList<>();
    for (final Object value : values) {
      final Entity target = entityTransformer.toEntity(session, targetEntityType, value);
      if (target != null) {
        targets.add(target);
      }
    }
    return targets;
  }

  private static Entity getInSession(final Entity entity, final Session session) {
    if (entity == null) {
      return null;
    }
    if (session.equals(entity.getSession())) {
      return entity;
    }

    final KeyValue keyValue = entity.getKeyValue();
    if (keyValue != null) {
      final Entity target = session.find(keyValue);
      if (target != null) {
        return target;
      }
    }

    Logging.logWarning("Could not find entity. " +
        "Either the session of the entity does not match or it is not persistent: " + entity, LOGGER);
    return null;
  }

  private static Object getValue(final Object from, final String attribute) {
    if (attribute != null && from instanceof Entity) {
      return ((Entity) from).getValue(attribute);
    }
    return null;
  }

  private static Object getValue(Object from, final String[] attributeChain) {
    if (attributeChain == null || attributeChain.length == 0) {
      return null;
    }
    for (final String attr : attributeChain) {
      if (from == null) {
        return null;
      }
      from = getValue(from, attr);
    }
    return from;
  }

  private static void setValue(Entity entity, final String[] attributeChain, final Object value) {
    if (attributeChain == null || attributeChain.length == 0) {
      return;
    }
    int i = 0;
    for (; i < attributeChain.length - 1 && entity != null; entity = (Entity) entity.getValue(attributeChain[i]), i++) {
    }
    if (entity == null) {
      return;
    }
    final String attributeName = attributeChain[attributeChain.length - 1];
    @SuppressWarnings("unchecked") Object val = value;
    if (val == null) {
      final Attribute<?> attr = entity.getEntityType().getAttribute(attributeName);
      if (attr instanceof SimpleAttribute<?> && attr.isValid(null)) {
        val = ((SimpleAttribute<?>) attr).getDefaultValue();
      }
    }
    entity.setValue(attributeName, val);
  }

  /**
   * <p>determineEditValue.</p>
   *
   * @param object a {@link java.lang.Object} object.
   * @return a {@link java.lang.Object} object.
   */
  public static Object determineEditValue(final Object object) {
    final Object value;
    if (object instanceof Entity) {
      Entity entity = (Entity) object;
      value = encodeKey(entity.getKeyValue().getValues().toArray());
    } else if (object instanceof List) {
      final List<Entity> list = (List<Entity>) object;
      final List<Object> keys = new ArrayList<>();
      for (final Entity entity : list) {
        keys.add(encodeKey(entity.getKeyValue().getValues().toArray()));
      }
      value = keys;
    } else {
      value = object;
    }
    return value;
  }

  private static Object[] determineKeyValue(final Key primaryKey, final Object object) {
    return decodeKey(object, primaryKey);
  }

  /**
   * Encodes an array of values into a single string.
   *
   * @param values Array of objects to encode into string
   * @return A string representing the encoded values
   * @see #decodeKey(Object, Key)
   */
  public static String encodeKey(final Object[] values) {
    if (values.length == 1) {
      return String.valueOf(values[0]);
    } else {
      final StringBuilder builder = new StringBuilder();
      for (Object key : values) {
        if (builder.length() > 0) {
          builder.append("");
        }
        String encoded = String.valueOf(key);
        encoded = StringUtil.replaceAll(encoded, new char[]{}, new String[]{""});
        builder.append(encoded);
      }
      return builder.toString();
    }
  }

  /**
   * Decodes an encoded string back into an array of values using the given key.
   *
   * @param encodedKey Encoded string as returned by a previous call to
   *                   {@link #encodeKey(Object[])}
   * @param primaryKey The primary key to use
   * @return The decoded array of values
   * @see #encodeKey(Object[])
   */
  public static Object[] decodeKey(final Object encodedKey, final Key primaryKey) {
    if (primaryKey == null) {
      return null;
    }

    final List<SimpleAttribute<?>> attribute = primaryKey.getAttributes();
    if (attribute == null) {
      return null;
    }

    if (attribute.size() == 1) {
      try {
        return new Object[]{Conversion.convert(attribute.get(0), encodedKey)};
      } catch (final ValueViolationException e) {
        Logging.logError(e.getMessage(), e, LOGGER, false);
        return null;
      }
    } else if (encodedKey instanceof String) {
      final StringTokenizer tokenizer = new StringTokenizer((String) encodedKey, "");
      final Object[] values = new Object[attribute.size()];
      for (int i = 0; i < values.length && tokenizer.hasMoreTokens(); i++) {
        String key = tokenizer.nextToken();
        key = StringUtil.replaceInString(key, "", "");
        try {
          values[i] = Conversion.convert(attribute.get(i), key);
        } catch (final ValueViolationException e) {
          Logging.logError(e.getMessage(), e, LOGGER, false);
          return null;
        }
      }
      return values;
    }
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  /**
   * Finds all content elements with the given reference uid.
   *
   * @param store     the store to the element
   * @param reference the reference uid
   * @return an listable with all matching elements
   */
  public static Listable<Content2> findAllContent(final Store store, final String reference) {
    if (store == null) {
      throw new NullPointerException("store is null");
    }
    if (reference == null) {
      throw new NullPointerException("reference is null");
    }

    final de.galbevo.common.TypedFilter<Content2> typedFilter = new de.galbevo.common.TypedFilter<Content2>(Content2.class) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean accept(final Content2 element) {
        try {
          return (!element.isPermissionSupported() || element.getPermission().canSee() && element.getPermission().canRead())
              && reference.equals(element.getTemplate().getUid());
        } catch (RuntimeException e) {
          Logging.logError("error iterating content2 nodes (skipping current node " + AccessImplUtil.getElementLogString(element) + ')', e, LOGGER);
          return false;
        }
      }
    };
    return store.getChildren(typedFilter, true);
  }

  static EntityMetaData getMetaData(final Entity entity) {
    if (entity.containsKey("FS_META_DATA")) {
      final JsonValue json = (JsonValue) entity.getValue("FS_META_DATA");
      return new EntityMetaData(json == null ? "{}" : json.getJson());
    }
    return null;
  }

  static void setMetaData(final Entity entity, final EntityMetaData entityMetaData) {
    if (entityMetaData != null && entity.containsKey("FS_META_DATA")) {
      entityMetaData.cleanUp(entity);
      final String jsonText = entityMetaData.toString();
      if (!jsonText.equals(entityMetaData.getOriginal())) {
        final JsonValue json = new JsonValue(jsonText);
        entity.setValue("FS_META_DATA", json);
      }
    }
  }

  /**
   * Searches within the passed store for a {@link de.galbevo.firstspirit.access.store.contentstore.Content2 Content2} node instance with specified template id.
   *
   * @param storeElement the store element in which the content should be searched
   * @param templateId   a template id, for which the content node should be searched
   * @return the content node found matching the specified template id, otherwise null;
   */
  public static Content2 findContent(final StoreElement storeElement, final long templateId) {
    return findContent(storeElement, content -> content.getTemplate().getId() == templateId);
  }

  /**
   * search within the passed store for a {@link de.galbevo.firstspirit.access.store.contentstore.Content2 Content2} node
   * instance that result the specified filter condition in the callBack call.
   *
   * @param store          the store element in which the content should be searched
   * @param filterCallBack the condition a readable content node has to fulfil
   * @return the first content node that passed the callBack filter, otherwise null;
   */
  private static Content2 findContent(final StoreElement store, final UnaryFunction<Boolean, Content2> filterCallBack) {
     for (Content2 content : store.getChildren(Content2.class, true)) {
      final boolean canRead = !content.isPermissionSupported() || content.getPermission().canRead();
      if (canRead && filterCallBack.invoke(content)) {
        return content;
      }
    }
    return null;
  }

  private ContentUtil() {
  }

  /**
   * Copies all writable values from <code>source</code> into <code>target</code>.
   *
   * @param session the session the target is created for
   * @param source  the source entity to copy values from
   * @param target  the target entity to copy values to; may not be <code>null</code>
   */
  public static void copy(final Session session, final Entity source, final Entity target) {
    final EntityType entityType = target.getEntityType();
    final Collection<? extends Attribute<?>> attributes = entityType.getAttributes();

    try {
      for (final Attribute<?> attribute : attributes) {
        if (attribute.isReadOnly() || attribute.isKey()) {
          continue; // skip attribute
        }

        if (attribute instanceof SimpleAttribute) {
          Object value = source.getValue(attribute);
          //adjust values
          if (value instanceof Color) {
            value = new Color(((Color) value).getRGB(), true);
          } else if (value instanceof XMLValue) {
            value = ((XMLValue) value).clone();
          } else if (value instanceof JsonValue) {
            value = ((JsonValue) value).clone();
          } else if (value instanceof Date) {
            value = ((Date) value).clone();
          }
          target.setValue(attribute.getName(), value);
        } else if (attribute instanceof EntityAttribute) {
          final EntityAttribute entityAttribute = (EntityAttribute) attribute;

          if (!entityAttribute.isMainAttribute()) {
            Entity child = source.getValue(entityAttribute);
            if (child != null) {
              final KeyValue keyValue = child.getKeyValue();
              assert keyValue != null;

              final Entity targetValue = target.getValue(entityAttribute);
              if (targetValue == null || !keyValue.equals(targetValue.getKeyValue())) {
                // retrieve entity from session
                child = session.find(keyValue);
                target.setValue(entityAttribute, child);
              }
            } else {
              target.setValue(entityAttribute, null);
            }
          }
        } else if (attribute instanceof AggregateAttribute) {
          final AggregateAttribute aggregateAttribute = (AggregateAttribute) attribute;

          final PersistentList children = target.getValue(aggregateAttribute);
          assert children != null;

          final List<KeyValue> keyValues = getKeyValues(children);
          final PersistentList selectedChildren = source.getValue(aggregateAttribute);
          final List<KeyValue> selectedKeyValues = getKeyValues(selectedChildren);

          // remove from the end so that the positions of the remaining children stay valid
          for (int i = keyValues.size() - 1; i >= 0; i--) {
            final KeyValue keyValue = keyValues.get(i);
            if (!selectedKeyValues.contains(keyValue)) {
              children.remove(i);
            }
          }

          for (final KeyValue keyValue : selectedKeyValues) {
            if (!keyValues.contains(keyValue)) {
              final Entity temp = session.find(keyValue);
              if (temp != null) {
                children.add(temp);
              }
            }
          }
        }
      }
    } catch (CloneNotSupportedException exc) {
      throw new ORException(exc);
    }
  }

  private static List<KeyValue> getKeyValues(final PersistentList entities) {
    if (entities == null || entities.isEmpty()) {
      return Collections.emptyList();
    } else {
      final List<KeyValue> keyValues = new ArrayList<>(entities.size());
      for (final Entity entity : entities) {
        keyValues.add(entity.getKeyValue());
      }
      return keyValues;
    }
  }

  /**
   * Returns the technical id of a given {@link Entity} instance.
   *
   * @param entity the entity whose technical id is requested; may be null
   * @return the technical id if the given entity is not null and has a single key value of type {@link Integer} or {@link Long}, otherwise -1.
   */
  public static long getTechnicalId(final Entity entity) {
    if (entity != null) {
      final KeyValue keyValue = entity.getKeyValue();
      if (keyValue != null && keyValue.size() == 1) {
        final Object primaryKey = keyValue.getValue(0);
        if (primaryKey instanceof Integer || primaryKey instanceof Long) {
          return ((Number) primaryKey).longValue();
        }
      }
    }
    return -1;
  }

  /**
   * Retrieves the index term for a given entity (formed by schema and technical id).
   * If no entity is provided, it returns null.
   *
   * @param entity the entity to build the index term for; may be null
   * @return concatenated schema name and technical id returned by {@link ContentUtil#getTechnicalId(Entity)} of the entity.
   */
  public static String getIndexTerm(final Entity entity) {
    if (entity == null) {
      return null;
    }
    return entity.getSession().getSchema().getName() + '#' + getTechnicalId(entity);
  }

  /**
   * Determines the dataset provider for the given node.
   */
  public static DatasetProvider determineDatasetProvider(final UserService userService,
                                                         final IDProvider node,
                                                         final Long templateId,
                                                         final boolean isRelease) {
    if (node instanceof PageRef) {
      final PageRef pageRef = (PageRef) node;
      final Content2Params content2Params = pageRef.getContent2Params();
      if (content2Params == null) {
        return null;
      }
      return determineDatasetProvider(userService, templateId, isRelease, content2Params.getTableTemplate());
    } else if (node instanceof DatasetProvider) {
      return (DatasetProvider) node;
    } else if (node instanceof Content2Section) {
      return determineDatasetProvider(userService, templateId, isRelease, ((Content2Section) node).getTableTemplate());
    }
    return null;
  }


  private static DatasetProvider determineDatasetProvider(final UserService userService, final Long templateId, final boolean isRelease, final TableTemplate fallback) {
    TableTemplate template = null;
    if (templateId != null) {
      template = userService.getTemplateStore().getSchemes().getTableTemplate(templateId);
    }
    if (templateId == null) {
      template = fallback;
    }
    if (template == null) {
      return null;
    }
    final Content2 content2 = findContent(userService.getStore(Store.Type.CONTENTSTORE, isRelease), template.getId());
    if (content2 != null) {
      return content2;
    }
    return template;
  }

  /**
   * Finds the best {@link Content2} object to use from the specified content-store that matches the specified
   * entity and template uid.
   * <p>
   * {@link Content2} objects without a query take preference; among them the one whose template has the most mappings
   * is used. Otherwise, the first {@link Content2} object (most mappings first) whose query passes for the entity is used.
   *
   * @param entity       the entity to match with the {@link Content2} / {@link TableTemplate} / {@link Select} objects.
   * @param language        the language to use to generate the {@link Select} statement.
   * @param templateUid  the uid of the template to use when filtering the {@link Content2} objects.
   * @param contentStore the CONTENT store to use when obtaining the {@link Content2} objects.
   * @return the {@link Content2} object to use to match the entity (see {@link #findBestContent(long, Language, Store, Filter,
   * Filter)}).
   */
  public static Content2 findBestContent(final Entity entity, final Language language, final String templateUid, final Store contentStore) {
    return findBestContent(getTechnicalId(entity), language, contentStore, new TemplateUidFilter(templateUid), DEFAULT_CONTENT_PERMISSION_FILTER);
  }

  /**
   * Finds the best {@link Content2} object to use from the specified content-store that matches the specified
   * entity ID and template uid.
   * <p>
   * {@link Content2} objects without a query take preference; among them the one whose template has the most mappings
   * is used. Otherwise, the first {@link Content2} object (most mappings first) whose query passes for the entity is used.
   *
   * @param entityId      the id of the entity to match with the {@link Content2} / {@link TableTemplate} / {@link Select} objects.
   * @param language         the language to use to generate the {@link Select} statement.
   * @param templateUid   the uid of the template to use when filtering the {@link Content2} objects.
   * @param contentStore  the CONTENT store to use when obtaining the {@link Content2} objects.
   * @param contentFilter the filter to use to filter the {@link Content2} object children of the content store.
   * @return the {@link Content2} object to use to match the entity (see {@link #findBestContent(long, Language, Store, Filter,
   * Filter)}).
   */
  public static Content2 findBestContent(final long entityId, final Language language, final String templateUid, final Store contentStore, final Filter<Content2> contentFilter) {
    return findBestContent(entityId, language, contentStore, new TemplateUidFilter(templateUid), contentFilter);
  }

  /**
   * Finds the best {@link Content2} object to use from the specified content-store that matches the specified
   * entity and template filter.
   * <p>
   * {@link Content2} objects without a query take preference; among them the one whose template has the most mappings
   * is used. Otherwise, the first {@link Content2} object (most mappings first) whose query passes for the entity is used.
   *
   * @param entity       the entity to match with the {@link Content2} / {@link TableTemplate} / {@link Select} objects.
   * @param language        the language to use to generate the {@link Select} statement.
   * @param contentStore the CONTENT store to use when obtaining the {@link Content2} objects.
   * @param filter       the filter to use to filter the templates of the {@link Content2} objects.
   * @return the {@link Content2} object to use to match the entity (see {@link #findBestContent(long, Language, Store, Filter,
   * Filter)}).
   */
  public static Content2 findBestContent(final Entity entity, final Language language, final Store contentStore, final Filter<TableTemplate> filter) {
    return findBestContent(getTechnicalId(entity), language, contentStore, filter, DEFAULT_CONTENT_PERMISSION_FILTER);
  }

  /**
   * Finds the best {@link Content2} object to use from the specified content-store that matches the specified
   * entity ID and filters.
   * <p>
   * {@link Content2} objects without a query take preference; among them the one whose template has the most mappings
   * is used. Otherwise, the first {@link Content2} object (most mappings first) whose query passes for the entity is used.
   *
   * @param entityId       the id of the entity to match with the {@link Content2} / {@link TableTemplate} / {@link Select} objects.
   * @param language          the language to use to generate the {@link Select} statement.
   * @param contentStore   the CONTENT store to use when obtaining the {@link Content2} objects.
   * @param templateFilter the filter to use to filter the templates of the {@link Content2} objects.
   * @param nodeFilter     the filter to use to filter the {@link Content2} object children of the content store.
   * @return the {@link Content2} object to use to match the entity, or null if none matches.
   */
  @SuppressWarnings("unchecked")
  public static Content2 findBestContent(final long entityId, final Language language, final Store contentStore, final Filter<TableTemplate> templateFilter, final Filter<Content2> nodeFilter) {
    Content2 unconstrainedCandidate = null;
    final List<Content2> constrainedCandidates = new ArrayList<>();

    for (final Content2 content : contentStore.getChildren(Content2.class, true)) {
      if (!nodeFilter.accept(content)) {
        continue;
      }

      final TableTemplate template = content.getTemplate();
      if (!templateFilter.accept(template)) {
        continue;
      }

      if (content.getContent2Params().hasQuery()) {
        constrainedCandidates.add(content);
      } else if (unconstrainedCandidate == null || content.getTemplate().getMappings().length > unconstrainedCandidate.getTemplate().getMappings().length) {
        unconstrainedCandidate = content;
      }
    }

    if (unconstrainedCandidate != null) {
      return unconstrainedCandidate;
    }

    Collections.sort(constrainedCandidates, Collections.reverseOrder(TableTemplateMappingsComparator.INSTANCE));

    Session session = null;
    for (final Content2 candidate : constrainedCandidates) {
      final Select select = candidate.getContent2Params().getSelect(language);
      if (session == null) {
        session = candidate.getSchema().getSession();
      }
      if (OrUtil.passes(session, select, entityId)) {
        return candidate;
      }
    }

    return null;
  }

  /**
   * <p>resolve.</p>
   *
   * @param entity       a {@link de.galbevo.or.schema.Entity} object.
   * @param varName      a {@link java.lang.String} object.
   * @param language        a {@link de.galbevo.firstspirit.access.Language} object.
   * @param defaultLabel a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  public static String resolve(Entity entity, final String varName, final Language language, final String defaultLabel) {
    String attribute = varName;
    final String[] attributes = varName.split("\\.");
    if (attributes.length > 1) {
      final int lastIndex = attributes.length - 1;
      for (int i = 0; i < lastIndex; i++) {
        final Object value = entity.getValue(attributes[i]);
        if (!(value instanceof Entity)) {
          return defaultLabel;
        }
        entity = (Entity) value;
      }
      attribute = attributes[lastIndex];
    }

    if (entity.getEntityType().getAttribute(attribute) == null) {
      // attribute name is not a real attribute, so search for attribute with langspecific name
      attribute += '_' + language.getAbbreviation();
    }

    final Object value = entity.getValue(attribute);
    if (value != null && !"".equals(value)) {
      return value.toString();
    }
    return defaultLabel;
  }

  /**
   * <p>isSortable.</p>
   *
   * @param attribute a {@link de.galbevo.or.schema.SimpleAttribute} object.
   * @return a boolean.
   */
  public static boolean isSortable(final SimpleAttribute<?> attribute) {
    return !(XMLValue.class.isAssignableFrom(attribute.getType()) || JsonValue.class.isAssignableFrom(attribute.getType()));
  }

  /**
   * <p>isAggregating.</p>
   *
   * @param dataset  a {@link de.galbevo.firstspirit.access.store.contentstore.Dataset} object.
   * @param name     a {@link java.lang.String} object.
   * @param language a {@link de.galbevo.firstspirit.access.Language} object.
   * @return a boolean.
   */
  public static boolean isAggregating(final Dataset dataset, final String name, final Language language) {
    final TableTemplate tableTemplate = dataset.getTableTemplate();
    final TableTemplate.Mapping mapping = getMapping(tableTemplate, name);
    if (mapping == null) {
      return false;
    }
    final Attribute<?> attribute = mapping.getDBAttribute(language.getAbbreviation());
    return !(attribute instanceof ComposedAttribute<?>) || ((ComposedAttribute<?>) attribute).isAggregateByValue();
  }

  /**
   * <p>isNew.</p>
   *
   * @param dataset a {@link de.galbevo.firstspirit.access.store.contentstore.Dataset} object.
   * @return a boolean.
   */
  public static boolean isNew(Dataset dataset) {
    if (dataset instanceof DatasetImpl) {
      return ((DatasetImpl) dataset).isNew();
    }
    final Entity entity = dataset.getEntity();
    return entity.getState() == Entity.PersistentState.NEW || entity instanceof MockEntity;
  }

  private static class TemplateUidFilter implements Filter<TableTemplate> {
    private static final long serialVersionUID = 1L;
    private final String _templateUid;

    private TemplateUidFilter(final String templateUid) {
      _templateUid = templateUid;
    }

    @Override
    public boolean accept(final TableTemplate template) {
      return _templateUid.equals(template.getUid());
    }
  }

  private static class TableTemplateMappingsComparator implements Comparator<Content2> {
    private static final Comparator<Content2> INSTANCE = new TableTemplateMappingsComparator();

    @Override
    public int compare(final Content2 o1, final Content2 o2) {
      final int i1 = o1.getTemplate().getMappings().length;
      final int i2 = o2.getTemplate().getMappings().length;
      return Integer.compare(i1, i2);
    }
  }

  private static class DefaultEntityTransformer implements EntityTransformer {
    @Override
    public Entity toEntity(final Session session, final EntityType targetEntityType, final Object value) {
      Entity entity = null;
      if (value instanceof Entity) {
        entity = (Entity) value;
      } else if (value instanceof ContentOptionFactory.ContentOption) {
        entity = ((ContentOptionFactory.ContentOption) value).getValue();
      } else if (value instanceof Option) {
        final String encodedKey = ((Option) value).getKey();
        final Object[] key = determineKeyValue(targetEntityType.getKey(), encodedKey);
        if (key != null) {
          entity = session.find(targetEntityType.getName(), key);
        }
      } else if (value instanceof DatasetContainer) {
        final KeyValue key = ((DatasetContainer) value).getKey();
        if (key != null) {
          entity = session.find(key);
        }
      } else if (value instanceof EntityFormData) {
        EntityFormData formData = (EntityFormData) value;
        // ensure to use the real entity
        EntityFormDataAccessor.ensureReal(formData);
        entity = EntityFormDataAccessor.getEntity(formData);
      }
      return getInSession(entity, session);
    }

    @Override
    public Object fromEntity(final Entity entity) {
      return entity;
    }
  }

  private static class EntityMappingTransformer implements EntityTransformer {
    private final EntityMapping _entityMapping;

    EntityMappingTransformer(final EntityMapping entityMapping) {
      _entityMapping = entityMapping;
    }

    @Override
    public Entity toEntity(final Session session, final EntityType targetType, final Object value) {
      Entity entity = null;
      if (value != null) {
        entity = _entityMapping.getAsEntity(value);
      }
      return getInSession(entity, session);
    }

    @Override
    public Object fromEntity(final Entity entity) {
      return _entityMapping.getAsValue(entity);
    }
  }

  /**
   * <p>
   * transforms editor values to {@link Entity} and vice versa.
   * </p>
   */
  interface EntityTransformer {
    Entity toEntity(Session session, EntityType targetEntityType, Object value);

    Object fromEntity(Entity entity);
  }

  private static class OptionValueProcessor implements ValueProcessor {
    private final OptionFactory _optionFactory;

    OptionValueProcessor(final OptionFactory optionFactory) {
      _optionFactory = optionFactory;
    }

    @Override
    public Object onAfterRead(final Language language, final Object value) {
      if (value instanceof SetAware && !((SetAware) value).isSet()) {
        return null;
      } else if (value instanceof List) {
        final List<?> list = (List<?>) value;
        final ArrayList<Object> result = new ArrayList<>(list.size());
        for (final Object object : list) {
          result.add(_optionFactory.create(object));
        }
        return result;
      } else if (value instanceof AccessEditorHolder) {
        return DEFAULT_ATTRIBUTE_PROCESSOR.onAfterRead(language, value);
      } else {
        return _optionFactory.create(value);
      }
    }

    @Override
    public void onAfterWrite(final Language language, final Object value) {
    }
  }

  private static class ChainedValueProcessor implements ValueProcessor {
    private final ValueProcessor _first;
    private final ValueProcessor _second;

    ChainedValueProcessor(final ValueProcessor first, final ValueProcessor second) {
      _first = first;
      _second = second;
    }

    @Override
    public Object onAfterRead(final Language language, final Object value) {
      final Object processedValue = _first.onAfterRead(language, value);
      return _second.onAfterRead(language, processedValue);
    }

    @Override
    public void onAfterWrite(final Language language, final Object value) {
      _first.onAfterWrite(language, value);
      _second.onAfterWrite(language, value);
    }
  }
}
