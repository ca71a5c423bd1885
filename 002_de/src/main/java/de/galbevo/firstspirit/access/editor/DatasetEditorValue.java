package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.or.schema.Entity;

/**
 * Editor value for dataset values of old style datasets ({@link TableTemplate}).
 *
 * @see EditorValue
 */
public interface DatasetEditorValue extends EditorValue<DatasetContainer>
{

  /**
   * Narrows the return type to the dataset form.
   */
  @Override
  GomDataset getForm();

  /**
   * Returns the content node used by default for this dataset value.
   */
  Content2 getDefaultContentNode();


  /**
   * Create a dataset container for the given entity.
   *
   * @param entity   the entity
   * @param table    the table template
   * @param language the language
   * @return the dataset container
   */
  DatasetContainer createDatasetContainer(Entity entity, TableTemplate table, Language language);
}
