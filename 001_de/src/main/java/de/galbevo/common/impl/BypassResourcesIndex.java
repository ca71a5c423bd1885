package de.galbevo.common.impl;

import de.galbevo.common.ResourcesIndex;

import java.util.Collection;

/**
 * ResourceIndex implementation that assumes everything might always be contained.
 */
public class BypassResourcesIndex implements ResourcesIndex {

	@Override
	public void init(final Collection<String> resourceNames) {
		// nothing to do
	}

	@Override
	public void init(final byte[] bytes) {
		// nothing to do
	}

	@Override
	public boolean mightContain(final String resourceName) {
		// Never excludes a resource, so callers always fall through to the real lookup.
		return true;
	}

	@Override
	public byte[] toByteArray() {
		// An empty array round-trips through the bloom index as index not available.
		return new byte[0];
	}
}
