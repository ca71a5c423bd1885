/*
 * Serves preview requests for project content: page output, the generator log, cache metadata,
 * media info and media bytes, and files from a per-project plugin folder. Each request gets a
 * UserService for its project and revision from getUserService. For the current revision (-1) that
 * call goes to the subclass; older revisions are cached by (projectId, revisionId). Connections
 * opened for cached revisions are kept in a shared queue that close() drains. Lookups for nodes,
 * languages, template sets and resolutions turn request parameters into project objects, or throw
 * when nothing matches. Generation runs through PreviewProduction in a per-project folder under
 * the directory given to setTempDir.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.ConcurrentSoftCache;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.AltPageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.NullOutputStream;
import de.galbevo.firstspirit.manager.MediaInfo;
import de.galbevo.firstspirit.manager.PreviewManager;
import de.galbevo.firstspirit.manager.PreviewMetaData;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.report.tracking.HitBuilders;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Subclasses supply the ManagerProvider host, the UserService for the current revision and the
 * sync step. Connections opened here for fixed revisions stay open until close() or until their
 * cache entry is rebuilt.
 */
public abstract class AbstractPreviewManager implements PreviewManager, Closeable {

	/**
	 * Used as the tracking action and, through UUID.nameUUIDFromBytes, as a name-based UUID, so
	 * every preview timing hit carries the same UUID.
	 */
	private static final String TRACK_GENERATE_PREVIEW = "Generate preview";

	/**
	 * Passed to Logging as the source class of error messages.
	 */
	private final static Class<?> LOGGER = AbstractPreviewManager.class;

	/**
	 * Holds UserServices for fixed revisions only, keyed by (projectId, revisionId).
	 * getUserService rebuilds an entry when it is missing or when its connection no longer reports
	 * connected.
	 */
	private final ConcurrentSoftCache<Pair<Long,Long>,UserService> _userServiceCache = new ConcurrentSoftCache<>();
	/**
	 * Connections registered by createUserService. close() closes and empties them all together.
	 * getUserService removes and closes a single one early when its cache entry is replaced.
	 */
	private final Collection<Closeable> _closeables = new ConcurrentLinkedQueue<>();
	/**
	 * The connection last opened for each cached (projectId, revisionId), so that it can be
	 * released when its service is rebuilt. Guarded by this.
	 */
	private final Map<Pair<Long,Long>,Object> _connections = new HashMap<>();
	/**
	 * Root of the per-project working folders. While null, new File(null, child) treats the child
	 * as a path relative to the working directory.
	 */
	private File _tmpDir;


	protected AbstractPreviewManager() {
	}

	/**
	 * Source of every server manager used here: store, repository, server, project and session
	 * managers.
	 */
	protected abstract ManagerProvider getHost();

	/**
	 * getPreview, getLog, getMediaData and getFileData read this value on each call to build their
	 * paths below it.
	 */
	protected final void setTempDir(File value) {
		_tmpDir = value;
	}

