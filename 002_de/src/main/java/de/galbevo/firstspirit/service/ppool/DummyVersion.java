package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * In-memory PackageVersion that holds its tag, comment, publish groups, dependent packages and
 * update flag only in fields. The version number is fixed at -1 and the creation date is null. The
 * custom event methods do nothing, and the activated set is always empty. The set getters return
 * read-only views backed by the internal HashSets, so later adds and removes show through them.
 */
public class DummyVersion implements PackageVersion {

	/**
	 * HashSet rules apply: adding a group that is already present changes nothing, and removing
	 * one that is absent is ignored.
	 */
	private final HashSet<PublishGroup> _publishGroups = new HashSet<PublishGroup>();
	/**
	 * Same set rules as the publish groups, based on the packages' equals and hashCode.
	 */
	private final HashSet<de.galbevo.firstspirit.access.packagepool.Package> _dependentPackages = new HashSet<de.galbevo.firstspirit.access.packagepool.Package>();

    private String _tag;
    private String _comment;
    /**
     * The flag reads true until setUpdate is called.
     */
    private boolean _update = true;

    @Override
    public int getVersion() {
        return -1;
    }

    @Override
    public String getTag() {
        return _tag;
    }

    @Override
	public void setTag(final String value) {
        _tag = value;
    }

    @Override
	public String getComment() {
        return _comment;
    }

    @Override
	public void setComment(final String value) {
        _comment = value;
    }

    @Override
	public Calendar getCreationDate() {
        return null;
    }

    @Override
	public Set<PublishGroup> getPublishGroups() {
		return Collections.unmodifiableSet(_publishGroups);
	}

	@Override
	public void addPublishGroup(final PublishGroup group) {
		_publishGroups.add(group);
	}

	@Override
	public void removePublishGroup(final PublishGroup group) {
		_publishGroups.remove(group);
	}

    @Override
    public Set<String> getActivatedCustomEvents() {
        return Collections.emptySet();
    }

    @Override
    public void activateCustomEvent(final String customEventName) {
    }

    @Override
    public void deactivateCustomEvent(final String customEventName) {
    }

	@Override
	public void addDependentPackage(final de.galbevo.firstspirit.access.packagepool.Package dependentPackage) {
		_dependentPackages.add(dependentPackage);
	}

	@Override
	public void removeDependentPackage(final de.galbevo.firstspirit.access.packagepool.Package packageToRemove) {
		_dependentPackages.remove(packageToRemove);
	}

	@Override
	public Set<de.galbevo.firstspirit.access.packagepool.Package> getDependentPackages() {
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
