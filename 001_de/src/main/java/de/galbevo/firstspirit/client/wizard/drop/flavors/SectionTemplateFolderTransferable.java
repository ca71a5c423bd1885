package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for section templates.
 */
public class SectionTemplateFolderTransferable extends SectionTemplateTransferable implements FolderTransferable {
    // nothing special to declare
}
