/*
 * Holds the settings of a generation task as a serializable data object: start nodes, media
 * handling, URL creator, success thresholds, variables and per-language template-set flags. Most
 * members are plain accessors. The variables, the language map and the entity entries are created
 * on first read and handed out live for callers to fill. The URL creator name comes from two
 * fields, a current display name and a deprecated creator class name, and the old setter clears
 * the new field. clone rebuilds the collections so a copy can be edited apart from its source. The
 * serializer hooks drop the entity entries before saving and restore the success condition from
 * the deprecated int after loading.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.RemoteTaskType;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * DTO for {@link GenerateTask}
 */
public final class GenerateTaskDTO extends ScheduleTaskDTO implements XMLSerializerHook {
    private static final long serialVersionUID = 646694293831572633L;

    /**
     * Passed in and handed out as the same array reference; neither accessor copies it.
     */
    private long[] _startnodes;
    private long[] _mediaStartnodes;
    private boolean _createMediaFiles;
    private String _urlCreatorClassName;
    private String _urlCreator;
    private boolean _cancelScheduleWhenNoChanges;
    private boolean _deleteDirectory;
    private String _urlPrefix;
    /**
     * @deprecated
     */
    @Deprecated
    private int _successfulCondition;
    private GenerateTask.SuccessCondition _successCondition;
    private long _fatalErrorThreshold;
    private long _warningThreshold;
    /**
     * Ordinal of a GenerateTask.Type rather than the constant itself. The default 0 makes getType
     * return the first constant, and an ordinal past the end of values() throws
     * ArrayIndexOutOfBoundsException there.
     */
    private int _type;
    private boolean _isDefinableByUser;
    private Map<String, String> _variables;
    private Map<String, Map<Long, Boolean>> _lang2TemplateSetActiveMap;
    private boolean _useAclDb;
    private boolean _createTag;
    private Set<GenerateTask.EntityEntry> _entityEntries;
    private GenerateTask.GenerationSource _generationSource;

    GenerateTaskDTO() {
        // Leaves the success condition null and media file creation false, so afterLoad fills the
        // condition from the deprecated _successfulCondition.
        super();
        _useAclDb = true;
        _successCondition = null;
        _createTag = true;
    }

    public GenerateTaskDTO(final String name) {
        // Defaults for a new task: media files are created, the start node list is fixed, the ACL
        // database is used, a tag is created and success is tied to the thresholds.
        super(name);
        _createMediaFiles = true;
        _isDefinableByUser = false;
        _successfulCondition = 0;
        _useAclDb = true;
        _successCondition = GenerateTask.SuccessCondition.MEET_THRESHOLD;
        _createTag = true;
    }

    public GenerateTask.Type getType() {
        // For example, a stored 1 returns values()[1], the second constant in declaration order.
        return GenerateTask.Type.values()[_type];
    }

    public void setType(final GenerateTask.Type type) {
        _type = type.ordinal();
    }

    public Map<String, String> getVariables() {
        // Created on the first call and returned live, so callers add variables directly to this
        // task.
        if (_variables == null) {
            _variables = new HashMap<String, String>();
        }
        return _variables;
    }

    public boolean isStartNodeListDefinableByUser() {
        return _isDefinableByUser;
    }

    public void setStartNodeListDefinableByUser(final boolean value) {
        _isDefinableByUser = value;
    }

    public long[] getStartnodes() {
        return _startnodes;
    }

    public void setStartnodes(final long[] startnodes) {
        _startnodes = startnodes;
    }

    public long[] getMediaStartnodes() {
        return _mediaStartnodes;
    }

    public void setMediaStartnodes(final long[] mediaStartnodes) {
        _mediaStartnodes = mediaStartnodes;
    }

    @Override
    public String getExecutorClassName() {
        return "de.galbevo.firstspirit.server.scheduler.GenerateTaskExecutor";
    }

    public boolean getCreateMediaFiles() {
        return _createMediaFiles;
    }

    public void setCreateMediaFiles(final boolean value) {
        _createMediaFiles = value;
    }

    /**
     * @deprecated see {@link #getUrlCreator()}
     */
    @Deprecated
    public String getUrlCreatorClassName() {
        // An unset class name reads as the default creator class here, while getUrlCreator reports
        // the same case as "Default URLs".
        if (_urlCreatorClassName == null) {
            return "de.galbevo.firstspirit.generate.DefaultUrlCreator";
        }
        return _urlCreatorClassName;
    }

    /**
     * @deprecated use {@link #setUrlCreator(String)}
     */
    @Deprecated
    public void setUrlCreatorClassName(final String value) {
        _urlCreatorClassName = value;
        // when creator type is specified also reset the creator name
        if (value != null) {
            // Clearing the name makes getUrlCreator derive it from the class name again. Passing
            // null leaves any stored name in place.
            _urlCreator = null;
        }
    }

