package de.galbevo.firstspirit.workflow.model;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.xml.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Common functions for dealing with workflow models.
 */
public enum WorkflowModels {
  ;

  /**
   * Returns the default workflow model.
   *
   * @param name
   *          the model name.
   * @return the model.
   */
  public static ModifiableWorkflow getDefaultWorkflow(final String name) {
    // The resource is resolved relative to the template store Workflow class, not this package.
    final InputStream stream = de.galbevo.firstspirit.access.store.templatestore.Workflow.class
        .getResourceAsStream("workflow_default.xml");
    if (null != stream) {
      try {
        final WorkflowImpl workflow = (WorkflowImpl) XmlSerializer.fromXml(new InputStreamReader(stream));
        // A missing parse result still yields a usable empty workflow with the given name.
        if (workflow == null) {
          // fallback: in the case of a problem with reading the
          // default file, at
          // least we can instantiate a valid instance to return.
          return new WorkflowImpl(name);
        } else {
          workflow.setName(name);
          // The first activity is renamed to the model name through setProperty, so the name is
          // made unique against the other activities.
          if (workflow.activities().hasNext()) {
            workflow.setProperty(workflow.activities().next(),
                    WorkflowElement.PROPERTY_NAME, name);
          }
          return workflow;
        }
      } catch (IOException e) {
        Logging.logError("cannot load default workflow - " + e, e,
                         WorkflowModels.class);
        // Callers must handle null both on read failure and when the resource is absent.
        return null;
      }
    }
    Logging.logError("workflow_default.xml not found", WorkflowModels.class);
    return null;
  }

}
