package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.LogListener;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.generate.UrlFactory;
import de.galbevo.or.schema.Identifier;

import java.util.Map;

/**
 * Specialist agent for rendering operations.
 */
public interface RenderingAgent {
	/**
	 * Specialist type used to request this agent.
	 */
	final SpecialistType<RenderingAgent> TYPE = new SpecialistType<RenderingAgent>() {};

	/**
	 * Creates a new renderer object for the specified target element.
	 *
	 * @param element the target element for the rendering process
	 * @return The created renderer
	 */
	Renderer createRenderer(IDProvider element);

	/**
	 * Creates a new renderer without a target element.
	 *
	 * @param source the source code, which needs to contain a template
	 * @return The created renderer
	 * @throws de.galbevo.firstspirit.access.template.ParsingError if source parsing failed.
	 */
	RendererWithoutLinkRoot createRenderer(String source) throws ParsingError;

	/**
	 * A listener, which is informed of every media linkage during a render process.
	 */
	interface MediaLinkListener {
		/**
		 * Indicates the linkage of a specified media.
		 *
		 * @param media    the linked media
		 * @param language the language in which the link was requested
		 * @param original the resolution of the original, which was used by the markup
		 */
		void mediaLinked(Media media, Language language, Resolution original);
	}

	/**
	 * Selects how a renderer processes templates; preview(), webedit() and strict() are shortcuts
	 * for three of these modes.
	 */
	public enum RenderMode { PREVIEW, WEBEDIT, DEFAULT, STRICT };

	/**
	 * Holds the result of a render operation and information about it.
	 */
	public interface RenderResult {
		/**
		 * The rendered output.
		 */
		String getContent();
		/**
		 * The log written while rendering.
		 */
		String getLog();
		/**
		 * Number of warnings raised while rendering.
		 */
		int getWarningCount();
		/**
		 * Number of errors raised while rendering.
		 */
		int getErrorCount();
	}

	/**
	 * Returned for renderers created from plain source, which need a page reference or media as
	 * link root before they can render.
	 */
	public interface RendererWithoutLinkRoot {
		Renderer linkRoot(PageRef pageRef);
		Renderer linkRoot(Media media);
	}

	/**
	 * Fluent builder: each setter returns a renderer so calls can be chained, ending with render()
	 * or getResult().
	 */
	public interface Renderer {
		Renderer language(Language lang);
		Renderer language(String lang);

		Renderer templateSet(TemplateSet templateSet);
		Renderer templateSet(String templateSet);

		Renderer context(SiteStoreFolder ssf);
		Renderer context(PageRef pageRef);
		Renderer additionalContext(Map<String, ?> map);
		Renderer additionalContext(String key, Object value);

		Renderer preview();
		Renderer webedit();
		Renderer strict();
		Renderer mode(RenderMode mode);

		Renderer urlFactory(UrlFactory urlFactory);
		Renderer urlFactory(String name);
		Renderer urlFactorySettings(Map<String, String> settings);

		Renderer urlPrefix(String urlPrefix);

		Renderer logListener(LogListener logListener);
		Renderer redirectTemplateLogToDefaultLog();
		Renderer mediaLinkListener(MediaLinkListener listener);

		Renderer dataset(Dataset dataset);
		Renderer datasetIdentifier(Identifier id);

		/**
		 * Selects which page of a multi-page output is rendered.
		 */
		Renderer pageIndex(int pageIndex);

		Renderer evaluateProjectProperties(boolean evaluatePersonalizedProperties);
		Renderer skipProjectProperties();

		/**
		 * Performs the rendering and returns only the content.
		 */
		String render();
		/**
		 * Returns content together with log and warning and error counts.
		 */
		RenderResult getResult();
	}
}
