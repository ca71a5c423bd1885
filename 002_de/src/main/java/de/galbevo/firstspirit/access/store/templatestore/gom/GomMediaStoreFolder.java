package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Implementation of class {@link GomMediaStoreFolder}.
 *
 * @since 4.2
 */
@GomDoc(description = "Folder element for simple folder restrictions.", since = "4.2")
public class GomMediaStoreFolder extends AbstractGomElement implements GomCheckable
{
  /**
   * The tag identifier.
   */
  public static final String TAG = "FOLDER";
  /**
   * Bump when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  private String _name;


  /**
   * No-argument constructor; the name stays null until set, so verify fails until then.
   */
  public GomMediaStoreFolder() {
    // blank
  }

  /**
   * Sets the folder name directly, e.g. when building restrictions in code.
   */
  public GomMediaStoreFolder(final String name) {
    this._name = name;
  }

  /**
   * @return The allowed upload folder to set for the definied store name.
   *
   * @since 4.2
   */
  @GomDoc(
      description = "The allowed upload folder to set for the definied store name.",
      since = "4.2"
  )
  @Mandatory
  public String getName() {
    return _name;
  }

  /**
   * The parameter name notwithstanding, this sets the folder name returned by getName.
   */
  public void setName(final String href) {
    _name = href;
  }

  /**
   * @return The store identifier.
   *
   * @deprecated {@link Store.Type#MEDIASTORE} is always used, when this element is present
   */
  @GomDoc(description = "The store name. Will always be 'mediastore'", since = "4.2")
  @Deprecated
  public String getStore() {
    // The store is fixed: whatever setStore received, this always returns the media store name.
    return Store.Type.MEDIASTORE.getName();
  }

  /**
   * @param storeName
   *
   * @deprecated {@link Store.Type#MEDIASTORE} is always used, when this element is present
   */
  @Deprecated
  public void setStore(final String storeName) { }

  /**
   * {@inheritDoc}
   *
   * @see GomElement#getDefaultTag()
   */
  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  /**
   * {@inheritDoc}
   *
   * @see GomCheckable#verify()
   */
  @Override
  public void verify() throws IllegalStateException {
    // Only null is rejected; an empty name passes.
    if (getName() == null) {
      throw new IllegalStateException("Must provide a folder/name!");
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see GomCheckable#validate(GomCheckable.Context)
   */
  @Override
  public void validate(final GomCheckable.Context context) throws GomValidationError {
  }
}
