package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for storing workflows.
 */
public class WorkflowFolderTransferable extends WorkflowTransferable implements FolderTransferable {
    // nothing special to declare
}
