package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.InlinePreviewConstraintsDTO;
import de.galbevo.firstspirit.server.projectmanagement.PreviewViewportDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlFieldSerializer;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Exporter for a project DTO.
 */
public class ProjectExporter extends AbstractGlobalExporter {

    /**
     * The file name of the exported document.
     */
    public static final String NAME = "Project.xml";
    /**
     * The path (directory name) where the file is stored in.
     */
    public static final String PATH = "Project";
    /**
     * GID type for a project.
     */
    public static final String GID_TYPE_PROJECT = "Project";

    /**
     * Constructor.
     */
    public ProjectExporter() {
        // Ties this exporter to the project-properties global export switch.
        super(ExportUtil.GlobalExport.PROJECT_PROPERTIES);
    }

    @Override
    public boolean isExporterFrom(final List<String> path) {
        // Matches only a path ending in "Project/Project.xml"; shorter paths are rejected before
        // indexing.
        if (path.size() >= 2) {
            final String dir = path.get(path.size() - 2);
            final String name = path.get(path.size() - 1);
            return PATH.equals(dir) && NAME.equals(name);
        }
        return false;
    }

    @Override
    public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
        final ProjectImpl project = (ProjectImpl) context.getProject();

        // Register groups.
        for (final GroupDTO group : project.getDTO().getGroups()) {
            // Groups are registered before serialization so their source IDs are known when ID
            // fields are rewritten.
            final NameGid nameGid = addSourceId(context, group.getID(), "Group", group.getName());
            context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(GroupDTO.class, nameGid));
        }
        for (final ExternalGroupDTO group : project.getDTO().getExternalGroups()) {
            final NameGid nameGid = addSourceId(context, group.getID(), "ExternalGroup", group.getName());
            context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(ExternalGroupDTO.class, nameGid));
        }

        // Register resolutions.
        for (final Resolution resolution : project.getResolutions()) {
            // Resolutions and languages get name GIDs from their uid or abbreviation rather than
            // from a numeric source ID.
            final NameGid nameGid = context.getNameGid("Resolution", resolution.getUid());
            context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(Resolution.class, nameGid));
        }

        // Register languages.
        for (final Language language : project.getLanguages()) {
            final NameGid nameGid = context.getNameGid("Language", language.getAbbreviation());
            context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(Language.class, nameGid));
        }

        // Register editorial languages.
        for (final Language language : project.getEditorialLanguages()) {
            // Editorial languages use their own GID type, so the same language can be registered
            // both as "Language" and as "EditorialLanguage".
            final NameGid nameGid = context.getNameGid("EditorialLanguage", language.getAbbreviation());
            context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(Language.class, nameGid));
        }

        final BufferedFileInfo info = new BufferedFileInfo(NAME, false, getLastModified(context), "text/xml", PATH) {
            @Override
            public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
                Writer writer = null;
                try {
                    // Output is always UTF-8; fields returned by ProjectDtoIgnoreFields.get() are
                    // left out of the XML.
                    writer = new OutputStreamWriter(buffer, "UTF-8");
                    XmlSerializerUtil.save(project.getDTO(), writer, new ProjectSerializer(context), ProjectDtoIgnoreFields.get());
                } finally {
                    // Closing the writer flushes buffered characters into the buffer; skipping it
                    // could truncate the XML.
                    IoUtil.safeClose(writer);
                }
            }
        };
        return Collections.singletonList(info);
    }

    /**
     * Copies all fields which are not exported from the source to the target.
     *
     * @param target the target to restore the values to.
     * @param source the source containing the values.
     */
    public static void restoreNotExportedFields(final ProjectDTO target, final ProjectDTO source) {
        // Fields skipped on export are copied back from the source so an import does not clear
        // them; only fields whose feature flag is on at call time are copied.
        try {
            for (final Field field : ProjectDtoIgnoreFields.get()) {
                field.setAccessible(true);
                final Object value = field.get(source);
                field.set(target, value);
            }
        } catch (final IllegalAccessException e) {
            // The field list is built from declared ProjectDTO fields and made accessible first,
            // so this should only be reached if access still fails.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Helper class to serialize project DTO fields by resolving their IDs for export.
     */
    static class ProjectSerializer implements XmlFieldSerializer {
        private final BaseExportContext _context;

        ProjectSerializer(final BaseExportContext context) {
            _context = context;
        }

        @Override
        public boolean accept(final Object owner, final Field field) {
            // Only these three DTO types pass through the custom serializer.
            return (owner instanceof ProjectDTO) || (owner instanceof PreviewViewportDTO)
                    || (owner instanceof InlinePreviewConstraintsDTO);
        }

        @Override
        public Object serialize(final Object owner, final Field field, final Object fieldValue) {

            if (owner instanceof ProjectDTO) {
                // _previewParameterTemplate.
                if ("_previewParameterTemplate".equals(field.getName())) {
                    // Template and workflow references go through getSourceProjectId while folder,
                    // set and project IDs use getSourceId.
                    return getSourceProjectId(_context, fieldValue);
                }

                // _redirectTemplate.
                if ("_redirectTemplate".equals(field.getName())) {
                    return getSourceProjectId(_context, fieldValue);
                }

                // _webeditDefaultTemplate.
                if ("_webeditDefaultTemplate".equals(field.getName())) {
                    return getSourceId(_context, fieldValue);
                }

                // _webeditDefaultWorkflow.
                if ("_webeditDefaultWorkflow".equals(field.getName())) {
                    return getSourceProjectId(_context, fieldValue);
                }

                // _webeditSystemFolder.
                if ("_webeditSystemFolder".equals(field.getName())) {
                    return getSourceId(_context, fieldValue);
                }

                // m_id.
                if ("m_id".equals(field.getName())) {
                    return getSourceId(_context, fieldValue);
                }

                // m_metadataTemplateId.
                if ("m_metadataTemplateId".equals(field.getName())) {
                    return getSourceProjectId(_context, fieldValue);
                }

                // m_webeditTemplateSet.
                if ("m_webeditTemplateSet".equals(field.getName())) {
                    return getSourceId(_context, fieldValue);
                }

                if ("m_everyone".equals(field.getName())) {
                    // Group IDs without a registered source ID are dropped; a null set serializes
                    // as an empty set, never null.
                    final HashSet<Long> sourceIds = new HashSet<Long>();
                    @SuppressWarnings("unchecked")
                    final HashSet<Long> ids = (HashSet<Long>) fieldValue;
                    if (ids != null) {
                        for (final Long id : ids) {
                            final Long sourceId = getSourceId(_context, id);
                            if (sourceId != null) {
                                sourceIds.add(sourceId);
                            }
                        }
                    }
                    return sourceIds;
                }
                
                // _revisionId: always exported as 1.
                if ("_revisionId".equals(field.getName())) {
                	// Fixed values keep the export stable across revisions and times, so unchanged
                	// projects produce identical files.
                	return 1L;
                }
                
                // m_statistisStartTime: time stamp is not exported, always exported as 1.
                if ("m_statistisStartTime".equals(field.getName())) {
                	return 1L;
                }
            	
                // m_name/m_description: always replaced by the target project placeholder.
                if ("m_name".equals(field.getName())) {
                	// Name and description are replaced by the same placeholder as
                	// ProjectReferencesExporter.TARGET_PROJECT_NAME so the target project can
                	// supply its own.
                	return "_TARGET_PROJECT_";
                }
                if ("m_description".equals(field.getName())) {
                	return "_TARGET_PROJECT_";
                }
            }

            if (owner instanceof PreviewViewportDTO) {
                // _templateSetId.
                if ("_templateSetId".equals(field.getName())) {
                    return getSourceId(_context, fieldValue);
                }
            }

            if (owner instanceof InlinePreviewConstraintsDTO) {
                // _build property is not exported, always exported as 0.
                if (TsFeatures.TS_205315.isEnabled() && "_build".equals(field.getName())) {
                    return 0L;
                }
            }

            // All other fields are written unchanged.
            return fieldValue;
        }
    }

    /**
     * This class holds a table of all {@link de.galbevo.firstspirit.server.projectmanagement.ProjectDTO} fields which will not be exported.
     */
    private static class ProjectDtoIgnoreFields {
        /**
         * A null feature value means the field is always ignored; a feature value makes ignoring
         * depend on that feature being enabled.
         */
        private static final Map<Field, TsFeatures> PROJECT_DTO_IGNORE_FIELDS;

        static {
            try {
                final Class<ProjectDTO> clazz = ProjectDTO.class;
                final Map<Field, TsFeatures> fields = new HashMap<Field, TsFeatures>();
                fields.put(clazz.getDeclaredField("_groups"), null);
                fields.put(clazz.getDeclaredField("_externalGroups"), null);
                fields.put(clazz.getDeclaredField("_resolutionList"), null);
                fields.put(clazz.getDeclaredField("_languageList"), null);
                fields.put(clazz.getDeclaredField("_editorialLanguages"), null);
                fields.put(clazz.getDeclaredField("_templateSets"), null);
                fields.put(clazz.getDeclaredField("m_layers"), null);
                fields.put(clazz.getDeclaredField("m_readOnlyLayers"), null);
                fields.put(clazz.getDeclaredField("m_noSchemaSyncLayers"), null);
                fields.put(clazz.getDeclaredField("m_serverBuild"), TsFeatures.TS_205315);
                PROJECT_DTO_IGNORE_FIELDS = fields;
            } catch (final NoSuchFieldException e) {
                // A renamed or removed ProjectDTO field fails class initialization here rather
                // than silently exporting it.
                throw new IllegalStateException(e);
            }

        }

        /**
         * @return the array of fields on a project which should not be set on an export.
         */
        static Field[] get() {
            // Evaluated on every call so toggling a feature changes the result; HashMap order
            // makes the array order unspecified.
            final List<Field> fields = new ArrayList<Field>(PROJECT_DTO_IGNORE_FIELDS.size());
            for (final Map.Entry<Field, TsFeatures> entry : PROJECT_DTO_IGNORE_FIELDS.entrySet()) {
                if ((entry.getValue() == null) || entry.getValue().isEnabled()) {
                    fields.add(entry.getKey());
                }
            }
            return fields.toArray(new Field[fields.size()]);
        }
    }
}
