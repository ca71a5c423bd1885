/*
 * Wraps a workflow as a tree node that is always a leaf. getTypes adds tabs for the workflow model
 * and its GUI and rule XML. Before an unlocked workflow is locked, vetoesLock looks for tasks that
 * still use it. If any exist, a dialog offers to copy the workflow or to cancel, and both choices
 * veto the lock. The copy is made by exporting to a temporary zip, then importing it into the
 * locked parent and saving. Preview follows the same request path as templates, but external
 * preview never passes a page reference.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.CommandBindings;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.workflow.LockModelDialog;
import de.galbevo.firstspirit.client.wizard.drop.flavors.WorkflowTransferable;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.storage.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipFile;

/**
 * {@link GuiStoreElement} for a {@link Workflow}
 */
public class GuiWorkflow extends AbstractRevertableTemplate implements GuiPreviewable
{
  /**
   * The class object serves as the logging category for Logging.logError in copyWorkflow.
   */
  private static final Class<?> LOGGER = GuiWorkflow.class;

  public GuiWorkflow(final StoreElement element, final javax.swing.Icon icon, final String helpKey)
  {
    super(element, icon, helpKey);
  }

  @Override
  public Type getSourceType()
  {
    return null;
  }

  @Override
  public Map<Type, String> getTypes()
  {
    // The inherited map is extended in place with localized labels for the model, GUI and rule
    // tabs.
    final Map<Type, String> types = super.getTypes();

    types.put(Types.WORKFLOW_MODEL, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.edit_schema"));
    types.put(Types.WORKFLOW_GUI_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_GUI"));
    types.put(Types.WORKFLOW_RULESET_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.template.globalTab_Rules"));

    return types;
  }

  @Override
  protected boolean vetoesLock(boolean lock)
  {
    // The check runs only when a lock is requested on a workflow that is not yet locked. Unlocking
    // is never vetoed.
    if (lock && !isLocked())
    {
      Workflow workflow = (Workflow) getStoreElement();
      
      List<Task> openTasks = new ArrayList<>();
      
      // The query is limited to this workflow's id and run in the current project. Every task
      // returned goes into openTasks.
      TaskQuery query = TaskQuery.create().resultCount(0).workflowId(workflow.getId());
      for (Task element : getHost().getConnection().getService(SearchService.class).searchTasks(getProject().getId(), query))
      {
        openTasks.add(element);
      }

      // With no tasks found, the method returns false and the lock proceeds without a dialog.
      if (!openTasks.isEmpty())
      {
        LockModelDialog lmd = new LockModelDialog(getHost(), openTasks);
        int result = lmd.getResult();
        // COPY_WORKFLOW copies and selects the workflow, then vetoes the lock on the original.
        // CANCEL just vetoes. Any other result falls through to false and allows the lock.
        if (result == LockModelDialog.COPY_WORKFLOW)
        {
          // work on a copy instead of locking the workflow in use
          copyWorkflow(getHost(), workflow, true);
          return true;
        }
        else if (result == LockModelDialog.CANCEL)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Copies the given {@link Workflow} by exporting it into a temporary file and importing this file back into the store.
   *
   * @param host           the host that can be used to retrieve user interaction services
   * @param workflow       the workflow to copy
   * @param jumpToCopy     determines, whether the copied workflow will be selected (in the navigation tree gui)
   */
  private static void copyWorkflow(final GuiHost host, final Workflow workflow, final boolean jumpToCopy)
  {
    try
    {
      //get a temporary export file
      final File serializedStoreElement = File.createTempFile("copy", ".zip");
      //export the workflow
      workflow.exportStoreElement(new FileOutputStream(serializedStoreElement), null);

      //import the export into the containing element
      final StoreElement parent = workflow.getParent();
      // The parent must be locked while the import runs and is saved before the lock is released;
      // on an exception the lock is released as well.
      parent.setLock(true, false);
      final StoreElement copiedWorkflow;
      try
      {
        // Importing from the same file into the parent yields a new element, which is kept so the
        // tree can jump to it.
        copiedWorkflow = parent.importStoreElement(new ZipFile(serializedStoreElement), null);

        parent.save();
      }
      finally
      {
        parent.setLock(false, false);
      }

      //drop the serialized store element file
      serializedStoreElement.delete();

      // vetoesLock always passes true, so the copy is selected after a successful import.
      if (jumpToCopy)
      {
        //select the copied workflow in the navigation tree
        host.gotoTreeNode(copiedWorkflow);
      }
    }
    catch (Exception e)
    {
      Logging.logError("Unable to copy StoreElement - " + e.getMessage(), e, LOGGER);
      // A LocalizableError is shown with the host's localized message. Any other exception is
      // shown via toString.
      final String message = (e instanceof LocalizableError) ? host.getLocalizedMessage((LocalizableError) e) : e.toString();
      CMSDialog.showErrorDialog(message);
    }
  }

  @Override
  public boolean canCreateLeaf()
  {
    return false;
  }

  @Override
  public Class<?> getTransferableRepresentationClass()
  {
    // Every workflow node uses the same transferable class, whatever its content.
    return WorkflowTransferable.class;
  }

  @Override
  public boolean canPreviewView()
  {
    // Preview needs read access and a previewable view. previewExternally checks this before using
    // the view.
    return (canRead() && getPreviewableView() != null);
  }

  @Override
  public void preview(int modifiers)
  {
    final PreviewableView previewableView = getPreviewableView();
    if (previewableView == null)
    {
      return;
    }
    // Pending edits of a locked workflow are saved first. An AbortException is ignored and the
    // preview goes ahead.
    if (isLocked() && hasChanges())
    {
      try
      {
        save();
      }
      catch (AbortException ignore)
      {
      }
    }
    final IDProvider provider = getStoreElement();
    final CommandBindings.Builder bindings = determineBindings(modifiers);
    final EnumSet<FocusEvents.PreviewMode> modes = determineModes();
    final EnumSet<FocusEvents.Qualifier> qualifiers = determineQualifiers(modifiers);
    // Like template previews, the request is always preview-only and must-follow, on top of the
    // modifier-derived qualifiers.
    qualifiers.add(FocusEvents.Qualifier.PREVIEW_ONLY);
    qualifiers.add(FocusEvents.Qualifier.MUST_FOLLOW);
    final EditorIdentifier.Builder idBuilder = EditorIdentifier.on(provider.getId(),getStoreType());
    final FocusEvents.RequestBuilder htmlPreviewRequest = FocusEvents.requestOn( idBuilder.build(), FocusEvents.Source.EXTERNAL)
            .focus(true)
            .tab(previewableView.getIdentifier()).qualifiers(qualifiers)
            .modes(modes)
            .bindings(bindings.create()).doNotDiscard();
    getActionProcessor().process(htmlPreviewRequest.toEvent());
  }

  @Override
  public void previewExternally(FocusCoordinator.Model model)
  {
    if (canPreviewView())
    {
      final PreviewableView previewableView = Objects.requireNonNull(getPreviewableView());
      // Workflows have no preview page reference, so null is passed to getPreviewHost.
      previewableView.preview(getPreviewHost(null, model));
    }
  }

  @Override
  public boolean isLeaf()
  {
    // Workflow nodes never show children in the tree, which matches canCreateLeaf returning false.
    return true;
  }
}
