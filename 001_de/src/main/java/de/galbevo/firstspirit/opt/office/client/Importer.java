package de.galbevo.firstspirit.opt.office.client;

import de.galbevo.firstspirit.opt.office.TransformationRules;

import jalnevia.EditorPane;
import jalnevia.editor.Import;

import java.io.IOException;

/**
 * Office import into a DOM editor: picks the transformation rule set for a paste or drop and
 * supplies the import instance of the editor.
 */
public interface Importer
{
  /**
   * @param editorPane the editor to import into
   * @return the import instance to set on the editor
   */
  Import.Instance createInstance(EditorPane editorPane);

  /**
   * Chooses the rule set for the data about to be imported, asking the user where there is a choice.
   *
   * @throws IOException if the rule set cannot be loaded
   */
  void prepareImport() throws IOException;

  /**
   * @return the rule set chosen last, {@code null} if none
   */
  TransformationRules getTransformationRules();

  /**
   * @return whether the user cancelled the choice of the rule set
   */
  boolean isImportCanceled();
}
