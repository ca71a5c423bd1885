/*
 * Acts as the url creator during generation, wrapping the url creator that DbInlineUtil.config
 * stored in the schedule context. Filenames for content producers are rewritten into "#db/" paths,
 * which DbFileHandleFactory turns into database-backed handles. Every other url and filename
 * request goes to the delegate unchanged. When attached to a SiteProduction it also listens for
 * media references and, on remote connections, records them in the shared set that config placed
 * in the schedule context. The delegate and media set are only fetched in init, so init must run
 * before the other calls.
 */
package de.galbevo.firstspirit.generate.inline;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreator;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.generate.SiteProduction;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * Url creator that maps content producer files to database paths and
 * delegates all other requests to the configured url creator.
 * 
 */
public class DbUrlCreator implements UrlCreator, SiteProduction.MediaReferencedListener {

	/**
	 * Must match the prefix DbFileHandleFactory checks for, since paths produced here are
	 * recognized there by it.
	 */
	static final String PATH_PREFIX = "#db/";

	private UrlCreator _urlCreator;
	private Set<RemoteMediaKey> _remoteMedia;
	private GenerationContext _gc;
	/**
	 * Holds a prefix set before init, so init can pass it on to the delegate once that exists.
	 */
	private String _urlPrefix;



	/*
	 * access
	 */



	/**
	 * Returns the set of referenced media keys.
	 * 
	 * @return the media key set
	 */
	public Set<RemoteMediaKey> getRemoteMedia() {
		// A read-only view of the shared set; other holders of the set can still add to it.
		return Collections.unmodifiableSet(_remoteMedia);
	}



	/*
	 * interface UrlCreator
	 */



	@Override
	public void init(final GenerationContext gc) {
		_gc = gc;
		if (_gc instanceof SiteProduction)
			((SiteProduction) _gc).addMediaReferencedListener(this);
		final ScheduleContext sc = _gc.getScheduleContext();
		_urlCreator = (UrlCreator) sc.getProperty(DbInlineUtil.DELEGATE_URLCREATOR);
		if (_urlCreator == null)
			throw new IllegalStateException("url creator not found");
		_remoteMedia = (Set<RemoteMediaKey>) sc.getProperty(DbInlineUtil.REMOTE_MEDIA_SET);
		// The delegate is initialized before the stored prefix is replayed, so the prefix reaches
		// an initialized creator.
		_urlCreator.init(_gc);
		if (_urlPrefix != null)
			setUrlPrefix(_urlPrefix);
	}

	/**
	 * Duplicate references collapse into one entry because RemoteMediaKey equality is by project
	 * id and media id.
	 */
	public void mediaReferenced(final Media media, final Language lang, final Resolution res) {
		final Project project = media.getProject();
		// Media are recorded only when the connection is remote.
		if (_gc.getUserService().getConnection().isRemote())
			_remoteMedia.add(new RemoteMediaKey(project, media));
	}

	@Override
	public String getUrlPrefix() {
		return _urlCreator.getUrlPrefix();
	}

	@Override
	public void setUrlPrefix(final String value) {
		_urlPrefix = value;
		if (_urlCreator != null)
			_urlCreator.setUrlPrefix(value);
	}

	public String getFilename(final ContentProducer node, final TemplateSet ts, final Language lang, final String filename) {
		// With uid home, template set html, language EN and filename 42 this returns
		// "#db/home/html/EN/42". An empty filename gives "#db/home/html/EN", which DbFileHandle
		// reads as content id 0. A non-empty filename must be a single number, or DbFileHandle
		// rejects the path.
		return PATH_PREFIX + node.getUid() + '/' + ts.getUid() + '/' + lang.getAbbreviation() + (filename.length() > 0 ? '/' + filename : "");
	}

	@Override
	public String getUrl(final ContentProducer node, final Language lang, final TemplateSet ts, final PageParams param, final int type) {
		return _urlCreator.getUrl(node, lang, ts, param, type);
	}

	@Override
	public String getUrl(final Media media, final Language lang, final Resolution res, final int type) throws IOException {
		return _urlCreator.getUrl(media, lang, res, type);
	}

	@Override
	public String getFilename(final Media media, final Language lang, final Resolution res) throws IOException {
		return _urlCreator.getFilename(media, lang, res);
	}

	@Override
	public String getUrl(final String part1, final String part2, final String part3, final Language lang, final int type) {
		return _urlCreator.getUrl(part1, part2, part3, lang, type);
	}

	@Override
	public String getFilename(final String part1, final String part2, final String part3, final Language lang) {
		return _urlCreator.getFilename(part1, part2, part3, lang);
	}

	@Override
	public void cleanUp() {
		_urlCreator.cleanUp();
	}



	/*
	 * static nested classes
	 */



	/**
	 * Key for remote media set.
	 *
	 */
	public final static class RemoteMediaKey implements Serializable {

		private static final long serialVersionUID = 0L;

		final long _projectId;
		final long _nodeId;

		/**
		 * Creates a RemoteMediaKey.
		 * 
		 * @param project the project
		 * 
		 * @param media the media
		 */
		public RemoteMediaKey(final Project project, final Media media) {
			_projectId = project.getId();
			_nodeId = media.getId();
		}

		/**
		 * Returns the project ID.
		 * 
		 * @return the project ID
		 */
		public long getProjectId() {
			return _projectId;
		}

		/**
		 * Returns the media ID.
		 * 
		 * @return the media ID
		 */
		public long getNodeId() {
			return _nodeId;
		}

		@Override
		public boolean equals(final Object o) {
			return o == this || !(o == null || o.getClass() != getClass()) && equals((RemoteMediaKey) o);
		}

		private boolean equals(final RemoteMediaKey o) {
			return _nodeId == o._nodeId
				&& _projectId == o._projectId;
		}

		@Override
		public int hashCode() {
			// Consistent with equals; the ids are truncated to int and summed, so project 3 with
			// media 7 and project 7 with media 3 share hash 10 while staying unequal.
			return (int) _nodeId + (int) _projectId;
		}

	}

}
