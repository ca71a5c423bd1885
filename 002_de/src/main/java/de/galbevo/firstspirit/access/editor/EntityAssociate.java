package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

/**
 * This class represents an {@link Associate} API for objects that is defined on entities.
 *
 */
public class EntityAssociate implements Associate
{

  /**
   * The entity supplies both the type used to stop a fork from following the same type again and
   * the index term.
   */
  private final Entity _entity;
  private final FormData _formData;

  /**
   * Private so that all creation goes through the on factories.
   */
  private EntityAssociate(Entity entity, FormData formData)
  {
    _entity = entity;
    _formData = formData;
  }

  /**
   * Returns a {@link EntityAssociate} based on an {@link Entity} and its {@link FormData}.
   *
   * @param entity   the entity
   * @param formData the form data of the entity
   * @return the associate
   */
  public static EntityAssociate on(Entity entity, FormData formData)
  {
    return new EntityAssociate(entity, formData);
  }

  /**
   * Returns a {@link EntityAssociate} based on an {@link Entity}.
   *
   * @param entity the entity
   * @return the associate without form data
   */
  public static EntityAssociate on(Entity entity)
  {
    // Without form data, appendAssociate can record the association but indexes no fields.
    return new EntityAssociate(entity, null);
  }

  /**
   * Returns a {@link EntityAssociate} for the given dataset.
   * An {@link Associate} will be generated using both the dataset's entity and the
   * corresponding {@link FormData} instance.
   *
   * <p><b>Note that the FormData object can be incomplete in case not all data has been written
   * to the dataset before this call!</b></p>
   *
   * @param dataset the dataset
   * @return the associate
   */
  public static EntityAssociate on(final Dataset dataset)
  {
    // The form data is read at this moment, so writes to the dataset made later are not included.
    return new EntityAssociate(dataset.getEntity(), dataset.getFormData());
  }

  @Override
  public Object getType()
  {
    // Association types compare through this value's equals, so each entity type is followed at
    // most once per fork.
    return _entity.getEntityType();
  }

  @Override
  public String getIndexTerm()
  {
    return ContentUtil.getIndexTerm(_entity);
  }

  @Override
  public FormData getFormData()
  {
    return _formData;
  }

}