    public String getUrlCreator() {
        // Without a stored name, a known class name maps to its display name; for example, class
        // AdvancedUrlCreator gives "Advanced URLs". A stored "SEO URLs" is also reported as
        // "Advanced URLs".
        if (_urlCreator == null) {
            if ("de.galbevo.firstspirit.generate.AdvancedUrlCreator".equals(_urlCreatorClassName)) {
                return "Advanced URLs";
            } else if ("de.galbevo.firstspirit.generate.MultiViewUrlCreator".equals(_urlCreatorClassName)) {
                return "Multiview URLs";
            } else if ("de.galbevo.firstspirit.generate.InfixUrlCreator".equals(_urlCreatorClassName)) {
                return "Infix URLs";
            } else if (_urlCreatorClassName == null) {
                return "Default URLs";
            }
        } else if ("SEO URLs".equals(_urlCreator)) {
            // old name of the advanced URL creator
            return "Advanced URLs";
        }
        // Reached with any other stored name, or with a null name and an unrecognised class name,
        // which yields null.
        return _urlCreator;
    }

    public void setUrlCreator(final String value) {
        _urlCreator = value;
    }

    @Override
    public GenerateTaskDTO clone() {
        // Gives the copy its own collections. Inner language maps are copied one level deep, while
        // EntityEntry objects, keys and values stay shared.
        final GenerateTaskDTO clone = (GenerateTaskDTO) super.clone();
        if (_entityEntries != null) {
            clone._entityEntries = new HashSet<GenerateTask.EntityEntry>(_entityEntries);
        }
        if (_variables != null) {
            clone._variables = new HashMap<String, String>(_variables);
        }
        if (_lang2TemplateSetActiveMap != null) {
            // Sized from the entry count with the default load factor. For example, 6 entries give
            // capacity 8 and threshold 6, so the puts below need no resize.
            clone._lang2TemplateSetActiveMap = new HashMap<String, Map<Long, Boolean>>(_lang2TemplateSetActiveMap.size() * 4 / 3, 0.75f);
            for (final Map.Entry<String, Map<Long, Boolean>> stringMapEntry : _lang2TemplateSetActiveMap.entrySet()) {
                clone._lang2TemplateSetActiveMap.put(stringMapEntry.getKey(), new HashMap<Long, Boolean>(stringMapEntry.getValue()));
            }
        }
        return clone;
    }

    @Override
    public boolean isProjectTask() {
        return true;
    }

    public boolean getCancelScheduleWhenNoChanges() {
        return _cancelScheduleWhenNoChanges;
    }

    public void setCancelScheduleWhenNoChanges(final boolean value) {
        _cancelScheduleWhenNoChanges = value;
    }

    public boolean getDeleteDirectory() {
        return _deleteDirectory;
    }

    public void setDeleteDirectory(final boolean value) {
        _deleteDirectory = value;
    }

    public String getUrlPrefix() {
        return _urlPrefix;
    }

    public void setUrlPrefix(final String value) {
        _urlPrefix = value;
    }

    public GenerateTask.SuccessCondition getSuccessCondition() {
        return _successCondition;
    }

    public void setSuccessCondition(final GenerateTask.SuccessCondition value) {
        _successCondition = value;
    }

    public long getErrorThreshold() {
        return _fatalErrorThreshold;
    }

    public void setErrorThreshold(final long value) {
        _fatalErrorThreshold = value;
    }

    public long getWarningThreshold() {
        return _warningThreshold;
    }

    public void setWarningThreshold(final long value) {
        _warningThreshold = value;
    }

    public Map<String, Map<Long, Boolean>> getLanguages2TemplateSetsMap() {
        // Maps a language key to template-set ids and their active flag; created lazily and
        // returned live.
        if (_lang2TemplateSetActiveMap == null) {
            _lang2TemplateSetActiveMap = new HashMap<String, Map<Long, Boolean>>();
        }
        return _lang2TemplateSetActiveMap;
    }

    public boolean useAclDb() {
        return _useAclDb;
    }

    public void setUseAclDb(final boolean value) {
        _useAclDb = value;
    }

    @Override
    public void beforeSave() {
        // Entity entries are dropped before saving, so after a save getEntityStartNodes starts
        // again from an empty set.
        _entityEntries = null;
    }

    @Override
    public void afterLoad() {
        if (_successCondition == null) {
            // Only fills a missing condition, indexing SuccessCondition by the deprecated int; its
            // default 0 picks the first constant.
            _successCondition = GenerateTask.SuccessCondition.values()[_successfulCondition];
        }
    }

    @Override
    public RemoteTaskType getRemoteTaskType() {
        return RemoteTaskType.GENERATE;
    }

    public boolean getCreateGenerateTag() {
        return _createTag;
    }

    public void setCreateGenerateTag(final boolean createTag) {
        _createTag = createTag;
    }

    public Collection<GenerateTask.EntityEntry> getEntityStartNodes() {
        // A HashSet, so an entry equal to one already present is not added twice.
        if (_entityEntries == null) {
            _entityEntries = new HashSet<GenerateTask.EntityEntry>();
        }
        return _entityEntries;
    }

    public GenerateTask.GenerationSource getGenerationSource() {
        return _generationSource;
    }

    public void setGenerationSource(final GenerateTask.GenerationSource value) {
        _generationSource = value;
    }
}
