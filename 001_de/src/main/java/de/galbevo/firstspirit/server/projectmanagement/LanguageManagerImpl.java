/*
 * Holds the server's languages in memory and keeps them in a single XML file, lang.xml, in the
 * server data directory under the host's base directory. init must supply the host before
 * startManager runs. startManager loads the file and, when it yields no languages, seeds defaults
 * and writes them back. Reads and changes lock on the list object itself, and every change
 * rewrites the whole file. A failed write is only logged, so the in-memory change stands.
 * stopManager drops the list, so the list methods need a started manager.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The LanguageManager-Implementation saves the languages in
 * exactly one file in the server data directory
 *
 */
public class LanguageManagerImpl implements LanguageManager, CMSManager
{
    private static final Class<LanguageManagerImpl> LOGGER = LanguageManagerImpl.class;
    /**
     * Set only by startManager and stopManager; the list methods do not consult it.
     */
    private boolean _isStarted;
    /**
     * Null before startManager and after stopManager; synchronizing on it then throws
     * NullPointerException.
     */
    private List<LanguageDTO> _languageDTOs;
    private ManagerHost _host;

    private String getLanguageFile()
    {
        // Recomputed on each call from the host, so init must have run first.
        return _host.getBaseDir().getAbsolutePath() + File.separator + SERVER_DATA_DIR + File.separator + "lang.xml";
    }

    @Override
    public synchronized void startManager()
    {
        loadLanguages();
        _isStarted = true;
    }

    @Override
    public synchronized void stopManager()
    {
        _languageDTOs = null;
        _isStarted = false;
    }

    @Override
    public boolean isStarted()
    {
        return _isStarted;
    }

    @Override
    public Class getManagerInterface()
    {
        return LanguageManager.class;
    }

    public List<LanguageDTO> getLanguages()
    {
        // Locks on the list instance, the same monitor used by getLanguage and the change methods.
        synchronized (_languageDTOs)
        {
            // The view is unmodifiable and backed by a copy taken under the lock, so later adds and
            // deletes do not show through it.
            return Collections.unmodifiableList(new ArrayList<>(_languageDTOs));
        }
    }

    @Override
    public LanguageDTO getLanguage(final String abbreviation)
    {
        synchronized (_languageDTOs)
        {
            for (final LanguageDTO languageDTO : _languageDTOs)
            {
                // equals is called on the argument, so the lookup is case-sensitive: "de" does not
                // find "DE".
                if (abbreviation.equals(languageDTO.getAbbreviation()))
                {
                    return languageDTO;
                }
            }
            // No match yields null, whereas deleteLanguage and saveLanguageChanges throw instead.
            return null;
        }
    }

    @Override
    public LanguageDTO getDefaultLanguage()
    {
        // Runs without the list lock. A missing or empty list triggers a reload, which seeds at
        // least three languages when the file has none, so get(0) has an element.
        if (_languageDTOs == null || _languageDTOs.isEmpty())
        {
            loadLanguages();
        }

        // The first entry counts as the default; after seeding, that is DE.
        return _languageDTOs.get(0);
    }

    @Override
    public void addNewLanguage(final String abbreviation, final String name, final Locale locale)
    {
        synchronized (_languageDTOs)
        {
            for (final LanguageDTO languageDTO : _languageDTOs)
            {
                // The duplicate check is case-sensitive as well, so adding "de" next to "DE"
                // succeeds. The exception is thrown before anything changes.
                if (languageDTO.getAbbreviation().equals(abbreviation))
                {
                    throw new IllegalArgumentException("Could not create language - a language with the abbreviation '" +
                            abbreviation + "' already exist on the server!");
                }
            }
            _languageDTOs.add(new LanguageDTO(abbreviation, name, locale));
            // Saved inside the lock, so the written file matches the list including the new entry.
            saveLanguages();
        }
        Logging.logDebug("Added language '" + name + "', '" + abbreviation + '\'', LOGGER);
    }