	/**
	 * Method to generate the preview base on the params
	 * @param out Outputstream to writ the stream data.
	 * @param contextName used SchemeContext name
	 * @param params config parameter for the preview
	 * @param elementInfoProvider optional element info provider, can be null.
	 * @param webedit true if the preview is generated in webedit mode.
	 */
	@Override
	public void getPreview(final OutputStream out, final String contextName, final PreviewPathModel.ContentProducerNodeParameter params, final ElementInfoProvider elementInfoProvider, final boolean webedit) {
		final boolean release = params.isRelease();
		final UserService userService = getUserService(params.getProjectId(), params.getRevision());
		final Project project = userService.getProject();
		project.refresh();
		// Each lookup throws when the parameter matches nothing, so a bad request fails before any
		// output is written.
		final Language language = getLanguageByAbbreviation(project, params.getLanguageAbbreviation());
		final TemplateSet templateSet = getTemplateSetById(project, params.getTemplateSetId());
		// The store type only chooses between the site store and the page store; any type other
		// than SITE falls back to the page store.
		final StoreElement node = getNodeById(userService, release, params.getStoreType() == StoreType.SITE, params.getNodeId());
		// With force set, getPreview refreshes the node first. For a page reference it also
		// refreshes the page and every section below it.
		if (params.isForce()) {
			refresh(node);
		}

		try {
			// The working folder is tmpDir/<projectId>; project 42, for example, uses tmpDir/42.
			// Unlike getLog, this passes on the request timestamp.
			final PreviewProduction previewProduction = new PreviewProduction(
					new File(_tmpDir, Long.toString(userService.getProject().getId())),
					userService, release, language, templateSet, node, contextName,
					params.getTimestamp());
			// Templates see the provider as the variable #elementInfoProvider only when the caller
			// passes one.
			if (elementInfoProvider != null) {
				previewProduction.setVariableValue("#elementInfoProvider", elementInfoProvider);
			}
			final long startTime = System.currentTimeMillis();
			try {
				// Page output goes to out and the log side gets NullWriter.INSTANCE. getLog does
				// the reverse by passing NullOutputStream.INSTANCE for the page side.
				previewProduction.calculate(out, NullWriter.INSTANCE, params.getParams(), webedit);
			} finally {
				IoUtil.safeClose(out);

				// Milliseconds from just before calculate until after out was closed.
				final long time = System.currentTimeMillis() - startTime;
				// Category CC marks webedit requests and SRV all others. The explanation text
				// comes from nodeInfo.
				HitBuilders.TimingBuilder trackBuilder = new HitBuilders.TimingBuilder()
						.setAction(TRACK_GENERATE_PREVIEW)
						.setCategory(webedit ? HitCategory.CC : HitCategory.SRV)
						.setUUID(UUID.nameUUIDFromBytes(TRACK_GENERATE_PREVIEW.getBytes()))
						.setVariable("duration")
						.setValue(time)
						.setExplanation(nodeInfo(params, node));
				trackBuilder.build().track(previewProduction);
			}
		} catch (IOException e) {
			Logging.logError("PreviewManagerImpl.getPreview() - " + e, e, LOGGER);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds the tracking explanation from the node's opening XML tag without its angle brackets.
	 * If toXml(false) returns <node id="7">…, the result is node
	 * id="7";noForceRefresh;langAbbr=EN;isRelease=false. Any failure, including XML with no '>'
	 * (substring(1, -1) throws), falls back to the node name and store name.
	 */
	private String nodeInfo(PreviewPathModel.ContentProducerNodeParameter params, StoreElement node) {
		try {
			final String toXml = node.toXml(false) ;
			return String.format("%s;%s;langAbbr=%s;isRelease=%s", toXml.substring(1, toXml.indexOf('>')),	params.isForce() ? "withForceRefresh" : "noForceRefresh",	params.getLanguageAbbreviation(),	params.isRelease());
		} catch (Throwable t) {
			return String.format("%s;%s;%s;langAbbr=%s;isRelease=%s",	node.getName(),	node.getStore().getName(),	params.isForce() ? "withForceRefresh" : "noForceRefresh",	params.getLanguageAbbreviation(),	params.isRelease());
		}
	}

	/**
	 * recursive refresh elements
	 * @param node the StoreElement to refresh
	 */
	private void refresh(StoreElement node) {
		if(node != null) {
			node.refresh();

			if (node instanceof PageRef) {
				refresh(((PageRef)node).getPage());
			} else if (node instanceof Page) {
				for (Section<?> child : node.getChildren(Section.class, true)) {
					child.refresh();
				}
			}
		}
	}

	/**
	 * Method to generate the log base on the params.
	 * @param out outputstream to write the stream data.
	 * @param contextName used SchemeContext name.
	 * @param params config parameter for the preview
	 * @param webedit true if the preview is generated in webedit mode.
	 */
	@Override
	public void getLog( final OutputStream out, final String contextName, final PreviewPathModel.ContentProducerNodeParameter params, final boolean webedit) {
		final boolean release = params.isRelease();
		final UserService userService = getUserService(params.getProjectId(), params.getRevision());
		final Project project = userService.getProject();
		project.refresh();
		final Language language = getLanguageByAbbreviation(project, params.getLanguageAbbreviation());
		final TemplateSet templateSet = getTemplateSetById(project, params.getTemplateSetId());
		final StoreElement storeElement = getNodeById(userService, release, StoreType.SITE == params.getStoreType(), params.getNodeId());

		try {
			// This uses the same tmpDir/<projectId> folder as getPreview. It passes no timestamp
			// and, unlike getPreview, never force-refreshes the node.
			final PreviewProduction previewProduction = new PreviewProduction(
					new File(_tmpDir, Long.toString(userService.getProject().getId())),
					userService, release, language, templateSet, storeElement, contextName, null);

			// The optional maxLines parameter caps how many log lines reach out. A non-numeric
			// value is logged and then treated as no limit.
			final Object value = params.getParam("maxLines");
			final Writer loggingOut;

			if (value != null) {
				// The -1 kept after a parse failure, like any value of zero or below, selects the
				// unlimited writer.
				int maxLineCount = -1;
				try {
					maxLineCount = Integer.parseInt(value.toString());
				} catch (final NumberFormatException e) {
					Logging.logError("invalid value for 'maxLines' specified: " + value, LOGGER);
				}

				if (maxLineCount > 0) {
					// The writer gets maxLines - 1 as its limit. For example, maxLines=10 lets at
					// most 9 newline-terminated log lines through. maxLines=1 gives a limit of 0,
					// so no log text is written at all.
					loggingOut = new LimitedOutputStreamWriter(out, "UTF-8", maxLineCount - 1);
				} else {
					loggingOut = new OutputStreamWriter(out, "UTF-8");
				}
			} else {
				loggingOut = new OutputStreamWriter(out, "UTF-8");
			}

			// The page output goes to NullOutputStream.INSTANCE; only the log side reaches the
			// caller.
			previewProduction.calculate(NullOutputStream.INSTANCE, loggingOut, params.getParams(), webedit);
			// OutputStreamWriter buffers encoded bytes. Without this flush, the notice written
			// through a second writer on the same stream could appear before the log text.
			loggingOut.flush();

			// The notice goes through a new writer, so the line limit does not apply to it. It
			// reports the ERROR and WARN counters of the whole production, including messages that
			// were cut.
			if (loggingOut instanceof LimitedOutputStreamWriter && ((LimitedOutputStreamWriter) loggingOut).isTruncated()) {
				final OutputStreamWriter message = new OutputStreamWriter(out, "UTF-8");
				message.write("\n[Output truncated");
				if (previewProduction.getErrorCounter() > 0) {
					message.write(", total number of ERROR messages: " + previewProduction.getErrorCounter());
				}
				if (previewProduction.getWarningCounter() > 0) {
					message.write(", total number of WARN messages: " + previewProduction.getWarningCounter());
				}
				message.write("]");
				// Unlike getPreview, this method flushes out but never closes it.
				message.flush();
			}
		} catch (final IOException e) {
			Logging.logError("PreviewManagerImpl.getLog() - " + e, e, LOGGER);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Synchronizes the current state; called before working on the current revision (-1).
	 */
	abstract protected void sync();

	/**
	 * Computes what a caller needs to cache or serve a preview without generating it: extension,
	 * name, last change time, page suffix, lifespan checksum and encoding. Access is checked
	 * first. An unknown user, a user in no project group, or a user without read on the node, its
	 * page or its referenced sections is rejected.
	 */
	@Override
	public PreviewMetaData getPreviewMetaData(long userId, long minCheckTime, PreviewPathModel.ContentProducerNodeParameter params) {
		// For the current revision (-1), sync runs before the service is fetched, so the lookups
		// below see the synchronized state.
		if (params.getRevision() == -1) {
			sync();
		}

		final UserService userService = getUserService(params.getProjectId(), params.getRevision());

		// The user is resolved through the AdminService of this project's connection. An unknown
		// id yields null here.
		final User user = userService.getConnection().getService(AdminService.class).getUserStorage().getUserByID(userId);
		if (user == null) {
			throw new IllegalStateException("invalid user id " + userId);
		}

		final Project project = userService.getProject();
		final List<Group> groups = project.getGroups(user);
		if (groups.isEmpty()) {
			throw new SecurityException("user '" + user.getName() + "' cannot see project '" + project.getName() + '\'');
		}

		// The cast fails with ClassCastException when the node is not a ContentProducer.
		final ContentProducer storeElement = (ContentProducer) getNodeById(userService, params.isRelease(), params.getStoreType() == StoreType.SITE, params.getNodeId());
		// Permissions are checked only when the project has checking turned on. canRead also
		// follows page references and section references.
		if (project.checkPermissions() && !canRead(storeElement, user)) {
			throw new SecurityException("read access not granted for user '" + user.getName() + '\'');
		}

		final TemplateSet templateSet = getTemplateSetById(project, params.getTemplateSetId());
		final Language language = getLanguageByAbbreviation(project, params.getLanguageAbbreviation());

		final String extension;
		long lastChangeDate;
		final String suffix;
		final Integer lifespanCrc;
		extension = storeElement.getExtension(templateSet);

		PageParams pageParams = null;

		// There are three sources for lastChangeDate. A fixed revision uses that revision's commit
		// time. Force uses the current server time. Otherwise it is the newest change among
		// project properties, the element and its page data, raised to the page params' own change
		// date when that date falls inside the check window.
		if (params.getRevision() != -1) {
			try {
				final RevisionImpl revision = getHost().getManager(RepositoryManager.class).getRevision(params.getProjectId(), params.getRevision());
				lastChangeDate = revision.getCommitOrCreationTime();
			} catch (IOException e) {
				throw new IOError(e);
			}
		} else if (params.isForce()) {
			lastChangeDate = getHost().getManager(ServerManager.class).getCurrentServerTime();
		} else {
			lastChangeDate = getLastChangeDate(userService, storeElement);

			// Start of the check window: server time minus minCheckTime. For example, server time
			// 100000 and minCheckTime 30000 give 70000.
			final long minmalCheckTime = getHost().getManager(ServerManager.class).getCurrentServerTime() - minCheckTime;

			pageParams = getPageParams(params, storeElement);
			// The params are asked with the larger of the element date and the window start, and
			// their answer is used only if it is after the window start. For example, with window
			// 70000 and element 50000, an answer of 80000 gives 80000, while an answer of 60000
			// keeps 50000.
			final long paramsLastChangeDate = pageParams.getLastChangeDate(Math.max(lastChangeDate, minmalCheckTime));
			if (paramsLastChangeDate > minmalCheckTime) {
				lastChangeDate = paramsLastChangeDate;
			}
		}

		// A suffix exists only when the request carries params. The PageParams built in the last
		// branch are reused instead of being built again.
		suffix = params.getParams().isEmpty() ? null : (pageParams != null ? pageParams : getPageParams(params, storeElement)).getPageSuffix();
		// A lifespan checksum is computed only for requests with a timestamp. A null from
		// getLifespanCrc means nothing on the page depends on time.
		lifespanCrc = params.getTimestamp() != null ? getLifespanCrc(storeElement, language, params.getTimestamp()) : null;

		return new PreviewMetaData(extension, storeElement.getName(), lastChangeDate, suffix, lifespanCrc, getEncoding(language));
	}

	/**
	 * Method returns the pageParams
	 * @param params the config parameter for the matching preview
	 * @param storeElement the StoreElement to create the PageParams object.
	 * @return the created PageParams
	 */
	private PageParams getPageParams(final PreviewPathModel.ContentProducerNodeParameter params, final ContentProducer storeElement) {
		// Uses the element's own project rather than the UserService, and repeats the caller's
		// template set and language lookups against it.
		final Project project = storeElement.getProject();
		final TemplateSet templateSet = getTemplateSetById(project, params.getTemplateSetId());
		final Language language = getLanguageByAbbreviation(project, params.getLanguageAbbreviation());
		final MultiPageParams multiPageParams = storeElement.getMultiPageParams(language, templateSet);
		return multiPageParams.getPageParams(params.getParams());
	}

	/**
	 * Method to create the lifeSpan checksum value
	 * @param element the used page or page reference
	 * @param language the used language
	 * @param timestamp the timespamp to get the lifespan data
	 * @return the calculated checksum, or null if no lifespan is involved
	 */
	private Integer getLifespanCrc(final ContentProducer element, final Language language, final Date timestamp) {
		// At the given timestamp, each scheduled alternative page and each timed section adds its
		// id plus a boolean state. Two timestamps with the same states therefore produce the same
		// value.
		boolean hasLifespan = false;
		final HashCodeBuilder crc = new HashCodeBuilder();
		Page page = null;
		if (element instanceof Page) {
			page = (Page) element;
		} else if (element instanceof PageRef) {
			final PageLangSpec langSpec = ((PageRef) element).getPageLangSpec(language);
			if (langSpec != null) {
				// A scheduled entry counts only if it still has a page. It adds the page id and
				// whether validFrom is at or before the timestamp. For example, validFrom 1000
				// with timestamp 1500 appends true.
				for (final AltPageRef scheduled : langSpec.getScheduledPageRefs()) {
					final Page scheduledPage = scheduled.getPage();
					if (scheduledPage != null) {
						hasLifespan = true;
						crc.append(scheduledPage.getId());
						crc.append(scheduled.getValidFrom().getTime() <= timestamp.getTime());
					}
				}
			}

			// After the scheduled pages, the reference's own page is scanned for timed sections,
			// just like a Page passed in directly.
			page = ((PageRef) element).getPage();
		}

		if (page != null) {
			// Only sections with a lifespan add their id and in-lifespan flag. Sections without
			// one leave both the checksum and hasLifespan unchanged.
			for (final Section<?> section : page.getChildren(Section.class, true)) {
				if (section.getLifespan() != null) {
					hasLifespan = true;
					crc.append(section.getId());
					crc.append(section.isInLifespan(timestamp.getTime()));
				}
			}
		}

		// Returns null rather than a hash when nothing time-dependent was found, so "no lifespan"
		// cannot be confused with any hash value.
		return hasLifespan ? crc.toHashCode() : null;
	}

	/**
	 * @param userService the UserService
	 * @param element the used element
	 * @return the last changed date
	 */
	private long getLastChangeDate(final UserService userService, ContentProducer element) {
		// The baseline is the commit or creation time of the project properties revision, so every
		// result is at least as new as that revision.
		long result = ((GlobalStoreRoot) userService.getStore(Store.Type.GLOBALSTORE, false)).getProjectProperties().getRevision().getCommitOrCreationTime();

		// don't walk to the parent of a page, instead walk through all its bodies and onward
		if (element instanceof Page) {
			return Math.max(result, getLastChangeDate((Page) element));
		} else {
			// Non-page elements add their own revision time. A page reference also adds its page
			// and each IDProvider ancestor, stopping at the first parent that is not an
			// IDProvider.
			result = Math.max(result, element.getRevision().getCommitOrCreationTime());
			if (element instanceof PageRef) {
				final PageRef pageRef = (PageRef) element;
				result = Math.max(result, getLastChangeDate(pageRef.getPage()));
				StoreElement parent = element.getParent();
				while (parent instanceof IDProvider) {
					result = Math.max(result, ((IDProvider) parent).getRevision().getCommitOrCreationTime());
					parent = parent.getParent();
				}
			}

			return result;
		}
	}

	/**
	 * @param element the used page
	 * @return the last changed date
	 */
	private long getLastChangeDate(final Page element) {
		// Takes the newest of the page, its template, each body, and each direct section with its
		// template. For a section reference it also takes the referenced section. A
		// ReferenceNotFoundException skips the rest of that section but keeps the values already
		// merged.
		long result = Math.max(element.getRevision().getCommitOrCreationTime(), element.getTemplate().getRevision().getCommitOrCreationTime());
		for (final Body body : element.getChildren(Body.class)) {
			result = Math.max(result, body.getRevision().getCommitOrCreationTime());
			for (final Section<?> child : body.getChildren(Section.class)) {
				try {
					result = Math.max(result, child.getRevision().getCommitOrCreationTime());
					result = Math.max(result, child.getTemplate().getRevision().getCommitOrCreationTime());
					if (child.isReference()) {
						final Section<?> reference = ((SectionReference) child).getReference();
						result = Math.max(result, reference.getRevision().getCommitOrCreationTime());
					}
				} catch (ReferenceNotFoundException e) {
					// continue search
				}
			}
		}

		return result;
	}

	/**
	 * Returns the revision and metadata of a medium after checking that the user may read it.
	 * Parsed files report size 0 and a revision-based checksum instead of the file size and CRC.
	 */
	@Override
	public MediaInfo getMediaInfo(long userId, PreviewPathModel.MediaParameter params) throws IOException {
		UserService userService = getUserService(params.getProjectId(), params.getRevisionId());
		User user = userService.getConnection().getService(AdminService.class).getUserStorage().getUserByID(userId);
		if (user == null) {
			throw new IllegalStateException("invalid user id " + userId);
		}

		Project project = userService.getProject();
		// sync is requested only for the current revision (-1), after the service and user were
		// already fetched.
		if(params.getRevisionId() == -1) {
			sync();
		}

		final Media media = getMediaNodeById(userService, params.isRelease(), params.getNodeId());
		if(media == null) {
			throw new IllegalArgumentException("requested medium not found, medium-id=" + params.getNodeId() + ", release=" + params.isRelease() + ", revision=" + params.getRevisionId() + ", project '" + project.getName() + "' (id=" + project.getId() + ')');
		}

		// With permissions on, a user in no project group is judged by the everyone group's read
		// right on the medium, and a project without an everyone group denies access. A user with
		// groups is judged by their own read permission.
		if(project.checkPermissions()) {
			List<Group> groups = project.getGroups(user);
			if (groups.isEmpty()) {
				Group everyoneGroup = getEveryoneGroup(project);
				if (everyoneGroup == null || !media.getPermission(everyoneGroup).isAllowed(Permission.CAN_READ)) {
					throw new SecurityException("read access not granted to medium=" + AccessImplUtil.getElementLogString(media, true) + " for user '" + user.getName() + '\'');
				}
			} else if (!media.getPermission(user).isAllowed(Permission.CAN_READ)) {
				throw new SecurityException("read access not granted to medium=" + AccessImplUtil.getElementLogString(media, true) + " for user '" + user.getName() + '\'');
			}
		}

		final Language lang;
		// Language-independent media pass null as the language to getMediaContent and getFile.
		if(media.isLanguageDependent()) {
			lang = getLanguageByAbbreviation(project, params.getLanguageAbbreviation());
		} else {
			lang = null;
		}

		final boolean secure = isSecure(project, media);

		// Pictures are handled with a resolution. Everything else is handled as a
		// file.
		if(media.getType() == Media.PICTURE) {
			// The resolution is matched by UID, and the returned picture metadata belongs to that
			// resolution.
			final Resolution res = getResolutionByName(project, params.getResolutionName());
			final Picture picture = (Picture) media.getMediaContent(lang);
			return new MediaInfo(media.getRevision(), picture.getPictureMetaData(res), secure, false);
		} else {
			final de.galbevo.firstspirit.access.store.mediastore.File file = media.getFile(lang);
			final MimeType mimeType = file.getMimeType();

			// Parsed files report size 0 and a final flag of true. Their checksum field holds the
			// id of the newest revision among the medium, the project properties and the
			// properties template. Without a properties template, the file CRC is used instead.
			if(media.getParseFile()) {
				ProjectProperties projectPropertyPage =
						((GlobalStoreRoot) userService.getStore(Store.Type.GLOBALSTORE, false)).getProjectProperties();
				if(projectPropertyPage != null && projectPropertyPage.isTemplateDefined()) {
					// For example, with the medium committed at 300, the properties at 200 and
					// their template at 400, the template revision wins and its id becomes the
					// checksum.
					final Revision revision = latestRevision(media.getRevision(),
							(latestRevision(projectPropertyPage.getRevision(), projectPropertyPage.getTemplate().getRevision())));
					return new MediaInfo(revision,
							new MediaMetaData(0, 0, 0L, file.getExtension(), null, revision.getId(), mimeType, file.getEncoding()), secure, true);
				} else {
					return new MediaInfo(media.getRevision(),
							new MediaMetaData(0, 0, 0L, file.getExtension(), null, file.getCrc(), mimeType, file.getEncoding()), secure, true);
				}
			} else {
				return new MediaInfo(media.getRevision(),
						new MediaMetaData(0, 0, file.getSize(), file.getExtension(), null, file.getCrc(), mimeType, file.getEncoding()), secure, false);
			}
		}
	}

	/**
	 * Compares commit-or-creation times; on a tie the second argument is returned.
	 */
	private Revision latestRevision(final Revision first, final Revision second) {
		if(first.getCommitOrCreationTime() > second.getCommitOrCreationTime()) {
			return first;
		} else {
			return second;
		}
	}

	/**
	 * A medium is secure when any ancestor folder up to the root has the project's
	 * secure-media-folder UID. A null or empty UID makes every medium non-secure.
	 */
	boolean isSecure(final Project project, final Media media) {
		final String uid = project.getSecureMediaFolder();
		if(uid != null && !uid.isEmpty()) {
			IDProvider folder = media.getParent();
			while (folder != null) {
				if(folder.hasUid() && uid.equals(folder.getUid())) {
					return true;
				}
				folder = folder.getParent();
			}
		}
		return false;
	}

	/**
	 * Unlike getMediaInfo, this performs no user lookup, no permission check and no sync.
	 */
	@Override
	public InputStream getMediaData(String contextName, PreviewPathModel.MediaParameter params, boolean webedit) throws IOException {
		final long revisionId = params.getRevisionId();
		final boolean release = params.isRelease();
		final long nodeId = params.getNodeId();

		final UserService userService = getUserService(params.getProjectId(), revisionId);
		final Project project = userService.getProject();

		final Media media = getMediaNodeById(userService, release, nodeId);
		if(media == null) {
			throw new IllegalArgumentException("requested medium not found, medium-id=" + nodeId + ", release=" + release + ", revision=" + revisionId + ", project '" + project.getName() + "' (id=" + project.getId() + ')');
		}

		final Language lang;
		if(media.isLanguageDependent()) {
			lang = getLanguageByAbbreviation(project, params.getLanguageAbbreviation());
		} else {
			lang = null;
		}

		if (media.getType() == Media.PICTURE) {
			final Resolution res = getResolutionByName(project, params.getResolutionName());
			final Picture picture = (Picture) media.getMediaContent(lang);
			return picture.getInputStream(res);
		} else {
			// Parsed files are rendered by a PreviewProduction in debug mode with no node. It uses
			// the project's first template set and the medium's language, or the master language,
			// with site store variables in context. The text is then returned as UTF-8 bytes,
			// whatever encoding the file has.
			if(media.getParseFile()) {
				final de.galbevo.firstspirit.access.store.mediastore.File file = media.getFile(lang);
				final TemplateDocument doc = file.getParsedFile();
				final PreviewProduction previewProduction = new PreviewProduction(
						new File(_tmpDir,Long.toString(userService.getProject().getId())),
						userService,
						release,
						lang != null ? lang : project.getMasterLanguage(),
						project.getTemplateSets().get(0),
						null,
						contextName,
						null);
				previewProduction.init(false, false, webedit);
				previewProduction.setDebugMode(true);
				previewProduction.addSitestoreVariablesToContext(userService.getStore(Store.Type.SITESTORE, release));
				// The stored file size, cast to int, is only the initial capacity of the buffer.
				final StringWriter writer = new StringWriter((int)file.getSize());
				ParserUtil.printDocument(previewProduction, doc, writer);
				return new ByteArrayInputStream(writer.getBuffer().toString().getBytes("UTF-8"));
			} else {
				final de.galbevo.firstspirit.access.store.mediastore.File file = media.getFile(lang);
				return file.getInputStream();
			}
		}
	}

	/**
	 * Serves files from tmpDir/<projectId>/plugin. A path whose canonical form lands outside that
	 * folder, such as ../x, gets the same FileNotFoundException as a missing file.
	 */
	@Override
	public InputStream getFileData(long projectId, String path) throws IOException {
		final File baseDir = new File(_tmpDir, projectId + "/plugin").getCanonicalFile();
		final File file = new File(_tmpDir, projectId + "/plugin/" + path);
		if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
			throw new FileNotFoundException(file.getPath());
		}
		if (file.exists()) {
			// Each successful read sets the file's modification time to now; the boolean result of
			// setLastModified is ignored.
			file.setLastModified(System.currentTimeMillis()); //touch
			return new FileInputStream(file);
		} else {
			throw new FileNotFoundException(file.getPath());
		}
	}

	/**
	 * Callers treat a null result as "medium not found". An element of another type makes the cast
	 * throw ClassCastException.
	 */
	protected Media getMediaNodeById(UserService userService, boolean release, long nodeId) {
		MediaStoreRoot store = (MediaStoreRoot)userService.getStore(Store.Type.MEDIASTORE, release);
		return (Media) store.getStoreElement(nodeId);
	}

	/**
	 * @param projectId the id of the Project to get the revision
	 * @param revision the revision number
	 * @return the revision object
	 */
	private Revision getRevision(long projectId, long revision) {
		try {
			return getHost().getManager(RepositoryManager.class).getRevision(projectId, revision);
		} catch (IOException e) {
			throw new IOError(e);
		}
	}

	/**
	 * @param projectId the id of the project
	 * @param revisionId the revision id, -1 for the current state
	 * @return the get UserService object
	 */
	protected UserService getUserService(final long projectId, final long revisionId) {
		// The current revision (-1) is never cached here and goes straight to the subclass. Fixed
		// revisions are looked up, and rebuilt when missing or disconnected, under the instance
		// lock, so threads asking for the same key do not build services concurrently.
		final StoreManager storeManager = getHost().getManager(StoreManager.class);
		if(revisionId == -1) {
			return getActualUserService( storeManager, projectId);
		}
		synchronized (this) {
			final Pair<Long, Long> key = Pair.create(projectId, revisionId);
			UserService userService = _userServiceCache.get(key);
			if(userService == null || !userService.getConnection().isConnected()) {
				final Revision revision = getRevision(projectId, revisionId);
				userService = createUserService(projectId, revision);
				_userServiceCache.set(key, userService);
				// The old connection for the key is closed only when it differs from the new one
				// and was still registered. If close() already removed it, remove returns false
				// and it is not closed a second time.
				final Object old = _connections.put(key, userService.getConnection());
				if (old != null && old != userService.getConnection() && _closeables.remove(old)) {
					IoUtil.safeClose((Closeable) old);
				}
			}
			return userService;
		}
	}

	abstract protected UserService getActualUserService( final StoreManager storeManager, final long projectId);

	/**
	 * Method to get the StoreElement by the id and type of store.
	 * @param userService the UserService object to get the matching store.
	 * @param release boolean true if the store is in release
	 * @param siteStore boolean true if it is the siteStore
	 * @param nodeId the id of the used StoreElement
	 * @return the matching StoreElement
	 */
	private static StoreElement getNodeById(final UserService userService, final boolean release, final boolean siteStore, final long nodeId) {
		// Missing nodes become an IllegalStateException wrapping an ElementNotFoundException that
		// carries the project id, store type, node id and release flag.
		final Store.Type storeType = siteStore ? Store.Type.SITESTORE : Store.Type.PAGESTORE;
		StoreElement storeElement = userService.getStore(storeType, release).getStoreElement(nodeId);
		if (storeElement == null) {
			final Revision revision = userService.getRevision();
			final Project project = userService.getProject();
			final String message = "Requested page id=" + nodeId + " ," +
					"revision " + revision + "" +
					", project=" + project.getName() + " (id=" + project.getId() + ")" +
					" not found in " + (release ? "release store" : "current store");
			throw new IllegalStateException(new ElementNotFoundException(project.getId(), storeType, nodeId, release , message));
		}

		return storeElement;
	}

	/**
	 * Scans the template sets for a matching id; no match throws IllegalArgumentException.
	 */
	private TemplateSet getTemplateSetById(final Project project, final long templateSetId) {
		for (final TemplateSet templateSet : project.getTemplateSets()) {
			if (templateSet.getId() == templateSetId) {
				return templateSet;
			}
		}

		throw new IllegalArgumentException("invalid template set id " + templateSetId + " for project '" + project.getName() + "' (id=" + project.getId());
	}

	/**
	 * Matches abbreviations exactly, so case matters. A null abbreviation throws
	 * NullPointerException before any comparison.
	 */
	private Language getLanguageByAbbreviation(final Project project, final String languageAbbreviation) {
		for (final Language language : project.getLanguages()) {
			if (languageAbbreviation.equals(language.getAbbreviation())) {
				return language;
			}
		}

		throw new IllegalArgumentException("invalid language '" + languageAbbreviation + "' for project '" + project.getName() + "' (id=" + project.getId() + ')');
	}

	/**
	 * Matches the resolution UID. A null name throws NullPointerException.
	 */
	private Resolution getResolutionByName(Project project, String name) {
		for(Resolution resolution : project.getResolutions()) {
			if (name.equals(resolution.getUid())) {
				return resolution;
			}
		}

		throw new IllegalArgumentException("invalid resolution '" + name + "' for project '" + project.getName() + "' (id=" + project.getId());
	}

	/**
	 * @param projectId the id of the matching project
	 * @param revision the revision number
	 * @return a user service for the given project revision
	 * @throws IllegalStateException if the project is unknown or the connection could not be created
	 */
	protected UserService createUserService(final long projectId, final Revision revision) {
		// Opens a new connection on a dummy session labelled with the runtime class name, project
		// and revision, for example "MyManager / project 5 / revision 12". An unknown project
		// closes that connection again; otherwise it joins _closeables. Checked exceptions become
		// IllegalStateException, and runtime ones pass through unchanged.
		final ManagerProvider host = getHost();
		final ProjectDTO pDTO = host.getManager(ProjectManager.class).getProject(projectId);
		try {
			@SuppressWarnings("resource")
			final ServerConnectionImpl connection = new ServerConnectionImpl(host, host.getManager(SessionManager.class).getDummySession(pDTO, this.getClass().getSimpleName() + " / project " + projectId  + " / revision " + revision.getId()), true);
			connection.setCacheType(UserServiceImpl.CacheType.WEAK);
			final Project p = connection.getService(AdminService.class).getProjectStorage().getProject(projectId);
			if (p == null) {
				IoUtil.safeClose(connection);
				throw new IllegalStateException("unknown project id=" + projectId);
			}
			_closeables.add(connection);
			return p.getUserService(revision);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @see Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		// Closes every registered connection and then empties the queue, so getUserService finds
		// nothing left to close for old entries.
		IoUtil.safeClose(_closeables);
		_closeables.clear();
	}

	/**
	 * @return the closeables size
	 */
	int getCloseablesCount() {
		// Number of connections still registered for closing.
		return _closeables.size();
	}

	/**
	 * Returns the everyone group of the given project.
	 * @param project the used Project
	 * @return the everyone group, or null if there is none
	 */
	private static Group getEveryoneGroup(final Project project) {
		// Returns the first group flagged as everyone, or null if the project has none.
		final List<Group> groups = project.getGroups();
		for (final Group group : groups) {
			if (group.isEveryone()) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Returns the encoding to be used for preview files
	 * @param language Current language of the preview
	 * @return HTML encoding of the given language or the platform default encoding
	 */
	private static String getEncoding(final Language language) {
		if (language.getHTMLEncoding() != null) {
			return language.getHTMLEncoding();
		}
		// Falls back to the file.encoding system property, the JVM's default encoding.
		return System.getProperty("file.encoding");
	}

	/**
	 * Counts '\n' characters and stops passing text on once _maxLineCount newlines have been
	 * written. The newline that reaches the limit is still written.
	 */
	private static class LimitedOutputStreamWriter extends OutputStreamWriter {
		private final int _maxLineCount;
		private int _lineCount;

		LimitedOutputStreamWriter(final OutputStream out, final String charsetName, int maxLineCount) throws UnsupportedEncodingException {
			super(out, charsetName);
			_maxLineCount = maxLineCount;
		}

		public boolean isTruncated() {
			// True once the limit is reached. A limit of 0, from maxLines=1, counts as truncated
			// from the start.
			return _lineCount >= _maxLineCount;
		}

		@Override
		public void write(final int c) throws IOException {
			if (_lineCount < _maxLineCount) {
				super.write(c);
				if (c == '\n') {
					++_lineCount;
				}
			}
		}

		@Override
		public void write(final char[] cbuf) throws IOException {
			if (_lineCount < _maxLineCount) {
				// Stops right after the newline that reaches the limit and drops the rest of the
				// array.
				for (final char c : cbuf) {
					super.write(c);
					if (c == '\n') {
						++_lineCount;
						if (_lineCount >= _maxLineCount) {
							return;
						}
					}
				}
			}
		}

		@Override
		public void write(final char[] cbuf, final int off, final int len) throws IOException {
			if (_lineCount < _maxLineCount) {
				// Same rule as the whole-array variant, applied only to cbuf[off] through cbuf[off
				// + len - 1].
				for (int i = off; i < off + len; ++i) {
					final char c = cbuf[i];
					super.write(c);
					if (c == '\n') {
						++_lineCount;
						if (_lineCount >= _maxLineCount) {
							return;
						}
					}
				}
			}
		}

		@Override
		public void write(final String str, final int off, final int len) throws IOException {
			// Empty writes are ignored. A single character goes through write(int); longer ranges
			// are copied to an array and sent through write(char[], int, int) with the same off
			// and len.
			if (len > 0 && _lineCount < _maxLineCount) {
				if (len == 1) {
					write(str.charAt(off));
				} else {
					write(str.toCharArray(), off, len);
				}
			}
		}
	}

	/**
	 * A null element counts as readable, so a reference without a page is not denied. A page
	 * reference also needs its page to be readable. Pages and bodies need every referenced section
	 * to be readable, where unresolvable references are skipped and no references at all means
	 * true.
	 */
	protected static boolean canRead(final IDProvider element, final User user) {

		if(element == null) {
			return true;
		}
		if(!element.getPermission(user).canRead()) {
			return false;
		}
		if(element instanceof PageRef) {
			PageRef pageRef = (PageRef) element;
			if(!canRead(pageRef.getPage(),user)) {
				return false;
			}
		}
		if(element instanceof Page || element instanceof Body) {
			Listable<SectionReference> children = element.getChildren(SectionReference.class, true);
			return children.toList().stream()
					.allMatch(sectionReference ->
							{
								try {
									return sectionReference.getReference().getPermission(user).canRead();
								} catch (ReferenceNotFoundException e) {
									return true;
								}
							});
		}
		return true;
	}
}
