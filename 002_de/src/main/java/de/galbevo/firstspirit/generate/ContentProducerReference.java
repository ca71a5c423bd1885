/*
 * Turns a reference to a page, page reference or other content producer into a URL for the current
 * generation run. Language, template set, link mode and page parameters are resolved from the
 * stored params, merged with any passed per call. Remote targets can be linked through a named
 * remote project configuration. A reference built with fixed PageParams uses them for every URL,
 * while one built from a params map derives them from the target's multi-page parameters.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UrlCreatorProvider;
import de.galbevo.firstspirit.access.link.Reference;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class ContentProducerReference extends AbstractReference<ContentProducer> implements Reference<ContentProducer>
{
	/**
	 * Null when built from a params map, in which case page parameters are computed for each URL.
	 */
	private final PageParams _pageParams;

	public ContentProducerReference(final AbstractGenerationContext gc, final ContentProducer target, final Map<String, Object> params)
	{
		super(gc, target, params);
		_pageParams = null;
	}

	public ContentProducerReference(final AbstractGenerationContext gc, final ContentProducer target, final PageParams pageParams)
	{
		super(gc, target, Collections.<String, Object>emptyMap());
		_pageParams = pageParams;
	}

	@Override
	protected String _getUrl(final Map<String, Object> params)
	{
		final Language language = GenerateUtil.getLanguage(_gc, _node.getProject(), params);
		final TemplateSet templateSet = GenerateUtil.getTemplateSet(_gc, params);
		final ContentProducer target = _node;
		// A target counts as remote when the store reports it as remote or when it lives in
		// another project than the one being generated.
		final boolean remoteRef = StoreElements.isRemote(target) || !_gc.getProject().equals(target.getProject());
		// Remote targets and projects set to absolute links pass true as the default to
		// GenerateUtil.getAbs, which also consults params.
		final int mode = GenerateUtil.getAbs(params, remoteRef ||
		                                             _gc.getProject().generateAbsoluteLinks());
		UrlCreatorProvider urlCreatorProvider = _gc.getUrlCreatorProvider();

		// The URL creator is switched only when a remote entry is given; an unknown configuration
		// name logs an error and yields an empty URL, which getUrl() caches like any other result
		// because it is not null.
		if (remoteRef && params.get("remote") != null)
		{
			final String remote = Objects.toStringOrNull(params.get("remote"));
			final RemoteProjectConfiguration remoteProjectConfiguration =
					_gc.getProject().getRemoteProjectConfiguration(remote);
			if (remoteProjectConfiguration == null)
			{
				_gc.logError("invalid remote project configuration '" + remote + '\'');
				return "";
			}
			urlCreatorProvider = urlCreatorProvider.getUrlCreatorProvider(remoteProjectConfiguration);
		}

		final PageParams pageParams = getPageParams(language, templateSet, params);

		return _node.getUrl(urlCreatorProvider, language, templateSet, pageParams, mode);
	}

	@Override
	public ContentProducer getTarget()
	{
		return _node;
	}

	@Override
	public String getExtension()
	{
		return _node.getExtension(GenerateUtil.getTemplateSet(_gc, getParams()));
	}

	public Page getPage()
	{
		if (_node instanceof Page)
			return (Page) _node;

		if (_node instanceof PageRef)
			return ((PageRef) _node).getPage();

		// Nodes other than Page and PageRef yield null after the error is logged.
		_gc.logError("target type does not provide a page: " + _node + ", " + _node.getClass());
		return null;
	}

	private PageParams getPageParams(final Language language, final TemplateSet templateSet,
	                                 final Map<String, Object> params)
	{
		// Without fixed PageParams, the target's multi-page params for this language and template
		// set pick the PageParams matching the given params map.
		if (_pageParams == null)
			return _node.getMultiPageParams(language, templateSet).getPageParams(params);

		return _pageParams;
	}

	/**
	 * @return same as <code>getUrl()</code>.
	 * @since 4.2.34
	 */
	@ApiDoc(comment = "Same as 'getUrl()'.", since = "4.2.34")
	public String getStartNodeUrl() throws IOException
	{
		return getUrl();
	}

	/**
	 * @param params dynamic parameters to be used in the creation of the URL
	 * @return same as <code>getUrl(Map)</code>.
	 * @since 4.2.34
	 */
	@ApiDoc(comment = "Same as 'getUrl(Map)'.", since = "4.2.34")
	public String getStartNodeUrl(Map<String, Object> params) throws IOException
	{
		return getUrl(params);
	}

	/**
	 * @return same as <code>getNode()</code>.
	 * @since 4.2.34
	 */
	@ApiDoc(comment = "Same as 'getNode()'.", since = "4.2.34")
	public ContentProducer getStartNode()
	{
		return _node;
	}

	/**
	 * @return same as <code>getId()</code>.
	 * @since 4.2.34
	 */
	@ApiDoc(comment = "Same as 'getId()'.", since = "4.2.34")
	public Long getStartNodeId()
	{
		return _node.getLongID();
	}
}
