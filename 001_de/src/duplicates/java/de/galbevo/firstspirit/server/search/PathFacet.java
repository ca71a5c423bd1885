/*
 * Passes a slash-separated path to the base Facet's add once for each prefix ending before a '/'
 * and once in full, so every enclosing folder gets the same count.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class PathFacet extends Facet {

	private static final long serialVersionUID = 4926094228675083621L;

	static final PathFacet PROTOTYPE = new PathFacet("", -1, null);

	public PathFacet(String name) {
		super(name);
	}

	public PathFacet(String name, long projectId, String projectSymName) {
		super(name, projectId, projectSymName);
	}

	@Override
	protected String add(String path, int count) {
		// Example: add("a/b/c", 2) adds 2 to "a", "a/b" and "a/b/c"; a leading '/' also adds to
		// the empty prefix.
		for (int i = path.indexOf('/'); i >= 0; i = path.indexOf('/', i + 1)) {
			super.add(path.substring(0, i), count);
		}
		super.add(path, count);
		return path;
	}

	protected Facet createInstance(String name, SearchSettings settings) {
		return settings != null ? new PathFacet(name, settings.getProjectId(), settings.getProjectSymName())
			: new PathFacet(name);
	}

}
