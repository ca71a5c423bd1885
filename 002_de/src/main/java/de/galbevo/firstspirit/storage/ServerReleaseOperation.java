package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;

/** Special revision operation for release actions. This one stores additional data about ID provider options special to the releases
 * into the revision database. Use this allow fit if you want to support releases in the revision database.
 *
 */
public interface ServerReleaseOperation extends RevisionOperation<BasicElementInfo>
{
	/**
	 * Get the start element of the release.
	 *
	 * @return the start element
	 */
	public BasicElementInfo getReleaseStartElement();

	/**
	 * Returnes the release was called recursive.
	 *
	 * @return {@code true} if recursive
	 */
	public boolean getRecursive();

	/**
	 * Returnes the whole parent path was released.
	 *
	 * @return {@code true} if whole parent path
	 */
	public boolean getReleaseParentPath();

	/**
	 * Returnes the type of dependent release if used otherwise {@link IDProvider.DependentReleaseType#NO_DEPENDENT_RELEASE}.
	 *
	 * @return the dependent release type
	 */
	public IDProvider.DependentReleaseType getDependentReleaseType();

	/** {@inheritDoc} **/
	@Override
	public
	Collection<BasicElementInfo> getElements();
}
