/*
 * Builds the shared pieces of JSON output for stored elements: type and identity metadata, display
 * names, templates, form data, child lists, absolute URLs, error objects and a fixed attribute
 * ordering. Handlers pass a JsonGenerationContext and a target JsonObject, and these helpers write
 * keys into that object in place. Nested values such as templates, form data and children go back
 * through context.handle, so rendering recurses through the handlers. Settings on the context
 * decide which optional keys appear. Some helpers require the context to be a
 * JsonGenerationContextImpl.
 */
package de.galbevo.firstspirit.generate.functions.json.handler;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContextImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.json.JsonArray;
import de.galbevo.firstspirit.json.JsonElement;
import de.galbevo.firstspirit.json.JsonErrorObjectImpl;
import de.galbevo.firstspirit.json.JsonObject;
import de.galbevo.firstspirit.json.values.JsonNullValue;
import de.galbevo.firstspirit.json.values.JsonStringValue;
import de.galbevo.or.schema.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Util method of json rendering methods.
 * util class
 */
public class JsonHandlerUtils {

	/**
	 * Only static helpers are offered, so no instance is ever created.
	 */
	private JsonHandlerUtils() {
	}

	/**
	 * get remote project name.
	 */
	public static String getSymbolicRemoteProjectName(final Connection connection) {
		// Any other connection type fails here; inside getAbsoluteURLValueFor that failure is
		// caught and rendered as an error object.
		if (!(connection instanceof ServerConnection)) {
			throw new IllegalStateException("not a server connection!");
		}

		final ServerConnection serverConnection = (ServerConnection) connection;
		return serverConnection.getRemoteProjectConfigurationName();
	}

	/**
	 * Datasets and Content2Sections get their own metadata layouts; every other IDProvider uses
	 * the default one with name, identifier and uid.
	 */
	public static void appendElementMeta(final JsonGenerationContext context, final IDProvider element, final JsonObject target) {
		if (element instanceof Dataset) {
			appendDatasetMeta(context, (Dataset) element, target);
		}else if( element instanceof Content2Section){
			appendContent2SectionMeta(context, (Content2Section) element, target);
		} else {
			appendDefaultIdProviderMeta(context, element, target);
		}
	}


	private static void appendDefaultIdProviderMeta(final JsonGenerationContext context, final IDProvider element, final JsonObject target) {
		target.put("fsType", JsonStringValue.of(String.valueOf(element.getElementType())));
		putNameAttribute(target, JsonStringValue.of(element.getName()));
		putDisplayName(target, element, context);
		// This cast requires the context to be a JsonGenerationContextImpl; any other
		// implementation fails with a ClassCastException.
		final UUID gid = ((JsonGenerationContextImpl) context).getGidEntry(element);

		// A missing GID still yields an "identifier" key, set to JSON null, so the output shape
		// stays the same and the problem is only logged.
		if (gid != null) {
			target.put("identifier", JsonStringValue.of(gid));
		} else {
			target.put("identifier", JsonNullValue.NULL);
			context.getLogger().logError("GID for element '" + element.getName() + "' (id=" + element.getId() + ") is null!");
		}

		// The uid keys are written only for elements that have a uid; "uidType" may be JSON null.
		if (element.hasUid()) {
			target.put("uid",JsonStringValue.of(element.getUid()));
			target.put("uidType",JsonStringValue.ofNullable(element.getUidType()));
		}
	}


	/**
	 * Dataset metadata has no "name" or "uid" keys; the identifier comes from the entity's GID
	 * rather than from the context.
	 */
	private static void appendDatasetMeta(final JsonGenerationContext context, final Dataset dataset, final JsonObject target) {
		target.put("fsType", JsonStringValue.of(Dataset.class.getSimpleName()));
		final Entity entity = dataset.getEntity();
		target.put("entityType", JsonStringValue.of(entity.getEntityType().getName()));
		target.put("schema", JsonStringValue.of(dataset.getTableTemplate().getSchema().getUid()));

		final UUID gid = entity.getGid();

		if (gid == null) {
			context.getLogger().logError("GID for entity '" + entity.getEntityType().getName() + "' is null!");
		}

		// As in the default case, a null GID is logged and written as JSON null rather than
		// leaving the key out.
		JsonElement<?> gidString = gid != null ? JsonStringValue.of(gid) : JsonNullValue.NULL;
		target.put("identifier", gidString);
		putDisplayName(target, dataset, context);
	}

