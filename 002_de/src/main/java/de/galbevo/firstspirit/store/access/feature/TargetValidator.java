package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.admin.FontStorage;
import de.galbevo.firstspirit.access.project.PresentationChannel;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.sync.IdProviderReference;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements the {@link TargetValidator} class, which represents all objects that are used in the imported project or not.
 *
 * @see TargetContext
 */
@SuppressWarnings("UnusedDeclaration")
public class TargetValidator {
	private final TargetContext _context;
	private final List<FeatureError> _errors;
	private final List<String> _languages;
	private final List<String> _fonts;
	private final List<String> _resolutions;
	private final List<String> _templateSets;
	private final String _metadataTemplateUid;

	/* General information */
	private final UserService _userService;

	/* Export information */
	private final String _sourceServerName;
	private final String _sourceServerVersion;
	private final String _sourceProjectName;
	private final Date _revisionTime;
	private final long _revisionId;
	private final boolean _release;

	/**
	 * Creates a new validator with a given feature context.
	 *
	 * @param context
	 * 		TargetContext
	 */
	public TargetValidator(TargetContext context) {
		_context = context;
		// Must be set before the checks at the end of the constructor, because
		// isMetadataTemplateMissing reaches the template store through getStore and _userService.
		_userService = context.getProject().getUserService();

		InfoProperties infos = new InfoProperties(_context, _context.getInfos());
		_sourceServerName = infos.getValue(InfoProperties.SERVER_NAME);
		_sourceServerVersion = infos.getValue(InfoProperties.SERVER_VERSION);
		_sourceProjectName = infos.getValue(InfoProperties.PROJECT_NAME);
		_revisionTime = infos.getValue(InfoProperties.EXPORT_REVISION_TIME);

		final Long revisionId = infos.getValue(InfoProperties.EXPORT_REVISION_ID);
		if (revisionId != null) {
			_revisionId = revisionId;
		} else {
			// -1 marks an unknown revision, as getRevisionId documents.
			_revisionId = -1;
		}

		final Boolean release = infos.getValue(InfoProperties.EXPORT_RELEASE);
		if (release != null) {
			_release = release;
		} else {
			_release = false;
		}

		String[] strings = infos.getValue(InfoProperties.PROJECT_LANGUAGES);
		if (strings != null) {
			// Arrays.asList gives a fixed-size list backed by the info array, and the getters only
			// hand out read-only views of it.
			_languages = Arrays.asList(strings);
		} else {
			_languages = Collections.emptyList();
		}

		strings = infos.getValue(InfoProperties.PROJECT_FONTS);
		if (strings != null) {
			_fonts = Arrays.asList(strings);
		} else {
			_fonts = Collections.emptyList();
		}

		strings = infos.getValue(InfoProperties.PROJECT_RESOLUTIONS);
		if (strings != null) {
			_resolutions = Arrays.asList(strings);
		} else {
			_resolutions = Collections.emptyList();
		}

		strings = infos.getValue(InfoProperties.PROJECT_TEMPLATE_SETS);
		if (strings != null) {
			_templateSets = Arrays.asList(strings);
		} else {
			_templateSets = Collections.emptyList();
		}

		_metadataTemplateUid = infos.getValue(InfoProperties.ENTRY_META_TEMPLATE_UID);

		// Created before the checks below, which append to it.
		_errors = new ArrayList<>();

		final Integer featureVersion = infos.getValue(InfoProperties.FEATURE_VERSION);
		// Only Feature contexts carry a version requirement. A missing value or anything below 1
		// is rejected, and the error shows "?" when the value is absent.
		if (context instanceof Feature && (featureVersion == null || featureVersion < 1)) {
			_errors.add(new FeatureError(FeatureError.Code.UNSUPPORTED_FEATURE_VERSION, featureVersion != null ? featureVersion.toString() : "?"));
		}

		// Each missing item yields its own error, in the order languages, fonts, resolutions,
		// template sets, then metadata template.
		for (String lang : getMissingLanguages()) {
			_errors.add(new FeatureError(FeatureError.Code.MISSING_LANGUAGE, lang));
		}
		for (String font : getMissingFonts()) {
			_errors.add(new FeatureError(FeatureError.Code.MISSING_FONT, font));
		}
		for (String res : getMissingResolutions()) {
			_errors.add(new FeatureError(FeatureError.Code.MISSING_RESOLUTION, res));
		}
		for (String set : getMissingTemplateSets()) {
			_errors.add(new FeatureError(FeatureError.Code.MISSING_TEMPLATE_SET, set));
		}
		if (isMetadataTemplateMissing()) {
			_errors.add(new FeatureError(FeatureError.Code.MISSING_METADATA_TEMPLATE, _metadataTemplateUid));
		}
	}

