package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;

/**
 * Interface for all plugins that supply the user with a connection to an external database table (i.e. objectchooser, tablist)
 */
public interface TableTemplateProvider {

  /**
   * Map key constant for options that have been selected (similar to {@link ListEditorValue#get(Language)}).
   */
  String SELECTION_KEY = "SEL";
  /**
   * Map key constant for the value of the given options.
   */
  String SELECTION_VALUE_KEY = "VALUE";

  /**
   * Returns the template which contains the definition for all used tables and columns in this field.
   *
   * @return the used TableTemplate
   */
  TableTemplate getTableTemplate();

}
