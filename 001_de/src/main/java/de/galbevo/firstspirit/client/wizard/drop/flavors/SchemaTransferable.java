package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Export schemas, (drag and drop binding).
 */
public class SchemaTransferable extends CMSDropTransferable {
    // nothing special to declare
}