    public void deleteLanguage(final String abbreviation)
    {
        boolean found = false;
        synchronized (_languageDTOs)
        {
            final Iterator<LanguageDTO> it = _languageDTOs.iterator();
            while (it.hasNext())
            {
                final LanguageDTO languageDTO = it.next();
                if (languageDTO.getAbbreviation().equals(abbreviation))
                {
                    // Only the first match is removed, then the loop ends; the file is saved
                    // before the debug log.
                    it.remove();
                    saveLanguages();
                    found = true;
                    Logging.logDebug("Deleted language '" + languageDTO.getName() + "', '" + languageDTO.getAbbreviation() + '\'', LOGGER);
                    break;
                }
            }
            if (!found)
            {
                // Thrown inside the lock after a full scan finds no match, in which case nothing
                // is saved.
                throw new IllegalArgumentException("Could not delete language - a language with the abbreviation '" +
                        abbreviation + "' does not exist on the server !");
            }
        }
    }

    public void saveLanguageChanges(final LanguageDTO language)
    {
        boolean found = false;
        synchronized (_languageDTOs)
        {
            for (final LanguageDTO languageDTO : _languageDTOs)
            {
                // The entry is found by abbreviation, so setAbbreviation writes back the same
                // value. Only the name, locale and display names actually change on the stored
                // object.
                if (languageDTO.getAbbreviation().equals(language.getAbbreviation()))
                {
                    languageDTO.setAbbreviation(language.getAbbreviation());
                    languageDTO.setName(language.getName());
                    languageDTO.setLocale(language.getLocale());
                    languageDTO.setDisplayNames(language.getDisplayNames());
                    saveLanguages();
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                throw new IllegalArgumentException("unable to save language changes - language with abbreviation '" +
                        language.getAbbreviation() + "' not found on the server");
            }
        }
    }

    private void saveLanguages()
    {
        try
        {
            // Called by each change method while it holds the list lock, and by loadLanguages
            // after seeding.
            XmlSerializer.save(_languageDTOs, getLanguageFile(), true);
        }
        catch (final IOException e)
        {
            Logging.logError("Error saving language file " + getLanguageFile() + " - " + e, e, LOGGER);
        }
    }

    private void loadLanguages()
    {
        try
        {
            //noinspection unchecked
            final List<LanguageDTO> oldLanguages = (List<LanguageDTO>) XmlSerializer.load(getLanguageFile(), true, ClassMapper.getInstance());

            // copy into a mutable list so languages can be changed and saved
            if (oldLanguages != null)
            {
                // When load returns null, the previous list is kept, for example the empty one
                // that getDefaultLanguage reloads from.
                _languageDTOs = new ArrayList<>(oldLanguages);
            }

        }
        catch (final ClassCastException e) { /* ignored, an empty list is used below */ }
        if (_languageDTOs == null)
        {
            _languageDTOs = new ArrayList<>();
        }

        // Seeding runs only when nothing usable was loaded: three fixed languages, plus Spanish if
        // the JVM offers an es_ES locale.
        if (_languageDTOs.isEmpty())
        {
            Logging.logInfo("creating default server language samples...", LOGGER);
            _languageDTOs.add(new LanguageDTO("DE", "Deutsch", Locale.GERMANY));
            Logging.logInfo("language 'Deutsch (DE)' created", LOGGER);
            _languageDTOs.add(new LanguageDTO("EN", "English", Locale.UK));
            Logging.logInfo("language 'English (EN)' created", LOGGER);
            _languageDTOs.add(new LanguageDTO("FR", "Français", Locale.FRANCE));
            Logging.logInfo("language 'Français (FR)' created", LOGGER);
            final Locale[] locales = Locale.getAvailableLocales();
            for (final Locale locale : locales)
            {
                // Stops at the first locale with language "es" and country "ES", so at most one ES
                // entry is added. Without such a locale, only three languages are seeded.
                if ("es".equals(locale.getLanguage()) && "ES".equals(locale.getCountry()))
                {
                    _languageDTOs.add(new LanguageDTO("ES", "Español", locale));
                    Logging.logInfo("language 'Español (ES)' created", LOGGER);
                    break;
                }
            }
            // Writes the seeded list back, so the next start loads it from the file instead of
            // seeding again.
            saveLanguages();
        }
    }

    @Override
    public String getName()
    {
        return "LanguageManager";
    }

    @Override
    public void init(final ManagerHost managerHost)
    {
        _host = managerHost;
    }

    @Override
    public Class<? extends ManagerCallHandler> getClientHandler()
    {
        return null;
    }

    @Override
    public ManagerCallHandler getServerHandler()
    {
        return null;
    }
}
