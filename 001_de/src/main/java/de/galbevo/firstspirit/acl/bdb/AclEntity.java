/*
 * Converts an Acl to and from a Berkeley DB entity. fromAcl and setPermissions turn each
 * permission Activity into an ActivityPersistent through importPermissions. toAcl turns them back
 * through exportPermissions. A null permissions map stays null in both directions, and the
 * activities list is stored as the Acl returns it.
 */
package de.galbevo.firstspirit.acl.bdb;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.Activity;
import de.galbevo.firstspirit.service.permission.Priority;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 * The persistent class <code>AclEntity</code> represents the {@link de.galbevo.firstspirit.acl.Acl ACL} as a Berkeley DB entity.
 */
@Entity(version=1)
public class AclEntity
{
  /**
   * The Berkeley DB sequence named "Acl" supplies this key when an entity is stored with the
   * primitive id still zero.
   */
  @PrimaryKey(sequence="Acl")
  private long _id;
  private String _document;
  private Priority _priority;
  private List<String> _activities;
  private Map<String, ActivityPersistent> _permissions;


  /**
   * Konvertiert einen ACL in die Dekorator-Klasse <code>AclEntity</code>.
   *
   * @param acl The instance of {@link de.galbevo.firstspirit.acl.Acl}, that convert to the <code>AclEntity</code> decorator class.
   * @return The <code>AclEntity</code> decorator class for the ACL entity.
   */
  static AclEntity fromAcl(Acl acl)
  {
    AclEntity dpl = new AclEntity();
    dpl._id = acl.getId();
    dpl._document = acl.getDocument();
    dpl._priority = acl.getPriority();
    dpl._activities = acl.getActivities();
    dpl._permissions = importPermissions(acl.getPermissions());
    return dpl;
  }


  /**
   * Only activities and permissions count here; document and priority are ignored. For example,
   * activities [] with permissions null gives true.
   */
  boolean isEmpty()
  {
    return (_activities == null || _activities.isEmpty()) &&
      (_permissions == null || _permissions.isEmpty());
  }


  void setId(long id)
  {
    _id = id;
  }


  void setDocument(String document)
  {
    _document = document;
  }


  void setPriority(Priority priority)
  {
    _priority = priority;
  }


  void setActivities(List<String> activities)
  {
    _activities = activities;
  }


  void setPermissions(Map<String, Activity> permissions)
  {
    _permissions = importPermissions(permissions);
  }

  /**
   * Builds a fresh map with the same keys, calling toActivity on each value.
   */
  private Map<String, Activity> exportPermissions() {
    if (_permissions != null) {
      final Map<String, Activity> permissions = new HashMap<String, Activity>(_permissions.size());
      for (Map.Entry<String, ActivityPersistent> entry : _permissions.entrySet())
      {
        permissions.put(entry.getKey(), entry.getValue().toActivity());
      }
      return permissions;
    } else {
      return null;
    }
  }

  /**
   * Keys are copied unchanged, and each value is wrapped with fromActivity.
   */
  private static Map<String, ActivityPersistent> importPermissions(Map<String, Activity> permissions) {
    if (permissions != null) {
      final Map<String, ActivityPersistent> p = new HashMap<String, ActivityPersistent>(permissions.size());
      for (Map.Entry<String, Activity> entry : permissions.entrySet())
      {
        p.put(entry.getKey(), ActivityPersistent.fromActivity(entry.getValue()));
      }
      return p;
    } else {
      return null;
    }
  }

  Acl toAcl() {
    final Acl acl = new Acl();
    acl.setId(_id);
    acl.setDocument(_document);
    acl.setPriority(_priority);
    acl.setActivities(_activities);
    acl.setPermissions(exportPermissions());
    return acl;
  }
}