	/**
	 * Returns an instance of the admin service.
	 *
	 * @return an {@link AdminService} instance.
	 *
	 * @see AdminService
	 */
	AdminService getAdminService() {
		// Looked up from the connection on each call rather than cached.
		return _context.getConnection().getService(AdminService.class);
	}

	/**
	 * Returns an instance of a {@link Store} for a given {@link de.galbevo.firstspirit.access.store.Store.Type}.
	 *
	 * @param storeType
	 * 		The Store type to return the instance for.
	 *
	 * @return a Store instance.
	 */
	Store getStore(Store.Type storeType) {
		return _userService.getStore(storeType, false);
	}

	/**
	 * Returns a list of all languages the export project contains.
	 *
	 * @return a list of all languages
	 */
	public List<String> getLanguages() {
		return Collections.unmodifiableList(_languages);
	}

	/**
	 * Returns a list of all fonts that the export project contains.
	 *
	 * @return a list of all fonts
	 */
	public List<String> getFonts() {
		return Collections.unmodifiableList(_fonts);
	}

	/**
	 * Returns a list of all resolutions that the export project contains.
	 *
	 * @return a list of all resolutions
	 */
	public List<String> getResolutions() {
		return Collections.unmodifiableList(_resolutions);
	}

	/**
	 * Returns a list of all template sets that the export project contains.
	 *
	 * @return a list of all template sets
	 */
	public List<String> getTemplateSets() {
		return Collections.unmodifiableList(_templateSets);
	}

	// **************************************************************************
	// * General information
	// **************************************************************************

	/**
	 * Returns the name of the server of the export project.
	 *
	 * @return the name of the server
	 */
	public String getServerName() {
		return _sourceServerName;
	}

	/**
	 * Returns the server version of the export project.
	 *
	 * @return the version of the server
	 */
	public String getServerVersion() {
		return _sourceServerVersion;
	}

	/**
	 * Returns the name of the export project.
	 *
	 * @return the name of the export project
	 */
	public String getProjectName() {
		return _sourceProjectName;
	}

	// **************************************************************************
	// * Revision information
	// **************************************************************************

	/**
	 * Returns the time when the export was triggered.
	 *
	 * @return the time of the export
	 */
	Date getRevisionTime() {
		return _revisionTime;
	}

	/**
	 * Returns the revision ID of this export, or -1 if it is unknown.
	 *
	 * @return the revision ID
	 */
	public long getRevisionId() {
		return _revisionId;
	}

	/**
	 * Returns whether the export was released.
	 *
	 * @return {@code true}, if this export was released, else {@code false}
	 */
	public boolean getRelease() {
		return _release;
	}

	// **************************************************************************
	// * Own implementations
	// **************************************************************************

	private List<String> getMissingLanguages() {
		List<String> languages = new ArrayList<>();
		for (String langAbbr : _languages) {
			if (_context.getProject().getLanguage(langAbbr) == null) {
				languages.add(langAbbr);
			}
		}
		return Collections.unmodifiableList(languages);
	}

	private List<String> getMissingFonts() {
		List<String> fonts = new ArrayList<>();
		final FontStorage fontStorage = getAdminService().getFontStorage();
		for (String name : _fonts) {
			if (fontStorage.getFont(name) == null) {
				fonts.add(name);
			}
		}
		return Collections.unmodifiableList(fonts);
	}

	/**
	 * Each entry is expected as a name followed by '(', and only the part before the first '(' is
	 * looked up. For example, "Print(300dpi)" is checked as "Print". Entries without '(' are
	 * skipped and never reported, and a reported entry keeps its full text.
	 */
	private List<String> getMissingResolutions() {
		List<String> resolutions = new ArrayList<>();
		for (String resolutionInfo : _resolutions) {
			int i = resolutionInfo.indexOf('(');
			if (i != -1) {
				String name = resolutionInfo.substring(0, i);
				if (_context.getProject().getResolutionByName(name) == null) {
					resolutions.add(resolutionInfo);
				}
			}
		}
		return Collections.unmodifiableList(resolutions);
	}

