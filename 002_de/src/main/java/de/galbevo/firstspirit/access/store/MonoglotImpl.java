package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalogImpl;

/**
 * Internal utility class for proper initialization of monoglot
 * data elements.
 *
 */
public class MonoglotImpl implements Monoglot {

    private Language _language;

    @Override
    public Language getLanguage() {
        return _language;
    }

    /**
     * @param monoglot    representing the current reference
     * @param referenced  being referred to by current reference
     * @param compensated requested (optional) replacement in case current reference has no language
     * @return new or same monoglot instance — the one to be used by data element being contained by current reference
     */
    public static Monoglot from(final Monoglot monoglot, final GomFormElement referenced, final Language compensated) {
        // Without a referenced element, or when no rule below applies, the given monoglot is
        // returned unchanged.
        if (referenced != null) {
            if (monoglot != null) {
                // A reference without a language gets the compensating language, but only if the
                // referenced element uses languages.
                if (monoglot.getLanguage() == null && referenced.usesLanguages()) {
                    return MonoglotImpl.with(compensated);
                }
            } else if (referenced instanceof GomCatalogImpl && ((GomCatalogImpl) referenced).forbidsPolyglotDataHierarchy()) {
                if (referenced.usesLanguages()) {
                    return MonoglotImpl.with(compensated);
                }
                return new MonoglotImpl();
            }
        }
        return monoglot;
    }

    public static MonoglotImpl with(final Language language) {
        final MonoglotImpl monoglot = new MonoglotImpl();
        monoglot._language = language;
        return monoglot;
    }
}
