/*
 * Collects the string names used as JSON keys as public constants in one class that cannot be
 * instantiated.
 */
package de.galbevo.firstspirit.generate.functions.json.api;

public final class ReservedJsonKeys {

	/**
	 * Private, so the class only holds constants and can never be instantiated or, being final,
	 * subclassed.
	 */
	private ReservedJsonKeys() {
	}

	/**
	 * Each field is a compile-time constant, so the compiler copies its value into every class
	 * that reads it. After changing a value, every class that uses it must be recompiled to see
	 * the new text.
	 */
	public static final String ERROR = "error";
	public static final String TYPE = "type";
	public static final String FS_TYPE = "fsType";
	public static final String KIND = "kind";
	public static final String UID = "uid";
	public static final String UID_TYPE = "uidType";
	public static final String SCHEMA = "schema";
	public static final String ENTITY_TYPE = "entityType";
	public static final String FIELDS = "fields";
	public static final String IDENTIFIER = "identifier";
	public static final String ITEMS = "items";
	public static final String FORMAT = "format";
	public static final String NAME = "name";
	public static final String DISPLAY_NAME = "displayName";
	public static final String UUID = "uuid";
	public static final String DAP_TYPE = "dapType";
	public static final String FORMDATA = "formData";
	public static final String MODE = "mode";
	public static final String META_FORMDATA = "metaFormData";
	public static final String CHILDREN = "children";
	public static final String KEY = "key";
	public static final String LABEL = "label";
	public static final String LINK = "link";
	public static final String SECTION = "section";
	public static final String URL = "url";
	public static final String VALUE = "value";
	public static final String LINK_TEMPLATE = "linkTemplate";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String DISPLAYED = "displayed";

}
