package de.galbevo.firstspirit.workflow.model;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;
import de.galbevo.firstspirit.common.xml.XmlSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * The default implementation of a workflow.
 */
public class WorkflowImpl extends Observable implements ModifiableWorkflow, XMLSerializerHook  {

  /**
   * Holds elements in per-type lists and refers to start, error and end states by ID, with -1
   * meaning unset; the ID-to-element map is transient and rebuilt by init.
   */
  static final long serialVersionUID = 0;

  static final boolean SERIALIZE_SUPER_CLASS = false;

  /** The workflow name. */
  private String         name;
  /** The current initial state. */
  private long           startState = -1;
  /** The current error state. */
  private long           errorState = -1;
  /** The current end states. */
  private final Collection<Long> endStates = new HashSet<Long>();
  /** Current states. */
  private final List<StateImpl>      states = new ArrayList<StateImpl>();
  /** Current activities. */
  private final List<ActivityImpl>   activities = new ArrayList<ActivityImpl>();
  /** Current transitions. */
  private final List<TransitionImpl> transitions = new ArrayList<TransitionImpl>();

  /** The internal element mapping. */
  private transient Map<Long, AbstractWorkflowElement> mapping;

  /**
   * The default constructor.<p>
   * Creates an empty workflow.
   */
  public WorkflowImpl() {
    super();
  }

  /**
   * Creates a new instance with the given name.
   * @param name the model name.
   */
  public WorkflowImpl(String name) {
    this();
    this.setName(name);
  }

