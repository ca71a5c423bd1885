package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Marks elements that provide a reference to a table template element.
 */
public interface GomTableTemplateProvider {

    @GomDoc(description = "Reference to the table template.",
            since = "3.0")
    TableTemplateReference getTable();

    /**
     * Replaces the table template reference returned by getTable.
     */
    void setTable(TableTemplateReference table);
}
