package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Exporter for project references like used templates,
 * and some project property references.
 */
public class ProjectReferencesExporter extends AbstractGlobalExporter {

	/** The export file's name. */
	public static final String FILE_NAME = "ProjectReferences.txt";
	/** Target project name placeholder. */
	public static final String TARGET_PROJECT_NAME = "_TARGET_PROJECT_";
	
	// ----- Reference marks -----
	private static final String PREVIEW_PARAMETER_TEMPLATE_MARK = "[PreviewParameterTemplate]";
	private static final String REDIRECT_TEMPLATE_MARK = "[RedirectTemplate]";
	private static final String METADATA_TEMPLATE_MARK = "[MetadataTemplate]";
	private static final String WEBEDIT_DEFAULT_TEMPLATE_MARK = "[WebeditDefaultTemplate]";
	private static final String WEBEDIT_DEFAULT_WORKFLOW_MARK = "[WebeditDefaultWorkflow]";
	private static final String WEBEDIT_SYSTEM_FOLDER_MARK = "[WebeditSystemFolder]";
	/** Mark for a reference to the template which is used for project properties. */
	public static final String PROJECT_PROPERTIES_TEMPLATE_MARK = "[ProjectPropertiesTemplate]";
	
	
	@Override
	public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
		final Project project = context.getProject();
		
		// Template references.
		final long previewParameterTemplateId = project.getPreviewParameterTemplate();
		final PageTemplate redirectTemplate = project.getRedirectTemplate();
		final long metadataTemplateId = project.getMetadataTemplate();
		final PageTemplate webeditDefaultTemplate = project.getWebeditDefaultTemplate();
		final Workflow webeditDefaultWorkflow = project.getWebeditDefaultWorkflow();
		final PageFolder webeditSystemFolder = project.getWebeditSystemFolder();
		final long lastModified = getLastModified(context);
		
		// Project properties template.
		PageTemplate projectPropertiesTemplate = null;
		// Only if the project properties contents is exported.
		if (isGlobalExportEnabled(context, ExportUtil.GlobalExport.PROJECT_PROPERTIES)) {
			// The properties template is only referenced when the project-properties content
			// itself is part of this export.
			final GlobalStoreRoot globalStore = (GlobalStoreRoot) context.getUserService().getStore(Store.Type.GLOBALSTORE, false);
			final ProjectProperties projectProperties = globalStore.getProjectProperties();
			if (projectProperties.isTemplateDefined()) {
				try {
					// A dangling template reference is treated as absent rather than failing the
					// export.
					projectPropertiesTemplate = projectProperties.getTemplate();
				} catch (final ReferenceNotFoundException e) {
					// Skip.
					projectPropertiesTemplate = null;
				}
			}
		}
		// Final copy for use in the file info.
		final PageTemplate finalPojectPropertiesTemplate = projectPropertiesTemplate;
		
		// Add source project Nid.
		final NameGid nameGid = addSourceId(context, project.getId(), "Project", TARGET_PROJECT_NAME);
		// The project is registered under the placeholder name so references resolve to whichever
		// project is the import target.
		context.addNamedObjectReference(ProjectReferencesExporter.class, new NamedObjectReference(Project.class, nameGid));
		
		// Register users.
		for (final User user : project.getUsers()) {
			final NameGid nameGid2 = addSourceId(context, user.getId(), "User", user.getLoginName());
			// Users register under ProjectExporter while their groups register under
			// UsersExporter.
			context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(User.class, nameGid2));
			
