package de.galbevo.firstspirit.access.store.contentstore.gom.list;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.access.editor.SimpleFormField;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Form data backed by a {@link Dataset}.
 */
public class EntityFormData extends FormDataImpl
{

  /**
   * Pseudo field carrying the numeric primary key; get also answers for the name "fs_id".
   */
  public static final String FS_ID_FIELDNAME = "#id";

  /**
   * This Dataset representation for this 'FormData'
   */
  private Dataset _dataset;

  private FormField<?> _idField;

  /**
   * The current languages to store.
   */
  private List<Language> _languages;

  /**
   * Ctc.
   *
   * @param entity        the entity
   * @param tableTemplate the table template
   */
  public EntityFormData(Entity entity, TableTemplate tableTemplate)
  {
    // Resolves the dataset from the template; the other constructor reads data and template from
    // it.
    this(tableTemplate.getDataset(entity));
  }

  /**
   * Ctc.
   *
   * @param dataset the dataset
   */
  public EntityFormData(final Dataset dataset)
  {
    super(dataset.getData(), dataset.getTableTemplate());
    _dataset = dataset;
    // update the form state (fs-id) if possible
    updateFsId();
  }

  /**
   * This copies all properties but the entity.
   * The 'entity' won't synchronized with the database.
   *
   * @return a shallow copy of this form data
   */
  EntityFormData shallowCopy()
  {
    // The copy shares the same dataset, so it is not independent of the database entity.
    final EntityFormData toFormData = new EntityFormData(getDataset());
    toFormData.setData(getData());
    toFormData.setModified(isModified());
    toFormData.setId(getId());
    toFormData.setLanguages(_languages);

    return toFormData;
  }

  /**
   * Keeps track of switched languages, since data gets stored only during a 'commit'
   * operation.
   *
   * @param languages the current languages
   */
  public void setLanguages(List<Language> languages)
  {
    // Stores a copy, so later changes to the caller's list have no effect; null means no language
    // specific storing in applyData.
    _languages = null;
    if (languages != null)
      _languages = new ArrayList<Language>(languages);
  }


  /**
   * Updates the fs id of the underlying form and of {@link #getId()} amd makes sure those 2 never gets out of sync.
   */
  final void updateFsId()
  {
    final Long longPrimaryKey = getLongPrimaryKey();
    final Long id = (longPrimaryKey != null)
                    ? longPrimaryKey
                    : getId();

    // Falls back to the current id when there is no usable key, so a new entity keeps its
    // previously assigned id.
    setId(id);

    if (id != null) {
      // Just set the id on the sole language value
      get(EditorValue.SOLE_LANGUAGE, FS_ID_FIELDNAME).set(id);
    }
  }

  private Long getLongPrimaryKey()
  {
    final Entity e = getEntity();

    // New entities have no persisted key yet.
    if (e.getState() == Entity.PersistentState.NEW) {
      return null;
    }

    final KeyValue keyValue = e.getKeyValue();
    // Only single-column keys of type Integer or Long become an id; compound or other typed keys
    // yield null.
    if (keyValue == null || keyValue.size() != 1) {
      return null;
    }

    final Object primaryKey = keyValue.getValue(0);
    if (primaryKey instanceof Integer || primaryKey instanceof Long) {
      return ((Number) primaryKey).longValue();
    }

    return null;
  }

  /**
   * Returns whether the entity exists.
   */
  public boolean exists()
  {
    return getEntity().getState() != Entity.PersistentState.NOT_EXISTS;
  }

