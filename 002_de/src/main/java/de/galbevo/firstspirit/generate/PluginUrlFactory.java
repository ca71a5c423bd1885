package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;

import java.util.Locale;

/**
 * {@link PluginUrlFactory} provides the means to influence the filenames and URLs of plugin objects.
 * <p>
 * The factory is used for plugin objects which are given by a name and a type and whose data is generated via a plugin.<br/>
 * The generated filenames and URLs also might support a {@link Language} which could be specifically reflected in the path.
 */
public interface PluginUrlFactory {

	/**
	 * The default factory which concatenates the parametrized path parts with '/'<br/>
	 * Examples:
	 * <ul>
	 *     <li> (type, name, extension, language): {@code type/language/name.extension}
	 *     <li> (type, name, extension, null): {@code type/name.extension}
	 * </ul>
	 */
	PluginUrlFactory DEFAULT_FACTORY = new PluginUrlFactory() {
		@Override
		public String getUrl(final String type, final String name, final String extension, final Language language) {
			final int extLength = extension != null ? extension.length() + 1 : 0;
			// Capacity is only a size hint; a too-small value is grown by the builder.
			final StringBuilder builder = new StringBuilder(type.length() + type.length() + extLength + 4);

			builder.append(type).append('/');
			// With a null language no language folder is written, e.g. "type/name.ext".
			if (language != null) {
				// don't localize abbreviation to make sure we use lower-case only
				builder.append(language.getAbbreviation().toLowerCase(Locale.ENGLISH)).append('/');
			}
			builder.append(name);
			// A null extension leaves the name without a dot.
			if (extension != null) {
				builder.append('.').append(extension);
			}
			return builder.toString();
		}

		@Override
		public String getPath(final String type, final String name, final String extension, final Language language) {
			// Files and URLs use the same path by default.
			return getUrl(type, name, extension, language);
		}
	};


	/**
	 * Returns the URL for the given object, type and language.
	 *
	 * @param type     the plugin object type
	 * @param name     the plugin object name
	 * @param extension the file extension, may be null
	 * @param language the language, may be null
	 * @return the URL
	 */
	String getUrl(final String type, final String name, final String extension, final Language language);

	/**
	 * Returns the file path for the given object, type and language.
	 *
	 * @param type     the plugin object type
	 * @param name     the plugin object name
	 * @param extension the file extension, may be null
	 * @param language the language, may be null
	 * @return the file path
	 */
	String getPath(final String type, final String name, final String extension, final Language language);
}
