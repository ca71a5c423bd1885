/*
 * Type token that pairs an application with its configuration type; name() returns the token type
 * as text.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.lang.TypeToken;

public abstract class ApplicationType<T, C extends ApplicationTabConfiguration> extends TypeToken<T> {

	public String name() {
		return getType().toString();
	}

}
