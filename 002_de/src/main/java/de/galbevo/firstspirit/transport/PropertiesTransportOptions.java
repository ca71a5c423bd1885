package de.galbevo.firstspirit.transport;

import java.util.EnumSet;

/**
 * Selects which project property groups are carried along with an export release.
 */
public interface PropertiesTransportOptions {
	/**
	 * Defines the type of properties to include in the export release.
	 *
	 * @param types Types of properties to transfer, or null for none
	 */
	void setProjectPropertiesTransport(EnumSet<ProjectPropertyType> types);

	/**
	 * The project property types to export or import
	 */
	enum ProjectPropertyType {
		/**
		 * Include name and display name in the export / import.
		 */
		COMMON,
		/**
		 * Include custom properties in the export / import.
		 */
		CUSTOM_PROPERTIES,
		/**
		 * Include resolutions in the export / import.
		 */
		RESOLUTIONS,
		/**
		 * Include groups in the export / import.
		 */
		GROUPS,
		/**
		 * Include jobs in the export / import.
		 */
		SCHEDULE_ENTRIES,
		/**
		 * Include templateSets in the export / import.
		 */
		TEMPLATE_SETS,
		/**
		 * Include fonts in the export / import.
		 */
		FONTS,
		/**
		 * Include modules configurations in the export / import.
		 */
		MODULE_CONFIGURATIONS,
		/**
		 * Include languages in the export / import.
		 */
		LANGUAGES,
		/**
		 * Include users in the export / import.
		 */
		USERS
	}

}
