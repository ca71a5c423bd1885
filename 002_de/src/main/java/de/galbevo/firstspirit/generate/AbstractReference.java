package de.galbevo.firstspirit.generate;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation of logical links to certain nodes of the ContentStore that can be rendered
 * into templates.
 *
 * @param <T> the target of this reference
 */
public abstract class AbstractReference<T extends IDProvider>
{
	/**
	 * Read-only view of the constructor's map, so neither this class nor subclasses can change it;
	 * the caller's map may still change underneath it.
	 */
	protected final Map<String, Object> _params;
	protected final T _node;
	protected final AbstractGenerationContext _gc;

	/** The URL gets cached after the first time its needed. */
	private String _url;


	/**
	 * Constructor for creating link.
	 *
	 * @param target the target of this link
	 * @param params the parameters used for the creation of the link.
	 */
	protected AbstractReference(final AbstractGenerationContext gc, final T target, final Map<String, Object> params)
	{
		// Only an assertion: with assertions disabled a null target is accepted and fails later on
		// first use of _node.
		assert target != null;
		_params = Collections.unmodifiableMap(params);
		_node = target;
		_gc = gc;
	}

	/**
	 * @return the parameters used for URL construction by this reference; this is never <code>null</code>.
	 */
	protected Map<String, Object> getParams()
	{
		return _params;
	}

	/**
	 * @return the referenced node.
	 */
	@ApiDoc(comment = "Same as 'getUrl()'.", since = "4.2.34")
	public final T getNode()
	{
		return _node;
	}

	/**
	 * @return This represents an alternative to {@link #getUrl()} for cases
	 * where the Qualified Link to a page is not needed but rather its ID.
	 */
	@ApiDoc(comment = "Same as 'getNode().getId()'.", since = "4.2.34")
	public Long getId()
	{
		return _node.getId();
	}

	public final Project getProject()
	{
		return _node.getProject();
	}

	/**
	 * The first result is kept for the life of this reference, so changes to the node after that
	 * are not reflected; two threads may both compute it.
	 */
	public String getUrl() throws IOException
	{
		return _url == null ? (_url = _getUrl(_params)) : _url;
	}

	/**
	 * Call-time params override stored params with the same key. Only the no-extra-params case
	 * uses the cached URL; every other call renders afresh.
	 */
	public String getUrl(Map<String, Object> params) throws IOException
	{
		if (params.size() == 0)
			return getUrl();
		if (_params.size() == 0)
			return _getUrl(params);
		HashMap<String, Object> combinedParams = new HashMap<String, Object>(_params);
		combinedParams.putAll(params);
		return _getUrl(combinedParams);
	}

	/**
	 * Text after the last '/', e.g. "/a/b/page.html" gives "page.html"; a URL without '/' is
	 * returned whole.
	 */
	public String getFilename() throws IOException
	{
		final String url = getUrl();
		return url.substring(url.lastIndexOf('/') + 1);
	}

	protected abstract String _getUrl(Map<String, Object> params) throws IOException;

	/**
	 * @return the file extension
	 * @throws IOException if an I/O error occurs
	 */
	@ApiDoc(comment = "Same as 'getNode().getId()'.", since = "4.2.34")
	public abstract String getExtension() throws IOException;
}
