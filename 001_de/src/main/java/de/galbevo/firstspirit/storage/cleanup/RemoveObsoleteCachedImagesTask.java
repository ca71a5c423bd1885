/*
 * Finds cached pictures and their meta files whose resolution or language key no longer matches
 * the project's settings, and returns them for deletion. The constructor loads the project once
 * and stores hash codes of its resolution names and of its language objects as longs. clean groups
 * one id's cached files by the extensions of their type. It then returns every group whose key is
 * absent from the matching set. Reserved fixed ids return null.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.manager.ElementEntry;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class RemoveObsoleteCachedImagesTask implements RepositoryCleanUpTask {

    private static final Class<?> LOGGER = RemoveObsoleteCachedImagesTask.class;

    /**
     * Hash codes of resolution names, widened to long; they are compared against the last
     * extension of a cached file's type.
     */
    private final Set<Long> _resolutionHashCodes;
    /**
     * Hash codes of the LanguageDTO objects themselves rather than their names; they are compared
     * against the first extension of two-extension types.
     */
    private final Set<Long> _languageHashCodes;

    public RemoveObsoleteCachedImagesTask(RepositoryCleaner cleaner) {
        final ProjectManager projectManager = cleaner.getManagerProvider().getManager(ProjectManager.class);
        final ProjectDTO project = projectManager.getProject(cleaner.getProjectId());
        if (project == null) {
            // A missing project makes construction fail, so clean never runs without loaded key
            // sets.
            throw new IllegalStateException("Project not found: " + cleaner.getProjectId());
        }
        _resolutionHashCodes = getResolutionHashCodes(project);
        _languageHashCodes = getLanguageHashCodes(project);
    }

    private static Set<Long> getResolutionHashCodes(ProjectDTO projectDTO) throws IllegalStateException {
        Set<Long> resolutionHashCodes = new HashSet<>();
        List<ResolutionDTO> resolutions = projectDTO.getResolutions();
        if (resolutions != null) {
            // The cast to long matters because the set holds Long values, and a boxed Integer
            // never equals a Long; a name hash of -5 is stored as -5L, since widening keeps the
            // sign.
            resolutions.forEach(element -> resolutionHashCodes.add((long) element.getName().hashCode()));
        }
        return resolutionHashCodes;
    }

    private static Set<Long> getLanguageHashCodes(ProjectDTO projectDTO) {
        Set<Long> languageHashCodes = new HashSet<>();
        List<LanguageDTO> languages = projectDTO.getLanguages();
        if (languages != null) {
            languages.forEach(element -> languageHashCodes.add((long) element.hashCode()));
        }
        return languageHashCodes;
    }

    @Override
    public Collection<FileHandle> clean(long id, TypeRevisionInfo typeRevisions, IdFiles files) {
        // Preserve files with reserved fixed IDs.
        if (File.ALL_FIXED_IDS.contains(id)) {
            return null;
        }
        // A set, so a file whose resolution and language groups are both obsolete is returned only
        // once.
        HashSet<FileHandle> toDelete = new HashSet<>();
        Deque<FileHandle> filesToCheck = files.getBaseTypeFiles(Types.MEDIA_STORE_CACHED_PICTURE);
        // Pictures and picture meta files are checked together in one pass.
        filesToCheck.addAll(files.getBaseTypeFiles(Types.MEDIA_STORE_CACHED_PICTURE_META));
        SortedMap<Long, Deque<FileHandle>> resolutionTreeMap = new TreeMap<>();
        SortedMap<Long, Deque<FileHandle>> languageTreeMap = new TreeMap<>();
        for (FileHandle file : filesToCheck) {
            Type type = file.getType();
            // Files whose type has no extensions are never grouped and so are never returned.
            if (type.hasExtensions()) {
                long ext[] = type.getExtensions();
                // With two extensions the first is used as the language key; the last is always
                // the resolution key. For example, {L, R} lands in languageTreeMap[L] and
                // resolutionTreeMap[R], while {R} is checked by resolution only.
                if (ext.length == 2) {
                    Deque<FileHandle> mediaFiles = languageTreeMap.computeIfAbsent(ext[0], k -> new ArrayDeque<>());
                    mediaFiles.add(file);
                }
                Deque<FileHandle> mediaFiles = resolutionTreeMap.computeIfAbsent(ext[ext.length - 1], k -> new ArrayDeque<>());
                mediaFiles.add(file);
            }
        }

        for (Map.Entry<Long, Deque<FileHandle>> entry : resolutionTreeMap.entrySet()) {
            if (!_resolutionHashCodes.contains(entry.getKey())) {
                // Only the last handle of the group is logged, one line per obsolete key, but the
                // whole group is deleted.
                logRemoval(entry.getValue().getLast(), entry.getKey());
                toDelete.addAll(entry.getValue());
            }
        }
        for (Map.Entry<Long, Deque<FileHandle>> entry : languageTreeMap.entrySet()) {
            if (!_languageHashCodes.contains(entry.getKey())) {
                logRemoval(entry.getValue().getLast(), entry.getKey());
                toDelete.addAll(entry.getValue());
            }
        }
        return toDelete;
    }

    /**
     * Builds the message only when debug logging is enabled, so clean pays nothing for it
     * otherwise.
     */
    private static void logRemoval(FileHandle cachedFile, Long key) {
        if (Logging.isDebugEnabled(LOGGER)) {
            final String typeString = cachedFile.getType().equals(Types.MEDIA_STORE_CACHED_PICTURE) ? "picture " : "picture meta ";
            Logging.logDebug("Cached " + typeString + "with resolution " + key + " not found in resolution list, removing " + cachedFile + '.', LOGGER);
        }
    }

    @Override
    public ElementEntry.Type getEntryType() {
        return ElementEntry.Type.OBSOLETE_CACHED_IMAGE;
    }
}