	/**
	 * Content2Section metadata has no "identifier" key; "entityType" is the table name.
	 */
	private static void appendContent2SectionMeta(JsonGenerationContext context, Content2Section content2Section, JsonObject jsonObject){
		jsonObject.put("fsType", JsonStringValue.of(Content2Section.class.getSimpleName()));

		jsonObject.put("entityType", JsonStringValue.of(content2Section.getTableName()));
		jsonObject.put("schema", JsonStringValue.of(content2Section.getTableTemplate().getSchema().getUid()));

		putNameAttribute(jsonObject, JsonStringValue.of(content2Section.getName()));
		putDisplayName(jsonObject, content2Section,context);
	}

	/**
	 * Nothing is written for format versions "1.0" and "0.2"; for newer versions "displayName" is
	 * always present, as JSON null when the context has no language.
	 */
	static void putDisplayName(final JsonObject object, final IDProvider element, final JsonGenerationContext context) {
		if (formatVersionIsAtleast_1_1(context)) {
			final Language language = context.getLanguage();
			if (language != null) {
				final String langDisplayName = element.getDisplayName(language);
				object.put("displayName", JsonStringValue.ofNullable(langDisplayName));
			} else {
				object.put("displayName", JsonNullValue.NULL);
			}
		}
	}

	/**
	 * The version string is read from the context settings on every call.
	 */
	public static boolean formatVersionIsAtleast_1_1(final JsonGenerationContext context) {
		final String formatVersion = context.getSettings().getFormatVersion();
		return formatVersionIsAtleast_1_1(formatVersion);
	}

	public static boolean formatVersionIsAtleast_1_1(final String formatVersion) {
		// Only the two listed old versions count as older, so any other string, including null or
		// an unknown value such as "2.0", counts as at least 1.1; for example "1.1" gives true and
		// "0.2" gives false.
		return !"1.0".equals(formatVersion) && !"0.2".equals(formatVersion);
	}

	/**
	 * The template is rendered through the context only when template attribute rendering is on;
	 * otherwise no "template" key is written.
	 */
	public static void appendTemplate(final JsonGenerationContext context, final TemplateProvider<?> element, final JsonObject target) {
		if(context.getSettings().isTemplateAttributeRendering()) {
			target.put("template", context.handle(element.getTemplate()));
		}
	}

	/**
	 * Content2Params use their table template in place of a page template, under the same setting.
	 */
	public static void appendTemplate(final JsonGenerationContext context, final Content2Params element, final JsonObject target) {
		if(context.getSettings().isTemplateAttributeRendering()) {
			target.put("template", context.handle(element.getTableTemplate()));
		}
	}

	private static void putNameAttribute(final JsonObject target, final JsonElement<?> value) {
		target.put("name", value);
	}

	/**
	 * Unlike meta form data, "formData" is always written, whatever the settings say.
	 */
	public static void appendFormData(final JsonGenerationContext context, final JsonObject object, final FormData formData) {
		object.put("formData", context.handle(formData));
	}

	/**
	 * When meta data rendering is on, "metaFormData" is always present; an element without meta
	 * data gets an empty object.
	 */
	public static void appendMetaFormData(final JsonGenerationContext context, final JsonObject object, final IDProvider element) {
		if (shouldRenderMetaData(context)) {
			final JsonElement<?> metaDataObject = element.hasMeta() ? context.handle(element.getMetaFormData()) : JsonObject.create();
			object.put("metaFormData", metaDataObject);
		}
	}

