package de.galbevo.firstspirit.access.store;

/**
 * Frozen system properties for store elements that are relevant for importing FSM files into FirstSpirit. All properties of a
 * {@link #isEntity() non-existent} element are {@code null} / {@code -1}.
 *
 * @see BasicInfo
 * @see ElementInfo
 * @noimplement
 */
public interface BasicElementInfo extends BasicInfo {

  /**
   * Store type of this element.
   *
   * @return store type
   */
	public Store.Type getStoreType();

  /**
   * Name of the store node the element represents. Can be {@code null} if {@link #isEntity()} is {@code false}.
   * 
   * @return store node name
   */
  public String getNodeTag();

	/**
	 * Id (longID) of this element, if any.
	 * @return long with id of this element
	 */
	long getNodeId(); 

  /**
   * Unique identifier for this element, or {@code null} if not supported by the element type.
   *
   * @return unique identifier
   */
  String getUid();

  /**
   * Revision id saved in case of a deleted element. Only available for
   * {@link ElementInfo} in case {@link #isEntity()} returns {@code false}.
   *
   * @return revision id
   * @see ElementInfo
   */
  long getRevisionId();

}
