package de.galbevo.firstspirit.server.storemanagement;

/**
 * Constants only; implementing classes see these names unqualified. The four unique-identifier
 * markers each begin with a newline and are distinct from each other.
 */
public interface StoreConstants {

  /**
   * Used by tools, which export/import the store to identify an reference element.
   */
  String UNIQUE_IDENTIFIER_USED = "\n1";

  /**
   * Used by tools, which export/import the store to identify an reference element.
   */
  @Deprecated
  String UNIQUE_IDENTIFIER_MAYBE_NOT_USED = "\n-1";


  /**
   * Used by tools, which export/import the store to identify an reference element.
   */
  String UNIQUE_IDENTIFIER_NOT_USED_IN_CURRENT = "\nR";

  /**
   * Used by tools, which export/import the store to identify an reference element.
   */
  String UNIQUE_IDENTIFIER_NOT_USED = "\n-";

  /**
   * The name of the revision attribute.
   */
  String REVISION_ATTRIBUTE = "revision";

  /**
   * The name of the release attribute.
   */
  String RELEASE_ATTRIBUTE = "release";

  /**
   * The name of the revision attribute, which contain the current released revision of an element.
   */
  String RELEASE_REVISION_ATTRIBUTE = "releaseRevision";


  /**
   * Name of the release request attribute. Its value "releaserequestby" differs from
   * RELEASE_BY_ATTRIBUTE's "releasedby", so the two never clash.
   */
  String RELEASE_REQUESTED_ATTRIBUTE = "releaserequestby";

  /**
   * The name of the attribute, which contains the id of the last user,
   * who release the element.
   */
  String RELEASE_BY_ATTRIBUTE = "releasedby";

  /**
   * The name of the id attribute.
   */
  String ID_ATTRIBUTE = "id";

  /**
   * The name of the templateId attribute.
   */
  String TEMPLATE_ID_ATTRIBUTE = "templateid";

  /**
   * Name of the attribute on a workflow element to set the id of the workflow.
   */
  String WORKFLOW_ID_ATTRIBUTE = "workflowid";

  /**
   * Marks an import from a FirstSpirit 3.1 project.
   */
  String IMPORT_FROM_31_VERSION = "4";

  /**
   * The name of the persisted lock attribute.
   */
  String WRITE_LOCK_ATTRIBUTE = "writeLock";

  /**
   * The name of the target attribute.
   */
  String TARGET_ID_ATTRIBUTE = "target";
}