	private static boolean shouldRenderMetaData(final JsonGenerationContext context) {
		return context.getSettings().isMetaDataRendering();
	}

	/**
	 * recursive handling of elements children. Every included child is rendered via the context and
	 * the results are collected in a JsonArray.
	 */
	public static JsonArray traverseChildren(final JsonGenerationContext context, final IDProvider parent, final de.galbevo.common.util.Filter.TypedFilter<IDProvider> childrenFilter) {
		// A parent with no matching children yields an empty array, not null.
		final JsonArray childrenResult = JsonArray.create();
		// The false argument is passed through to getChildren together with the filter.
		final Listable<IDProvider> children = parent.getChildren(childrenFilter, false);
		for (IDProvider child : children) {
			// Sections excluded for the current language are skipped; results that are arrays are
			// flattened into the result.
			if (isInOutputIncluded(context, child)) {
				childrenResult.add(extractMultipleResults(context.handle(child)));
			}
		}
		return childrenResult;
	}

	/**
	 * Non-sections always pass; a section passes when there is no language, when non-displayed
	 * sections are to be rendered, or when it is included for the current language.
	 */
	static boolean isInOutputIncluded(final JsonGenerationContext context, final IDProvider element) {
		return !(element instanceof Section)
				|| context.getLanguage() == null
				|| context.getSettings().getNonDisplayedSectionsRendering()
				|| ((Section) element).isInOutputIncluded(context.getLanguage());
	}

	// flattens an array result into its values, otherwise wraps the single element
	private static Collection<? extends JsonElement<?>> extractMultipleResults(final JsonElement<?> jsonElement) {
		// A handler returning a JsonArray thus adds its values one by one, not as a nested array.
		if (jsonElement instanceof JsonArray) {
			return ((JsonArray) jsonElement).values();
		}
		return Collections.singleton(jsonElement);
	}

	/**
	 * Gives access to the underlying generation context; only JsonGenerationContextImpl can supply
	 * it.
	 */
	public static AbstractGenerationContext getFirstSpiritGenerationContext(final JsonGenerationContext context) {
		if (!(context instanceof JsonGenerationContextImpl)) {
			throw new UnsupportedOperationException("JsonGenerationContext is not a JsonGenerationContextImpl!");
		}

		return ((JsonGenerationContextImpl) context).getGenerationContext();
	}

	public static JsonElement<?> getAbsoluteURLValueFor(final IDProvider idProvider, final JsonGenerationContext context) {
		return getAbsoluteURLValueFor(idProvider,context, null);
	}
	//获取绝对url
	public static JsonElement<?> getAbsoluteURLValueFor(final IDProvider idProvider, final JsonGenerationContext context, Resolution resolution) {
		// This lookup runs outside the try block, so an unsupported context type reaches the
		// caller rather than becoming an error object.
		final AbstractGenerationContext generationContext = getFirstSpiritGenerationContext(context);
		// Any failure while building the URL, including a connection that is not a server
		// connection, is logged and returned as a JsonErrorObjectImpl instead of being thrown.
		try {
			Connection connection = idProvider.getProject().getUserService().getConnection();
			Map<String, Object> params = new HashMap<>();
			// The mode is passed as its ordinal, so the reference evaluation receives a number
			// rather than the enum constant.
			params.put("abs" , UrlCreator.Mode.ABSOLUTE_URL.ordinal());
			String remoteProjectName = getSymbolicRemoteProjectName(connection);
			if (remoteProjectName != null) {
				params.put("remote", remoteProjectName);
			}
			if(resolution != null) {
				params.put("resolution", resolution.getUid());
			}
			// The parameter map carries "abs" and, when present, "remote" and "resolution" into
			// the reference evaluation; a null URL becomes a nullable string value.
			final String url = generationContext.evalRef(idProvider, params);
			return JsonStringValue.ofNullable(url);
		} catch (Exception e) {
			generationContext.logError("Json: Error while creating url for element - " + e, e);
			return new JsonErrorObjectImpl(e.toString());
		}
	}

