package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the lists of project entries (<code>PROJECTS</code>); subclasses map the LOCAL and REMOTE tags.
 */
public abstract class AbstractGomProjectList extends AbstractGomList<GomProjectEntry> {

	public static final String TAG = "PROJECTS";

	private static final long serialVersionUID = 1L;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * @return the constraints of the entries, in list order
	 */
	public List<ProjectConstraint> asConstraints() {
		// Sized to the list; each entry gives one constraint, so the indexes of both lists match.
		final List<ProjectConstraint> result = new ArrayList<>(size());
		for (final GomProjectEntry entry : this) {
			result.add(entry.asConstraint());
		}
		return result;
	}
}
