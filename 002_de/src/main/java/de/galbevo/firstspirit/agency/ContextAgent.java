package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;

import java.util.EnumSet;

/**
 * Gives access to the language and environment of the context a specialist was requested in.
 */
public interface ContextAgent {

    public static final SpecialistType<ContextAgent> TYPE = new SpecialistType<ContextAgent>() {};

    /**
     * Returns the language of the current context if it exists, or null otherwise.
     * @return the current language for the context
     */
    Language getLanguage();

    /**
     * Gets the environment from the context that this ContextAgent represents.
     * @return the environment for this context
     */
    EnumSet<BaseContext.Env> getEnvironment();

    enum Util {;

        /**
         * @param broker The {@link SpecialistsBroker} to request the {@link ContextAgent}
         * @param language a language
         * @return the language or the language from the current context or the master language as a fallback.
         */
        public static Language ensureLanguage(SpecialistsBroker broker, Language language) {
            // if no language has been provided, try to get it from contextagent
            if (language == null) {
                // A broker without a context agent yields null here, which selects the
                // master-language fallback.
                final ContextAgent contextAgent = broker.requestSpecialist(ContextAgent.TYPE);
                // try to get language from context agent...
                if (contextAgent != null) {
                    // A context agent may report no language, so the result can still be null; the
                    // master-language fallback then applies as well.
                    language = contextAgent.getLanguage();
                }
                // or use master language as fallback option.
                if (language == null) {
                    language = broker.requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
                }
            }
            // A language passed in is returned unchanged, without consulting the broker.
            return language;
        }
    }

}
