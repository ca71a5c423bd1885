/*
 * Exports the project's groups and external groups as Groups.xml and ExternalGroups.xml in the
 * "Project" directory, each serialized to XML with a NameGidSerializer over the context. Before
 * serializing, every group registers a source id through addSourceId. For each internal group,
 * every member user that is found among the project users also gets a source id, and a named
 * object reference to that user is recorded in the context under GroupsExporter. isExporterFrom
 * accepts only these two names in that directory.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.nexport.xml.NameGidSerializer;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exports the groups and external groups of the project.
 * 
 * 
 */
public class GroupsExporter extends AbstractGlobalExporter {

	public static final String GROUPS_NAME = "Groups.xml";
	public static final String EXTERNAL_GROUPS_NAME = "ExternalGroups.xml";
	public static final String GID_TYPE_GROUP = "Group";
	public static final String GID_TYPE_EXTERNAL_GROUP = "ExternalGroup";

	public GroupsExporter() {
		super(ExportUtil.GlobalExport.USER_GROUPS);
	}

	@Override
	public boolean isExporterFrom(final List<String> path) throws IOException {
		// ["Project", "Groups.xml"] matches, ["Project", "Other.xml"] does not, and either name
		// under any other directory does not.
		if (path.size() >= 2) {
			final String dir = path.get(path.size() - 2);
			final String name = path.get(path.size() - 1);
			if ("Project".equals(dir)) {
				return GROUPS_NAME.equals(name) || EXTERNAL_GROUPS_NAME.equals(name);
			}
		}
		return false;
	}

	@SuppressWarnings("javadoc")
	@Override
	public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
		// Precondition: the context's project must be a ProjectImpl, or the cast throws
		// ClassCastException.
		final ProjectImpl project = (ProjectImpl) context.getProject();
		final BufferedFileInfo groups = new BufferedFileInfo(GROUPS_NAME, false, getLastModified(context), "text/xml", "Project") {
			@Override
			public void loadContent(final FileBufferedOutputStream outputStream) throws IOException {
				// The groups are read from the project DTO when loadContent runs. Registration
				// happens before serialization, so ids exist when the serializer runs.
				final List<GroupDTO> exportableGroups = project.getDTO().getGroups();
				for (final GroupDTO group : exportableGroups) {
					// The group itself, and each of its users
					addSourceId(context, group);
				}
				Writer osw = null;
				try {
					osw = new OutputStreamWriter(outputStream, "UTF-8");
					XmlSerializerUtil.save(new ArrayList(exportableGroups), osw, new NameGidSerializer(context));
				} finally {
					IoUtil.safeClose(osw);
				}
			}
		};
		final BufferedFileInfo externalGroups = new BufferedFileInfo(EXTERNAL_GROUPS_NAME, false, getLastModified(context), "text/xml", "Project") {
			@Override
			public void loadContent(final FileBufferedOutputStream outputStream) throws IOException {
				final List<ExternalGroupDTO> externalGroups = project.getDTO().getExternalGroups();
				for (final ExternalGroupDTO externalGroup : externalGroups) {
					addSourceId(context, externalGroup);
				}
				Writer osw = null;
				try {
					osw = new OutputStreamWriter(outputStream, "UTF-8");
					XmlSerializerUtil.save(new ArrayList(externalGroups), osw, new NameGidSerializer(context));
				} finally {
					IoUtil.safeClose(osw);
				}
			}
		};
		// Groups.xml comes first, then ExternalGroups.xml.
		return Arrays.asList(groups, externalGroups);
	}

	/**
	 * @param context the export context
	 * @param group the group to process
	 */
	public static void addSourceId(final BaseExportContext context, final GroupDTO group) {
		@SuppressWarnings("synthetic-access")
		final Map<Long, UserDTO> usersById = new HashMap<Long, UserDTO>();
		for (final User user : context.getProject().getUsers()) {
			// Precondition: every project user must be a UserImpl for this cast.
			usersById.put(user.getId(), ((UserImpl) user).getDTO());
		}
		addSourceId(context, group.getID(), GID_TYPE_GROUP, group.getName());
		final Set<Long> userIds = group.getUserIds();
		// A null id set registers only the group itself.
		if (userIds != null) {
			for (final Long userId : userIds) {
				final UserDTO user = usersById.get(userId);
				// Member ids with no matching project user are skipped, and no reference is
				// recorded for them.
				if (user != null) {
					// Each member registers a source id of type "User" under its login name. The
					// value returned is wrapped in a NamedObjectReference to User and recorded in
					// the context under GroupsExporter.
					context.addNamedObjectReference(GroupsExporter.class, new NamedObjectReference(User.class, addSourceId(context, user.getId(), "User", user.getLoginName())));
				}
			}
		}
	}

	/**
	 * @param context the export context
	 * @param externalGroup the external group to process
	 */
	public static void addSourceId(final BaseExportContext context, final ExternalGroupDTO externalGroup) {
		// External groups register only themselves, with type "ExternalGroup". No member users are
		// processed for them.
		addSourceId(context, externalGroup.getID(), GID_TYPE_EXTERNAL_GROUP, externalGroup.getName());
	}

}
