/*
 * Serializable transfer object for one version of a package: its tag, comment and creation time,
 * plus the publish groups and dependent packages it refers to, which are held as ids only. Ids are
 * resolved on read through the package manager, so groups or packages it cannot find are dropped
 * from the returned sets. Changes made with the tag, comment and publish-group setters are
 * recorded only by calling setChanged() on the owning package, so those setters need an owner set
 * by the constructor or by setOwner. afterLoad converts a creation date stored as a Calendar into
 * the millisecond field.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * This version has a reference to the package. We need that to enable deep modification of
 * the package in any case.
 * If a version is just 'detached' from a package
 * it will not be possible to really persist modifications of it !!!!
 */
public class PackageVersionImpl extends TransferObject implements PackageVersion, XMLSerializerHook {
    private static final long serialVersionUID = 1L;
    private static final Class<PackageVersionImpl> LOGGER = PackageVersionImpl.class;

    /**
     * Holds publish group ids, not objects, so a version serializes without full group objects.
     */
    private final Set<Long> _publishGroups;  // additional publish groups
    private int _version;
    private String _tag;
    private String _comment;
    @Deprecated
    private Calendar _creationDate; // only deserialize old creation date
    /**
     * -1 means no time is set yet; afterLoad relies on this marker to decide whether to migrate
     * _creationDate.
     */
    private long _creationTime = -1;
    private boolean _update;
    private Set<Long> _dependentPackages;
    /**
     * Transient, so it is null after deserialization until setOwner is called; getPackageId then
     * returns -1.
     */
    private transient PackageImpl _package; // reference to owning package not needed by transfer objects.

    @SuppressWarnings("UnusedDeclaration") // cstr for TransferObject deserialization
    private PackageVersionImpl() {
        _publishGroups = new HashSet<>();
        _dependentPackages = new HashSet<>();
    }


    PackageVersionImpl(final PackageImpl pckg, final String tag, final String comment) {
            this(pckg, tag, comment, false);
    }

    PackageVersionImpl(final PackageImpl pckg, final String tag, final String comment, final boolean update) {
        _package = pckg;
        _update = update;
        init(pckg.getPackageManager());
        _publishGroups = new HashSet<>();
        _dependentPackages = new HashSet<>();
        _tag = tag;
        _comment = comment;
        // The version number is copied from the package at construction and cannot be changed
        // afterwards.
        _version = pckg.getVersion();
        _creationTime = System.currentTimeMillis();
    }

    @Override
    public Calendar getCreationDate() {
        // Example: the default _creationTime of -1 gives a calendar one millisecond before the
        // Unix epoch.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(_creationTime);
        return cal;
    }

    void setOwner(final PackageImpl pckg) {
        _package = pckg;
    }

    long getPackageId() {
        return _package != null ? _package.getId() : -1;
    }

    @Override
    public int getVersion() {
        // we can not change the version
        return _version;
    }

    @Override
    public String getTag() {
        return _tag;
    }

    @Override
    public void setTag(final String value) {
        if (value == null) {
            throw new IllegalArgumentException("setTag(null)");
        }
        // Setting the same tag again does not mark the package as changed.
        if (!value.equals(_tag)) {
            _tag = value;
            _package.setChanged();
        }
    }

    @Override
    public String getComment() {
        return _comment;
    }

    @Override
    public boolean isUpdate() {
        return _update;
    }

    @Override
    public void setComment(final String value) {
        if (value == null) {
            throw new IllegalArgumentException("setComment(null)");
        }
        if (!value.equals(_comment)) {
            _comment = value;
            _package.setChanged();
        }
    }

    @Override
    public void addPublishGroup(final PublishGroup value) {
        if (value == null) {
            throw new NullPointerException("addPublishGroup(null)");
        }
        // The package is marked changed only when the id set actually changes, so adding a group
        // twice does not mark it a second time.
        if(_publishGroups.add(value.getId())) {
            _package.setChanged();
        }
    }

    @Override
    public void removePublishGroup(final PublishGroup value) {
        if(value == null) {
            throw new NullPointerException("removePublishGroup(null)");
        }
        if(_publishGroups.remove(value.getId())) {
            _package.setChanged();
        }
    }

    @Override
    public Set<PublishGroup> getPublishGroups() {
        HashSet<PublishGroup> result = new HashSet<>(_publishGroups.size());
        // Only groups present in the manager's current publish group list come back, so an id of a
        // deleted group is silently left out.
        Collection<PublishGroup> allGroups = getPackageManager().getPublishGroups();
        for(PublishGroup group : allGroups) {
            if(_publishGroups.contains(group.getId())) {
                result.add(group);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    @Override
    public void activateCustomEvent(final String customEventName) {
    }

    @Override
    public void deactivateCustomEvent(final String customEventName) {
    }

    @Override
    public Set<String> getActivatedCustomEvents() {
        return Collections.emptySet();
    }

    @Override
    public void addDependentPackage(final de.galbevo.firstspirit.access.packagepool.Package dependentPackage){
        // A null argument is ignored here, whereas the publish-group methods throw on null.
        if(dependentPackage != null) {
            _dependentPackages.add(dependentPackage.getId());
        }
    }

    @Override
    public void removeDependentPackage(final de.galbevo.firstspirit.access.packagepool.Package dependentPackage) {
        if(dependentPackage != null) {
            _dependentPackages.remove(dependentPackage.getId());
        }
    }

    @Override
    public Set<de.galbevo.firstspirit.access.packagepool.Package> getDependentPackages() {
        Set<de.galbevo.firstspirit.access.packagepool.Package> depPackages = new HashSet<>();

        // at import-time dependent packages not set
        if(_dependentPackages == null) {
            _dependentPackages = new HashSet<>();
            return depPackages;
        }

        for(Long dependentPackage : _dependentPackages){
            try {
                // getPackage throws PackageNotFoundException for an unknown id; that exception is
                // caught below and logged, so one missing package does not stop the loop.
                PackageImpl aPackage = (PackageImpl)getPackageManager().getPackage(dependentPackage);
                if(aPackage != null) {
                    aPackage.init(getPackageManager());
                    depPackages.add(aPackage);
                } else {
                    Logging.logWarning("package with id '" + dependentPackage + "' not found", LOGGER);
                }
            } catch(PackageNotFoundException e) {
                Logging.logWarning("package with id '" + e.getPackageId() + "' not found", LOGGER);
            }
        }
        return depPackages;
    }

    @Override
    public String toString() {
        // Example: tag "rc", version 3 and owner "news" give "TAG:rc - V:3@news"; without an owner
        // the "@name" part is left out.
        StringBuffer buf = new StringBuffer(20);
        buf.append("TAG:");
        buf.append(this.getTag());
        buf.append(" - V:");
        buf.append(this.getVersion());
        if(_package != null) {
            buf.append('@');
            buf.append(_package.getName());
        }
        return buf.toString();
    }

    @Override
    public void beforeSave() {
    }

    @Override
    public void afterLoad() {
        // The stored Calendar is used only when no millisecond time was deserialized, so a value
        // already in _creationTime takes priority.
        if((_creationDate != null) && (_creationTime == -1)) {
            _creationTime = _creationDate.getTimeInMillis();
        }
        _creationDate = null; // discard cal
    }
}
