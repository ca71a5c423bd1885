package de.galbevo.firstspirit.access.store;

/**
 * The ImportHandler interface defines callbacks for the store's element import methods.
 */
public interface ImportHandler {

  /**
   * Callback method that is invoked after a datarecord of a store element was imported.
   *
   * @param element the element that is imported
   */
	public void afterStoreElementImport(StoreElement element);

  /**
   * Callback method that is invoked after the external assigned attributes like the layout assignment for templates
   *
   * @param element the element that was imported
   */
	public void afterExternalAttributeImport(StoreElement element);

	/**
	 * Callback method that is invoked after the data (xml) was replaced with imported data.
	 *
	 * @param element
	 *          the element that is imported
	 */
  public void afterImportData(StoreElement element);

  /**
   * Callback method that is invoked after an element type specific import attributed like medianodes or meta information.
   *
   * @param element the element that was imported
   */
	public void afterAdjustAttributes(StoreElement element);

  /**
   * Callback method that is invoked right before an element is imported. Sets the number of elements that are to be imported.
   *
   * @param importCount the number of elements to be imported
   */
	public void setImportElementCount(int importCount);

}
