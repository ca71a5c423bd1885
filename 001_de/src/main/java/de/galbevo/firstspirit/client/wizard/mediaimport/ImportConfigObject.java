package de.galbevo.firstspirit.client.wizard.mediaimport;

import java.util.Hashtable;

/**
 * A class for containing configuration parameters for a <CODE>MediaImportObject</CODE> to be
 * imported.
 */
public class ImportConfigObject {
  /**
   * These are public, mutable fields with no checks.
   */
  public boolean doLanguages;
  public boolean doResolutions;
  public String resolution;
  public String language;
  public Hashtable languageMap;
  public Hashtable resolutionMap;
}
