package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Container folder for schemas.
 */
public class SchemaFolderTransferable extends SchemaTransferable implements FolderTransferable {
    // nothing special to declare
}
