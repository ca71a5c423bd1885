package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.forms.FormData;

/**
 * <p>With this agent, you can validate a {@link FormData} object, a complete {@link DataProvider} with
 * all of its dependent {@link DataProvider DataProvider(s)},
 * or a complete {@link DefaultStoreElement} including all of its dependent {@link DataProvider DataProvider(s)}.
 * For validation, various {@link de.galbevo.firstspirit.forms.rules.Rules rules} are evaluated.
 * </p>
 * <p>validate the content of a {@link FormData} object, a {@link DataProvider DataProvider Element}
 * or a {@link DefaultStoreElement}.</p>
 */
public interface ValidationAgent {
    /**
     * This type can be used to get a corresponding agent from the Agents Interface via {@link Agents#get(SpecialistType) }.
     */
    static final SpecialistType<ValidationAgent> TYPE = new SpecialistType<ValidationAgent>() {
    };

    /**
     * Validates the given {@link DataProvider} or {@link DefaultStoreElement}.
     *
     * @param validationScope {@link ValidationScope#SAVE SAVE} or
     *                        {@link ValidationScope#RELEASE RELEASE} which is applied to the plugin Rules
     * @return a {@link MultiFormValidationReport}, which contains a {@link FormValidationReport} for each
     * dependent {@link DataProvider DataProvider}.
     * @see Rules
     */
    MultiFormValidationReport validate(final IDProvider element, final ValidationScope validationScope);

    /**
     * Validates the given {@link FormData}, which is a representation of a {@link DataProvider}.
     *
     * @param formData        FormData which holds all form values
     * @param languages       a iterable of languages to be checked
     * @param validationScope {@link ValidationScope#SAVE SAVE} or
     *                        {@link ValidationScope#RELEASE RELEASE} which is applied to the plugin Rules
     * @return an {@link MultiFormValidationReport}
     */
    MultiFormValidationReport validate(final FormData formData, final Iterable<Language> languages, final ValidationScope validationScope);

    /**
     * Scopes for validation.
     *
     * @see #validate(IDProvider, ValidationScope)
     */
    public enum ValidationScope {
        /**
         * Will simulate a save of the DataProvider.
         */
        SAVE,
        /**
         * Will simulate a release.
         */
        RELEASE
    }
}
