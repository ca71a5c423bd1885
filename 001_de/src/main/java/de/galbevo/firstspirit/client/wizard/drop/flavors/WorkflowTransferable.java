package de.galbevo.firstspirit.client.wizard.drop.flavors;

/**
 * Exports workflow definitions, (drag and drop binding).
 */
public class WorkflowTransferable extends CMSDropTransferable {
    // nothing special to declare
}