  /**
   * Returns whether this workflow contains no elements.
   *
   * @return <code>true</code> if this workflow contains no elements, otherwise <code>false</code>.
   */
  @Override
  public boolean isEmpty() {
    return states.isEmpty() && activities.isEmpty() && transitions.isEmpty();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public State getStartState() {
    // The mapping may not exist yet after deserialization, so it is built before the lookup.
    this.init();
    return (State)getWorkflowElement(startState);
  }


  @Override
  public State getErrorState() {
    this.init();
    return (State)getWorkflowElement(errorState);
  }

  @Override
  public Iterator<? extends WorkflowElement> endStates() {
    this.init();
    // An end-state ID whose element is missing from the mapping adds a null entry to the result.
    List<WorkflowElement> res = new ArrayList<WorkflowElement>(endStates.size());
    for (Long endState : endStates) {
      res.add(this.getWorkflowElement(endState));
    }
    return res.iterator();
  }

  @Override
  public Iterator<ActivityImpl> activities() {
    this.init();
    return activities.iterator();
  }

  @Override
  public Iterator<StateImpl> states() {
    this.init();
    return states.iterator();
  }

  @Override
  public Iterator<TransitionImpl> transitions() {
    this.init();
    return transitions.iterator();
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void setStartState(State state) {
    // A state cannot be both start and end, so it is dropped from the end states.
    if(state != null) {
      this.endStates.remove(state.getID());
      this.startState = state.getID();
    } else {
      this.startState = -1;
    }
  }

  @Override
  public void setErrorState(State state) {
    if(state != null) {
      this.endStates.remove(state.getID());
      this.errorState = state.getID();
    } else {
      this.errorState = -1;
    }
  }

  @Override
  public void addEndState(State state) {
    this.endStates.add(state.getID());
    // Making the start state an end state clears the start state.
    if(this.startState == state.getID()) {
      this.startState = -1;
    }
  }

  @Override
  public void removeEndState(State state) {
    this.endStates.remove(state.getID());
  }

  @Override
  public void setProperty(WorkflowElement e, String key, Object value) {
    if (key.equals(WorkflowElement.PROPERTY_NAME) && value instanceof String) {
      // Renaming to the current UID is a no-op; other element names are made unique, while
      // transition names may repeat.
      if (value.equals(e.getUid()))
        return;
      if (!(e instanceof Transition))
        value = getUniqueName(e, (String)value, 0);
    }
    ((AbstractWorkflowElement)e).setProperty(key, value);
    // Marks the workflow changed but does not notify observers.
    setChanged();
  }

  @Override
  public State insertState(State state) {
    if (state instanceof StateImpl) {
      StateImpl s = (StateImpl)state;
      long newId = s.id;
      // An unset or already taken ID is replaced by the lowest free ID starting at 0.
      if (newId == -1 || getWorkflowElement(newId) != null)
        newId = getFreeID(0);
      // The unique name is computed before the clone is added, so the state does not collide with
      // itself.
      String uniqueName = getUniqueName(s, s.name, 0);
      // The clone is stored and returned, never the argument; callers must use the returned
      // instance.
      s = s.clone();
      s.id = newId;
      s.name = uniqueName;
      s.workflow = this;
      getMapping().put(s.id, s);
      states.add(s);
      return s;
    }
    throw new UnsupportedOperationException(
        "given state must be instance of de.galbevo.firstspirit.workflow.model.StateImpl");
  }

  @Override
  public Activity insertActivity(Activity activity) {
    if (activity instanceof ActivityImpl) {
      ActivityImpl a = (ActivityImpl)activity;
      long newId = a.id;
      if (newId == -1 || getWorkflowElement(newId) != null)
        newId = getFreeID(0);
      String uniqueName = getUniqueName(a, a.name, 0);
      a = a.clone();
      a.id = newId;
      a.name = uniqueName;
      a.workflow = this;
      getMapping().put(a.id, a);
      activities.add(a);
      return a;
    }
    throw new UnsupportedOperationException(
        "given activity must be instance of de.galbevo.firstspirit.workflow.model.ActivityImpl");
  }

  @Override
  public Transition insertTransition(Transition transition) {
    if (transition instanceof TransitionImpl) {
      TransitionImpl t = (TransitionImpl)transition;
      long newId = t.id;
      if (newId == -1 || getWorkflowElement(newId) != null)
        newId = getFreeID(0);
      // Transition names are not made unique; the clone still gets the copy suffix from
      // TransitionImpl.clone.
      t = t.clone();
      t.id = newId;
      t.workflow = this;
      getMapping().put(t.id, t);
      transitions.add(t);
      return t;
    }
    throw new UnsupportedOperationException(
        "given transition must be instance of de.galbevo.firstspirit.workflow.model.TransitionImpl");
  }

  @Override
  public boolean removeActivity(Activity a) {
    // Disconnect all outgoing transitions.
    List<TransitionImpl> targets = getTransitions(a, true);
    for (TransitionImpl target : targets) {
      // Connected transitions stay in the workflow but become dangling with -1 endpoints.
      target.source = -1;
    }
    // Disconnect all incoming transitions.
    List<TransitionImpl> sources = getTransitions(a, false);
    for (TransitionImpl source : sources) {
      source.target = -1;
    }
    getMapping().remove(a.getID());
    return activities.remove(a);
  }

  @Override
  public boolean removeState(State s) {
    // Disconnect all outgoing transitions.
    List<TransitionImpl> targets = getTransitions(s, true);
    for (TransitionImpl target : targets) {
      target.source = -1;
    }
    // Disconnect all incoming transitions.
    List<TransitionImpl> sources = getTransitions(s, false);
    for (TransitionImpl source : sources) {
      source.target = -1;
    }
    // Clears every workflow-level reference to the state so no stale ID remains.
    if (startState == s.getID())
      startState = -1;
    if (errorState == s.getID())
      errorState = -1;
    endStates.remove(s.getID());
    getMapping().remove(s.getID());
    return states.remove(s);
  }

  @Override
  public boolean removeTransition(Transition t) {
    linkTransition(t, null, null);
    getMapping().remove(t.getID());
    return transitions.remove(t);
  }

  @Override
  public void linkTransition(Transition t, WorkflowElement source, WorkflowElement target) {
    linkTransitionToSource(t, source);
    linkTransitionToTarget(t, target);
  }

  @Override
  public void linkTransitionToSource(Transition t, WorkflowElement source) {
    TransitionImpl ti = (TransitionImpl)t;
    if (source != null)
      ti.source = source.getID();
    else
      ti.source = -1;
  }

  @Override
  public void linkTransitionToTarget(Transition t, WorkflowElement target) {
    TransitionImpl ti = (TransitionImpl)t;
    if (target != null)
      ti.target = target.getID();
    else
      ti.target = -1;
  }

  /**
   * Allows to initialize instances loaded through XML or serialization: builds the
   * element mapping and sets the owning workflow of all elements.
   */
  @Override
  public void init() {
    // The mapping is transient, so it is built lazily on first use.
    if (mapping == null) {
      mapping = new HashMap<Long, AbstractWorkflowElement>();
      for (StateImpl e : states) {
        e.workflow = this;
        mapping.put(e.getID(), e);
      }
      for (ActivityImpl e : activities) {
        e.workflow = this;
        mapping.put(e.getID(), e);
      }
      for (TransitionImpl e : transitions) {
        e.workflow = this;
        mapping.put(e.getID(), e);
      }
    }
  }

  /* I N T E R N A L  A P I */

  /**
   * Returns the internal mapping between IDs and workflow elements.
   * @return the mapping.
   */
  final Map<Long, AbstractWorkflowElement> getMapping() {
    this.init();
    return mapping;
  }

  /**
   * Returns the transitions connected to the given element.
   * @param e the element.
   * @param target <code>true</code> indicates that the given element is used as transition
   *               source, otherwise it is evaluated as target.
   * @return the transitions.
   */
  final List<TransitionImpl> getTransitions(WorkflowElement e, boolean target) {
    List<TransitionImpl> result = new ArrayList<TransitionImpl>();
    for(TransitionImpl ti : transitions) {
      // A true flag selects transitions leaving e, while false selects those entering it.
      if (target) {
        if (ti.source == e.getID())
          result.add(ti);
      } else {
        if (ti.target == e.getID())
          result.add(ti);
      }
    }
    return result;
  }

  /**
   * Returns whether the given state is an end state.
   * @param s the state.
   * @return <code>true</code> indicates that it is an end state, otherwise <code>false</code>.
   */
  final boolean isEndState(State s) {
    return endStates.contains(s.getID());
  }

  /**
   * Returns the <code>WorkflowElement</code> according to the given ID.
   * @param id the id.
   * @return the workflow element.
   */
  final WorkflowElement getWorkflowElement(long id) {
    if (id == -1)
      return null;
    return this.getWorkflowElement(Long.valueOf(id));
  }

  /**
   * Returns the <code>WorkflowElement</code> according to the given ID.
   * @param id the id.
   * @return the workflow element.
   */
  final WorkflowElement getWorkflowElement(Long id) {
    return getMapping().get(id);
  }

  /**
   * Returns a free ID working like a counter.
   * @param id the ID.
   * @return the free ID.
   */
  private long getFreeID(long id) {
    // A linear scan upward, e.g. with IDs 0, 1 and 3 used, the result is 2.
    if (id == -1)
      id = 0;
    while (getWorkflowElement(id) != null) {
      id++;
    }
    return id;
  }

  /**
   * Return a unique element name.
   * @param e the element to check a new unique name for.
   * @param name the current name.
   * @param idx the index.
   * @return the unique name.
   */
  private String getUniqueName(WorkflowElement e, String name, int idx) {
    Iterator i;
    if (e instanceof State)
      i = states.iterator();
    else if (e instanceof Activity)
      i = activities.iterator();
    else if (e instanceof Transition)
      i = transitions.iterator();
    else
      throw new IllegalArgumentException(String.valueOf(e));
    while (i.hasNext()) {
      AbstractWorkflowElement element = (AbstractWorkflowElement)i.next();
      String currentName = element.name;
      // Retries with increasing suffixes, e.g. with "A" and "A(1)" taken, "A" becomes "A(2)". Each
      // retry rescans the list and fails if an element name is null.
      if (currentName.equals(idx == 0 ? name : (name + "(" + idx + ")"))) {
        idx++;
         return getUniqueName(e, name, idx);
      }
    }
    return idx == 0 ? name : (name + "(" + idx + ")");
  }

  /* S E R I A L I Z A T I O N */

  @Override
  public void beforeSave() {
    /* do nothing */
  }

  @Override
  public void afterLoad() {
    // Make sure that the endStates are a set.
    if(!(endStates instanceof Set)) {
      // The field is final, so it is replaced through the serializer rather than by assignment.
      XmlSerializer.setField("endStates", this, new HashSet<Long>(endStates));
    }
  }

  @Override
  public int hashCode() {
    HashCodeBuilder hcb = new HashCodeBuilder();
    hcb.append(this.name);
    hcb.append(this.startState);
    hcb.append(this.errorState);
    hcb.append(this.endStates);
    hcb.append(this.states);
    hcb.append(this.activities);
    hcb.append(this.transitions);
    return hcb.toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof WorkflowImpl) {
      WorkflowImpl w = (WorkflowImpl)obj;
      // Two workflows without a name are treated as having equal names.
      return  NullSafe.equal(this.name, w.name)                  &&
              this.startState == w.startState                    &&
              this.errorState == w.errorState                    &&
              this.endStates.equals(w.endStates)                 &&
              this.states.equals(w.states)                       &&
              this.activities.equals(w.activities)               &&
              this.transitions.equals(w.transitions);
    }

    return false;
  }
}
