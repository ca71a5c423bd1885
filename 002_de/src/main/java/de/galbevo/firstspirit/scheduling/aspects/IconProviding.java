/*
 * An application aspect, keyed by TYPE, that supplies a Swing icon.
 */
package de.galbevo.firstspirit.scheduling.aspects;

import javax.swing.Icon;

public interface IconProviding {
	ApplicationAspectType<IconProviding> TYPE = ApplicationAspectType.create(IconProviding.class);

	Icon getIcon();
}
