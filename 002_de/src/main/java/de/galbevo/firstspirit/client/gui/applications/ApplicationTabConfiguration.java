/*
 * Fluent settings contract for an application tab. Setters return T, the implementing
 * configuration type, so calls chain; getAppearance and appearance give the built appearance and
 * its builder.
 */
package de.galbevo.firstspirit.client.gui.applications;

import javax.swing.Icon;

public interface ApplicationTabConfiguration<T extends ApplicationTabConfiguration<T>> {

	Object getIdentifier();

	T identifier(final Object tabIdentifier);

	T title(final String title);

	T icon(final Icon icon);

	ApplicationTabAppearance getAppearance();

	ApplicationTabAppearance.Builder appearance();

	T openInBackground(final boolean openInBackground);

	boolean openInBackground();

}
