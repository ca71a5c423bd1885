/*
 * Abstract template-store folder whose contents are workflow folders and workflows. The generic
 * `Container` methods `createFolder` and `createElement` forward to the workflow-specific
 * overloads. The short overloads fill in default arguments and call the full ones, which hand the
 * work to `TemplateStoreElementFactory` with this container as the parent. Every method is final,
 * so subclasses cannot change this chain.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Container;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowContainer;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * Abstract implementation for workflow containers.
 *
 */
public abstract class WorkflowContainerImpl extends AbstractTemplateFolderImpl implements WorkflowContainer, Container<WorkflowFolder, Workflow>
{
  /**
   * Passes store, parent and attributes unchanged to the template folder base.
   */
  public WorkflowContainerImpl(final Store store, final DefaultStoreElement parent, final Map<String, String> attributes)
  {
    super(store, parent, attributes);
  }

  @Override
  public final WorkflowFolder createFolder(final String name) throws LockException, ElementDeletedException
  {
    return createWorkflowFolder(name);
  }

  /**
   * The uid is used as both name and description, so `createElement("review")` yields a workflow
   * named and described "review".
   */
  @Override
  public final Workflow createElement(final String uid) throws LockException, ElementDeletedException
  {
    return createWorkflow(uid, uid);
  }

  @Override
  public final WorkflowFolder createWorkflowFolder(final String name) throws LockException, ElementDeletedException
  {
    // A null map means no language-specific display names are handed to the factory.
    return createWorkflowFolder(name, null);
  }

  @Override
  public final WorkflowFolder createWorkflowFolder(final String name, final Map<Language, String> lang2DisplayName) throws LockException, ElementDeletedException
  {
    return TemplateStoreElementFactory.createWorkflowFolder(this, name, lang2DisplayName);
  }

  @Override
  public final Workflow createWorkflow(final String name, final String description) throws LockException, ElementDeletedException
  {
    // Defaults the unify flag to false.
    return createWorkflow(name, description, false);
  }

  @Override
  public final Workflow createWorkflow(final String name, final String description, final boolean unify) throws LockException, ElementDeletedException
  {
    // Lock and deleted-element exceptions from the factory propagate to the caller unchanged.
    return TemplateStoreElementFactory.createWorkflow(this, name, description, unify);
  }
}
