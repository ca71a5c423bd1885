/*
 * Describes one package import to a script: the package, the subscriber, the import version, and
 * the new, updated, conflicting and removed nodes, each read through a count and an index.
 */
package de.galbevo.firstspirit.access.packagepool;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.Serializable;

/**
 * A Simple container class used to provide information about package import to a script.
 */
public interface ImportInfo extends Serializable{
  /**
   * Constant key string for an import info, named importInfo.
   */
  public static final String IMPORT_INFO_KEY = "importInfo";

  void setUserService(UserService userService);
  String getPackageName();
  String getSubscriber();
  long getSubscriberId();
  String getImportVersionTag();
  int getImportVersion();
  int getNewNodeCount();
  IDProvider getNewNode(int index);
  int getUpdatedNodeCount();
  IDProvider getUpdatedNode(int index);
  int getConflictNodeCount();  
  IDProvider getConflictNode(int index);
  int getRemovedNodeCount();  
  IDProvider getRemovedNode(int index);
}