	/**
	 * Keys are sorted by the ranks from jsonObjectAttributeOrder, lowest first; for example "name"
	 * (40) comes before "identifier" (60), and an unlisted key gets 9000 and sorts after
	 * "children" (600).
	 */
	public static Comparator<String> jsonAttributesComparator() {
		return (o1Key, o2Key) -> {
			final Map<String, Integer> orderMap = jsonObjectAttributeOrder();

			// mark unknown keys at the end.
			final Integer attr1 = orderMap.getOrDefault(o1Key, 9000);
			final Integer attr2 = orderMap.getOrDefault(o2Key, 9000);

			// Ranks stay small, so the subtraction cannot overflow; two keys with the same rank
			// compare as equal.
			return attr1 - attr2;
		};
	}

	/**
	 * A fresh map is built on each call, so every comparison rebuilds it.
	 */
	private static Map<String, Integer> jsonObjectAttributeOrder() {
		final Map<String, Integer> map = new HashMap<>();
		map.put("kind", 10);
		map.put("fsType", 20);
		map.put("type", 30);
		map.put("schema", 34);
		map.put("entityType", 35);
		map.put("name", 40);
		map.put("displayName", 42);
		map.put("attribute", 47);
		map.put("ascending", 48);
		map.put("label", 50);
		map.put("identifier", 60);
		map.put("uuid", 70);
		map.put("uid", 80);
		map.put("uidType", 90);
		map.put("key", 100);
		map.put("displayed", 205);
		map.put("linkTemplate", 210);
		map.put("dapType", 220);
		map.put("fileName", 230);
		map.put("languageDependent", 240);
		map.put("mediaType", 250);
		map.put("description", 260);
		map.put("fileSize", 270);
		map.put("extension", 271);
		map.put("mimeType", 272);
		map.put("encoding", 273);
		map.put("width", 280);
		map.put("height", 281);
		map.put("url", 290);
		map.put("section", 291);
		map.put("value", 300);
		// "resolutionsMetaData" and "fileMetaData" share rank 350, so the comparator gives no
		// order between them.
		map.put("resolutionsMetaData", 350);
		map.put("fileMetaData", 350);
		map.put("template", 380);
		map.put("query", 390);
		map.put("recordCountPerPage", 392);
		map.put("maxPageCount", 393);
		map.put("filterParams", 397);
		map.put("ordering", 398);
		map.put("formData", 400);
		map.put("metaFormData", 500);
		map.put("children", 600);


		return map;
	}

	/**
	 * A null value is reported with the type name "null" rather than failing on getClass.
	 */
	public static JsonElement<?> createErrorObject(final JsonGenerationContext context, final Object value) {
		final String typeName = value != null ? value.getClass().getName() : "null";
		return createErrorObject(context, typeName);
	}

	/**
	 * Each unsupported type is logged as a warning, and the same message becomes the error
	 * object's content.
	 */
	public static JsonElement<?> createErrorObject(final JsonGenerationContext context, final String typeName) {
		final String message = "Type '" + typeName + "' is not supported by the FirstSpirit json engine";
		context.getLogger().logWarning(message);
		return new JsonErrorObjectImpl(message);
	}

	/**
	 * Only the FILE type maps to "FILE"; any other type value, including unknown ones, yields
	 * "PICTURE".
	 */
	public static String getMediaTypeString(final Media media) {
		// type 0 is a file, every other type is treated as a picture
		return Media.FILE == media.getType() ? "FILE" : "PICTURE";
	}

	/**
	 * The logged message names the calling class, but the returned error object holds only the
	 * message with the attribute name.
	 */
	public static JsonObject createContextIncompleteObject(JsonGenerationContext context, Class<?> callerClass, final String attributeName) {
		final String message = "Context setup incomplete, data may be missing ('" + attributeName + "' is null)";
		context.getLogger().logError(message + " - " + callerClass.getSimpleName());
		return new JsonErrorObjectImpl(message);
	}
}
