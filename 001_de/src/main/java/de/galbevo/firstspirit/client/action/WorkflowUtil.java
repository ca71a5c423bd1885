package de.galbevo.firstspirit.client.action;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.WorkflowClientAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.impl.access.GuiWorkflowScriptContextImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purpose of WorkflowUtil is to start all workflows of a given type 
 * for a given collection of elements in the store tree. 
 * All preconditions configured within the workflow model
 * are checked before the workflow starts.
 * This class is handling exclusively with store elements !
 */
public class WorkflowUtil
{

  /**
   * Keyed by workflow uid and never cleared, so a licence result is computed once per uid for the
   * lifetime of the class.
   */
  private static final Map<String,Boolean> LICENSED_CACHE = new HashMap<String, Boolean>();

  private WorkflowUtil() {}

  /**
   * Start the workflow for the given guiStoreElement.
   *
   * @param host the GuiHost
   * @param workflow workflow started in the editor context
   * @param guiElements tree elements to start the workflow
   */
  public static void startWorkflow(GuiHost host, Workflow workflow, List<GuiStoreElement> guiElements)
  {
    WorkflowClientAgent workflowClientAgent = GuiHostDelegatingSpecialistsBroker
      .from(host).requireSpecialist(WorkflowClientAgent.TYPE);

    if (isContent(guiElements))
    {
      // isContent guarantees exactly one element and that it is a GuiContent.
      GuiContent guiContent = (GuiContent)guiElements.get(0); // guaranteed to be not null

      Dataset selectedDataset = guiContent.getSelectedDataset();
      // Without a selected dataset no workflow is started.
      if (selectedDataset != null)
      {
        workflowClientAgent.startWorkflow(selectedDataset, workflow);
      }
    }
    else
    {
      List<IDProvider> elements = new ArrayList<IDProvider>(guiElements.size());

      for (GuiStoreElement guiStoreElement : guiElements)
      {
        IDProvider element = guiStoreElement.getStoreElement();
        if (element != null && element.isWorkflowSupported())
        {
          elements.add(element);
        } else
        {
          // All-or-nothing: one element without workflow support cancels the start for the whole
          // selection.
          return; // if a workflow can't be started for the selected element,
          // don't even try for the other selected elements...
        }
      }

      workflowClientAgent.startWorkflow(elements, workflow);
    }

  }

  public static boolean isWorkflowStartAllowed(GuiHost host, Workflow workflow, List<GuiStoreElement> guiElements)
  {
    if (!isWorkflowLicensed(host, workflow)) {
      return false;
    }
    // An empty selection is only valid for a context-free workflow.
    if (guiElements.isEmpty())
    {
      if (!workflow.isContextFree())
      {
        return false;
      }
    } else
    {
      final User user = host.getUserService().getUser();
      int selectedNodes = guiElements.size();

      for (GuiStoreElement guiElement : guiElements)
      {
        final IDProvider target = guiElement.getStoreElement();

        // Abort, if workflow is globally not allowed (global restriction)
        if (target == null || !(target.isWorkflowAllowed(null, user) || target.isWorkflowAllowed(workflow,user)))
        {
          return false;
        }

        // If workflow has to be started on content data, only allow one selected dataset
        if (guiElement instanceof GuiContent && selectedNodes > 1)
        {
          return false;
        }
        
        if (!evaluateVisibility(host, workflow, guiElement)) {
          return false;
        }
      }
    }

    return true;
  }

  private static boolean isWorkflowLicensed(GuiHost host, Workflow workflow) {
    final String workflowUid = workflow.getUid();
    if (!LICENSED_CACHE.containsKey(workflowUid)) {
      // since it is not really possible to call #isWorkflowLicensed from a non-remote client our
      // best bet is to pretend that workflows are licensed in that case.
      Connection con = host.getConnection();
      // Connections other than ServerConnection cannot ask the task manager, so they are treated
      // as licensed.
      final boolean isLicensed = !(con instanceof ServerConnection)
        || ((TaskManager) ((ServerConnection) con).getManager(TaskManager.class)).isWorkflowLicensed(workflowUid);
      LICENSED_CACHE.put(workflowUid, isLicensed);
    }
    return LICENSED_CACHE.get(workflowUid);
  }

  public static List<Task> getOpenTasks(List<GuiStoreElement> guiElements)
  {
    List<Task> tasks = new ArrayList<Task>();

    if (isContent(guiElements))
    {
      GuiContent guiContent = (GuiContent)guiElements.get(0); // guaranteed to be not null
      IDProvider element = guiContent.getStoreElement();

      // For content, the task belongs to the selected dataset's workflowable, not to the content
      // element itself.
      Workflowable workflowable = guiContent.getWorkflowable(guiContent.getSelectedDataset());
      if (element != null && workflowable != null && workflowable.hasTask())
      {
        tasks.add(workflowable.getTask());
      }
    } else
    {
      for (GuiStoreElement guiStoreElement : guiElements)
      {
        IDProvider element = guiStoreElement.getStoreElement();
        // Elements without an open task are skipped, so the result may be shorter than the
        // selection or empty.
        if (element != null && element.hasTask())
        {
          tasks.add(element.getTask());
        }
      }
    }

    return tasks;
  }

  public static void doTransition(GuiHost host, Transition transition, List<Task> tasks, List<GuiStoreElement> guiElements)
  {
    WorkflowClientAgent workflowClientAgent = GuiHostDelegatingSpecialistsBroker
      .from(host).requireSpecialist(WorkflowClientAgent.TYPE);

    workflowClientAgent.doTransition(tasks, transition);
  }

  public static boolean evaluateVisibility(final GuiHost host, final Workflow workflow, final GuiStoreElement node)
  {
    final Workflowable workflowable;
    if (node instanceof GuiContent) {
      final GuiContent guiContent = (GuiContent) node;
      workflowable = guiContent.getWorkflowable(guiContent.getSelectedDataset());
    } else {
      workflowable = node.getStoreElement();
    }
    // No workflowable means nothing to run the workflow on, so it is never visible.
    if (workflowable == null) {
      return false;
    }

    return ScriptUtil.evaluateVisibility(workflow, new Generator<ScriptContext>() {
      // The script context is created lazily, only when visibility evaluation asks for it.
      public ScriptContext invoke() {
        return GuiWorkflowScriptContextImpl.createContext(host, workflow, node.getStoreElement(), workflowable);
      }
    });
  }

  private static boolean isContent(List<GuiStoreElement> guiElements)
  {
    // Content handling applies only to a single selected GuiContent; mixed or multiple selections
    // use the generic path.
    return guiElements.size() == 1 && guiElements.get(0) instanceof GuiContent;
  }
}
