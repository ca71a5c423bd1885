/*
 * Static helpers for a Swing list gadget whose rows are entities of a content-store table. They
 * resolve the table template and named content views from the list configuration, build the query
 * with default ordering and fetch modes, and work out the column layout. That layout is a leading
 * identifier column, a release-state column only when the project uses release, an id column, and
 * then one column per visible mapping. The helpers also turn raw entity values into displayable
 * labels, masked text or formattable values, and build new entity rows from dropped media. Many
 * methods call hasReleaseState, so every index calculation shifts by one whenever the project uses
 * release.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Dates;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.MediumEditorValue;
import de.galbevo.firstspirit.access.editor.ReferenceEditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.fslist.ListDataFactoryProvider;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentAreaList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDateLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDateLangInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLink;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableView;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTableViews;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomTextarea;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUtil;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.LabelGenerator;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.templatestore.FormDefinitionProvider;
import de.galbevo.firstspirit.store.access.templatestore.TableTemplateImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.or.impl.SelectImpl;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Order;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.SimpleAttribute;

import java.awt.Color;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for the UI classes.
 */
public final class ContentModeHelper {
	/**
	 * Logging source passed by getBinaryMedium; the other methods pass ContentModeHelper.class
	 * directly.
	 */
	private static final Class<?> LOGGER = ContentModeHelper.class;

	/**
	 * Indicates that the type of a value has changed.
	 */
	public static final Color COLOR_STATE_CHANGED = Color.red;

	/**
	 * Indicates that its deleting requested.
	 */
	public static final Color COLOR_STATE_DELETE_REQUESTED = Color.gray;

	/**
	 * Field names used as column identifiers. getColumnObject answers RELEASE_STATE_COLUMN_NAME
	 * with the entity's release flag and ID_COLUMN_NAME with the row id; getAdditionalColumnName
	 * also shows ID_COLUMN_NAME in place of an fs_id key attribute.
	 */
	public static final String RELEASE_STATE_COLUMN_NAME = "#released";
	public static final String ID_COLUMN_NAME = "ID";
	public static final String FS_ID_FIELD_IDENTIFIER = "#id";
	public static final String FS_ID_COLUMN_NAME = "#fs_id";
	public static final int RELEASE_STATE_COLUMN_MODEL_INDEX = 2;
	public static final int FS_ID_COLUMN_MODEL_INDEX = 1;

	/**
	 * Maximum number of characters, to be extracted from a dom while rendering
	 * the textual form.
	 */
	private static final int MAX_DOM_LENGTH = 500;

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private ContentModeHelper() {}

	/**
	 * Loads the table referenced from the factory's configuration
	 * Will not handle null-values nicely, as we are lazy ;)
	 *
	 * @param tableTemplateUid table uid
	 * @param uidType the type the tableTemplateUid is
	 *
	 * @return the referenced table
	 */
	public static TableTemplate loadTableTemplate(final String tableTemplateUid, final IDProvider.UidType uidType, final SpecialistsBroker broker) {
		// Looks the element up in the template store by uid and uid type. The cast lets a null
		// result through, which getTableViews checks; an element of another type throws
		// ClassCastException.
		final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
		return (TableTemplate) templateStore.getStoreElement(tableTemplateUid, uidType);
	}

	/**
	 * Loads the table referenced from the factory's configuration
	 * Will not handle null-values nicely, as we are lazy ;)
	 *
	 * @param gom GOM object representing the form
	 *
	 * @return the referenced table
	 */
	public static TableTemplate loadTableTemplate(final GomFsList gom, final SpecialistsBroker broker) {
		// Reads the configuration from the form and delegates, so the form must carry a
		// ContentDataConfiguration or the cast fails.
		final ContentDataFactory.ContentDataConfiguration configuration = getContentDataConfiguration(gom);
		return loadTableTemplate(configuration, broker);
	}

	/**
	 * Loads the table referenced from the factory's configuration
	 *
	 * @param configuration fs_list configuration
	 *
	 * @return the referenced table
	 */
	public static TableTemplate loadTableTemplate(final ContentDataFactory.ContentDataConfiguration configuration, final SpecialistsBroker broker) {
		// Uses the text of the configured table element as the uid, resolved with the uid type the
		// configuration declares.
		final String tableName = configuration.getTable().getText();
		return loadTableTemplate(tableName, configuration.getTemplateUidType(), broker);
	}

	/**
	 * Retrieves a collection of table uids that could be used
	 * in a ContentDataFactory instance.
	 *
	 * @return collection of table uids
	 */
	public static Collection<String> getValidTableTemplates(final SpecialistsBroker broker) {
		final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
		final Collection<String> result = new ArrayList<>();

		// Collects the uid of each table template returned by getChildren with the flag set,
		// skipping hidden ones. The result is a new list, empty when the store has no table
		// templates.
		final Listable<? extends Template> children = templateStore.getChildren(TableTemplate.class, true);
		for (Template template : children) {
			if (!template.isHidden()) {
				result.add(template.getUid());
			}
		}
		return result;
	}

