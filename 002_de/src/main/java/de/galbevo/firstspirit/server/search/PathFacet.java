package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

/**
 * An instance of this class can be used to group paths. Paths are separated by '/' and all directories
 * between a path and the root path are automatically appended to the value list. The root path is the
 * empty string.
 * <p>
 * This class is used to populate the path facets for the searchable file extensions. For content in input
 * or content templates, this facet holds the included template paths.
 */
public class PathFacet extends Facet {
	private static final long serialVersionUID = 4926094228675083621L;

	/**
	 * Single instance of this facet type that is used to determine the type of the facet, if e.g. the name
	 * is not known or can vary.
	 *
	 * @see SearchResult#getFacet(String)
	 */
	static final PathFacet PROTOTYPE = new PathFacet("", -1L, null);

	/**
	 * Initializes a new facet instance with the specified name. The name must be unique.
	 *
	 * @param name the name for this facet.
	 */
	public PathFacet(final String name) {
		super(name);
	}

	/**
	 * Creates a PathFacet with a given name and the symbolic name and the projectId of the project the facet related to.
	 *
	 * @param name           the name for this facet.
	 * @param projectId      The project id.
	 * @param projectSymName The symbolic name.
	 */
	public PathFacet(final String name, final long projectId, final String projectSymName) {
		super(name, projectId, projectSymName);
	}

	@Override
	String add(final String path, final int count) {
		// Adds every prefix before a slash, then the full path, e.g. "a/b/c" counts "a", "a/b" and
		// "a/b/c". A leading slash also counts the root "".
		int i = path.indexOf('/');
		while (i >= 0) {
			super.add(path.substring(0, i), count);
			i = path.indexOf('/', i + 1);
		}
		super.add(path, count);

		return path;
	}

	@Override
	Facet createInstance(String name, SearchSettings settings) {
		return settings != null ? new PathFacet(name, settings.getProjectId(), settings.getProjectSymName())
				: new PathFacet(name);
	}
}
