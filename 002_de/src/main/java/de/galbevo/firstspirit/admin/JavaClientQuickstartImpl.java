/*
 * Quickstart of the Java client type that holds a webstart configuration, given at construction
 * and replaceable later.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.admin.JavaClientQuickstart;
import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.admin.WebstartConfiguration;
import de.galbevo.firstspirit.access.project.Project;

/**
 * Implementation of the <code>JavaClientQuickstart</code> interface.
 *
 */
public class JavaClientQuickstartImpl extends QuickstartImpl implements JavaClientQuickstart {

	private WebstartConfiguration _config;

	public JavaClientQuickstartImpl(final Project project, final WebstartConfiguration config) {
		super(project);
		_config = config;
	}

	@Override
	public Quickstart.Type getType() {
		return Quickstart.Type.JAVA_CLIENT;
	}

	@Override
	public WebstartConfiguration getWebstartConfiguration() {
		return _config;
	}

	@Override
	public void setWebstartConfiguration(final WebstartConfiguration config) {
		// Replaces the configuration directly, with no permission check and no change
		// notification.
		_config = config;
	}

}