	/**
	 * Retrieves all views (pairs name - key)
	 *
	 * @param gom gom
	 *
	 * @return views
	 */
	public static Map<GomTableView, Content2> getTableViews(final GomFsList gom, final SpecialistsBroker broker) {
		// Each configured view becomes an entry only after three checks pass; any failed check
		// logs a warning and skips that view. A missing table template aborts the whole call
		// instead.
		final ContentDataFactory.ContentDataConfiguration configuration = getContentDataConfiguration(gom);
		/* retrieve the view relation reference using the table of the current configuration */
		final TableTemplate tableTemplate = loadTableTemplate(gom, broker);

		// Without the table there is no entity type to check relations against, so this fails with
		// IllegalArgumentException rather than returning an empty map.
		if (tableTemplate == null) {
			final String message = "Referenced table '" + configuration.getTable() + "' could not be found!";
			Logging.logWarning(message, ContentModeHelper.class);
			throw new IllegalArgumentException(message);
		}
		final EntityType entityType = tableTemplate.getEntityType();
		final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		final ContentStoreRoot contentStore = (ContentStoreRoot) storeAgent.getStore(Store.Type.CONTENTSTORE, false);
		final Map<GomTableView, Content2> views = new HashMap<GomTableView, Content2>();
		final GomTableViews tableViews = configuration.getTableViews();
		for (final GomTableView view : tableViews) {
			// Views with an empty name are skipped silently, with no warning.
			if (view.getName().length() > 0) {
				final Content2 content2 = contentStore.getContent2ByName(view.getName());
				if (content2 == null) {
					Logging.logWarning("Content view referenced by '" + view.getName() + "' specified for view not found!", ContentModeHelper.class);
				} else {
					// The view key must name a relation (composed attribute) of the table's entity
					// type.
					if (!entityType.isComposedAttribute(view.getKey())) {
						Logging.logWarning("Content table has no relation named '" + view.getKey() + "'!", ContentModeHelper.class);
					} else {
						final ComposedAttribute<?> viewRef = (ComposedAttribute<?>) entityType.getAttribute(view.getKey());

						// The relation must point at the same entity type the named content view
						// lists; only then is the pair stored. A HashMap keeps no configuration
						// order.
						if (viewRef == null || !viewRef.getTargetType().equals(content2.getEntityType())) {
							Logging.logWarning("Referenced view and given relation do not refer to the same table!", ContentModeHelper.class);
						} else {
							views.put(view, content2);
						}
					}
				}
			}
		}
		return views;
	}

	/**
	 * Unchecked cast: throws ClassCastException for a list configured with another kind of data
	 * factory.
	 */
	private static ContentDataFactory.ContentDataConfiguration getContentDataConfiguration(final GomFsList form) {
		return (ContentDataFactory.ContentDataConfiguration) form.getConfiguration();
	}

	/**
	 * True only for a content-data configuration that has media-mode settings; any other
	 * configuration type yields false.
	 */
	public static boolean isMediaModeEnabled(final GomFsList gom) {
		final CommonConfiguration<?> commonConfiguration = gom.getConfiguration();
		if (commonConfiguration instanceof ContentDataFactory.ContentDataConfiguration) {
			final ContentDataFactory.ContentDataConfiguration configuration = (ContentDataFactory.ContentDataConfiguration) commonConfiguration;
			final GomMediaModeInfos mediaMode = configuration.getMediaMode();
			return mediaMode != null;
		}
		return false;
	}

	@findbugs.SuppressWarnings("DLS_DEAD_LOCAL_STORE")
	public static int getTotalMediaCount(final Iterable<SelectStoreElementOperation.Selection> selectedElements) {
		// Counts a single Media as one, and a MediaFolder as the number of Media its getChildren
		// call returns. Other selected elements add nothing. Example: one picture plus a folder
		// listing three media gives 4.
		int totalMediaCount = 0;
		for (final SelectStoreElementOperation.Selection selection : selectedElements) {
			final IDProvider element = selection.getElement();
			if (element instanceof Media) {
				totalMediaCount++;
			} else if (element instanceof MediaFolder) {
				Listable<Media> children = element.getChildren(Media.class, true);
				for (Media child : children) {
					totalMediaCount++;
				}
			}
		}
		return totalMediaCount;
	}

