/*
 * Validates elements or bare form data by choosing a path from the kind of input. A
 * DefaultStoreElement goes through DataProviderHelper, which fills a collector with reports. A
 * DataProvider or bare FormData goes straight to Rules.validate. Each path turns the public
 * ValidationScope into the Rule.Scope of the rules engine via toRuleScope. The broker given at
 * construction is passed to the rules, and it also resolves the element of each collected report.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ElementsValidationCollector;

import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of the {@link ValidationAgent} specialist
 */
public class ValidationAgentImpl implements ValidationAgent {
    private final SpecialistsBroker _broker;

    /**
     * @param broker The specialists broker
     */
    public ValidationAgentImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public MultiFormValidationReport validate(final IDProvider element,
                                              final ValidationScope validationScope) {
        // Store elements are tested first, so an element that is both a DefaultStoreElement and a
        // DataProvider takes the collector path.
        if (element instanceof DefaultStoreElement) {
            final ElementsValidationCollector validationCollector = new ElementsValidationCollector();
            final DefaultStoreElement defaultStoreElement = (DefaultStoreElement) element;

            // The collector may hold reports for more elements than the one requested, hence the
            // search below.
            DataProviderHelper.validate(validationCollector, defaultStoreElement, toRuleScope(validationScope), false, true, false);

            final Collection<? extends ElementValidationReport> reports = validationCollector.getReports();
            if (!reports.isEmpty()) {
                for (final ElementValidationReport elementReport : reports) {
                    // Only the report whose element, resolved through the broker, equals the
                    // requested one is returned. If none matches, control falls through to the
                    // empty report.
                    if (element.equals(elementReport.getElement(_broker))) {
                        return elementReport.getReport(validationScope);
                    }
                }
            }
        } else if (element instanceof DataProvider) {
            final FormData formData = ((DataProvider) element).getFormData();
            final ContainerType containerType = ContainerType.from(element);
            // Checks all languages of the element's project, with the container type derived from
            // the element itself.
            return Rules.validate(formData, containerType, element, element.getProject().getLanguages(), toRuleScope(validationScope), _broker);
        }

        // Fallback for any other IDProvider and for a store element without a matching report: an
        // empty report, not null.
        return new MultiFormValidationReportImpl(Collections.emptyMap());
    }


    @Override
    public MultiFormValidationReport validate(final FormData formData, final Iterable<Language> languages,
                                              final ValidationScope validationScope) {
        // Bare FormData has no owning element, so ContainerType.NONE is used and only the given
        // languages are checked.
        return Rules.validate(formData, ContainerType.NONE, languages, toRuleScope(validationScope), _broker);
    }

    private Rule.Scope toRuleScope(final ValidationScope validationScope) {
        switch (validationScope) {
            case RELEASE:
                return Rule.Scope.RELEASE;
            case SAVE:
                return Rule.Scope.SAVE;
            // Not reached with the two current constants. A constant added to ValidationScope
            // without a case here fails at run time, and a null scope throws NullPointerException
            // at the switch.
            default:
                throw new UnsupportedOperationException(String.valueOf(validationScope));
        }
    }
}
