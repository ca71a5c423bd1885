/*
 * In-memory PackageVersion that stores its tag, comment, publish groups and dependent packages in
 * fields and persists nothing. Version is fixed at -1 and creation date at null, and custom events
 * are accepted but never recorded. Both sets are exposed only as read-only views, so changes go
 * through the add and remove methods.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Placeholder {@link PackageVersion} that keeps its values only in memory.
 */
public class DummyVersion implements PackageVersion {
	/**
	 * HashSets collapse duplicates: adding the same publish group twice leaves one entry, and
	 * removing it once empties it.
	 */
	private final HashSet<PublishGroup> _publishGroups = new HashSet<PublishGroup>();
	private final HashSet<Package> _dependentPackages = new HashSet<Package>();

	private String _tag;
	private String _comment;
	/**
	 * Starts true, so isUpdate reports true until setUpdate(false) is called.
	 */
	private boolean _update = true;

	@Override
	public int getVersion() {
		// Fixed at -1 whatever has been set; no version number is ever assigned.
		return -1;
	}

	@Override
	public String getTag() {
		return _tag;
	}

	@Override
	public void setTag(String value) {
		_tag = value;
	}

	@Override
	public String getComment() {
		return _comment;
	}

	@Override
	public void setComment(String value) {
		_comment = value;
	}

	@Override
	public Calendar getCreationDate() {
		// Callers must handle a null creation date.
		return null;
	}

	@Override
	public Set<PublishGroup> getPublishGroups() {
		// The view is live, so groups added later show up in a set obtained earlier, but calling
		// add on the view throws UnsupportedOperationException.
		return Collections.unmodifiableSet(_publishGroups);
	}

	@Override
	public void addPublishGroup(PublishGroup publishGroup) {
		_publishGroups.add(publishGroup);

	}

	@Override
	public void removePublishGroup(PublishGroup publishGroup) {
		_publishGroups.remove(publishGroup);
	}

	public Set<String> getActivatedCustomEvents() {
		// activateCustomEvent and deactivateCustomEvent store nothing, so this set is empty every
		// time.
		return Collections.emptySet();
	}

	public void activateCustomEvent(String customEventName) {
	}

	public void deactivateCustomEvent(String customEventName) {
	}

	@Override
	public void addDependentPackage(Package dependentPackage) {
		_dependentPackages.add(dependentPackage);
	}

	public void removeDependentPackage(Package packageToRemove) {
		_dependentPackages.remove(packageToRemove);
	}

	@Override
	public Set<Package> getDependentPackages() {
		return Collections.unmodifiableSet(_dependentPackages);
	}

	@Override
	public boolean isUpdate() {
		return _update;
	}

	public void setUpdate(final boolean update) {
		_update = update;
	}
}
