/*
 * Shared base for import handlers that builds per-element attribute keys.
 */
package de.galbevo.firstspirit.service.ppool.handler;

import de.galbevo.firstspirit.service.ppool.PPoolImportHandler;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

abstract class AbstractPPoolImportHandler implements PPoolImportHandler {
	/**
	 * Prefix plus element id, e.g. "perm" and id 7 give "perm7".
	 */
	protected String getKey(String attributePrefix, DefaultStoreElement element) {
		return attributePrefix + element.getId();
	}
}
