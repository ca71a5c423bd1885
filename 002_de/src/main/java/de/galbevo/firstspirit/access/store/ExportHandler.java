package de.galbevo.firstspirit.access.store;

/**
 * The ExportHandler interface defines callbacks for the {@link de.galbevo.firstspirit.access.store.Store#exportElement(java.util.List, java.io.OutputStream) Store.exportElement(List, OutputStream)} method.
 */
public interface ExportHandler {

  /**
   * Callback method that is invoked before an element is exported.
   *
   * @param element the element that is about to be exported
   */
	public void beforeExport(StoreElement element);

  /**
   * Callback method that is invoked after an element is exported.
   *
   * @param element the element that was exported
   */
	public void afterExport(StoreElement element);

  /**
   * Callback method that is invoked right before an element is exported. Sets the number of elements that are to be exported via the
   * store.exportElement() method.
   *
   * @param count the number of elements to be exported
   */
	public void setExportElementCount(int count);

}
