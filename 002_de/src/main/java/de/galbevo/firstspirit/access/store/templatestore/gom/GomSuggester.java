package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.List;

/**
 * GomElements implementing this interface provide auto-completion functionalities for Doctor
 * based on attribute data and context.
 */
public interface GomSuggester {

    /**
     * Provides dynamic suggestions for GomAttributes based on the elements own and context relations.
     *
     * @param context the context
     * @return a list of possible suggestions, possibly empty
     */
    List<Suggestion> getSuggestions(final Context context);

    /**
     * Context provides attribute related data from the
     * current attribute.
     */
    interface Context extends SpecialistsBroker {
        /**
         * The element whose attribute suggestions are requested.
         */
        GomElement getGomElement();
    }

    /**
     * A suggestion implementation represents the result provided to Doctor ui.
     */
    interface Suggestion {

        /**
         * Should return the complete value of the suggested item.
         * @return the suggested value
         */
        String getValue();

        /**
         * Returns the description of this option.
         *
         * @return the description text.
         */
        String getDescription();

        /**
         * Indicates if this option is deprecated.
         *
         * @return <code>true</code> if this option is deprecated, <code>false</code> otherwise.
         */
        boolean isDeprecated();
    }
}