			// Register groups.
			for (final ExternalGroupDTO group : user.getGroups()) {
				// Uses the "Group" GID type although these are external groups, so they share the
				// namespace with internal groups.
				final NameGid nameGid3 = addSourceId(context, group.getID(), "Group", group.getName());
				context.addNamedObjectReference(UsersExporter.class, new NamedObjectReference(ExternalGroupDTO.class, nameGid3));
			}
		}
		
		// Register template sets and presentation channels.
		for (final TemplateSet set : project.getTemplateSets()) {
			final NameGid nameGid2 = addSourceId(context, set.getId(), "TemplateSet", set.getUid());
			context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(TemplateSet.class, nameGid2));
			
			final PresentationChannel channel = set.getPresentationChannel();
			if (channel != null) {
				final NameGid nameGid3 = addSourceId(context, channel.getId(), "PresentationChannel", channel.getName());
				context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(PresentationChannel.class, nameGid3));
			}
		}
		
		// Each reference is written as a mark line followed by a reference line, and readers rely
		// on that pairing.
		return Collections.singletonList(new BufferedFileInfo(FILE_NAME, true, lastModified, "text/plain") {
			@Override
			public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
				OutputStreamWriter w = null;
				try {
					w = new OutputStreamWriter(buffer, "UTF-8");
					
					Template projectTemplate;
					// -1 means no template is set; an ID that no longer resolves is skipped.
					if (previewParameterTemplateId != -1) {
						projectTemplate = context.getUserService().getTemplateStore().getTemplateById(previewParameterTemplateId);
						if (projectTemplate != null) {
							exportElementReferenceAndMark(context, w, projectTemplate, PREVIEW_PARAMETER_TEMPLATE_MARK);
						}
					}
					
					if (redirectTemplate != null) {
						exportElementReferenceAndMark(context, w, redirectTemplate, REDIRECT_TEMPLATE_MARK);
					}
					
					if (metadataTemplateId != -1) {
						projectTemplate = context.getUserService().getTemplateStore().getTemplateById(metadataTemplateId);
						if (projectTemplate != null) {
							exportElementReferenceAndMark(context, w, projectTemplate, METADATA_TEMPLATE_MARK);
						}
					}
					
					if (webeditDefaultTemplate != null) {
						exportElementReferenceAndMark(context, w, webeditDefaultTemplate, WEBEDIT_DEFAULT_TEMPLATE_MARK);
					}
					if (webeditDefaultWorkflow != null) {
						exportElementReferenceAndMark(context, w, webeditDefaultWorkflow, WEBEDIT_DEFAULT_WORKFLOW_MARK);
					}
					if (webeditSystemFolder != null) {
						exportElementReferenceAndMark(context, w, webeditSystemFolder, WEBEDIT_SYSTEM_FOLDER_MARK);
					}
					
					// Also export the template which is used for the project properties in this project.
					if (finalPojectPropertiesTemplate != null) {
						exportElementReferenceAndMark(context, w, finalPojectPropertiesTemplate, PROJECT_PROPERTIES_TEMPLATE_MARK);
					}
				} finally {
					// Closing flushes the UTF-8 writer into the buffer; without it trailing lines
					// could be lost.
					IoUtil.safeClose(w);
				}
			}
		});
	}
	
	/**
	 * Export a marked reference line for the given element reference.
	 *
	 * @param context the export context
	 * @param w the writer
	 * @param element the reference to export
	 * @param referenceMark the identification mark
	 *
	 * @throws IOException when a file operation fails
	 */
	private static void exportElementReferenceAndMark(final BaseExportContext context, final OutputStreamWriter w, final IDProvider element, final String referenceMark) throws IOException {
		// First add mark.
		exportMark(w, referenceMark);
		// Then the element.
		exportReference(context, w, element);
	}
	
	/**
	 * Exports a single element (without any children).
	 *
	 * @param context the export context
	 * @param w the writer
	 * @param element the element
	 *
	 * @throws IOException when a file operation fails
	 */
	private static void exportReference(final BaseExportContext context, final OutputStreamWriter w, final IDProvider element) throws IOException {
		// Get or create the element's GID.
		final ElementGid elementGid = context.getCreateElementGid(element, null);
		// The source IDs are registered as each reference is written, so they exist only after
		// this content has been loaded.
		final IdProviderReference ref = new IdProviderReference(element, elementGid);

		// Register source IDs and export the element.
		context.addSourceId(element.getId(), elementGid.getId());
		// Project-scoped elements also register their project ID so fields serialized with
		// getSourceProjectId can be mapped.
		if (element instanceof ProjectIdProvider) {
			context.addSourceProjectId(((ProjectIdProvider) element).getProjectId(), elementGid.getProjectId());
		}
		ref.export(w);
		w.write('\n');
	}
	
	/**
	 * Export a mark line.
	 */
	private static void exportMark(final OutputStreamWriter w, final String referenceMark) throws IOException {
		w.write(referenceMark);
		w.write('\n');
	}
	
	/**
	 * Checks whether the given global export is enabled.
	 */
	@SuppressWarnings("unchecked")
	private static boolean isGlobalExportEnabled(final BaseExportContext context, final ExportUtil.GlobalExport globalExport) {
		// A missing attribute means no global exports are enabled.
		final Set<ExportUtil.GlobalExport> exportedProjectProperties = (Set<ExportUtil.GlobalExport>) context.getAttribute("Exported_Global_Properties");
		return exportedProjectProperties != null && exportedProjectProperties.contains(globalExport);
	}
	
}
