/*
 * Defines the project-related action event types and factory methods that build events of those
 * types. The select, boot and load factories attach the given project as event data; the close,
 * choose, change and abortChoose factories build events with no data.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.firstspirit.access.project.Project;

/**
 * ActionEvents concerning a project.
 *
 */
public class ProjectEvents {

  public static final ActionEventType CLOSE_PROJECT = new ActionEventType("closeProject");

  public static final ActionEventType CHANGE_PROJECT = new ActionEventType("changeProject");

  /**
   * The constant is named ABORT_CHOOSE_PROJECT, but the type's name string is skipChooseProject.
   */
  public static final ActionEventType ABORT_CHOOSE_PROJECT = new ActionEventType("skipChooseProject");

  public static final ActionEventType CHOOSE_PROJECT = new ActionEventType("chooseProject");

  public static final ActionEventType BOOT_PROJECT = new ActionEventType("bootProject");

  public static final ActionEventType LOAD_PROJECT = new ActionEventType("loadProject");

  public static final ActionEventType SELECT_PROJECT = new ActionEventType("selectProject");

  /**
   * The project becomes the event's data, for handlers of SELECT_PROJECT to read.
   */
  public static ActionEvent select(final Project project) {
    return new DefaultActionEvent(SELECT_PROJECT, project);
  }

  public static ActionEvent close() {
    return new DefaultActionEvent(CLOSE_PROJECT);
  }

  public static ActionEvent choose() {
    return new DefaultActionEvent(CHOOSE_PROJECT);
  }

  public static ActionEvent change() {
    return new DefaultActionEvent(CHANGE_PROJECT);
  }

  public static ActionEvent abortChoose() {
    return new DefaultActionEvent(ABORT_CHOOSE_PROJECT);
  }

  /**
   * Same pattern as select, but under the BOOT_PROJECT type.
   */
  public static ActionEvent boot(final Project project) {
    return new DefaultActionEvent(BOOT_PROJECT, project);
  }

  /**
   * Same pattern as select, but under the LOAD_PROJECT type.
   */
  public static ActionEvent load(final Project project) {
    return new DefaultActionEvent(LOAD_PROJECT, project);
  }
}
