/*
 * Gives change handlers a shared debug label built from a content wrapper's repository handle and
 * file, shaped as "(p=..., file=...)".
 */
package de.galbevo.firstspirit.storage;

import java.io.IOException;

/**
 * Base implementation of {@link ChangeHandler}.
 */
public abstract class AbstractChangeHandler implements ChangeHandler {
	protected String getDebugIdentifier(final ContentWrapper contentWrapper) throws IOException {
		return "(p=" + contentWrapper.getRepositoryHandle()
				+ ", file=" + contentWrapper.getFile() + ')';
	}
}
