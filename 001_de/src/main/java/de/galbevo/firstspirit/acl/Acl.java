/*
 * Stores one ACL record as a bean: an id, a document string, a priority, a list of activity names
 * and a map from names to Activity permissions. Equality and hashing depend on the id alone.
 */
package de.galbevo.firstspirit.acl;

import de.galbevo.firstspirit.service.permission.Priority;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * ACL-Hierarchie
 */
public class Acl implements Serializable {

    private static final long serialVersionUID = -1555939048550411575L;

    private long _id;

    private String _document;

    private Priority _priority;

    private List<String> _activities;

    private Map<String, Activity> _permissions;

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getDocument() {
        return _document;
    }

    public void setDocument(String document) {
        _document = document;
    }

    public Priority getPriority() {
        return _priority;
    }

    public void setPriority(Priority priority) {
        _priority = priority;
    }

    public List<String> getActivities() {
        return _activities;
    }

    public void setActivities(List<String> activities) {
        _activities = activities;
    }

    public Map<String, Activity> getPermissions() {
        return _permissions;
    }

    public void setPermissions(Map<String, Activity> permissions) {
        _permissions = permissions;
    }

    /**
     * Empty means both the activity list and the permission map are null or empty; id, document
     * and priority are not considered.
     */
    public boolean isEmpty() {
        return (_activities == null || _activities.isEmpty()) && (_permissions == null || _permissions.isEmpty());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its upper half into the lower half; for
        // example, id 5 hashes to 5.
        return (int) (_id ^ (_id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        // Two Acls with the same id are equal even if their activities, permissions or priority
        // differ.
        return obj == this || (obj instanceof Acl && getId() == ((Acl) obj).getId());
    }
}
