package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for contents.
 */
public class ContentFolderTransferable extends CMSDropTransferable implements FolderTransferable {
    // nothing special to declare
}