	/**
	 * Builds an unsaved entity for one dropped medium, writing the medium into the configured
	 * media editor for every project language. Returns null when no language accepted the medium,
	 * so the caller adds no row.
	 */
	public static Entity createMediaBasedEntity(final SpecialistsBroker broker,
	                                            Media media,
	                                            int insertIndex,
	                                            final GomMediaModeInfos mediaModeInfos,
	                                            final ContentDataFactory.ContentDataConfiguration config,
	                                            final TableTemplate tableTemplate,
	                                            final boolean allowFiles,
	                                            final boolean allowPictures) {
		// A MockEntity is created on the template's schema session and entity type, then swapped
		// for its real entity, which is refreshed before any values are set.
		Entity entity = new MockEntity(tableTemplate.getSchema().getSession(false), tableTemplate.getEntityType());
		entity = ((MockEntity) entity).getReal();
		entity.refresh();
		final String indexAttribute = config.indexAttributeName();

		// When the list has an index attribute, the new entity receives insertIndex so that
		// sortContentList later places it at the drop position.
		if (indexAttribute != null) {
			entity.setValue(indexAttribute, insertIndex);
		}
		final Dataset dataset = tableTemplate.getDataset(entity);
		final Data data = dataset.getData();
		// The data value of the editor named in the media-mode settings; if the template has no
		// such editor, nothing is set and the method returns null.
		final DataValue dataValue = data.get(mediaModeInfos.getMediaEditor());
		// Becomes true once any language accepts the medium, and decides whether the entity is
		// returned at all.
		boolean addRow = false;
		if (dataValue != null) {
			final EditorValue<?> editorValue = dataValue.getEditor();
			if (editorValue instanceof MediumEditorValue) {
				LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
				for (Language lang : languageAgent.getProjectLanguages(false).values()) {
					// A non-null medium is filled only when the medium kind is allowed: files need
					// allowFiles and pictures need allowPictures. Otherwise continue leaves that
					// language untouched. Example: allowFiles true, allowPictures false and a
					// picture skip every language, so the result is null.
					final BinaryMedium medium = (BinaryMedium) ((MediumEditorValue) editorValue).get(lang);
					if (medium != null) {
						if (allowFiles && !isPicture(media)) {
							addRow = true;
						} else if (allowPictures && isPicture(media)) {
							addRow = true;
						} else {
							continue;
						}
						medium.setMedium(media);
						medium.setRemoteName(StoreElements.getRemoteProjectConfigurationName(media));
					}
				}
			}
			// Checked independently of the medium branch. The same kind filter decides whether the
			// reference is pointed at the medium, but every non-null reference is written back
			// through set.
			if (editorValue instanceof ReferenceEditorValue) {
				LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
				for (Language lang : languageAgent.getProjectLanguages(false).values()) {
					final TargetReference reference = ((ReferenceEditorValue) editorValue).get(lang);
					if (reference != null) {
						if (allowFiles && !isPicture(media)) {
							addRow = true;
							reference.set(media);
							reference.setRemoteSymName(StoreElements.getRemoteProjectConfigurationName(media));
						} else if (allowPictures && isPicture(media)) {
							addRow = true;
							reference.set(media);
							reference.setRemoteSymName(StoreElements.getRemoteProjectConfigurationName(media));
						}

						// A rejected reference is logged at debug level and the loop goes on with
						// the next language, so one failing language does not stop the others.
						try {
							((ReferenceEditorValue) editorValue).set(lang, reference);
						} catch (final InvalidValueException e) {
							final String uid = reference.getUid();
							Logging.logDebug("Set editorValue [" + editorValue + "] targetReference " + uid + " failed.", e, ContentModeHelper.class);
						}
					}
				}
			}
		}
		// The edited data is written into the dataset only when at least one language took the
		// medium.
		if (addRow) {
			dataset.setData(data);
		} else {
			entity = null;
		}
		return entity;
	}

	/**
	 * Maps the media type to picture or file; any other type throws IllegalArgumentException,
	 * which also escapes from createMediaBasedEntity.
	 */
	public static boolean isPicture(final Media media) {
		switch (media.getType()) {
			case Media.PICTURE:
				return true;

			case Media.FILE:
				return false;

			default:
				throw new IllegalArgumentException("Unknown Media.TYPE (" + media.getType() + ").");
		}
	}

	/**
	 * Get the current language a displayed value is stored in.
	 * <p>
	 * Initially this is the guiLanguage. If this is not part of the project's
	 * editorial languages, the masterLanguage is used instead.
	 * <p>
	 * Should resolving the language fail, the language of the default locale is used.
	 *
	 */
	public static String getCurrentLanguage(final SpecialistsBroker broker, final Language guiLanguage) {
		// Returns the GUI language's abbreviation when it is one of the editorial languages,
		// otherwise the master language's. If either lookup throws a RuntimeException, it logs a
		// warning and falls back to the default locale's language code.
		final LanguageAgent languageAgent = broker.requireSpecialist(LanguageAgent.TYPE);
		final Language masterLanguage = languageAgent.getMasterLanguage();
		final List<Language> editorialLanguages = languageAgent.getLanguages();
		final String localeLanguage = Locale.getDefault().getLanguage();
		try {
			if (editorialLanguages.contains(guiLanguage)) {
				return guiLanguage.getAbbreviation();
			} else {
				return masterLanguage.getAbbreviation();
			}
		} catch (RuntimeException e) {
			Logging.logWarning(e.toString(), e, ContentModeHelper.class);
			return localeLanguage;
		}
	}

	/**
	 * Picks one of three query sources and always returns a non-null Select, provided the
	 * content's params supply one.
	 */
	public static Select getSelect(final SpecialistsBroker broker, final Content2 content, final EntityType entityType, final TableTemplate template, final Language guiLanguage) {

		Select select = null;

		// With a stored query, its select statement is cloned so the ordering added below does not
		// alter the query itself; default ordering is added unconditionally here.
		if ((content != null && content.getContent2Params().getQuery() != null)) {
			select = content.getContent2Params().getQuery().getSelectStatement().clone();
			addDefaultOrdering(broker, select, entityType, template, guiLanguage);
		} else if (content != null) {
			// Without a query, the params' select is used. If that select targets a different
			// entity type than the content, the params are refreshed and the select is read again.
			select = content.getContent2Params().getSelect(guiLanguage);
			if (!select.getEntityTypeName().equals(content.getEntityType().getName())) {
				content.getContent2Params().refresh();
				select = content.getContent2Params().getSelect(guiLanguage);
			}

			// Default ordering is added only when the select has no orders yet, so orders
			// configured on the content view take precedence.
			if (select.getOrders().isEmpty()) {
				addDefaultOrdering(broker, select, entityType, template, guiLanguage);
			}
		}
		// Reached when no content is given: a plain select over the entity type gets the default
		// ordering.
		if (select == null) {
			select = new SelectImpl(entityType.getName());
			addDefaultOrdering(broker, select, entityType, template, guiLanguage);
		}
		return select;
	}

