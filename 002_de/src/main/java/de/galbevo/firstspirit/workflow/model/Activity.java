/*
 * Contract for a workflow activity: its incoming and outgoing transitions, an optional script, an
 * automatic flag and email notification settings. The string constants are the property keys that
 * ActivityImpl handles in its generic property access.
 */
package de.galbevo.firstspirit.workflow.model;

import java.util.List;

public interface Activity extends de.galbevo.firstspirit.workflow.model.WorkflowElement
{
  static final String PROPERTY_SCRIPT = "activity.script";
  static final String PROPERTY_LOCATION = "activity.location";
  static final String PROPERTY_AUTOMATIC = "activity.automatic";

  static final String PROPERTY_EMAIL_SEND = "activity.email.send";
  static final String PROPERTY_EMAIL_RESPONSIBLE = "activity.email.responsible";
  static final String PROPERTY_EMAIL_TASK_CREATOR = "activity.email.task_creator";
  static final String PROPERTY_EMAIL_EDITORS = "activity.email.editors";
  static final String PROPERTY_EMAIL_LAST_AGENT = "activity.email.last_agent";
  static final String PROPERTY_EMAIL_LIST = "activity.email.list";
  static final String PROPERTY_EMAIL_SUBJECT = "activity.email.subject";
  static final String PROPERTY_EMAIL_BODY = "activity.email.body";
  static final String PROPERTY_EMAIL_USER = "activity.email.user";
  static final String PROPERTY_EMAIL_GROUPS = "activity.email.groups";

  /**
   * Single-bit flags combined into one int. For example, 1 | 8 = 9 means both "send" and "last
   * agent" are set.
   */
  static final int EMAIL_SEND = 1;
  static final int EMAIL_RESPONSIBLE = 2;
  static final int EMAIL_TASK_CREATOR = 4;
  static final int EMAIL_LAST_AGENT = 8;
  static final int EMAIL_LIST = 16;
  static final int EMAIL_EDITORS = 32;


  List<? extends Transition> getSourceTransitions();


  List<? extends Transition> getTargetTransitions();


  String getScript();


  boolean isAutomatic();


  /**
   * Takes one of the EMAIL_ flags and reports whether that bit is set.
   */
  boolean getEmailProperty( int property );


  String getEmailSubject();


  String getEmailBody();


  List<String> getEmailUser();


  List<String> getEmailGroups();
}
