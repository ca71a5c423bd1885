package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enum with no constants, used only as a holder for static helpers so it can never be
 * instantiated.
 */
public enum EditorValues {
    ;

    /**
     * Validates the given input if the language does not want to skip validation.
     *
     * @throws NullPointerException if {@code language is null}.
     *
     * @see Language#ignoreValidation()
     */
    public static <T> Validation validate( EditorValue<T> editorValue, T input, Language language ) {
        if ( !language.ignoreValidation() ) {
            try {
                editorValue.validate( language, input );
            } catch ( InvalidValueException e ) {
                // The "*" key carries one message for every locale, so the failure is not tied to
                // a single language.
                final Map<String, String> msg = new LinkedHashMap<String, String>();
                msg.put( "*", e.getMessage() );
                return new Validation( false, Rule.Scope.SAVE, msg );
            }
        }
        // Null, not a passing Validation, means either validation was skipped or the input was
        // accepted.
        return null;
    }

    /**
     * Tests a potential input for whether its references only consist of elements available within the store system.
     * <p/>
     * Editor values that are not an {@link AbstractEditorValue} are temporarily set to the input and restored to their
     * previous value afterwards.
     *
     * @throws NullPointerException if {@code language is null} and the input is not {@code null}.
     *
     * @see Language#ignoreValidation()
     */
    public static <T> Set<Validation> validateReferences( EditorValue<T> editorValue, T input, Language language ) {
        // A null input never reaches the language check, so a null language is tolerated only in
        // that case.
        if ( input == null || language.ignoreValidation() ) {
            return Collections.emptySet();
        }
        List<Reference> references = null;
        if ( editorValue instanceof AbstractEditorValue ) {
            references = ( (AbstractEditorValue<T>) editorValue ).findReferences( input, language );
        } else {
            // The current value is saved so the finally block can put it back whether the trial
            // set succeeds or throws.
            T before = editorValue.get( language );
            try {
                editorValue.set( language, input );
                references = editorValue.findReferences();
            } catch ( InvalidValueException e ) {
                // An input that cannot be set yields no references and thus an empty result rather
                // than an exception.
                Logging.logDebug( "Failed to validate references due to invalid value: " + e.toString(), EditorValues.class );
            } finally {
                try {
                    editorValue.set( language, before );
                } catch ( InvalidValueException ignored ) {
                }
            }
        }
        if ( references != null ) {
            return validateReferences( references );
        }
        return Collections.emptySet();
    }

    /**
     * Finds the references in the current content which are not available within the store system.
     *
     * @param language The language for which to validate references.
     *
     * @see Language#ignoreValidation()
     *
     * @see EditorValue#findReferences()
     */
    public static <T> Set<Validation> validateReferences( EditorValue<T> editorValue, Language language ) {
        // Unlike the input-based overload, a null language is accepted here and falls back to the
        // sole language.
        if ( language != null && language.ignoreValidation() ) {
            return Collections.emptySet();
        }
        final List<Reference> references;
        if ( editorValue instanceof AbstractEditorValue ) {
            references = findReferences( (AbstractEditorValue<?>) editorValue, language );
        } else {
            references = editorValue.findReferences();
        }
        return validateReferences( references );
    }

    /**
     * Insertion order follows the reference list; each broken reference contributes one failing
     * SAVE validation.
     */
    private static Set<Validation> validateReferences( List<Reference> references ) {
        LinkedHashSet<Validation> validations = new LinkedHashSet<Validation>();
        for ( final Reference reference : references ) {
            if ( reference.isBroken() ) {
                final Map<String, String> msg = new LinkedHashMap<String, String>();
                msg.put( "*", "Referenced element '" + reference.getReferenceString() + "' does not exist." );
                validations.add( new Validation( false, Rule.Scope.SAVE, msg ) );
            }
        }
        return validations;
    }

    /**
     * Finds the references in the current content.
     *
     * @param language The language for which to find references.
     */
    public static <T> List<Reference> findReferences( EditorValue<T> editorValue, Language language ) {
        if ( editorValue instanceof AbstractEditorValue ) {
            return findReferences( (AbstractEditorValue<T>) editorValue, language );
        } else {
            return editorValue.findReferences();
        }
    }

    /**
     * Finds the references in the current content.
     *
     * @param language The language for which to find references.
     */
    private static <T> List<Reference> findReferences( AbstractEditorValue<T> editorValue, Language language ) {
        final Language l;
        // Language-independent values are always stored under SOLE_LANGUAGE, so the passed
        // language is ignored for them.
        if ( language == null || !editorValue.isLanguageDependent() ) {
            l = EditorValue.SOLE_LANGUAGE;
        } else {
            l = language;
        }
        final T value = editorValue.get( l );
        // Empty values short-circuit so findReferences never sees content that has nothing to
        // scan.
        if ( editorValue.isEmpty( value ) ) {
            return Collections.emptyList();
        }
        return editorValue.findReferences( value, l );
    }

    /**
     * Reads raw values for every project language, or one SOLE_LANGUAGE entry if not language
     * dependent; the map is unordered.
     */
    public static <T> Map<Language, T> internalGetAll( AbstractEditorValue<T> editorValue ) {
        final Map<Language, T> result = new HashMap<Language, T>();

        if ( editorValue.isLanguageDependent() ) {
            final List<Language> languages =
                    editorValue.getBroker().requireSpecialist( LanguageAgent.TYPE ).getLanguages();

            languages.forEach( lang -> {
                result.put( lang, editorValue.internalGet( lang ));
            } );

        } else {
            result.put( EditorValue.SOLE_LANGUAGE, editorValue.internalGet( EditorValue.SOLE_LANGUAGE ) );
        }
        return result;
    }
}