	/**
	 * Sorts the select according to the contained primary key attributes
	 * and adds fetch modes for visible relation mappings.
	 */
	public static void addDefaultOrdering(final SpecialistsBroker broker, final Select select, final EntityType entityType, final TableTemplate template, final Language guiLanguage) {
		// Adds one Order per primary key attribute, in key order, with the flag false. Entity
		// types without a key get no key ordering.
		if (entityType.getKey() != null) {
			for (SimpleAttribute<?> attribute : entityType.getKey().getAttributes()) {
				select.add(new Order(attribute.getName(), false));
			}
		}

		final boolean hasReleaseState = hasReleaseState(broker);
		final TableTemplate.Mapping[] mappings = template.getMappings(hasReleaseState);
		for (TableTemplate.Mapping mapping : mappings) {
			// getCurrentLanguage is resolved once per mapping. A FetchMode is added only for
			// visible mappings whose first referenced attribute is a relation.
			final String[] attributes = mapping.getAttributeReference(getCurrentLanguage(broker, guiLanguage));
			if (attributes != null && attributes.length > 0 && entityType.isComposedAttribute(attributes[0]) && mapping.isVisible()) {
				select.add(new FetchMode(attributes[0], false));
			}
		}
	}

	/**
	 * add virtual relations to fetch mode
	 */
	public static void addFetchModes(TableTemplate.Mapping[] mappings, final Select select, final Language currentLanguage) {
		// For each visible mapping whose first attribute is a to-one relation, builds a dotted
		// attribute chain and adds it as a FetchMode. Mappings starting with a to-many relation or
		// a plain attribute add nothing.
		final String language = currentLanguage.getAbbreviation();
		StringBuilder attributeChain;

		for (TableTemplate.Mapping mapping : mappings) {
			if (mapping.isVisible()) {
				attributeChain = new StringBuilder();
				String[] attributeNames = mapping.getAttributeReference(language);

				if (attributeNames != null) {
					EntityType entityType = mapping.getEntityType();
					Attribute<?> attribute = entityType.getAttribute(attributeNames[0]);

					if (attribute instanceof ComposedAttribute) {
						ComposedAttribute<?> composedAttribute = (ComposedAttribute<?>) attribute;
						if (!composedAttribute.isToMany()) {

							attributeChain.append(attributeNames[0]);
							entityType = composedAttribute.getTargetType();
							// Walks the remaining attribute names and follows to-one relations to
							// resolve the next type. Example: ["author", "address", "city"] with
							// author and address to-one yields "author.address.city". After a
							// to-many step the name is still appended, but the type is not
							// advanced.
							for (int i = 1, length = attributeNames.length; i < length; i++) {
								String attributeName = attributeNames[i];
								attributeChain.append('.');
								attributeChain.append(attributeName);
								attribute = entityType.getAttribute(attributeName);
								if (attribute instanceof ComposedAttribute) {
									composedAttribute = (ComposedAttribute<?>) attribute;
									if (!composedAttribute.isToMany()) {
										entityType = composedAttribute.getTargetType();
									}
								}
							}
							select.add(new FetchMode(attributeChain.toString(), false));
							
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the project agent whether the project uses release; this flag drives every column
	 * offset in this class.
	 */
	public static boolean hasReleaseState(final SpecialistsBroker broker) {
		final ProjectAgent agent = broker.requireSpecialist(ProjectAgent.TYPE);
		return agent.useRelease();
	}

	public static TableTemplate.Mapping[] initMappings(final SpecialistsBroker broker, final TableTemplate tableTemplate) {

		// The form definition is always requested with UPDATE, plus RELEASE when the template's
		// own store is a release store.
		final EnumSet<FormDefinitionProvider.Option> options = EnumSet.of(FormDefinitionProvider.Option.UPDATE);
		if (tableTemplate.getStore().isRelease()) {
			options.add(FormDefinitionProvider.Option.RELEASE);
		}

		// Requires the implementation class, so a TableTemplate of another kind causes a
		// ClassCastException.
		final TableTemplateImpl tableTemplateImpl = (TableTemplateImpl) tableTemplate;

		final GomEditorProvider gomProvider = tableTemplateImpl.getFormDefinition(options);

		final TableTemplate.Mapping[] mappings = tableTemplateImpl.getMappings(hasReleaseState(broker), gomProvider);
		return initMappings(mappings);
	}

	/**
	 * Initializes mappings and removes invisible mappings
	 *
	 * @param mappings the mappings to initialize
	 *
	 * @return the given mappings array or a new mappings array without invisible mappings
	 */
	private static TableTemplate.Mapping[] initMappings(final TableTemplate.Mapping[] mappings) {
		// clean up mappings
		int i = 0;
		// The first pass counts visible mappings. When all are visible, the same array is returned
		// without copying.
		for (TableTemplate.Mapping mapping : mappings) {
			if (mapping.isVisible()) {
				i++;
			}
		}
		if (i == mappings.length) {
			return mappings;
		} else {
			// Otherwise the visible mappings are copied in their original order. Example: five
			// mappings with the second and fourth invisible give a new array of three.
			final TableTemplate.Mapping[] result = new TableTemplate.Mapping[i];
			i = 0;
			for (TableTemplate.Mapping mapping : mappings) {
				if (mapping.isVisible()) {
					result[i] = mapping;
					i++;
				}
			}
			return result;
		}
	}

	/**
	 * Reads the mappings for the project's release setting and delegates to the array-based
	 * search.
	 */
	public static TableTemplate.Mapping findMapping(final SpecialistsBroker broker, TableTemplate tableTemplate, final String dBAttribute, final Language language) {
		final TableTemplate.Mapping[] mappings = tableTemplate.getMappings(hasReleaseState(broker));

		return findMapping(dBAttribute, language, mappings);
	}

	/**
	 * Returns the first mapping whose database attribute in the given language has the given name,
	 * or null. Mappings with no attribute for that language are skipped.
	 */
	public static TableTemplate.Mapping findMapping(String dBAttribute, Language language, TableTemplate.Mapping[] mappings) {
		for (TableTemplate.Mapping mapping : mappings) {
			final Attribute<?> attribute = mapping.getDBAttribute(language.getAbbreviation());
			if (attribute != null && attribute.getName().equals(dBAttribute)) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Matches against the mapping name, not a database attribute, and returns the first match or
	 * null.
	 */
	public static TableTemplate.Mapping findMappingByName(final String dBAttributeName, final TableTemplate.Mapping[] mappings) {
		for (TableTemplate.Mapping mapping : mappings) {
			if (mapping.getName().equals(dBAttributeName)) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Indexes into the array built below, so an index beyond the release column and the key
	 * attributes throws ArrayIndexOutOfBoundsException.
	 */
	public static Class<?> getAdditionalColumnClass(final SpecialistsBroker broker, final Key key, final int columnIndex) {
		return getAdditionalColumnClasses(broker, key)[columnIndex];
	}

	private static Class<?>[] getAdditionalColumnClasses(final SpecialistsBroker broker, final Key key) {
		final boolean hasReleaseState = hasReleaseState(broker);
		// With release the array starts with an Integer slot for the release state, and the key
		// attribute types follow at offset 1. Example: release on and a one-attribute Long key
		// give [Integer, Long]; release off and no key give an empty array.
		final int keyClassesOffset = (hasReleaseState ? 1 : 0);

		final Class<?>[] additionalColumnClasses;
		if (key == null) {
			additionalColumnClasses = new Class[keyClassesOffset];
		} else {
			final List<SimpleAttribute<?>> attributes = key.getAttributes();
			additionalColumnClasses = new Class[attributes.size() + keyClassesOffset];
			for (int i = 0; i < attributes.size(); i++) {
				additionalColumnClasses[i + keyClassesOffset] = attributes.get(i).getType();
			}
		}

		if (hasReleaseState) {
			additionalColumnClasses[0] = Integer.class;
		}
		return additionalColumnClasses;
	}

	/**
	 * Get the name of the additional column to a displayed column of the list.
	 * <p>
	 * If release is enabled, one additional column is added at the beginning.
	 * <p>
	 * Afterwards, there are the columns of the key elements.
	 */
	public static String getAdditionalColumnName(final SpecialistsBroker broker, TableTemplate tableTemplate, int columnIndex) {
		// With release, index 0 is the unnamed release column (a single space), and later indexes
		// move down by one to reach key attributes. Example: release on and index 1 give the first
		// key attribute's name.
		if (hasReleaseState(broker)) {
			if (columnIndex == 0) {
				return " ";
			}
			columnIndex--;
		}
		String name = tableTemplate.getEntityType().getKey().getAttributes().get(columnIndex).getName();
		// An fs_id key attribute, in any letter case, is shown as ID_COLUMN_NAME.
		if ("fs_id".equalsIgnoreCase(name)) {
			return ID_COLUMN_NAME;
		}
		return name;
	}

	public static List<String> getColumnNames(final SpecialistsBroker broker, final TableTemplate.Mapping[] mappings) {
		final boolean hasReleaseState = hasReleaseState(broker);
		// Sized for the leading identifier, the optional release column, the id column and every
		// mapping. Example: three mappings with release give six names.
		final int size = mappings.length + (hasReleaseState ? 2 : 1);
		final List<String> names = new ArrayList<String>(size);
		names.add("#identifier");
		if (hasReleaseState) {
			names.add(RELEASE_STATE_COLUMN_NAME);
		}
		names.add(FS_ID_FIELD_IDENTIFIER);
		for (final TableTemplate.Mapping mapping : mappings) {
			names.add(mapping.getName());
		}
		return names;
	}


	public static String getColumnName(int columnIndex, final SpecialistsBroker broker, final GomFsList form, final Language displayLanguage, final TableTemplate.Mapping[] mappings) {

		final ContentDataFactory.ContentDataConfiguration config = (ContentDataFactory.ContentDataConfiguration) form.getConfiguration();
		final GomInnerText table = config.getTable();

		final String tableName = table.getText();
		// The template is looked up by the configured table name with TableTemplate.UID_TYPE; a
		// missing template throws IllegalStateException.
		final Store templateStore = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);

		final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement(tableName, TableTemplate.UID_TYPE);
		if (tableTemplate == null) {
			throw new IllegalStateException("TableTemplate 'tableName=" + tableName + "' not found!");
		}

		final boolean hasReleaseState = hasReleaseState(broker);
		// The leading columns (two with release, one without) come from the key and release
		// columns, and the rest map onto mappings. Example: release on and index 3 give the
		// display name of mappings[1].
		if (hasReleaseState ? columnIndex < 2 : columnIndex < 1) {
			return getAdditionalColumnName(broker, tableTemplate, columnIndex);
		} else {
			columnIndex -= hasReleaseState ? 2 : 1;
			// A null display language or an index past the last mapping yields the placeholder
			// text instead of an exception.
			if (displayLanguage == null || columnIndex >= mappings.length) {
				return "<unknown>";
			} else {
				return mappings[columnIndex].getDisplayName(displayLanguage.getAbbreviation());
			}
		}
	}

	public static IDProvider getBinaryMedium(final Entity entity, final Language language, final SpecialistsBroker broker, final boolean release) {
		// Scans the entity's values in entry-set order and returns the element behind the first
		// editor wrapper whose value in the given language is a reference or a binary medium.
		// Returns null, with a debug log, when none matches.
		for (Map.Entry<String, Object> entry : entity.entrySet()) {
			final Object value = entry.getValue();
			if (value instanceof EditorWrapper) {
				final EditorWrapper editorWrapper = (EditorWrapper) value;
				final EditorValue<?> editorValue = editorWrapper.getAccessEditor(broker, release);
				if (editorValue != null) {
					final Object o = editorValue.get(language);
					if (o != null) {
						if (o instanceof TargetReference) {
							return (((TargetReference) o).get());
						} else if (o instanceof BinaryMedium) {
							return (((BinaryMedium) o).getElement());
						}
					}
				}
			}
		}
		Logging.logDebug("Could not get binary mediun. Entity=" + entity + ", lang=" + language + ", release=" + release, LOGGER);
		return null;
	}

	public static Color getReleaseColor(final Color defaultColor, final Entity entity) {
		if (entity != null) {
			// An explicit Color stored under "wf col" wins. Otherwise an unreleased entity is
			// marked COLOR_STATE_CHANGED, and a released or null entity gets the default color.
			Color wfColor = (Color) entity.getValue("wf col");
			if (wfColor != null) {
				return wfColor;
			}
			if (!entity.isReleased()) {
				return COLOR_STATE_CHANGED;
			}
		}

		return defaultColor;
	}

	public static Class<?>[] getDisplayedAttributes(final EntityType entityType, final List<String> columnNames) {
		// Appends every attribute name to the caller's list and sorts it alphabetically, so the
		// caller's list is changed in place. The returned array lines up with the sorted names,
		// with null for names that are unknown or invisible.
		for (final String name : entityType.getAttributeNames()) {
			columnNames.add(name);
		}

		Collections.sort(columnNames);
		final Class<?>[] classes = new Class[columnNames.size()];
		for (int i = 0; i < columnNames.size(); i++) {
			final Attribute<?> attribute = entityType.getAttribute(columnNames.get(i));
			if (attribute != null && attribute.isVisible()) {
				classes[i] = attribute.getType();
			}
		}
		return classes;
	}

	/**
	 * Editor types for which the column class becomes the editor's class instead of the database
	 * type. The check uses isAssignableFrom, so subclasses count as well.
	 */
	public static boolean isEnhancedType(final Class<?> clazz) {
		return GomReference.class.isAssignableFrom(clazz) ||
				GomPicture.class.isAssignableFrom(clazz) ||
				GomDom.class.isAssignableFrom(clazz) ||
				GomTextarea.class.isAssignableFrom(clazz) ||
				GomContentAreaList.class.isAssignableFrom(clazz) ||
				GomFsList.class.isAssignableFrom(clazz) ||
				GomLink.class.isAssignableFrom(clazz) ||
				GomToggle.class.isAssignableFrom(clazz) ||
				GomDate.class.isAssignableFrom(clazz);
	}

	public static Class<?>[] getColumnClasses(final TableTemplate.Mapping[] mappings, final TableTemplate tableTemplate, final Language displayLanguage) {

		final int length = mappings.length;
		final Class<?>[] columnClasses = new Class<?>[length];

		// Each column starts with its database attribute type, or Object when the mapping has no
		// attribute in that language. It is then replaced by the editor class when the mapped
		// editor is one of the enhanced types.
		for (int i = 0; i < length; i++) {
			final TableTemplate.Mapping mapping = mappings[i];
			final Attribute<?> attribute = mapping.getDBAttribute(displayLanguage.getAbbreviation());
			//NPE occurs when a mapping references an old column name. Default to Object.class if we don't know anything about the mapping
			columnClasses[i] = attribute == null ? Object.class : attribute.getType();
			final GomFormElement element = tableTemplate.getGomProvider().findEditor(mapping.getName());
			if (element != null && isEnhancedType(element.getClass())) {
				columnClasses[i] = element.getClass();
			}
		}
		return columnClasses;
	}

	/**
	 * Sorts only when an index attribute is configured; otherwise the list keeps its incoming
	 * order.
	 */
	public static void sortContentList(final List<?> entries, final ContentDataFactory.ContentDataConfiguration config) {
		final String indexAttribute = config.indexAttributeName();
		if (indexAttribute != null) {
			Collections.sort(entries, new EntityComparator(indexAttribute));
		}
	}

	/**
	 * Orders entity rows by their integer index attribute. Rows that are not EntityFormData, or
	 * that have no index value, compare as equal to everything.
	 */
	private static class EntityComparator implements Comparator<Object>, Serializable {
		private static final long serialVersionUID = 0;
		private final String _indexAttribute;

		private EntityComparator(String indexAttribute) {
			_indexAttribute = indexAttribute;
		}

		/**
		 * Reads the index attribute of both wrapped entities; a non-Integer value there throws
		 * ClassCastException.
		 */
		@Override
		public int compare(final Object o1, final Object o2) {
			if (o1 instanceof EntityFormData && o2 instanceof EntityFormData) {
				final Entity e1 = EntityFormDataAccessor.getEntity((EntityFormData) o1);
				final Entity e2 = EntityFormDataAccessor.getEntity((EntityFormData) o2);
				final Integer v1 = (Integer) e1.getValue(_indexAttribute);
				final Integer v2 = (Integer) e2.getValue(_indexAttribute);
				if (v1 != null && v2 != null) {
					return v1.compareTo(v2);
				}
			}
			return 0;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("EntityComparator");
			sb.append("{_indexAttribute='").append(_indexAttribute).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Resolves the display object for one cell. It returns null when the configuration yields no
	 * mappings or the field matches no mapping.
	 */
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public static Object getColumnObject(final FormData value, final Language language, final ContentDataFactory.ContentDataConfiguration config, final String fieldName, final SpecialistsBroker broker) {

		final TableTemplate.Mapping[] mappings = config.getMappings(broker);
		if (mappings == null) {
			return null;
		}

		// The value must be an EntityFormData, and for the ID column also an IdProvidingFormData;
		// other FormData types fail with ClassCastException.
		final Entity entity = EntityFormDataAccessor.getEntity((EntityFormData) value);
		if (RELEASE_STATE_COLUMN_NAME.equals(fieldName)) {
			return entity.isReleased();
		} else if (ID_COLUMN_NAME.equals(fieldName)) {
			// Prefers the id already held by the form data and falls back to the entity's "#id"
			// value.
			final Long id = ((IdProvidingFormData) value).getId();
			return id != null ? id : entity.getValue(FS_ID_FIELD_IDENTIFIER); /* if the id is not already initialized while loading the entity it will be initialized here on first access (the getId-method). */
		}

		// The editor provider of the row's own form data is used later to find the editor behind
		// the mapping, which decides how the raw value is rendered.
		final GomEditorProvider gomProvider = ((FormDataImpl) value).getData().getGomProvider();
		final TableTemplate.Mapping mapping = getMapping(mappings, fieldName);
		if (mapping == null) {
			return null;
		}
		// The raw value is read in the requested language and then converted by mapObject.
		final Object fromEntity = mapping.getValueFromEntity(entity, language.getAbbreviation());

		final String name = mapping.getName();
		return mapObject(fromEntity, gomProvider, name, language, broker);
	}

	/**
	 * Returns the first mapping whose name equals fieldName, or null; fieldName must not be null.
	 */
	public static TableTemplate.Mapping getMapping(TableTemplate.Mapping[] mappings, final String fieldName) {
		for (final TableTemplate.Mapping mapping : mappings) {
			if (fieldName.equals(mapping.getName())) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Converts a raw cell value according to the editor behind the mapping name. Values for which
	 * no rule applies, including wrapped editors that do not hold a DOM, are returned unchanged.
	 */
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public static Object mapObject(final Object o, final GomEditorProvider gomProvider, final String name, final Language guiLanguage, final SpecialistsBroker broker) {
		// A wrapped editor holding a DOM becomes plain text limited to MAX_DOM_LENGTH characters;
		// an editor wrapper without an access editor gives null.
		if (o instanceof EditorWrapper) {
			final AccessEditorHolder editorWrapper = (EditorWrapper) o;
			final EditorValue<?> accessEditor = editorWrapper.getAccessEditor(broker, hasReleaseState(broker));
			if (accessEditor == null) {
				return null;
			}
			final Object value = accessEditor.get(guiLanguage);
			if (value instanceof DomElement) {
				final DomElement domElement = (DomElement) value;
				return GomUtil.toText(domElement.getRoot(), MAX_DOM_LENGTH);
			}
		}

		// Entities and strings are labelled by an option factory or label factory in the current
		// language. A text editor in hiding display mode returns a fixed mask instead of the
		// value.
		if (o instanceof Entity || o instanceof String) {
			final GomFormElement formElement = gomProvider.findEditor(name);
			LabelFactory<? extends Label> labelFactory;
			if (formElement instanceof OptionFactoryProvider) {
				labelFactory = ((OptionFactoryProvider) formElement).getOptionFactory();
			} else if (formElement instanceof LabelFactoryProvider) {
				labelFactory = ((LabelFactoryProvider) formElement).getLabelFactory();
			} else if (formElement instanceof GomText) {
				if (((GomText) formElement).displayMode().isHiding()) {
					return "********";
				}
				labelFactory = null;
			} else {
				labelFactory = null;
			}

			if (labelFactory != null) {
				final Label label = labelFactory.create(o);
				if (label != null) {
					final String currentLanguage = getCurrentLanguage(broker, guiLanguage);
					return label.getLabel(currentLanguage);
				} else {
					return null;
				}
			}
		} else if (o instanceof Date || o instanceof Long) {
			// Dates and Long timestamps are formatted only for date editors. A Long is taken as
			// GMT milliseconds and converted to local time first.
			final GomFormElement formElement = gomProvider.findEditor(name);
			if (formElement instanceof GomDate) {
				final GomDate gomDate = (GomDate) formElement;

				final DateFormat format;
				final GomDateLangInfos langInfos = gomDate.getLangInfos();
				final GomDateLangInfo langInfo = langInfos.resolve(getCurrentLanguage(broker, guiLanguage));
				final String formatString = langInfo.getFormat();
				// Without a format for the current language, a SHORT date, time or date-time
				// format is chosen from the editor mode; otherwise the pattern is applied with the
				// GUI language's locale.
				if (formatString == null || formatString.length() == 0) {
					switch (gomDate.mode()) {
						case DATE:
							format = DateFormat.getDateInstance(DateFormat.SHORT);
							break;

						case TIME:
							format = DateFormat.getTimeInstance(DateFormat.SHORT);
							break;

						default:
							format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
					}
				} else {
					format = new SimpleDateFormat(formatString, guiLanguage.getLocale());
				}

				final Date date;
				if (o instanceof Date) {
					date = (Date) o;
				} else {
					date = new Date(Dates.convertGmtToLocal((Long) o));
				}

				return new FormattableValue<Date>(format, date);
			}
		} else if (o instanceof List) {
			// Lists use the editor's label factory when it has one, and otherwise the list data
			// factory's item for the language. Other editors return the list unchanged.
			GomFormElement formElement = gomProvider.findEditor(name);
			if (formElement instanceof LabelFactoryProvider) {
				LabelFactory<? extends Label> labelFactory = ((LabelFactoryProvider) formElement).getLabelFactory();
				final Label label = labelFactory.create(o);
				if (label != null) {
					final String currentLanguage = getCurrentLanguage(broker, guiLanguage);
					return label.getLabel(currentLanguage);
				} else {
					return null;
				}
			} else if (formElement instanceof ListDataFactoryProvider) {
				ListDataFactoryProvider dataFactoryProvider = (ListDataFactoryProvider) formElement;
				LabelGenerator labelGenerator = LabelGenerator.from((List) o, guiLanguage, dataFactoryProvider);
				return dataFactoryProvider.getDataFactory().getItem(guiLanguage, (List) o, labelGenerator);
			}
		} else if (o instanceof Double) {
			// Doubles are wrapped with the number editor's decimal format for the current
			// language.
			final GomFormElement formElement = gomProvider.findEditor(name);
			if (formElement instanceof GomNumber) {
				final GomNumber gomNumber = (GomNumber) formElement;
				final DecimalFormat decimalFormat = gomNumber.getDecimalFormat(getCurrentLanguage(broker, guiLanguage));
				return new FormattableValue<Double>(decimalFormat, (Double) o);
			}
		}
		return o;
	}

	/**
	 * Returns information about the order column (or the id column, if none specified)
	 *
	 * @param config The configuration
	 * @param broker SpecialistBroker
	 *
	 * @return information about the order column
	 */
	public static OrderColumn getOrderByColumn(final ContentDataFactory.ContentDataConfiguration config, final SpecialistsBroker broker) {
		// Finds the sorted column and its table index using the getColumnNames layout. Any case
		// not handled below falls back to the id column with KEEP_ORDER.
		final TableTemplate.Mapping[] mappings = config.getMappings(broker);
		final boolean hasReleaseState = hasReleaseState(broker);
		// With no mappings, the id column is used: index 2 with release, 1 without.
		if (mappings.length == 0) {
			return new OrderColumn(hasReleaseState ? 2 : 1, ID_COLUMN_NAME, SortOrder.KEEP_ORDER);
		}

		final GomColumnList columns = config.getColumns();
		if (columns != null) {
			final GomColumnList.GomColumnEntry sortOrderColumn = columns.getSortOrderColumn();
			final Map<Integer, String> columnMapping = config.getColumnMapping(broker);
			if (sortOrderColumn != null) {
				final int colIndex = sortOrderColumn.index(broker, columnMapping);

				// Leading columns are handled by the switch: up to index 2 with release, up to 1
				// without. A negative index reaches the default branch and so ends at the
				// id-column fallback.
				if (colIndex <= 2 && (hasReleaseState || colIndex <= 1)) {
					switch (colIndex) {
						case 0:
							return new OrderColumn(0, " ", sortOrderColumn.getSortOrder());
						case 1:
							return new OrderColumn(1, hasReleaseState ? RELEASE_STATE_COLUMN_NAME : ID_COLUMN_NAME, sortOrderColumn.getSortOrder());
						case 2:
							return new OrderColumn(2, hasReleaseState ? ID_COLUMN_NAME : mappings[sortOrderColumn.index(broker, columnMapping)].getName(), sortOrderColumn.getSortOrder());
						default:
							break;
					}
				} else {
					// Later columns map onto mappings after the leading columns. Example: release
					// on and colIndex 4 give mappings[1].
					final int mappingIndex = colIndex - (hasReleaseState ? 3 : 2);
					final TableTemplate.Mapping mapping = mappings[mappingIndex];
					return new OrderColumn(colIndex, mapping.getName(), sortOrderColumn.getSortOrder());
				}
			}
		}
		return new OrderColumn(hasReleaseState ? 2 : 1, ID_COLUMN_NAME, SortOrder.KEEP_ORDER);
	}

	/**
	 * Contains information about an OrderColumn.
	 */
	public static class OrderColumn {
		/**
		 * Index, name and sort direction of the column that orders the list.
		 */
		private final int _colIndex;
		private final String _colName;
		private SortOrder _sortOrder;

		public OrderColumn(final int colIndex, final String colName, final SortOrder sortOrder) {
			_colIndex = colIndex;
			_colName = colName;
			_sortOrder = sortOrder;
		}

		public int getColIndex() {
			return _colIndex;
		}

		public String getColName() {
			return _colName;
		}

		/**
		 * A null sort order is replaced by KEEP_ORDER on first access and kept from then on.
		 */
		public SortOrder getSortOrder() {
			if (_sortOrder == null) {
				_sortOrder = SortOrder.KEEP_ORDER;
			}
			return _sortOrder;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("OrderColumn");
			sb.append("{_colIndex=").append(_colIndex);
			sb.append(", _colName='").append(_colName).append('\'');
			sb.append(", _sortOrder=").append(_sortOrder);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Pairs a comparable value with the Format used to render it. Cells stay sortable by the value
	 * while showing the formatted text.
	 */
	public static class FormattableValue<T extends Comparable<T>> {
		private final Format _format;
		private final T _value;

		/**
		 * Constructor.
		 *
		 * @param format formatter
		 * @param value  value
		 */
		public FormattableValue(final Format format, final T value) {
			_format = format;
			_value  = value;
		}

		public String getFormattedValue() {
			return _format.format(_value);
		}

		public T getValue() {
			return _value;
		}

		public Format getFormat() {
			return _format;
		}

		/**
		 * Compares by the wrapped values only and ignores the formats; a null value on this side
		 * throws NullPointerException.
		 */
		public int compareTo(FormattableValue<T> o) {
			return _value.compareTo(o.getValue());
		}
	}

}
