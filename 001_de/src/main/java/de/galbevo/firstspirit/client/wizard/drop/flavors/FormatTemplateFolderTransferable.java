package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for format templates.
 */
public class FormatTemplateFolderTransferable extends FormatTemplateTransferable implements FolderTransferable {
    // nothing special to declare
}
