package de.galbevo.firstspirit.client.gui.applications.gdata;

/**
 * Contains the types of the documents contained in a relevant Google Data Account.
 */
public enum DocumentEntryType
{
  /**
   * Types of entries in the document list, including pseudo-types for folders, starred and trashed
   * items.
   */
  DOCUMENT,
  PRESENTATION,
  SPREADSHEET,
  FOLDER,
  STARRED,
  TRASHED
}
