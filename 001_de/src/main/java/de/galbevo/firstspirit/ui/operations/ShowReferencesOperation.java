/*
 * Declares an operation that shows references obtained from a provider, with a configurable title,
 * empty-result message and release flag.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.agency.OperationType;

import java.util.Collection;

public interface ShowReferencesOperation {

    OperationType<ShowReferencesOperation> TYPE = new OperationType<ShowReferencesOperation>() {};

    void setTitle(String title);

    void setNoReferencesMessage(String message);

    void setShowRelease(boolean showRelease);

    void perform(ReferencesProvider provider);

    interface ReferencesProvider {

        /**
         * The provider receives the release flag so it can choose which references to return.
         */
        Collection<ReferenceEntry> getReferences(boolean showRelease);

    }
}
