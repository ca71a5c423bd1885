/*
 * Workflow folder element that serializes under the WORKFLOWFOLDER tag and always reports export
 * as supported. Import support depends on the workflow licence reported by the `TaskManager`. That
 * check runs on first use and its result is cached in a field. Its store sub-root is the workflows
 * root of the template store.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.manager.TaskManager;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.io.IOException;
import java.util.Map;

/**
 * Implementation for workflow folder.
 *
 */
public class WorkflowFolderImpl extends WorkflowContainerImpl implements WorkflowFolder
{
  /**
   * Null until the first `isImportSupported` call, which stores the licence result here so later
   * calls skip the manager lookup.
   */
  private Boolean isImportSupported;

  public WorkflowFolderImpl(final Store store, final StoreElement parent, final Map<String, String> attributes)
  {
    // The parent is cast to `DefaultStoreElement`, so any other parent type fails here with a
    // `ClassCastException`.
    super(store, (DefaultStoreElement) parent, attributes);
  }

  @Override
  public String getTagName()
  {
    return "WORKFLOWFOLDER";
  }

  @Override
  public boolean isExportSupported()
  {
    return true;
  }

  @Override
  public boolean isImportSupported()
  {
    if (isImportSupported == null)
    {
      try
      {
        final TaskManager taskManager = getConnection().getManager(TaskManager.class);
        isImportSupported = taskManager.isWorkflowsLicensed();
      }
      catch (final Exception e)
      {
        // Any failure while reaching the manager or checking the licence is cached as false, so
        // later calls do not retry.
        isImportSupported = Boolean.FALSE;
        Logging.logError("no workflow licence - " + e, WorkflowImpl.class);
      }
    }
    return isImportSupported;
  }

  @Override
  public IDProvider getSubRootInStore(final UserService us, boolean release) throws IOException
  {
    // The user service's template store is cast to `TemplateStoreRoot`, and its workflows root is
    // returned.
    final TemplateStoreRoot ts = (TemplateStoreRoot) us.getStore(Store.Type.TEMPLATESTORE, false);
    return ts.getWorkflows();
  }
}
