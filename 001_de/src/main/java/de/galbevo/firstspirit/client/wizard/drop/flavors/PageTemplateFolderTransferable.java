package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for page templates.
 */
public class PageTemplateFolderTransferable extends PageTemplateTransferable implements FolderTransferable {
    // nothing special to declare
}
