package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for pages.
 */
public class PageFolderTransferable implements FolderTransferable {
	// nothing special to declare
}
