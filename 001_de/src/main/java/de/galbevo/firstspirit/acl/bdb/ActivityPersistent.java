package de.galbevo.firstspirit.acl.bdb;

import com.sleepycat.persist.model.Persistent;

import de.galbevo.firstspirit.acl.Activity;

import java.util.List;

/**
 * @exclude
 * The persistent class <code>ActivityPersistent</code> represents a {@link de.galbevo.firstspirit.acl.Activity} as a Berkeley DB persistent object.
 */
@Persistent(version=1)
public class ActivityPersistent
{

  /**
   * Plain persistent fields; the allowed and forbidden lists are stored as the references given,
   * with no copying.
   */
  private String _name;
  private List<String> _allowed;
  private List<String> _forbidden;


  /**
   * Konvertiert eine Activity in die Dekorator-Klasse <code>ActivityPersistent</code>.
   *
   * @param activity The instance of {@link de.galbevo.firstspirit.acl.Activity}, that convert to the <code>ActivityPersistent</code> decorator class.
   * @return The <code>ActivityPersistent</code> decorator class for the Activity.
   */
  static ActivityPersistent fromActivity(Activity activity)
  {
    // Passing a null activity throws a NullPointerException here.
    ActivityPersistent dpl = new ActivityPersistent();
    dpl._name = activity.getName();
    dpl._allowed = activity.getAllowed();
    dpl._forbidden = activity.getForbidden();
    return dpl;
  }


  /**
   * Mirror of fromActivity, so a round trip keeps name, allowed and forbidden unchanged.
   */
  Activity toActivity()
  {
    final Activity activity = new Activity();
    activity.setName(_name);
    activity.setAllowed(_allowed);
    activity.setForbidden(_forbidden);
    return activity;
  }
}
