package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for script templates.
 */
public class ScriptTemplateFolderTransferable extends ScriptTemplateTransferable implements FolderTransferable {
    // nothing special to declare
}
