/*
 * Declares two methods that each return a ListDataFactory with unspecified type arguments.
 */
package de.galbevo.firstspirit.access.editor.fslist;

import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;

public interface ListDataFactoryProvider {

  ListDataFactory<?, ?> getDataFactory();

  ListDataFactory<?, ?> newDataFactory();
}
