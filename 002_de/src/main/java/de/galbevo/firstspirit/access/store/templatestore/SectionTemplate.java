package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;

/**
 * A Section template defines the type of a section offering several 
 * edit forms for the editor to fill content into. Templates can 
 * have preview images attached and override the own Gom-Source
 * 
 * @see Template
 */
public interface SectionTemplate extends MasterTemplate, Referenceable,
  PreviewImageProvider
{
  /**
   * The UidtType of this element is TEMPLATESTORE.
   */
  final IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE;
}
