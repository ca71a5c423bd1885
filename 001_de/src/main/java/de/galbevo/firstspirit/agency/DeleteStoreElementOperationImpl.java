/*
 * Decides whether a selection of store elements may be deleted and carries out the deletion in one
 * of three ways: directly, through the project's delete workflow, or as a server action watched by
 * a background thread. canPerform and perform both first map each IDProvider to its tree node
 * through the UIStoreAgent. getDeleteMode then picks NORMAL, WORKFLOW or DISABLED from the
 * project's delete workflow and the selection's workflow support. In NORMAL mode, deleteArray
 * sends datasets to the content utilities and a single element that is not a folder with children
 * to a local delete. Everything else goes to deleteOnServer, which confirms each element with the
 * user before calling AccessUtil.delete. DeleteProgressThread fills a DeleteTableModel with failed
 * elements and, on the Swing event thread, updates the undelete list and refreshes parent nodes.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.DeleteProgress;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.action.WorkflowUtil;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContent;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiContentUtil;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.GuiDataset;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.ServerActionProgressDialog;
import de.galbevo.firstspirit.common.gui.ServerActionResultPanel;
import de.galbevo.firstspirit.common.gui.ServerActionResultTableModel;
import de.galbevo.firstspirit.server.storemanagement.DeleteProgressImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DeleteStoreElementOperationImpl implements DeleteStoreElementOperation
{
   /**
    * Source of every agent used here (UI store, localization, operations, users, projects, locks,
    * undelete); each agent is looked up again on every use rather than kept in a field.
    */
   private final SpecialistsBroker _broker;
   /**
    * Supplies the project whose delete workflow decides the mode, and the display names used in
    * confirmation messages.
    */
   private final GuiHost _host;

   /**
    * Result of getDeleteMode: DISABLED blocks deletion, NORMAL deletes directly or on the server,
    * and WORKFLOW starts the project's delete workflow on the elements.
    */
   private enum DeleteMode
   {
      DISABLED,
      NORMAL,
      WORKFLOW
   }

   public DeleteStoreElementOperationImpl(final SpecialistsBroker broker, final GuiHost host)
   {
      _broker = broker;
      _host = host;
   }

   /**
    * The feature switch chooses between two orders of checks. When it is enabled, the mode is
    * computed first, and in WORKFLOW mode every node must also be visible for the delete workflow.
    * Otherwise the node-level checks run first, and the mode only has to be something other than
    * DISABLED. Either way an empty collection yields false, through canDeleteElements or through
    * DISABLED mode.
    */
   @Override
   public boolean canPerform(final Collection<? extends IDProvider> elements)
   {
      final List<GuiStoreElement> uiElements = getGuiStoreElements(elements);
      if (TsFeatures.TS_187374.isEnabled())
      {
         final DeleteMode mode = getDeleteMode(uiElements.toArray(new GuiStoreElement[0]));
         final Workflow deleteWorkflow;
         switch (mode)
         {
            case NORMAL:
               return canDeleteElements(uiElements);

            case WORKFLOW:
               // The workflow is read again here; if it is null by now, visibility is not checked
               // and only canDeleteElements decides.
               deleteWorkflow = getDeleteWorkflow();
               if (deleteWorkflow != null)
               {
                  for (final GuiStoreElement node : uiElements)
                  {
                     // A single node that is hidden for the workflow makes the whole selection
                     // undeletable.
                     final boolean visible = WorkflowUtil.evaluateVisibility(node.getHost(), deleteWorkflow, node);
                     if (!visible)
                     {
                        return false;
                     }
                  }
               }
               return canDeleteElements(uiElements);

            default:
               return false;
         }
      }
      else
      {
         if (canDeleteElements(uiElements))
         {
            final DeleteMode mode = getDeleteMode(uiElements.toArray(new GuiStoreElement[0]));
            switch (mode)
            {
               case NORMAL:
               case WORKFLOW:
                  return true;
               default:
                  return false;
            }
         }
      }
      return false;
   }

   /**
    * perform does not call canPerform itself; delete and deleteArray apply their own mode and
    * canDelete checks to the same mapped nodes.
    */
   @Override
   public void perform(final Collection<? extends IDProvider> elements)
   {
      final List<GuiStoreElement> uiElements = getGuiStoreElements(elements);
      delete(uiElements);
   }

   /**
    * Looks up one tree node per element, in iteration order, so the result has the input's size;
    * no null filtering is done here.
    */
   private List<GuiStoreElement> getGuiStoreElements(final Collection<? extends IDProvider> elements)
   {
      final UIStoreAgent uiStoreAgent = _broker.requireSpecialist(UIStoreAgent.TYPE);
      final List<GuiStoreElement> uiElements = new ArrayList<>();
      for (final IDProvider element : elements)
      {
         uiElements.add(uiStoreAgent.getUiElement(element));
      }
      return uiElements;
   }

   /**
    * True only when the list is non-empty, every node allows deletion and datasets are not mixed
    * with other nodes. Example: two datasets and one folder give datasets = 2 against size 3, so
    * false; three datasets give 3 == 3, and a folder plus a page give 0, so both are true.
    */
   private static boolean canDeleteElements(final List<GuiStoreElement> elements)
   {
      if (elements.isEmpty())
      {
         return false;
      }

      int datasets = 0;

      for (final GuiStoreElement element : elements)
      {
         if (!element.canDelete())
         {
            return false;
         }
         if (element instanceof GuiDataset)
         {
            datasets++;
         }
      }

      return datasets == 0 || datasets == elements.size();
   }

   /**
    * Used in NORMAL mode. Nodes whose canDelete is false are dropped silently. Datasets take the
    * content path, and the remaining nodes are trimmed and then deleted locally or on the server.
    */
   private void deleteArray(final List<GuiStoreElement> elements)
   {
      if (elements.isEmpty())
      {
         return;
      }

      List<Dataset> datasets = new ArrayList<>();
      Collection<GuiStoreElement> enabledGuiStoreElements = new HashSet<>();

      for (GuiStoreElement element : elements)
      {
         if (element.canDelete())
         {
            if (element instanceof GuiDataset)
            {
               datasets.add(((GuiDataset) element).getDataset());
            }
            enabledGuiStoreElements.add(element);
         }
      }

      // Datasets are collected only from deletable nodes, so this holds only when every node is a
      // deletable dataset; one dataset goes through deleteEntity, several go through
      // deleteEntities in a single call.
      if (datasets.size() == elements.size())
      {
         if (datasets.size() == 1)
         {
            GuiContentUtil.deleteEntity(_broker, datasets.get(0), true);
         }
         else
         {
            GuiContentUtil.deleteEntities(_broker, datasets);
         }
         return;
      }
      else if (!datasets.isEmpty())
      {
         // Some but not all nodes are deletable datasets, for example a dataset plus a folder (1
         // against 2), or two datasets plus a non-deletable one: nothing is deleted.
         return;
      }

      // Only deletable non-dataset nodes reach this point, and an empty trimmed result ends the
      // call without any dialog.
      Collection<GuiStoreElement> trimmed = GuiUtil.trim(enabledGuiStoreElements);
      if (trimmed.size() <= 0)
      {
         return;
      }

      // A single node is deleted locally unless it is a folder whose first child is present; such
      // a folder goes through the server path with its confirmation and progress dialog. A node
      // without a store element is skipped.
      if (trimmed.size() == 1)
      {
         for (GuiStoreElement element : trimmed)
         {
            IDProvider storeElement = element.getStoreElement();
            if (storeElement != null)
            {
               if (element.isFolder() && (storeElement.getChildren(IDProvider.class).getFirst() != null))
               {
                  // A fresh ArrayList is passed because deleteOnServer removes entries through its
                  // iterator while asking the user.
                  deleteOnServer(new ArrayList<>(trimmed), elements);
               }
               else
               {
                  element.delete();
               }
            }
         }
      }
      else
      {
         // Several nodes always go to the server path, which asks about each one in turn.
         deleteOnServer(trimmed, elements);
      }

   }

   /**
    * elements is the working set and shrinks as the user answers; nodes is the full selection,
    * whose size seeds elementCount for titles and messages. Nothing is sent to the server until
    * the loop ends: confirmed elements collect in elements2delete and go to AccessUtil.delete in
    * one call, so a cancel at any prompt drops all earlier confirmations.
    */
   private void deleteOnServer(final Collection<GuiStoreElement> elements, final List<GuiStoreElement> nodes)
   {
      if (elements.isEmpty())
      {
         return;
      }

      final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

      // A lock on any selected node, or on any descendant of one, aborts the whole operation after
      // an information dialog.
      if (isElementToBeDeletedLocked(elements))
      {
         final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
         operation.setKind(RequestOperation.Kind.INFO);
         operation.addOk();
         operation.perform(localizationAgent.getMessage("fs-resource.fs.agency.DeleteStoreElementOperationImpl_UnlockBeforeDelete"));
         return;
      }

      // Insertion-ordered set, so the server receives elements in the order they were confirmed
      // and a duplicate is sent only once.
      final Collection<IDProvider> elements2delete = new LinkedHashSet<>();

      int elementCount = nodes.size();
      // The title counts the original selection and keeps that number even when later prompts skip
      // elements.
      final String title = localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteElements", String.valueOf(elementCount));

      // Makes sure the administrator question below is asked at most once per call, after the
      // first answer that is neither skip nor cancel.
      final AtomicBoolean askedToSkip = new AtomicBoolean();
      // Stays false unless an administrator picks delete in that question.
      boolean ignoreReferences = false;

      for (final Iterator<GuiStoreElement> iterator = elements.iterator(); iterator.hasNext(); )
      {
         final GuiStoreElement guiStoreElement = iterator.next();
         IDProvider element = guiStoreElement.getStoreElement();
         if (element == null)
         {
            continue;
         }
         final String elementMsg = AccessImplUtil.getDisplayNameWithId(_host, element);

         final String message;

         // Special-Case: delete directly on content, even in Group-Node (GuiStoreElement is GuiContent, even in Group-Node)
         if (guiStoreElement instanceof GuiContent)
         {
            // Content nodes are deleted at once, with no question and no change to elementCount.
            guiStoreElement.delete();
            continue;
         }
         else
         {
            // check for element-type (folder, with or without sub-folders)
            if (!(element instanceof Content2) && element.isFolder())
            {
               message = localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteElement_And_AllChilds", elementMsg);
            }
            else
            {
               // Non-folders name the element and how many others are counted. Example: with
               // elementCount 3 the text says 2 more; with 1 the no-more variant is used.
               message = elementCount > 1 ? localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteElement_And_N_more", elementMsg, String.valueOf(elementCount - 1)) : localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteElement_And_No_more", elementMsg);
            }
         }

         // A new question dialog for each element offers delete, skip, delete all (only while more
         // than one element is counted) and cancel, with delete preselected.
         final RequestOperation operation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
         operation.setKind(RequestOperation.Kind.QUESTION);
         operation.setTitle(title);

         // add a button to delete all the elements
         final RequestOperation.Answer deleteAnswer = operation.addAnswer(localizationAgent.getMessage("global_delete"));
         final RequestOperation.Answer skipAnswer = operation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_Skip"));
         final RequestOperation.Answer deleteAllAnswer = elementCount > 1 ? operation.addAnswer(localizationAgent.getMessage("de.galbevo.firstspirit.client_DeleteAllMsg")) : null;
         final RequestOperation.Answer cancelAnswer = operation.addCancel();
         operation.setInitialAnswer(deleteAnswer);

         final RequestOperation.Answer answer = operation.perform(message);

         boolean deleteAll = false;
         // Closing the dialog or choosing cancel returns at once, so elements confirmed at earlier
         // prompts are not deleted either.
         if (answer == null || answer.equals(cancelAnswer))
         {
            return;
         }
         if (answer.equals(deleteAnswer))
         {
            elements2delete.add(element);
            // Removing the confirmed element keeps it out of the set that a later delete-all
            // answer collects.
            iterator.remove();
         }
         else if (answer.equals(skipAnswer))
         {
            iterator.remove();

            // Lowering the count changes the next prompts and the final message. Example: skipping
            // the first of 3 elements makes the next prompt use elementCount 2, i.e. "1 more".
            elementCount--;

            continue;
         }
         else if (answer.equals(deleteAllAnswer))
         {
            // Collects every element still in the working set, including the current one, which
            // has not been removed; the count is reset to that size, and the loop stops after the
            // administrator question.
            for (GuiStoreElement e : elements)
            {
               IDProvider idProvider = e.getStoreElement();
               if (idProvider != null)
               {
                  elements2delete.add(idProvider);
               }
            }

            elementCount = elements.size();
            deleteAll = true;

         }
         final User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
         // Only project administrators get this second question, which decides whether the server
         // deletion ignores references; the count tells how many elements the choice covers.
         if (_broker.requireSpecialist(ProjectAgent.TYPE).isAdmin(user) && askedToSkip.compareAndSet(false, true))
         {
            final String skipMessage = elementCount > 1 ? localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_ConfirmAdminDeleteSubTreeMsg", String.valueOf(elementCount)) : localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_ConfirmAdminDeleteSubTreeMsg_SingleElement", String.valueOf(elementCount));
            final RequestOperation requestOperation = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
            requestOperation.setKind(RequestOperation.Kind.QUESTION);
            requestOperation.setTitle(title);

            final RequestOperation.Answer skipRequestDeleteAnswer = requestOperation.addAnswer(localizationAgent.getMessage("global_delete"));
            requestOperation.addAnswer(localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_SkipAll"));
            final RequestOperation.Answer skipRequestCancelAnswer = requestOperation.addCancel();

            final RequestOperation.Answer skipRequestAnswer = requestOperation.perform(skipMessage);

            if (skipRequestAnswer == null || skipRequestAnswer.equals(skipRequestCancelAnswer))
            {
               return;
            }

            // Only the delete answer sets the flag, so choosing the skip-all answer keeps
            // references respected.
            ignoreReferences = skipRequestDeleteAnswer.equals(skipRequestAnswer);
         }

         if (deleteAll)
         {
            break;
         }
      }

      // If nothing was confirmed, no server action and no progress thread are started.
      if (!elements2delete.isEmpty())
      {
         // Change string depending on single or multiple element deletion
         final String message;
         if (elementCount == 1)
         {
            message = localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteElement_And_No_more", String.valueOf(elementCount));
         }
         else
         {
            message = localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteElements", String.valueOf(elementCount));
         }
         // The server action starts here; the thread below only watches it through the handle and
         // reports the results.
         final ServerActionHandle<? extends DeleteProgress, Boolean> deleteHandle = AccessUtil.delete(elements2delete, ignoreReferences);
         new DeleteProgressThread(_broker, elements2delete, deleteHandle, message).start();
      }
   }

   /**
    * Runs two checks. First, any selected node that reports itself locked. Second, each element
    * from getLockedElements is walked up its parent chain, and reaching a selected element means a
    * locked descendant. Example: selecting folder F while page P under F is locked returns true,
    * because P's parent chain reaches F.
    */
   private boolean isElementToBeDeletedLocked(final Collection<GuiStoreElement> guiStoreElements)
   {
      for (final GuiStoreElement element : guiStoreElements)
      {
         if (element.isLocked())
         {
            return true;
         }
      }

      final Set<IDProvider> elements = new HashSet<>();
      for (final GuiStoreElement guiStoreElement : guiStoreElements)
      {
         elements.add(guiStoreElement.getStoreElement());
      }

      final LockAgent lockAgent = _broker.requireSpecialist(LockAgent.TYPE);
      final List<IDProvider> lockedElements = lockAgent.getLockedElements();
      for (final IDProvider element : lockedElements)
      {
         for (IDProvider parent = element.getParent(); parent != null; parent = parent.getParent())
         {
            if (elements.contains(parent))
            {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Called by perform; recomputes the mode for the nodes and does nothing in DISABLED mode.
    */
   private void delete(final List<GuiStoreElement> nodes)
   {
      final Workflow deleteWorkflow;
      final DeleteMode mode = getDeleteMode(nodes.toArray(new GuiStoreElement[0]));
      switch (mode)
      {
         case NORMAL:
            deleteArray(nodes);
            break;

         case WORKFLOW:
            deleteWorkflow = getDeleteWorkflow();
            if (deleteWorkflow != null)
            {
               // Content nodes start one workflow per selected dataset, each on a single-element
               // list. All other nodes share one workflow started on the host of the first of
               // them.
               final List<GuiStoreElement> elements = new ArrayList<>();
               for (final GuiStoreElement guiElement : nodes)
               {
                  if (guiElement instanceof GuiContent)
                  {
                     final GuiContent guiContent = (GuiContent) guiElement;
                     final List<Dataset> datasets = guiContent.getSelectedDatasets();
                     for (final Dataset dataset : datasets)
                     {
                        final GuiStoreElement guiDataset = guiContent.getGuiStoreElement(dataset);
                        if (guiDataset != null)
                        {
                           WorkflowUtil.startWorkflow(guiContent.getHost(), deleteWorkflow, Collections.singletonList(guiDataset));
                        }
                     }
                  }
                  else
                  {
                     elements.add(guiElement);
                  }
               }
               if (!elements.isEmpty())
               {
                  WorkflowUtil.startWorkflow(elements.get(0).getHost(), deleteWorkflow, elements);
               }
            }
            break;

         default:
            break;
      }
   }

   /**
    * The project comes from the host; with no project there is no delete workflow, which
    * getDeleteMode treats as NORMAL mode.
    */
   private Workflow getDeleteWorkflow()
   {
      final Project project = _host.getProject();
      if (project != null)
      {
         return project.getDeleteWorkflow();
      }
      return null;
   }

   /**
    * The rules apply in this order. An empty selection is DISABLED. Without a delete workflow the
    * mode is NORMAL. Otherwise the nodes must agree on having a store element and on workflow
    * support, and a selection where all support workflows needs the workflow allowed on every
    * element. Example: a page and a folder that both support workflows, have no task and are
    * allowed give WORKFLOW; if only the page supports them, the result is DISABLED.
    */
   private DeleteMode getDeleteMode(final GuiStoreElement[] elements)
   {
      if (elements.length == 0)
      {
         return DeleteMode.DISABLED;
      }

      final int length = elements.length;

      final Workflow deleteWorkflow = getDeleteWorkflow();
      if (deleteWorkflow != null)
      {
         boolean test;

         // all elements have a store element or none of them
         boolean hasStoreElement = elements[0].getStoreElement() != null;
         for (int i = 1; i < length; i++)
         {
            test = elements[i].getStoreElement() != null;
            if (hasStoreElement != test)
            {
               return DeleteMode.DISABLED;
            }
         }

         // nothing is selected - we can delete the empty selection
         if (!hasStoreElement)
         {
            return DeleteMode.NORMAL;
         }

         // all elements support workflow or no element supports it => mixing not allowed
         boolean workflowSupported = elements[0].getStoreElement().isWorkflowSupported();
         for (int i = 1; i < length; i++)
         {
            test = elements[i].getStoreElement().isWorkflowSupported();
            if (workflowSupported != test)
            {
               return DeleteMode.DISABLED;
            }
         }

         // When no element supports workflows, the workflow is bypassed and the elements are
         // deleted directly.
         if (!workflowSupported)
         {
            return DeleteMode.NORMAL;
         }

         // check if we can use the delete-workflow for all elements
         final User user = _broker.requireSpecialist(UserAgent.TYPE).getUser();
         for (GuiStoreElement guiElement : elements)
         {
            IDProvider storeElement;
            // For content nodes the selected datasets are checked instead of the node's own store
            // element, so a content node with no selected datasets passes.
            if (guiElement instanceof GuiContent)
            {
               final GuiContent guiContent = (GuiContent) guiElement;
               final List<Dataset> datasets = guiContent.getSelectedDatasets();
               for (final Dataset dataset : datasets)
               {
                  if (!isDeleteWorkflowAllowed(dataset, deleteWorkflow, user))
                  {
                     return DeleteMode.DISABLED;
                  }
               }
            }
            else
            {
               storeElement = guiElement.getStoreElement();
               if (!isDeleteWorkflowAllowed(storeElement, deleteWorkflow, user))
               {
                  return DeleteMode.DISABLED;
               }
            }
         }
         // Reached only when every checked element allowed the delete workflow.
         return DeleteMode.WORKFLOW;
      }
      return DeleteMode.NORMAL;
   }

   /**
    * False for null and for an element that already has a task. Otherwise the workflow is allowed
    * if the user may start workflows on the element in general (null workflow) or may start this
    * delete workflow in particular.
    */
   private static boolean isDeleteWorkflowAllowed(final IDProvider element, final Workflow deleteWorkflow, final User user)
   {
      return element != null && !element.hasTask() && (element.isWorkflowAllowed(null, user) || element.isWorkflowAllowed(deleteWorkflow, user));
   }

   /**
    * Polls a running server deletion about once a second, feeding a progress dialog and a failure
    * table. After completion it updates the undelete list and the tree on the Swing event thread.
    */
   private static class DeleteProgressThread extends Thread
   {
      private final ServerActionHandle<? extends DeleteProgress, Boolean> _handle;
      private final String _elementMsg;
      /**
       * The same list object is handed to the table model in run and again in setValues, so the
       * model always reads what updateTable appends.
       */
      List<DeleteFailedInfo> _deleteFailedElements;
      /**
       * Created at the start of run, before the polling loop, which is the only caller of
       * updateTable.
       */
      private DeleteTableModel _tableModel;
      private final SpecialistsBroker _broker;
      /**
       * The elements sent to the server; they are used after completion for the undelete list and
       * for refreshing parent nodes.
       */
      Collection<IDProvider> _elements;

      DeleteProgressThread(final SpecialistsBroker broker, final Collection<IDProvider> elements, final ServerActionHandle<? extends DeleteProgress, Boolean> handle,
                           final String elementMsg)
      {
         super("delete progress: " + handle.getActionName());
         _broker = broker;
         _elements = elements;
         _handle = handle;
         _elementMsg = elementMsg;
         _deleteFailedElements = new ArrayList<>();
      }

      public void run()
      {
         final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
         _tableModel = new DeleteTableModel(localizationAgent, _deleteFailedElements);

         final String message = localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteSubTreeMsg", _elementMsg);

         final ServerActionHandle<DeleteProgress, Boolean> handle = (ServerActionHandle<DeleteProgress, Boolean>) _handle;
         final ServerActionResultPanel<ServerActionResultTableModel> panel = new ServerActionResultPanel<>(_broker, localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteFailedObjectsMsg"), _tableModel);
         final Window activeWindow = de.galbevo.common.gui.GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
         final ServerActionProgressDialog<DeleteProgress, Boolean> progressDialog = new ServerActionProgressDialog<>(activeWindow, message, handle, panel, -1);
         try
         {
            DeleteProgress progress;
            // Each pass sleeps before it polls, so the first progress update comes about a second
            // after start; an interrupt only shortens that wait.
            do
            {
               try
               {
                  sleep(1000);
               }
               catch (final InterruptedException e)
               {
                  // ignore
               }
               progress = _handle.getProgress(false);
               progressDialog.updateProgress(progress);
               // The cast needs the handle's progress to be a DeleteProgressImpl, whose per-store
               // failure maps updateTable reads.
               updateTable((DeleteProgressImpl) progress);
            } while (!progress.isFinished());

            progressDialog.setProgressFinished(false);

            // Elements are registered with the UndeleteAgent only when no failure of any kind was
            // recorded; a single failed element keeps all of them off the list.
            SwingUtilities.invokeLater(() -> {
               if (_deleteFailedElements.isEmpty())
               {
                  UndeleteAgent undeleteAgent = _broker.requireSpecialist(UndeleteAgent.TYPE);
                  for (IDProvider element : _elements)
                  {
                     undeleteAgent.add(element);
                  }
               }
            });

            // Refreshes the tree parent of each deleted element so the tree reflects the deletion;
            // elements without a node or without a parent are skipped.
            SwingUtilities.invokeLater(() -> {
               for (final IDProvider element : _elements)
               {
                  final GuiStoreElement guiStoreElement = _broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(element);
                  if (guiStoreElement != null)
                  {
                     final GuiStoreElement parent = guiStoreElement.getParent();
                     if (parent != null)
                     {
                        parent.refresh();
                     }
                  }
               }
            });
         }
         catch (Exception e)
         {
            // Any exception, a failed cast included, is logged and ends the thread, which skips
            // the event-thread updates if it is thrown before them.
            Logging.logError("DeleteAction$DeleteProgress.run() - " + e, e, getClass());
         }
      }

      /**
       * Each of the five maps lists element IDs per store type. The IDs are resolved through that
       * store, IDs that resolve to nothing are dropped, and each hit is appended with its fail
       * type in this order: lock, delete, permission, references, package pool. The table is
       * notified only when the list grew.
       */
      private void updateTable(final DeleteProgressImpl progress)
      {
         final int oldSize = _deleteFailedElements.size();

         final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
         final Map<Store.Type, List<Long>> lockFailed = progress.getLockFailedElementsMap();
         for (Map.Entry<Store.Type, List<Long>> entry : lockFailed.entrySet())
         {
            final Store store = storeAgent.getStore(entry.getKey());
            for (Long aLong : entry.getValue())
            {
               IDProvider element = store.getStoreElement(aLong);
               if (element != null)
               {
                  _deleteFailedElements.add(new DeleteFailedInfo(element, DeleteFailedInfo.FailType.LOCK_FAILED));
               }
            }
         }
         final Map<Store.Type, List<Long>> deleteFailed = progress.getDeleteFailedElementsMap();
         for (Map.Entry<Store.Type, List<Long>> entry : deleteFailed.entrySet())
         {
            final Store store = storeAgent.getStore(entry.getKey());
            for (Long aLong : entry.getValue())
            {
               IDProvider element = store.getStoreElement(aLong);
               if (element != null)
               {
                  _deleteFailedElements.add(new DeleteFailedInfo(element, DeleteFailedInfo.FailType.DELETE_FAILED));
               }
            }
         }
         final Map<Store.Type, List<Long>> missingPermissionElements = progress.getMissingPermissionElementsMap();
         for (Map.Entry<Store.Type, List<Long>> entry : missingPermissionElements.entrySet())
         {
            final Store store = storeAgent.getStore(entry.getKey());
            for (Long aLong : entry.getValue())
            {
               IDProvider element = store.getStoreElement(aLong);
               if (element != null)
               {
                  _deleteFailedElements.add(new DeleteFailedInfo(element, DeleteFailedInfo.FailType.MISSING_PERMISSION));
               }
            }
         }
         final Map<Store.Type, List<Long>> existingReferences = progress.getReferencedElementsMap();
         for (Map.Entry<Store.Type, List<Long>> entry : existingReferences.entrySet())
         {
            final Store store = storeAgent.getStore(entry.getKey());
            for (Long aLong : entry.getValue())
            {
               IDProvider element = store.getStoreElement(aLong);
               if (element != null)
               {
                  _deleteFailedElements.add(new DeleteFailedInfo(element, DeleteFailedInfo.FailType.EXISTING_REFERENCES));
               }
            }
         }
         final Map<Store.Type, List<Long>> nonChangeablePoolItem = progress.getNonChangeablePackagePoolItemsMap();
         for (Map.Entry<Store.Type, List<Long>> entry : nonChangeablePoolItem.entrySet())
         {
            final Store store = storeAgent.getStore(entry.getKey());
            for (Long aLong : entry.getValue())
            {
               IDProvider element = store.getStoreElement(aLong);
               if (element != null)
               {
                  _deleteFailedElements.add(new DeleteFailedInfo(element, DeleteFailedInfo.FailType.NON_CHANGEABLE_PPOOLITEM));
               }
            }
         }

         if (oldSize < _deleteFailedElements.size())
         {
            _tableModel.setValues(_deleteFailedElements);
         }
      }
   }

   /**
    * Pairs a failed element with the reason that the error column turns into localized text.
    */
   private static class DeleteFailedInfo
   {
      private final IDProvider element;
      private final FailType _type;

      private enum FailType
      {LOCK_FAILED, MISSING_PERMISSION, EXISTING_REFERENCES, DELETE_FAILED, NON_CHANGEABLE_PPOOLITEM};

      DeleteFailedInfo(IDProvider idProvider, FailType type)
      {
         element = idProvider;
         _type = type;
      }

      public IDProvider getIdProvider()
      {
         return element;
      }

      public FailType getType()
      {
         return _type;
      }
   }

   /**
    * Read-only table with three columns: the failed element, its numeric ID and a localized
    * reason.
    */
   private static class DeleteTableModel extends AbstractTableModel implements ServerActionResultTableModel
   {
      private final LocalizationAgent _localizationAgent;
      private List<DeleteFailedInfo> _elements;

      DeleteTableModel(final LocalizationAgent localizationAgent, final List<DeleteFailedInfo> elements)
      {
         _localizationAgent = localizationAgent;

         _elements = elements;
      }

      public int getColumnCount()
      {
         return 3;
      }

      public int getRowCount()
      {
         return _elements.size();
      }

      public Class<?> getColumnClass(final int columnIndex)
      {
         switch (columnIndex)
         {
            case 0:
               return StoreElement.class;
            case 1:
               return Long.class;
            case 2:
            default://fall through
               return String.class;
         }
      }

      public String getColumnName(final int column)
      {
         switch (column)
         {
            case 0:
               return _localizationAgent.getMessage("fs.client.dialog.StoreElementListDialog_Element");
            case 1:
               return _localizationAgent.getMessage("fs.client.dialog.StoreElementListDialog_ID");
            case 2:
               return _localizationAgent.getMessage("global_Error");
            default:
               return "";
         }
      }

      public boolean isCellEditable(final int row, final int column)
      {
         return false;
      }

      /**
       * When the element is null, columns 0 and 1 fall through to "?", while column 2 still shows
       * the reason.
       */
      public Object getValueAt(final int row, final int column)
      {
         final DeleteFailedInfo deleteFailedInfo = _elements.get(row);
         final IDProvider element = deleteFailedInfo.getIdProvider();
         if (element != null)
         {
            if (column == 0)
            {
               return element;
            }

            if (column == 1)
            {
               return element.getLongID();
            }
         }

         if (column == 2)
         {
            switch (deleteFailedInfo.getType())
            {
               case EXISTING_REFERENCES:
                  return _localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_ExistingReferencesMsg");
               case LOCK_FAILED:
                  return _localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_LockFailedMsg");
               case MISSING_PERMISSION:
                  return _localizationAgent.getMessage("fs-resource.fs.common.gui.MissingPermission");
               case DELETE_FAILED:
                  return _localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_DeleteFailedMsg");
               case NON_CHANGEABLE_PPOOLITEM:
                  return _localizationAgent.getMessage("fs-resource.fs.client.action.DeleteAction_NonChangeablePPoolItemMsg");
               default:
                  return "unknown";
            }
         }

         return "?";
      }

      @Override
      public long getId(final int modelIndex)
      {
         return _elements.get(modelIndex).getIdProvider().getId();
      }

      /**
       * Called from the polling thread, so the change event is posted to the Swing event thread
       * instead of being fired here.
       */
      public void setValues(final List<DeleteFailedInfo> values)
      {
         _elements = values;
         SwingUtilities.invokeLater(DeleteTableModel.this::fireTableDataChanged);
      }
   }
}
