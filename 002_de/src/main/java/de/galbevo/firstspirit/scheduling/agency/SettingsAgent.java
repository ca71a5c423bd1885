/*
 * Declares an agent under TYPE that loads, stores and removes serializable settings by name, where
 * load declares NoSuchSettingException for an unknown name.
 */
package de.galbevo.firstspirit.scheduling.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.agency.SpecialistType;

import java.io.Serializable;

public interface SettingsAgent {
    SpecialistType<SettingsAgent> TYPE = new SpecialistType<SettingsAgent>() {};

    Serializable load(String name) throws NoSuchSettingException;
    void store(String name, Serializable value);
    void remove(String name);

    /**
     * It is unchecked, so callers of load need no throws clause, and it carries the name that was
     * requested.
     */
    class NoSuchSettingException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final String _name;

        @HideJavaDoc
        public NoSuchSettingException(final String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }
}
