package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for media files.
 */
public class MediaFolderTransferable extends CMSDropTransferable {
    // nothing special to declare
}
