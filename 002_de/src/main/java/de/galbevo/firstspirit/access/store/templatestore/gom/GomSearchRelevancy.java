package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;

/**
 * Optional configuration setting to define the search relevancy for elements declaring the data behind form items.
 *
 *
 */
public interface GomSearchRelevancy {

    /**
     * Gets the relevancy level the gom element value should be regarded with on a site search.
     *
     * @return the search relevancy level
     * @since 5.2.305
     */
    @GomDoc(description = "Defines the relevancy level for searching this GOM element's value.", since = "5.2.305")
    @Default("DEFAULT")
    Relevancy getSearchRelevancy();

    /**
     * Setter paired with getSearchRelevancy; a value left unset is documented to default to
     * DEFAULT.
     */
    void setSearchRelevancy(Relevancy relevancy);
}
