/*
 * Declares the state and services available while output is generated: language, template set, the
 * current node and page, page index, contexts by name, URL creation, file handles and media
 * tracking. It joins GenerationScriptContext and Evaluator in one type and adds mutable flags for
 * debug, HTML, editor-id and rule-evaluation modes that implementations hold between calls.
 * Resources registered with addCloseable go with a close method, so callers open a context,
 * generate, then close it.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.generate.functions.json.JsonSettings;
import de.galbevo.firstspirit.io.FileHandle;

import java.awt.Font;
import java.io.Closeable;
import java.io.IOException;
import java.util.Date;

/**
 * Several methods below redeclare members inherited from these two interfaces without changing
 * their signatures.
 */
public interface GenerationContext
		extends GenerationScriptContext, Evaluator {
	
	/**
	 * Name under which this context is exposed to template code as a variable.
	 */
	public static final String CONTEXT_VARIABLE_NAME = "#global";

	@Override
	public UserService getUserService();
	
	public de.galbevo.firstspirit.generate.UrlCreator getUrlCreator();
	
	public UrlCreatorProvider getUrlCreatorProvider();
	
	@Override
	public boolean isRelease();
	
	@Override
	public Language getLanguage(); 
	
	/**
	 * Getter and setter pair for a flag choosing the master language instead of the current
	 * language for data.
	 */
	public boolean getUseMasterLanguageForData();
	
	public void setUseMasterLanguageForData(boolean useMasterLanguageForData);
	
	@Override
	public TemplateSet getTemplateSet();
	
	/**
	 * The content producer being generated, returned separately from the navigation context below.
	 */
	ContentProducer getNode();
	
	IDProvider getNavigationContext();

	/**
	 * The settings of json output (see the <code>$CMS_VALUE(json(...))$</code> function).
	 */
	JsonSettings getJson();
	
	@ApiDoc(comment = "The actual page index (for multi-pages e.g. for content-store based pages)", since = "4.0.0")
	int getPageIndex();
	
	@Override
	boolean isPreview();
	
	Evaluator getEvaluator();
	
	/**
	 * The flag selects whether the returned replacer also escapes non-printing characters.
	 */
	CharacterReplacer getCharacterReplacer(boolean escapeNonprintingCharacters);
	
	/**
	 * Adds the data of the given provider to this context.
	 */
	void addDataToContext(DataProvider dataProvider);
	
	Page getPage();
	
	/**
	 * Paired with getPage; replaces the page the context currently refers to.
	 */
	void setPage(Page page);
	
	

	
	@ApiDoc(comment = "get file encoding (shortcut for \"getLanguage().getEncoding()\"), returns e.g. \"UTF-8\"", since = "4.0")
	String getEncoding();
	
	Font getFont(String transparent);
	
	@Override
	String getTopStackElement();

	@ApiDoc(comment = "get the page context (if set)", since = "4.0")
	public Context getPageContext();
	
	@ApiDoc(comment = "get a context by its name (e.g. \"PAGE\", \"SECTION\")", since = "4.0")
	public Context getContext(String name);
	
	boolean getDeleteDirectory();
	
	/**
	 * Closeables registered here belong to the context, and close declares IOException for
	 * failures while releasing them.
	 */
	void addCloseable(Closeable closeable);
	
	void close() throws IOException;
	
	String getBasePath();
	
	@ApiDoc(comment = "toggle debug mode - if switched on, error logging is more verbose", since = "4.0.0")
	public void setDebugMode(boolean debugMode);
	
	@ApiDoc(comment = "get debug mode - if switched on, error logging is more verbose", since = "4.0.0")
	public boolean getDebugMode();
	
	@ApiDoc(comment = "toggle html mode - if switched off, template inspection will be disabled", since = "5.1.304")
	public void setHtmlMode(boolean htmlMode);
	
	@ApiDoc(comment = "get html mode - if switched off, template inspection will be disabled", since = "5.1.304")
	public boolean isHtmlMode();

	@ApiDoc(comment = "toggle forced editorId generation - if switched off, the editorIds will only be generated in a preview environment", since = "5.2.13")
	public void setForceEditorIds(final boolean forceEditorIds);

	@ApiDoc(comment = "get state of forced editorIds - if switched off, the editorIds will only be generated in a preview environment", since = "5.2.13")
	public boolean isForceEditorIds();
	@ApiDoc(comment = "toggle rules evaluation for editorIds - if switched off, the rules will not be evaluated for editorIds", since = "5.2.180905")
	public void setPreviewRulesEvaluation(final boolean previewRulesEvaluation);

	@ApiDoc(comment = "get state of rules evaluation for editorIds - if switched off, the rules will not be evaluated for editorIds", since = "5.2.180905")
	public boolean isPreviewRulesEvaluation();

	/**
	 * Declares IOException for recording that a medium was referenced in a given language and
	 * resolution.
	 */
	public void mediaReferenced(Media media, Language language, Resolution resolution) throws IOException;

	/**
	 * Resolves a path to a FileHandle and declares IOException for access failures.
	 */
	public FileHandle getFileHandle(String path) throws IOException;
	
	/**
	 * Maps a page to its language-specific counterpart for the current generation.
	 */
	Page getLanguageSpecificPage(Page page);

	@ApiDoc(comment = "start time of generate process", since = "4.1")
	Date getStartTime();


    /**
     * Marked deprecated; no replacement is declared here.
     */
    @Deprecated
	boolean showWebeditButtons();

	@ApiDoc(comment = "Get the actual schedule context - delivers 'null' in preview", since = "4.1.42")
	public ScheduleContext getScheduleContext();
	
	@ApiDoc(comment = "Get the page params of the page which is generated", since = "5.0.3")
	public PageParams getPageParams();
	
	@ApiDoc(comment = "Get the first dataset if this page is a content page", since = "5.0.11")
	public Dataset getDataset();
	
}
