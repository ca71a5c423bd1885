/*
 * Gives import code a view of the running import. Most getters forward on every call to the
 * PackageImporter passed at construction. The two language lists are fetched once and then cached.
 * A name-to-object attribute map carries values between calls.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.service.ppool.util.SiblingProvider;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class including certain informations used during import.
 */
public class PPoolImportContext {
    private final PackageImporter _importer;
    /**
     * setAttribute replaces any earlier value under the same name. removeAttribute returns the
     * removed value, or null if the name was absent. The map is a plain HashMap with no
     * synchronisation.
     */
    private final Map<String, Object> _attributes;
    private List<Language> _sourceLanguages;
    private List<Language> _targetLanguages;

    /**
     * Stays null until setId2SiblingMapping is called, so getId2SiblingMapping returns null before
     * then.
     */
    private Map<Long, SiblingProvider> _id2Siblings;

    PPoolImportContext(final PackageImporter importer) {
        _importer = importer;
        _attributes = new HashMap<String, Object>();
    }

    /**
     * Get list of languages activated in the source project
     * 
     * @return list of source languages
     */
    public List<Language> getSourceLanguages() {
        // The publisher's list is fetched only on the first call and reused afterwards. The assert
        // runs only with assertions enabled; without them a null publisher causes a
        // NullPointerException.
        if (_sourceLanguages == null) {
            final Project publisher = _importer.getPackage().getPublisher();
            assert publisher != null;
            _sourceLanguages = publisher.getLanguages();
        }
        return _sourceLanguages;
    }

    /**
     * Get list of languages activated in the target project
     * 
     * @return list of target languages
     */
    public List<Language> getTargetLanguages() {
        // Cached in the same way from the subscriber project, so later changes to its languages
        // are not seen.
        if (_targetLanguages == null) {
            final Project subscriber = _importer.getSubscription().getSubscriber();
            assert subscriber != null;
            _targetLanguages = subscriber.getLanguages();
        }
        return _targetLanguages;
    }

    public void setAttribute(final String name, final Object value) {
        _attributes.put(name, value);
    }

    public Object removeAttribute(final String name) {
        return _attributes.remove(name);
    }

    public SubscriptionImpl getSubscription() {
        return _importer.getSubscription();
    }

    public ZipExportFile getZipExportFile() {
        return _importer.getZipExport();
    }

    void setId2SiblingMapping(final Map<Long, SiblingProvider> id2SiblingMapping) {
        _id2Siblings = id2SiblingMapping;
    }
    
    public Map<Long, SiblingProvider> getId2SiblingMapping() {
        return _id2Siblings;
    }

    public PPoolLogger getLogger() {
        return _importer.getLogger();
    }

    public de.galbevo.firstspirit.access.packagepool.Package getPackage() {
        return _importer.getPackage();
    }

    public ServerPackageManager getPackageManager() {
        return _importer.getPackageManager();
    }

    public Project getTargetProject() {
        return _importer.getTargetProject();
    }

    ImportInfoImpl getImportInfo() {
        return _importer.getImportInfo();
    }

    public UserService getUserService() {
        return _importer.getUserService();
    }
}
