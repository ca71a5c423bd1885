package de.galbevo.firstspirit.io;

/**
 * Type of a file or directory.
 * 
 * @see FileHandle#getType()
 * 
 */
public enum FileType {

  /**
   * File type indicating a normal file.
   */
  FILE,

  /**
   * File type indicating a directory.
   */
  DIR,

  /**
   * File type indicating a file that does not exist.
   */
  UNKNOWN

}
