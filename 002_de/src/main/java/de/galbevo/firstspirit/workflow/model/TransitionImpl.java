package de.galbevo.firstspirit.workflow.model;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A directed edge of a workflow graph; endpoints are stored as element IDs, with -1 meaning
 * unconnected, and resolved through the owning workflow on each access.
 */
public class TransitionImpl extends AbstractWorkflowElement implements Transition, Cloneable {

  static final long serialVersionUID = 0;

  private static boolean SERIALIZE_SUPER_CLASS = true;

  /** The id of the source workflow element */
  protected long source = -1;
  /** The id of the target workflow element */
  protected long target = -1;
  /** The port index of the source element. */
  private int port_source = -1;
  /** The port index of the target element. */
  private int port_target = -1;
  /** Allowed user/groups */
  private List<String> groups  = new ArrayList<String>();
  private List<String> user    = new ArrayList<String>();
  private List<String> noEditorGroups = new ArrayList<String>();
  /** The way this element is drawn */
  private int[][] points;
  
  /**
   * Holds exactly two entries, x then y, once set; null means the label was never placed.
   */
  private double labelPos[];

  /** Email notification behaviour as bit flags. */
  private int email_props;
  /** The title of the notification email. */
  private String email_title;
  /** The body of the notification email. */
  private String email_text;
  /** Users to be notified after the completion of this transition. */
  private List<String> email_user  = new ArrayList<String>();
  /** Groups the users of which will be notified after the completion of this transition. */
  private List<String> email_groups = new ArrayList<String>();

  private boolean useFixedRights = false;
  private boolean useStoreElementRights = false;
  private boolean useTaskRights = false;
  /**
   * Default store element rights value of 4 applies until "transition.storeElementRights" is set.
   */
  private int storeElementRights = 4;
  private int taskRights = 0;

  /**
   * Default constructor. To create a new transition within a workflow the constructor
   * with a known parent has to be used.
   */
  public TransitionImpl() {
    super();
    super.type = WorkflowElement.TRANSITION;
  }

  /**
   * Transitions created inside a workflow start with fixed rights and allow the group "Everyone",
   * unlike the no-argument constructor, which leaves both off.
   */
  protected TransitionImpl(WorkflowImpl model, long id) {
    super(model, WorkflowElement.TRANSITION, id);
    useFixedRights = true;
    groups.add("Everyone");
  }

  /* The user entered a new value for this workflow element. If the argument is a string
   * object it will be set as name of this transition. Returns the previous name. */

  public Object valueChanged(Object value) {
    // Returns an empty string rather than null when no name was set before; a non-string value
    // leaves the name untouched.
    String old = name;
    if (value instanceof String)
      name = (String)value;
    return old != null ? old : "";
  }

