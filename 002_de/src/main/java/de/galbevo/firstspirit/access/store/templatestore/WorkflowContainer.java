package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;

import java.util.Map;

/**
 * Interface for folders that contain workflows and descendent folders.
 */
public interface WorkflowContainer
  extends IDProvider
{
  /**
   * Folder creation declares only lock and deleted-element failures.
   */
  WorkflowFolder createWorkflowFolder(String name)
    throws LockException, ElementDeletedException;
  
  WorkflowFolder createWorkflowFolder(String name, Map<Language, String> displayNames)
    throws LockException, ElementDeletedException;
  
  /**
   * This variant declares DuplicateReferenceNameException. The variant with a webedit flag below
   * declares only lock and deleted-element failures, so its callers get no checked duplicate-name
   * signal.
   */
  Workflow createWorkflow(String name, String displayName)
    throws LockException, DuplicateReferenceNameException, ElementDeletedException;

  /**
   * Creates a new workflow using the provided name, display name and webedit mode.
   * @param name the name of the workflow
   * @param displayName the display name
   * @param webedit whether is a webedit workflow
   * @return the new workflow
   * @throws LockException
   * @throws ElementDeletedException
   */
  Workflow createWorkflow(String name, String displayName, boolean webedit)
    throws LockException, ElementDeletedException;
}