  /**
   * Returns whether the entity is new.
   */
  public boolean isNew()
  {
    return getEntity().getState() == Entity.PersistentState.NEW;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TableTemplate getTemplate()
  {
    return (TableTemplate) Objects.requireNonNull(super.getTemplate());
  }

  /**
   * Gets the entity.
   *
   * @return the entity
   * @deprecated too easy to misuse
   */
  @Deprecated
  Entity getEntity()
  {
    return _dataset.getEntity();
  }

  void ensureReal()
  {
    final Entity entity = _dataset.getEntity();
    // After the swap the fs id is refreshed, since the real entity may now have a key.
    if (entity instanceof MockEntity)
      _dataset = getTemplate().getDataset(((MockEntity) entity).getReal());
    // update fs id if possible
    updateFsId();
  }

  @Override
  public FormField<?> get(Language language, String fieldName) throws NoSuchFormFieldException
  {
    if (!(FS_ID_FIELDNAME.equals(fieldName) || "fs_id".equals(fieldName)))
      return super.get(language, fieldName);
    // The id field is created once and cached; it keeps the key found at first access even after a
    // later save.
    if (_idField == null)
    {
      final Number id = getLongPrimaryKey();
      _idField = new SimpleFormField<Number>("#id", Number.class, id);
    }
    return _idField;
  }

  /**
   * Persists the form data to the entity.
   */
  void applyData()
  {
    // Nothing is written for entities that no longer exist.
    if (getEntity().getState() != Entity.PersistentState.NOT_EXISTS)
    {
      Data data = getData();
      // With tracked languages, data is stored for those languages and then fetched again, so the
      // dataset receives the stored state.
      if (_languages != null)
      {
        final TableTemplate template = _dataset.getTableTemplate();
        final Entity entity = _dataset.getEntity();
        final UserService userService = _dataset.getProject().getUserService();
        ContentUtil.storeData(template, entity, data, _languages);
        data = ContentUtil.nFetchData(userService, template, entity, false);
      }
      _dataset.setData(data);
    }
  }

  /**
   * Reverts form data changes
   *
   * @throws IllegalStateException if the rollback failed
   */
  void rollback()
  {
    try
    {
      _dataset.refresh();
      refresh();
    }
    catch (final IllegalStateException e)
    {
      throw new IllegalStateException("Rollback failed.", e);
    }
  }

  /**
   * Refresh.
   */
  private void refresh()
  {
    _dataset.clearCachedData();
    // Cached data is cleared first so the form reloads from the dataset instead of stale cache.
    setData(_dataset.getData());
  }

  /**
   * Commits the FormData.
   *
   * @throws java.lang.RuntimeException on error
   */
  void commit() throws java.lang.RuntimeException
  {
    applyData();
    // Only a lock taken here is released in finally; a lock held by the caller stays untouched.
    final boolean wasLocked = _dataset.isLocked();

    try
    {
      if (!wasLocked)
        _dataset.setLock(true, false); // will be unlocked again in the finally block
      _dataset.save();
      // Ensure that the fs id of this form data is up to date.
      updateFsId();
    }
    catch (final LockException e)
    {
      // Checked store exceptions are rethrown unchecked, matching the declared RuntimeException.
      throw new IllegalStateException(e.getMessage(), e);
    }
    catch (final ElementDeletedException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
    finally
    {
      if (!wasLocked)
      {
        try
        {
          // Unlock errors are swallowed so they cannot hide the outcome of save.
          _dataset.setLock(false, false);  // unlock the entity again
        }
        catch (final Exception ignore)
        {

        }
      }
    }
  }

  Dataset getDataset()
  {
    return _dataset;
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) {
      return true;
    }

    if (o == null || o.getClass() != this.getClass()) {
      return false;
    }

    return equals((EntityFormData) o);
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // Hashes the entity, while equals compares ids and entity identifiers.
    result = 31 * result + (_dataset != null ? _dataset.getEntity().hashCode() : 0);
    return result;
  }

  private boolean equals(final EntityFormData that)
  {
    if (!de.galbevo.common.util.Objects.equal(getId(), that.getId())) {
      return false;
    }

    final Dataset thatDataset = that.getDataset();
    // Form data without a dataset or entity never equals another, even the same instance is only
    // equal through the identity check.
    if (_dataset == null || thatDataset == null) {
      return false;
    }

    final Entity a = _dataset.getEntity();
    final Entity b = thatDataset.getEntity();
    if ((a == null) || (b == null)) {
      return false;
    }

    final Identifier identifierA = a.getIdentifier();
    final Identifier identifierB = b.getIdentifier();
    return de.galbevo.common.util.Objects.equal(identifierA, identifierB);
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("EntityFormData");
    sb.append("{_entity=").append(getEntity());
    sb.append('}');
    return sb.toString();
  }
}