  @Override
  public TransitionImpl clone() {
    try {
      TransitionImpl t = (TransitionImpl)super.clone();
      // A copy of an unnamed transition stays unnamed; otherwise the localized copy suffix is
      // appended after a space. A null name is kept as it is.
      t.name = name == null || name.equals("") ? name : name + " " +
        CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.workflow.control.actions.CopyName");
      if (points != null) {
        // Cloning the outer array copies only the row references, so the point pairs stay shared
        // with the original; replacing points through setProperty builds a fresh array and does
        // not touch them.
        t.points = points.clone();
      }
      if (labelPos != null) {
        t.labelPos = labelPos.clone();
      }
      // Lists are rebuilt so that editing the copy's rights or recipients cannot change the
      // original.
      t.user = new ArrayList<String>(user);
      t.groups = new ArrayList<String>(groups);
      t.noEditorGroups = new ArrayList<String>(noEditorGroups);
      t.email_groups = new ArrayList<String>(email_groups);
      t.email_user = new ArrayList<String>(email_user);
      return t;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public WorkflowElement getSource() {
    // Requires the workflow to be set; an ID with no mapped element also yields null.
    return source != -1 ? workflow.getWorkflowElement(source) : null;
  }

  @Override
  public WorkflowElement getTarget() {
    return target != -1 ? workflow.getWorkflowElement(target) : null;
  }

  @Override
  public List<String> getAllowedGroups() {
    // Read-only views; getProperty hands out the live lists instead.
    return Collections.unmodifiableList(groups);
  }

  @Override
  public List<String> getNoEditorGroups() {
    return Collections.unmodifiableList(noEditorGroups);
  }

  @Override
  public List<String> getAllowedUsers() {
    return Collections.unmodifiableList(user);
  }

  @Override
  public boolean getEmailProperty(int property) {
    // Tests whether any of the given bits is set; with property 0 the result is always false.
    return (email_props & property) > 0;
  }

  @Override
  public String getEmailSubject() {
    return email_title;
  }

  @Override
  public String getEmailBody() {
    return email_text;
  }

  @Override
  public List<String> getEmailUser() {
    return Collections.unmodifiableList(email_user);
  }

  @Override
  public List<String> getEmailGroups() {
    return Collections.unmodifiableList(email_groups);
  }

  @Override
  public boolean useFixedRights() {
    return useFixedRights;
  }

  @Override
  public boolean useStoreElementRights() {
    return useStoreElementRights;
  }

  @Override
  public int getUsedStoreElementRights() {
    return storeElementRights;
  }

  @Override
  public boolean useTaskRights() {
    return useTaskRights;
  }

  @Override
  public int getUsedTaskRights() {
    return taskRights;
  }

  /**
   * Stores the given property value. If the key or type is unknown <code>super</code> is called.
   *
   * @param key the property we want to set a value for.
   * @param value the value to store.
   */

  @Override
  protected void setProperty(String key, Object value) {

    // Each key is applied only when the value has the expected type; a matching key with a wrong
    // type falls through to super.setProperty, so no field here changes.
    if (key.equals("transition.groups") && (value instanceof Collection)) {
      groups = new ArrayList<String>((Collection)value);
    } else if (key.equals("transition.user") && (value instanceof Collection)) {
      user = new ArrayList<String>((Collection)value);
    } else if (key.equals("transition.no_editor_groups") && (value instanceof Collection)) {
      noEditorGroups = new ArrayList<String>((Collection)value);
    } else if (key.equals("transition.points") && value instanceof Point2D[]) {
      Point2D np[] = (Point2D[])value;
      // Coordinates are truncated toward zero to ints, e.g. (10.7, -3.2) is stored as (10, -3), so
      // getProperty returns whole-number points.
      points = new int[np.length][2];
      for (int i = 0; i < np.length; i++) {
        points[i][0] = (int)np[i].getX();
        points[i][1] = (int)np[i].getY();
      }
    } else if (key.equals("transition.labelPos") && value instanceof Point2D) {
      Point2D np = (Point2D)value;
      labelPos = new double[] { np.getX(), np.getY() };
    } else if (key.equals("transition.port.source") && value instanceof Integer) {
      port_source = ((Integer)value);
    } else if (key.equals("transition.port.target") && value instanceof Integer) {
      port_target = ((Integer)value);
    } else if (key.equals("transition.send") && value instanceof Boolean) {
      // Bits 1, 2, 4, 8, 0x10 and 0x20 of email_props each hold one flag; setting true ORs the bit
      // in and false clears it, leaving the others as they are.
      email_props = ((Boolean)value) ? email_props |  1 : email_props & ~1;
    } else if (key.equals("transition.beneficiary") && value instanceof Boolean) {
      email_props = ((Boolean)value) ? email_props |  2 : email_props & ~2;
    } else if (key.equals("transition.task_creator") && value instanceof Boolean) {
      email_props = ((Boolean)value) ? email_props |  4 : email_props & ~4;
    } else if (key.equals("transition.last_agent") && value instanceof Boolean) {
      email_props = ((Boolean)value) ? email_props |  8 : email_props & ~8;
    } else if (key.equals("transition.list") && value instanceof Boolean) {
      email_props = ((Boolean)value) ? email_props |  0x10 : email_props & ~0x10;
    } else if (key.equals("transition.editors") && value instanceof Boolean) {
      email_props = ((Boolean)value) ? email_props | 0x20 : email_props & ~0x20;
    } else if (key.equals("transition.email_title") && value instanceof String) {
      email_title = (String)value;
    } else if (key.equals("transition.email_text") && value instanceof String) {
      email_text = (String)value;
    } else if (key.equals("transition.email_user") && value instanceof Collection) {
      email_user = new ArrayList<String>((Collection)value);
    } else if (key.equals("transition.email_groups") && value instanceof Collection) {
      email_groups = new ArrayList<String>((Collection)value);
    } else if (key.equals("transition.useFixedRights") && value instanceof Boolean) {
      useFixedRights = ((Boolean)value);      
    } else if (key.equals("transition.useStoreElementRights") && value instanceof Boolean) {
        useStoreElementRights = ((Boolean)value);
    } else if (key.equals("transition.useTaskRights") && value instanceof Boolean) {
        useTaskRights = ((Boolean)value);
    } else if (key.equals("transition.storeElementRights") && value instanceof Integer) {
        storeElementRights = ((Integer)value);
    } else if (key.equals("transition.taskRights") && value instanceof Integer) {
      taskRights = ((Integer)value);
    } else {    
      super.setProperty(key, value);
    }
  }

  /**
   * Returns the value for the given property. If the key is unknown <code>super</code> is called.
   *
   * @param key the property we want to obtain a value for.
   *
   * @return the wanted value.
   */

  @Override
  public Object getProperty(String key) {
    // Collection properties return the live lists, so callers can modify this transition's state
    // through them.
    if (key.equals("transition.user"))
      return this.user;
    else if (key.equals("transition.groups"))
      return this.groups;
    else if (key.equals("transition.no_editor_groups"))
      return this.noEditorGroups;
    else if (key.equals("transition.points")) {
      // Returns a new Point2D array on every call; null when no points were ever set.
      if (this.points != null) {
        Point2D[] p = new Point2D[this.points.length];
        for (int i = 0; i < this.points.length; i++) {
          p[i] = new Point2D.Double(points[i][0], points[i][1]);
        }
        return p;
      }
      return null;
    } else if (key.equals("transition.labelPos")) {
      if(labelPos != null)
      	return new Point2D.Double(labelPos[0], labelPos[1]);
      else 
        //default position
        return new Point2D.Double(500,0);
    } else if (key.equals("transition.port.source"))
      return this.port_source;
    else if (key.equals("transition.port.target"))
      return this.port_target;
    else if (key.equals("transition.send"))
      return (email_props & 1) > 0;
    else if (key.equals("transition.beneficiary"))
      return (email_props & 2) > 0;
    else if (key.equals("transition.task_creator"))
      return (email_props & 4) > 0;
    else if (key.equals("transition.last_agent"))
      return (email_props & 8) > 0;
    else if (key.equals("transition.list"))
      return (email_props & 0x10) > 0;
    else if (key.equals("transition.editors"))
      return (email_props & 0x20) > 0;
    else if (key.equals("transition.email_title"))
      return this.email_title;
    else if (key.equals("transition.email_text"))
      return this.email_text;
    else if (key.equals("transition.email_user"))
      return this.email_user;
    else if (key.equals("transition.email_groups"))
      return this.email_groups;
    else if (key.equals("transition.useFixedRights"))
      return this.useFixedRights;
    else if (key.equals("transition.useStoreElementRights"))
      return this.useStoreElementRights;
    else if (key.equals("transition.useTaskRights"))
      return this.useTaskRights;
    else if (key.equals("transition.storeElementRights"))
          return this.storeElementRights;
    else if (key.equals("transition.taskRights"))
      return this.taskRights;
    else
      return super.getProperty(key);
  }

  @Override
  public String toString() {
    // Falls back to "->" plus the target UID, or "Transition" plus the ID when there is no target,
    // e.g. "Transition7".
    String name = getUid();
    if (name == null || name.length() == 0) {
      WorkflowElement target = getTarget();
      if (target != null)
        name = "->" + target.getUid();
      else
        name = "Transition" + getID();
    }
    return name;
  }
}
