package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.project.Project;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A comparator used to order projects by name, ignoring case.
 */
public final class ProjectNameComparator implements Comparator<Project>, Serializable {
	private static final long serialVersionUID = 1L;

	/** the only instance of this comparator */
	public static final ProjectNameComparator INSTANCE = new ProjectNameComparator();

	/**
	 * Case is ignored, so names that differ only in case compare as equal. A sorted set using this
	 * comparator keeps only one of them.
	 */
	public int compare(Project p1, Project p2) {
		return p1.getName().compareToIgnoreCase(p2.getName());
	}

	// prevent instantiation
	private ProjectNameComparator() {
	}
}
