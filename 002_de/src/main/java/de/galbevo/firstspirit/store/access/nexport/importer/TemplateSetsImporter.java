/*
 * Imports presentation channels and template sets from an export's PresentationChannels.xml and
 * TemplateSets.xml into the target project. contextInit records existing template set ids under
 * the TemplateSet prefix, and analyse lists the exported channels and template sets as name-keyed
 * references. importFiles first maps or creates each channel, then rebuilds each template set with
 * remapped ids and conversion tables and hands the list to the project. The channel step must come
 * first because template set channel ids are then translated through the id mapping that it fills.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.templatemanagement.ConversionTableImpl;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The importer for template sets.
 *
 */
public class TemplateSetsImporter extends AbstractGlobalImporter {
	/**
	 * Passed as the logging category to context.logError when a conversion table cannot be stored.
	 */
	private static final Class<?> LOGGER = TemplateSetsImporter.class;

	/**
	 * The same prefix is used for addOldId, getNameGid and getNewId, so ids recorded in
	 * contextInit and references from analyse share one key space with the lookups in importFiles.
	 */
	public static final String TEMPLATE_SET_PREFIX = "TemplateSet";

	/**
	 * Creates a TemplateSetsImporter
	 */
	public TemplateSetsImporter() {
		super(ExportUtil.GlobalExport.TEMPLATESETS);
	}

	@Override
	public void contextInit(BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException{
		FileHandle fileHandle = fileHandleProvider.getFileHandle("TemplateSets.xml", false, "Project");

		// Existing template sets are only recorded when the export actually holds
		// TemplateSets.xml; otherwise nothing is added.
		if(fileHandle != null && fileHandle.exists()) {
			for(TemplateSet templateSet : context.getProject().getTemplateSets()) {
				addOldId(context, TEMPLATE_SET_PREFIX, templateSet.getUid(), templateSet.getId());
			}
		}
	}


	@Override
	public Set<NamedObjectReference> analyse(BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException {
		final Set<NamedObjectReference> result = new HashSet<>();

		// A null list from load is skipped, so an export without this file adds no references.
		@SuppressWarnings("unchecked") final List<PresentationChannelImpl> presentationChannels =
				(List<PresentationChannelImpl>) this.load(context, fileHandleProvider, "PresentationChannels.xml", "Project");

		if(presentationChannels != null) {
			for(final PresentationChannelImpl presentationChannel : presentationChannels) result.add(
					new NamedObjectReference(PresentationChannel.class, context.getNameGid("PresentationChannel", presentationChannel.getName()))
			);
		}

		@SuppressWarnings("unchecked") final List<TemplateSetDTO> templateSets =
				(List<TemplateSetDTO>) this.load(context, fileHandleProvider, "TemplateSets.xml", "Project");

		if(templateSets != null) {
			for(final TemplateSetDTO templateSet : templateSets) result.add(
					new NamedObjectReference(TemplateSet.class, context.getNameGid(TEMPLATE_SET_PREFIX, templateSet.getName()))
			);
		}

		return result;
	}

	@Override
	public void importFiles(BaseImportContext context, FileHandleProvider fileHandleProvider) throws IOException {
		final ProjectDTO project = getNewProject(context);
		final TemplateManager templateManager = context.getManager(TemplateManager.class);

		@SuppressWarnings("unchecked") final List<PresentationChannelImpl> presentationChannels =
				(List<PresentationChannelImpl>) this.load(context, fileHandleProvider, "PresentationChannels.xml", "Project");

		if(presentationChannels != null) {
			for(final PresentationChannelImpl oldChannel : presentationChannels) {
				// Channels are matched by name: a channel already on the server keeps its own id,
				// and only the old-to-existing id pair is recorded.
				PresentationChannelImpl channel = templateManager.getPresentationChannel(oldChannel.getName());
				if(channel != null) {
					addId(context, oldChannel.getId(), channel.getId());
				} else {
					// With no match, a new channel gets a new id derived from the old one and
					// takes its data from the exported channel before it is stored.
					channel = new PresentationChannelImpl(getNewId(context, oldChannel.getId()));
					channel.updateData(oldChannel);

					templateManager.setPresentationChannel(channel);
				}
			}
		}

		@SuppressWarnings("unchecked") final List<TemplateSetDTO> templateSets =
				(List<TemplateSetDTO>) this.load(context, fileHandleProvider, "TemplateSets.xml", "Project");
		if(templateSets != null) {
			final List<TemplateSetDTO> newTemplateSets = new ArrayList<>();

			for(final TemplateSetDTO templateSet : templateSets) {
				// The new id is resolved by prefix, name and old id, so a template set whose name
				// was recorded in contextInit can keep its existing id.
				final TemplateSetDTO newTemplateSet = new TemplateSetDTO(
						getNewId(context, TEMPLATE_SET_PREFIX, templateSet.getName(), templateSet.getId())
				);
				newTemplateSet.updateData(templateSet);
				// check the presentation channel
				final Long newChannelId = getNewId(context, newTemplateSet.getPresentationChannelId());
				newTemplateSet.setPresentationChannelId(newChannelId);

				ConversionTableImpl ct = newTemplateSet.getConversionTable();
				if(ct != null) {
					// Conversion tables are matched by name: if the server already has one, the
					// set is switched to the server instance; otherwise the imported table is
					// stored, and a CMSException is logged rather than stopping the import.
					ConversionTableImpl serverCt = templateManager.getConversionTable(ct.getName());
					if(serverCt == null) {
						try {
							templateManager.setConversionTable(ct);
						} catch(CMSException e) {
							context.logError("Cannot import ConversionTable '" + ct.getName() + '\'', e, LOGGER);
						}
					} else {
						newTemplateSet.setConversionTable(serverCt);
					}
				}

				newTemplateSets.add(newTemplateSet);
			}

			// The project receives the whole rebuilt list at once, and is then flagged as changed.
			project.setTemplateSets(newTemplateSets);
			ProjectImporter.setProjectChanged(context, true);
		}

	}

}