	/**
	 * Uses the same "name(...)" format as resolutions, matched against template set UIDs by a
	 * linear scan per entry. Entries without '(' are never reported.
	 */
	private List<String> getMissingTemplateSets() {
		List<String> missingTemplateSets = new ArrayList<>();
		List<TemplateSet> templateSet = _context.getProject().getTemplateSets();
		for (String setInfo : _templateSets) {
			int i = setInfo.indexOf('(');
			if (i != -1) {
				String name = setInfo.substring(0, i);
				boolean found = false;
				for (TemplateSet set : templateSet) {
					if (set.getUid().equals(name)) {
						found = true;
						break;
					}
				}
				if (!found) {
					missingTemplateSets.add(setInfo);
				}
			}
		}
		return Collections.unmodifiableList(missingTemplateSets);
	}

	/**
	 * An export without a metadata template UID never counts as missing. Otherwise the target
	 * project needs a metadata template id above 0, and the template with that id must exist and
	 * carry the same UID.
	 */
	private boolean isMetadataTemplateMissing() {
		if (_metadataTemplateUid != null && !_metadataTemplateUid.isEmpty()) {
			final long metaId = _context.getProject().getMetadataTemplate();
			if (metaId > 0) {
				final TemplateStoreRoot store = (TemplateStoreRoot) getStore(Store.Type.TEMPLATESTORE);
				Template metaData = store.getTemplateById(metaId);
				return metaData == null || !metaData.getUid().equals(_metadataTemplateUid);
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of errors.
	 *
	 * @return a list of errors
	 */
	public List<FeatureError> getErrors() {
		// This is a read-only view of the live list, so errors from later validate calls appear in
		// it as well.
		return Collections.unmodifiableList(_errors);
	}

	/**
	 * Verifies the existence of all internal references in the entries that are required references of the feature.
	 * This means that all groups, template sets, languages, etc. which are mentioned in the entries, actually exists
	 * in the current project/user service.
	 *
	 * @param globalObjects
	 * 		List of all global objects that are used for feature installation.
	 * @param globalReferences
	 * 		A list of all found and cached objects.
	 *
	 * @return a list of errors.
	 */
	public List<FeatureError> validateGlobalReferences(Set<NamedObjectReference> globalObjects, Map<String, List<NamedObjectReference>> globalReferences) {
		// A TreeSet merges references that compare equal across the lists, so each is validated
		// and reported once. NamedObjectReference therefore has to be comparable.
		Set<NamedObjectReference> references = new TreeSet<>();
		// flatten
		for (List<NamedObjectReference> referenceList : globalReferences.values()) {
			references.addAll(referenceList);
		}
		return validateGlobalReferences(globalObjects, references);
	}

	/**
	 * Verifies the existence of all internal references in the entries that are required references of the feature.
	 * This means that all groups, template sets, languages, etc. which are mentioned in the entries, actually exists
	 * in the current project/user service.
	 *
	 * @param globalObjects
	 * 		List of all global objects that are used for feature installation.
	 * @param references
	 * 		A list of all found and cached objects.
	 *
	 * @return a list of errors.
	 */
	public List<FeatureError> validateGlobalReferences(Set<NamedObjectReference> globalObjects, Set<NamedObjectReference> references) {
		// Builds name-keyed lookups of the target's objects, then resolves each reference that the
		// feature does not supply itself. Every match also records the source id against the
		// target id in the import id map, so later import steps can map the ids. References with
		// no match become errors.
		List<FeatureError> errors = new ArrayList<>();
		ProjectImpl project = (ProjectImpl) _userService.getProject();
		AdminService adminService = getAdminService();
		Map<String, Project> projects = new HashMap<>();
		Map<String, User> users = new HashMap<>();
		Map<String, GroupDTO> groups = new HashMap<>();
		Map<String, ExternalGroupDTO> externalGroups = new HashMap<>();
		Map<String, TemplateSet> templateSets = new HashMap<>();
		Map<String, PresentationChannel> presentationChannels = new HashMap<>();
		Map<String, Language> languages = new HashMap<>();

		// Projects are keyed by name, so for equal names the one listed later replaces the
		// earlier.
		for (Project p : adminService.getProjectStorage().getProjects()) {
			projects.put(p.getName(), p);
		}

		for (GroupDTO group : project.getDTO().getGroups()) {
			groups.put(group.getName(), group);
		}
		for (ExternalGroupDTO group : project.getDTO().getExternalGroups()) {
			externalGroups.put(group.getName(), group);
		}

		// External groups come from the project and from every user's groups, and a user's group
		// replaces a project entry of the same name.
		for (User user : project.getUsers()) {
			users.put(user.getLoginName(), user);
			for (ExternalGroupDTO group : user.getGroups()) {
				externalGroups.put(group.getName(), group);
			}
		}

		for (TemplateSet set : project.getTemplateSets()) {
			templateSets.put(set.getUid(), set);
		}

		for (PresentationChannelImpl channel : _context.getConnection().getManager(TemplateManager.class).getPresentationChannels()) {
			presentationChannels.put(channel.getName(), channel);
		}

		// Languages are looked up among the admin service's languages, not the project's languages
		// used by getMissingLanguages.
		for (Language language : adminService.getLanguages()) {
			languages.put(language.getAbbreviation(), language);
		}

		ImportIdMap idMap = _context.getImportIdMap();

		for (NamedObjectReference reference : references) {
			// Objects that the feature brings along need no counterpart in the target.
			if (globalObjects.contains(reference)) {
				continue;
			}
			// References of any type not listed below are neither checked nor mapped.
			String type = reference.getType();
			String name = reference.getName();
			if ("Group".equals(type)) {
				GroupDTO group = groups.get(name);
				if (group == null) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_GROUP, name));
				} else {
					idMap.addId(reference.getId(), group.getID());
				}
			} else if ("ExternalGroup".equals(type)) {
				ExternalGroupDTO group = externalGroups.get(name);
				if (group == null) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_EXTERNAL_GROUP, name));
				} else {
					idMap.addId(reference.getId(), group.getID());
				}
			} else if ("Language".equals(type)) {
				// Languages and resolutions are only checked for existence, and no id mapping is
				// recorded for them.
				if (!languages.containsKey(name)) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_LANGUAGE, name));
				}
			} else if ("EditorialLanguage".equals(type)) {
				if (!languages.containsKey(name)) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_EDITORIAL_LANGUAGE, name));
				}
			} else if ("Resolution".equals(type)) {
				if (project.getResolutionByName(name) == null) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_RESOLUTION, name));
				}
			} else if ("TemplateSet".equals(type)) {
				TemplateSet set = templateSets.get(name);
				if (set == null) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_TEMPLATE_SET, name));
				} else {
					idMap.addId(reference.getId(), set.getId());
				}
			} else if ("PresentationChannel".equals(type)) {
				PresentationChannel channel = presentationChannels.get(name);
				if (channel == null) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_PRESENTATION_CHANNEL, name));
				} else {
					idMap.addId(reference.getId(), channel.getId());
				}
			} else if ("User".equals(type)) {
				User user = users.get(name);
				if (user == null) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_USER, name));
				} else {
					idMap.addId(reference.getId(), user.getId());
				}
			} else if ("Project".equals(type)) {
				Project p;
				// This placeholder name resolves to the project being imported into, whatever that
				// project is named.
				if (name.equals("_TARGET_PROJECT_")) {
					p = project;
				} else {
					p = projects.get(name);
				}
				if (p == null) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_PROJECT, name));
				} else {
					idMap.addId(reference.getId(), p.getId());
				}
			}
		}
		// The errors are kept for getErrors as well as returned.
		_errors.addAll(errors);
		return errors;
	}

	/**
	 * Verifies the existence of all global references to project-bound or global config schedule entries.
	 *
	 * @param elementReferences
	 * 		A list of all found references.
	 *
	 * @return a list of errors.
	 */
	public List<FeatureError> validateScheduleReferences(Set<IdProviderReference> elementReferences) {
		// Each broken reference yields one error, which is also appended to the list behind
		// getErrors.
		List<FeatureError> errors = new ArrayList<>();
		for (ElementReference reference : elementReferences) {
			try {
				if (_context.isReferenceBroken(reference)) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_SCHEDULE_ENTRY_REFERENCE, reference));
				}
			} catch (ReferenceMismatchException e) {
				errors.add(new FeatureError(FeatureError.Code.MISSING_SCHEDULE_ENTRY_REFERENCE, reference, e.getElement().getClass().getSimpleName()));
			}
		}
		_errors.addAll(errors);
		return errors;
	}

	/**
	 * Verifies the existence of all global references to any element bound to a project or storage.
	 *
	 * @param elementReferences
	 * 		A list of all found references.
	 *
	 * @return a list of errors.
	 */
	public List<FeatureError> validateProjectReferences(Set<IdProviderReference> elementReferences) {
		// Each broken reference yields one error, which is also appended to the list behind
		// getErrors.
		List<FeatureError> errors = new ArrayList<>();
		for (ElementReference reference : elementReferences) {
			try {
				if (_context.isReferenceBroken(reference)) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_PROJECT_REFERENCE, reference));
				}
			} catch (ReferenceMismatchException e) {
				errors.add(new FeatureError(FeatureError.Code.MISSING_PROJECT_REFERENCE, reference, e.getElement().getClass().getSimpleName()));
			}
		}
		_errors.addAll(errors);
		return errors;
	}

	/**
	 * Verifies the existence of all local references in a given entry, which are required for the feature import.
	 * This means that all migrated objects exists in the current feature context.
	 *
	 * @param entry
	 * 		The export entry to validate.
	 *
	 * @return a list of errors.
	 */
	public List<FeatureError> validateReferences(ExportEntry entry) {
		// Unlike the other validate methods, these errors are only returned and are not added to
		// the list behind getErrors.
		List<FeatureError> errors = new ArrayList<>();

		// validate the list of required references
		for (ElementReference reference : entry.getRequiredIdReferences()) {
			// Required references report BROKEN codes and optional ones MISSING codes. A
			// ReferenceMismatchException carries the element found, and its simple class name is
			// added to the error.
			try {
				if (_context.isReferenceBroken(reference)) {
					errors.add(new FeatureError(FeatureError.Code.BROKEN_ID_REFERENCE, reference));
				}
			} catch (ReferenceMismatchException e) {
				errors.add(new FeatureError(FeatureError.Code.BROKEN_TYPE_ID_REFERENCE, reference, e.getElement().getClass().getSimpleName()));
			}
		}

		for (ElementReference reference : entry.getRequiredProjectIdReferences()) {
			try {
				if (_context.isReferenceBroken(reference)) {
					errors.add(new FeatureError(FeatureError.Code.BROKEN_PROJECT_ID_REFERENCE, reference));
				}
			} catch (ReferenceMismatchException e) {
				errors.add(new FeatureError(FeatureError.Code.BROKEN_TYPE_PROJECT_ID_REFERENCE, reference, e.getElement().getClass().getSimpleName()));
			}
		}

		// validate the list of optional references
		for (ElementReference reference : entry.getOptionalIdReferences()) {
			try {
				if (_context.isReferenceBroken(reference)) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_ID_REFERENCE, reference));
				}
			} catch (ReferenceMismatchException e) {
				errors.add(new FeatureError(FeatureError.Code.TYPE_MISMATCH_ID_REFERENCE, reference, e.getElement().getClass().getSimpleName()));
			}
		}

		for (ElementReference reference : entry.getOptionalProjectIdReferences()) {
			try {
				if (_context.isReferenceBroken(reference)) {
					errors.add(new FeatureError(FeatureError.Code.MISSING_PROJECT_ID_REFERENCE, reference));
				}
			} catch (ReferenceMismatchException e) {
				errors.add(new FeatureError(FeatureError.Code.TYPE_MISMATCH_PROJECT_ID_REFERENCE, reference, e.getElement().getClass().getSimpleName()));
			}
		}

		// validate the list of entity references
		for (EntityReference reference : entry.getAggregatingEntityReferences()) {
			// Entity references are checked for existence only, with no separate type-mismatch
			// code.
			if (_context.isReferenceBroken(reference)) {
				errors.add(new FeatureError(FeatureError.Code.BROKEN_ENTITY_AGGREGATING_REFERENCE, reference));
			}
		}
		for (EntityReference reference : entry.getEntityReferences()) {
			if (_context.isReferenceBroken(reference)) {
				errors.add(new FeatureError(FeatureError.Code.BROKEN_ENTITY_REFERENCE, reference));
			}
		}
		return errors;
	}
}
