package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Interface for folders that contain templates and descendent folders.
 * With respect to template types the folders contain only templates
 * of a specific type in their subtree.
 * However, a template folders can be empty even if the template type is overly specific.
 * In other words, a template folder allows a template type that is too specific.
 * <b>The template type therefore communicates an upper limit of generic types</b>
 * so as to organize some future derived sets of templates.
 * 
 * @see Template
 * @see MasterTemplate
 * @see FormatTemplate
 * @see StyleTemplate
 * @see ContentTemplate
 * @see PackagePoolItem
 * @see TemplateContainer
 */
public interface TemplateFolder<T extends Template>
  extends TemplateContainer<T>, PackagePoolItem, TemplateStoreElement, StoreElement
{
  /**
   * Redeclared to pair with setName below. Folders can be renamed, which TemplateContainer alone
   * does not offer.
   */
  @Override
  String getName();
  void setName(String name);
}
