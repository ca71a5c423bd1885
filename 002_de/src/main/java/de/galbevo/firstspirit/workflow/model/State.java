/*
 * Contract for a workflow state. It covers diagram color, duration, responsible users and groups,
 * whether the state is the start, an end or the error state, and its release, lock and editor-mode
 * settings. The string constants are the property keys that StateImpl handles.
 */
package de.galbevo.firstspirit.workflow.model;

import java.awt.Color;
import java.util.List;

public interface State extends de.galbevo.firstspirit.workflow.model.WorkflowElement
{
  /**
   * Editor mode values; StateImpl starts with the automatic one.
   */
  static final int PROPERTY_VALUE_AUTOMATIC_EDITOR = 0;

  static final int PROPERTY_VALUE_MANUAL_EDITOR = 1;

  /**
   * Property keys read and written through StateImpl's generic property access.
   */
  static final String PROPERTY_LOCK_STOREELEMENT = "state.lockStoreElement";
  static final String PROPERTY_EDITOR_MODE = "state.editorMode";
  static final String PROPERTY_RELEASE = "state.release";
  static final String PROPERTY_COLOR = "state.color";
  static final String PROPERTY_DURATION = "state.duration";

  static final String PROPERTY_USER = "state.user";
  static final String PROPERTY_GROUPS = "state.groups";
  static final String PROPERTY_LOCATION = "state.location";


  List<? extends Transition> getSourceTransitions();


  List<? extends Transition> getTargetTransitions();


  Color getColor();


  long getDuration();


  List<String> getResponsibleUser();


  List<String> getResponsibleGroups();


  boolean isStartState();


  boolean isEndState();


  boolean isErrorState();


  boolean releaseStoreElement();


  int getEditorMode();


  boolean getStoreElementLock();
}
