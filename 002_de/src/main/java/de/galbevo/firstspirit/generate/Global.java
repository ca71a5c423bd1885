/*
 * Static functions that generation templates call to read and print content while pages are
 * generated. Apart from printDataset, the public methods take the running Evaluator as their first
 * argument, and most cast it to AbstractGenerationContext through getGenerationContext, so the
 * evaluator must be a generation context. Lookups read the context's current page, section, node,
 * language, template set and preview or release flags. Print functions either hand content to the
 * context's print methods and ElementRenderer, or briefly push a template context, swap the output
 * writer or replace the current page, and restore it in a finally block.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.event.NotifyingList;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;
import de.galbevo.firstspirit.access.editor.DatasetEditorValue;
import de.galbevo.firstspirit.access.editor.JalneViaValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.MappingMediumImpl;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.link.Reference;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.template.Context;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.agency.ClientUrlAgent;
import de.galbevo.firstspirit.agency.ClientUrlAgent.ClientType;
import de.galbevo.firstspirit.agency.ClientUrlAgent.ClientUrlBuilder;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.IndexAccessor;
import de.galbevo.firstspirit.common.FsResource;
import de.galbevo.firstspirit.common.FsResourceImpl;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.generate.docgroup.ElementWrapper;
import de.galbevo.firstspirit.generate.docgroup.RootWrapper;
import de.galbevo.firstspirit.generate.functions.Dictionary;
import de.galbevo.firstspirit.parser.Lambda;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.eval.CollectionEnhancer;
import de.galbevo.firstspirit.parser.eval.ListEnhancer;
import de.galbevo.firstspirit.parser.eval.Undefined;
import de.galbevo.firstspirit.parser.impl.functions.HeaderValueImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.sitestore.PageRefFolderImpl;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import static de.galbevo.firstspirit.generate.AbstractGenerationContext.CONTEXT_FS_CATALOG;
import static de.galbevo.firstspirit.generate.AbstractGenerationContext.CONTEXT_GCA;
import static de.galbevo.firstspirit.generate.AbstractGenerationContext.CONTEXT_SECTION_LIST;

/**
 * Pure function library: it holds no state of its own, and all shared state lives in the
 * generation context reached through the evaluator.
 */
@SuppressWarnings({"checkstyle:JavadocType"})
public final class Global {

	// The private constructor blocks instances, because only the static methods are used.
	private Global() {
	}

	@ApiDoc(
		comment = "the actual system time",
		since = "4.0.0"
	)
	public static Date now(final Evaluator e, final AbstractGenerationContext gc) {
		return new Date();
	}

	@ApiDoc(
		comment = "the actual node",
		since = "4.0.0"
	)
	public static StoreElement node(final Evaluator e, final AbstractGenerationContext gc) {
		// A null node means no node is being generated. The current page is then returned, so
		// templates still get a store element.
		final ContentProducer node = gc.getNode();

		return node != null ? node : gc.getPage();
	}

	@ApiDoc(
		comment = "the actual page (page store)",
		since = "4.0.0"
	)
	public static Page page(final Evaluator e, final AbstractGenerationContext gc) {
		return gc.getPage();
	}

	@ApiDoc(
		comment = "the actual section which is generated (maybe empty)",
		since = "4.0.0"
	)
	public static Section section(final Evaluator e, final AbstractGenerationContext gc) {
		return gc.getSection();
	}

	@ApiDoc(
		comment = "get a section by name (maybe empty)",
		since = "4.0.0"
	)
	public static Section section(final Evaluator e, final Page page, final String name) {
		// Gives the first section of the page whose name matches exactly, or null when no section
		// matches.
		return getSectionByName(page, name);
	}

	@ApiDoc(
		comment = "get a section of the referenced page by name (maybe empty)",
		since = "4.0.0"
	)
	public static Section section(final Evaluator e, final PageRef page, final String name) {
		// Searches the page that the page reference points to, not the reference itself.
		return getSectionByName(page.getPage(), name);
	}

	// Only direct Section children of the page are checked, in the page's child order. A null name
	// throws NullPointerException at name.equals, even if a section has a null name.
	private static Section getSectionByName(final Page page, final String name) {
		final Iterable<Section> sections = page.getChildren(Section.class);
		for (final Section section : sections) {
			if (name.equals(section.getName())) {
				return section;
			}
		}
		return null;
	}

	@ApiDoc(
		comment = "the actual language which is generated",
		since = "4.0.0"
	)
	public static Language language(final Evaluator e, final AbstractGenerationContext gc) {
		return gc.getLanguage();
	}

	@ApiDoc(
		comment = "the actual project which is generated",
		since = "4.0.0"
	)
	public static Project project(final Evaluator e, final AbstractGenerationContext gc) {
		// The project comes from the context's user service, not from the page being generated.
		return gc.getUserService().getProject();
	}


	@ApiDoc(
		comment = "'true' if the actual generation is a preview generation",
		since = "4.0.0"
	)
	public static boolean preview(final Evaluator e, final AbstractGenerationContext gc) {
		return gc.isPreview();
	}

	// Gives the application path prefix of the preview servlet in preview generation. Outside
	// preview it gives null.
	public static String getApplication(final Evaluator e, final AbstractGenerationContext gc) {
		return getApplication(gc, false);
	}

	// Same as getApplication, but asks for the servlet URL of the web editing client.
	public static String getWebeditApplication(final Evaluator e, final AbstractGenerationContext gc) {
		return getApplication(gc, true);
	}

	private static String getApplication(final AbstractGenerationContext gc, final boolean webEdit) {
		if (gc.isPreview()) {
			final UserService userService = gc.getGenerationContext().getUserService();
			final String previewServlet = AccessImplUtil.getPreviewServletUrl(userService, false, webEdit, false);
			// Keeps everything up to and including the second slash. "/app/preview" has its second
			// slash at index 4, so the result is "/app/". With no second slash, indexOf gives -1,
			// the end index becomes 0, and the result is an empty string.
			return previewServlet.substring(0, previewServlet.indexOf('/', 1) + 1);
		}
		return null;
	}

	@ApiDoc(
		comment = "the id of the actual node (page, section, ..)",
		since = "4.0.0"
	)
	public static Long id(final Evaluator e, final AbstractGenerationContext gc) {
		// Order of precedence: the current section's ID, then the page's ID, and only then the
		// node's ID. A null node at that last step throws NullPointerException.
		if (gc.getSection() != null) {
			return gc.getSection().getLongID();
		} else if (gc.getPage() != null) {
			return gc.getPage().getLongID();
		} else {
			return gc.getNode().getLongID();
		}
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static String version(final Evaluator e, final AbstractGenerationContext gc) {
		return VersionManager.getFullVersion();
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static String dumpcontext(final Evaluator e, final AbstractGenerationContext gc) throws IOException {
		return dumpContext(e, gc);
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static String dumpcontext(final Evaluator e, final AbstractGenerationContext gc, final String delim)
			throws IOException {
		return dumpContext(e, gc, delim);
	}

	@ApiDoc(
		comment = "",
		since = "4.1.19"
	)
	public static String dumpContext(final Evaluator e, final AbstractGenerationContext gc) throws IOException {
		// A newline is the default separator between context headers and variable lines.
		return dumpContext(e, gc, "\n");
	}

	@ApiDoc(
		comment = "",
		since = "4.1.19"
	)
	public static String dumpContext(final Evaluator e, final AbstractGenerationContext gc, final String delim)
			throws IOException {
		// The dump goes straight to the evaluator's writer. The method itself returns an empty
		// string, so using its result in a template adds no further text.
		final Writer out = e.getOut();
		// Walks from the innermost context out through each parent until the chain ends, so inner
		// variables are listed before the ones they hide.
		for (Context c = e.getContext(); c != null; c = c.getParentContext()) {
			out.write(delim);
			out.write("Context '");
			out.write(c.getName());
			out.write("':");
			out.write(delim);
			for (final String name : c.getVariableNames()) {
				// Null variable names are skipped because they cannot be written.
				if (name == null) {
					continue;
				}
				out.write(name);
				out.write("=");
				final Object value = c.getVariableValue(name);
				// Printable values are shown only as class name and identity hash, so the dump
				// does not render their contents.
				if (value instanceof Printable) {
					out.write(value.getClass().getName());
					out.write("@");
					out.write(Integer.toHexString(System.identityHashCode(value)));
				} else if (value instanceof Undefined) {
					out.write("Undefined#");
					out.write(((Undefined) value).getName());
				} else {
					out.write(String.valueOf(value));
				}
				out.write(delim);
			}
		}
		return "";
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static Long id(final Evaluator e, final IDProvider node) {
		return node.getLongID();
	}


	@ApiDoc(
		comment = "get the list of key-words (including the inherited ones)",
		since = "4.0.0"
	)
	@SuppressWarnings({"checkstyle:MagicNumber"})
	public static List<String> keywords(final Evaluator e, final PageRef pageRef) {
		// The language used is the one being generated. The page's own keywords come first in the
		// result, then those of each folder upward, and the site store root's keywords come last.
		final AbstractGenerationContext gc = getGenerationContext(e);
		final Language l = gc.getLanguage();
		final LinkedList<String> result = new LinkedList<>();
		appendKeywords(result, pageRef.getPageLangSpec(l).getKeywords());
		// Starts one level above the page reference and climbs folder by folder. The loop ends
		// only when a SiteStoreRoot is reached.
		SiteStoreFolder p = pageRef.getParentFolder();
		while (true) {
			if (p instanceof SiteStoreRoot) {
				appendKeywords(result, ((SiteStoreRoot) p).getKeyWords(l));
				break;
			} else {
				// Non-root folders are cast to PageRefFolderImpl. Passing false to
				// getFolderLangSpec can give null, and that folder then adds no keywords.
				final FolderLangSpec fls = ((PageRefFolderImpl) p).getFolderLangSpec(l, false);
				if (fls != null) {
					appendKeywords(result, fls.getKeywords());
				}
				p = p.getParentFolder();
			}
		}
		// Duplicates are kept. A keyword set on both the page and a folder appears twice, in
		// page-to-root order.
		return result;
	}

	// Splits the comma list and adds the trimmed, non-blank parts in order. "a, b,,c " adds "a",
	// "b", "c". Null or empty input adds nothing.
	private static void appendKeywords(final List<String> result, final String kw) {
		if (kw == null || kw.length() == 0) {
			return;
		} else {
			for (String s : KEYWORD_SPLITTER.split(kw)) {
				s = s.trim();
				if (s.length() > 0) {
					result.add(s);
				}
			}
		}
	}

	// Splits on commas only, so semicolons or spaces stay inside a keyword. As a static final
	// field it is set when the class loads, before any method can call appendKeywords.
	private static final Pattern KEYWORD_SPLITTER = Pattern.compile(",");

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static Object body(final Evaluator e, final PageRef page, final String bodyName) {
		// Gets the body from the referenced page. The declared return type is Object, not Body.
		return page.getPage().getBodyByName(bodyName);
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static Body body(final Evaluator e, final Page page, final String bodyName) {
		return page.getBodyByName(bodyName);
	}

	@ApiDoc(
		comment = "applies the convertion table",
		since = "3.1"
	)
	public static String convert(final Evaluator e, final CharSequence entity) {
		// Runs the text through the context's character replacer in normal mode, with false for
		// the quote flag. convert2 passes true for quote mode.
		return getGenerationContext(e).getCharacterReplacer(false).processText(entity).toString();
	}


	@ApiDoc(
		comment = "applies the convertion table in 'quote' mode",
		since = "3.1"
	)
	public static String convert2(final Evaluator e, final CharSequence entity) {
		return getGenerationContext(e).getCharacterReplacer(true).processText(entity).toString();
	}

	@ApiDoc(
		comment = "applies the specified convertion table",
		since = "4.0.53"
	)
	public static CharSequence convert(final Evaluator e, final CharSequence entity, final String conversionRule) {
		final AbstractGenerationContext gc = getGenerationContext(e);
		// The named conversion rule picks the replacer. The processed CharSequence is returned as
		// is, while the one-argument versions convert it to a String.
		return gc.getCharacterReplacer(conversionRule, false).processText(entity);
	}

	@ApiDoc(
		comment = "applies the specified convertion table in 'quote' mode",
		since = "4.0.53"
	)
	public static CharSequence convert2(final Evaluator e, final CharSequence entity, final String conversionRule) {
		final AbstractGenerationContext gc = getGenerationContext(e);
		return gc.getCharacterReplacer(conversionRule, true).processText(entity);
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static String logDebug(final Evaluator e, final AbstractGenerationContext gc, final Object message) {
		// Logs through the evaluator, turning null into "null" with String.valueOf. The empty
		// return value lets the call sit in template output without printing anything.
		e.logDebug(String.valueOf(message));
		return "";
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static String logInfo(final Evaluator e, final AbstractGenerationContext gc, final Object message) {
		e.logInfo(String.valueOf(message));
		return "";
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static String logWarning(final Evaluator e, final AbstractGenerationContext gc, final Object message) {
		e.logWarning(String.valueOf(message));
		return "";
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static String logError(final Evaluator e, final AbstractGenerationContext gc, final Object message) {
		e.logError(String.valueOf(message));
		return "";

	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final Body body) throws IOException {
		// The start time of the generation is the moment used for the lifespan check on each
		// section.
		final AbstractGenerationContext gc = getGenerationContext(e);
		final long starttime = gc.getStartTime().getTime();
		final Language lang = gc.getLanguage();
		// When forced inclusion is on, every section is printed whatever its output-inclusion flag
		// or lifespan.
		final boolean forceInclude = gc.getForceSectionInclude();
		for (final Iterator<Section> it = body.getChildren(Section.class).iterator(); it.hasNext();) {
			final Section<?> section = it.next();
			try {
				// Normally a section is printed only if it is included for the generated language
				// and its lifespan covers the generation start time.
				if (forceInclude
					|| (section.isInOutputIncluded(lang) && section.isInLifespan(starttime))) {
					// Content2Section has its own print overload on the context, so it is
					// dispatched separately from ordinary sections.
					if (section instanceof Content2Section) {
						gc.print((Content2Section) section);
					} else {
						gc.print(section);
					}
				}

			} catch (final RuntimeException e$) {
				// A runtime failure in one section is logged with its stack trace, and the loop
				// goes on with the next section instead of stopping the body.
				e.logError(e$.toString(), e$);
			}

			// Clears the current section after each section, whether it printed, was skipped or
			// failed, so later lookups such as id and section do not see a finished section.
			gc.setSection(null);
		}
	}

	/**
	 * Prints a dataset through the template set's channel of its table template, as one row of a
	 * content section.
	 */
	public static void printDataset(final AbstractGenerationContext gc, final Dataset dataset) throws IOException {
		final TableTemplate template = dataset.getTableTemplate();
		// Wraps the dataset's entity in a one-element list, so the content context behaves like a
		// content section with a single row at index 0.
		final ContentContext context = new ContentContext(gc, template, Collections.singletonList(dataset.getEntity()), 0);
		gc.pushContext(context);
		try {
			// Points the context at row 0, the dataset itself, before the template document is
			// printed.
			context.setIndex(0);
			gc.print(template.getTemplateDocument(gc.getTemplateSet()));
		} finally {
			// Pops the content context even if printing throws, so the context stack stays
			// balanced for whatever runs next.
			gc.popContext();
		}
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final Section section) throws IOException {
		getGenerationContext(e).print(section);
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final Content2Section section) throws IOException {
		getGenerationContext(e).print(section);
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final Link link) throws IOException {
		getGenerationContext(e).print(link);
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final Element element) throws IOException {
		// Renders the DOM element through ElementRenderer with a null second argument, writing to
		// the current output.
		ElementRenderer.printElement(getGenerationContext(e), null, element);
	}

	@ApiDoc(
		comment = "render a dom element to a string - EXPENSIVE",
		since = "4.0.0"
	)
	public static String renderToString(final Evaluator e, final Element element) throws IOException {
		// Output is caught by swapping in a StringWriter on the evaluator. That is why the
		// function is marked expensive: the whole element is rendered before anything is returned.
		final StringWriter writer = new StringWriter();
		final Writer oldWriter = e.getOut();
		try {
			e.setOut(writer);
			ElementRenderer.printElement(getGenerationContext(e), null, element);
		} finally {
			// The old writer is put back in finally, so an exception during rendering does not
			// leave later output going into the discarded buffer.
			e.setOut(oldWriter);
		}
		return writer.toString();
	}

	@ApiDoc(
		comment = "render a dom element to a string - EXPENSIVE",
		since = "4.0.0"
	)
	public static String renderToString(final Evaluator e, final ElementRenderer.ChildPrinter element)
			throws IOException {
		// Same writer-swapping technique as the DOM variant, but the child printer prints itself
		// with the evaluator.
		final StringWriter writer = new StringWriter();
		final Writer oldWriter = e.getOut();
		try {
			e.setOut(writer);
			element.print(e);
		} finally {
			e.setOut(oldWriter);
		}
		return writer.toString();
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final DocumentGroup documentGroup) throws IOException {
		// Document groups are printed through a RootWrapper built around the group.
		new RootWrapper(documentGroup).print(getGenerationContext(e));
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final HeaderValueImpl headerValue) throws IOException {
		// Prints the header value's "self" attribute for the generated language.
		e.print(get(e, headerValue, "self"));
	}

	@ApiDoc(
		comment = "",
		since = "4.0.0"
	)
	public static Object get(final Evaluator e, final HeaderValueImpl headerValue, final String attributeName) {
		// The header value is looked up by the abbreviation of the current language, together with
		// the attribute name.
		return headerValue.getValue(getGenerationContext(e).getLanguage().getAbbreviation(), attributeName);
	}

	@ApiDoc(
		comment = "Write areas as HTML image-map code.",
		since = "4.0"
	)
	public static void areasAsHtml(final Evaluator e, final MappingMediumImpl mediumMapping) throws IOException {
		final AbstractGenerationContext gc = getGenerationContext(e);
		mediumMapping.writeAreasAsHtml(gc);
	}

	@ApiDoc(comment = "", since = "4.0.0")
	public static String label(final Evaluator e, final ElementWrapper ew) {
		// Label and comment are taken in the language being generated.
		return ew.getLabel(getGenerationContext(e).getLanguage());
	}

	@ApiDoc(comment = "", since = "4.0.0")
	public static String comment(final Evaluator e, final ElementWrapper ew) {
		return ew.getComment(getGenerationContext(e).getLanguage());
	}

	@ApiDoc(comment = "", since = "4.0.0")
	public static Picture pic(final Evaluator e, final Media medium) {
		final AbstractGenerationContext gc = getGenerationContext(e);
		return medium.getPicture(gc.getLanguage());
	}

	@ApiDoc(comment = "description text for the current generated language", since = "4.0.0")
	public static String description(final Evaluator e, final Media medium) {
		// The medium type chooses the source: picture media read the description from the picture
		// for the language, and all other media from the file for the language.
		final AbstractGenerationContext gc = getGenerationContext(e);
		// type 1 is a picture medium
		if (medium.getType() == Media.PICTURE) {
			return medium.getPicture(gc.getLanguage()).getDescription();
		} else {
			return medium.getFile(gc.getLanguage()).getDescription();
		}
	}

	@ApiDoc(comment = "description text for the specified language key", since = "4.0.0")
	public static String description(final Evaluator e, final Media medium, final String langName) throws Exception {
		final AbstractGenerationContext gc = getGenerationContext(e);
		// An unknown language key throws here, before the medium is touched.
		final Language lang = getLanguageForKey(gc, langName);
		if (medium.getType() == Media.PICTURE) {
			return medium.getPicture(lang).getDescription();
		} else {
			return medium.getFile(lang).getDescription();
		}
	}

	// Matches the key exactly against project language abbreviations and gives the first match.
	// With no match it throws a checked Exception naming the key.
	private static Language getLanguageForKey(final AbstractGenerationContext gc, final String langName)
			throws Exception {
		final List<Language> allLanguages = gc.getUserService().getProject().getLanguages();
		for (final Language actualLang : allLanguages) {
			if (langName.equals(actualLang.getAbbreviation())) {
				return actualLang;
			}
		}
		throw new Exception("illegal language code '" + langName + "'");
	}

	@ApiDoc(comment = "picture object for the specified language key", since = "4.0.0")
	public static Picture pic(final Evaluator e, final Media medium, final String langName) {
		// Unlike description with a language key, an unknown key here is only logged as a warning,
		// and the result is null.
		final AbstractGenerationContext gc = getGenerationContext(e);
		final List<Language> allLanguages = gc.getUserService().getProject().getLanguages();
		for (final Language actualLang : allLanguages) {
			if (langName.equals(actualLang.getAbbreviation())) {
				return medium.getPicture(actualLang);
			}
		}

		Logging.logWarning("illegal language code '" + langName + "'", e.getClass());
		return null;
	}

	@ApiDoc(comment = "width for the resolution 'ORIGINAL'", since = "4.0.0")
	public static int width(final Evaluator e, final Picture medium) throws IOException {
		// The ORIGINAL variants always use the project's original resolution and return
		// primitives, unlike the named-resolution variants, which can return null.
		final AbstractGenerationContext gc = getGenerationContext(e);
		return medium.getPictureMetaData(gc.getUserService().getProject().getOriginalResolution()).getWidth();
	}

	@ApiDoc(comment = "height for the resolution 'ORIGINAL'", since = "4.0.0")
	public static int height(final Evaluator e, final Picture medium) throws IOException {
		final AbstractGenerationContext gc = getGenerationContext(e);
		return medium.getPictureMetaData(gc.getUserService().getProject().getOriginalResolution()).getHeight();
	}

	@ApiDoc(comment = "size for the resolution 'ORIGINAL'", since = "4.0.0")
	public static long size(final Evaluator e, final Picture medium) throws IOException {
		final AbstractGenerationContext gc = getGenerationContext(e);
		return medium.getPictureMetaData(gc.getUserService().getProject().getOriginalResolution()).getSize();
	}

	@ApiDoc(comment = "extension for the resolution 'ORIGINAL'", since = "4.0.0")
	public static String extension(final Evaluator e, final Picture medium) throws IOException {
		final AbstractGenerationContext gc = getGenerationContext(e);
		return medium.getPictureMetaData(gc.getUserService().getProject().getOriginalResolution()).getExtension();
	}

	@ApiDoc(comment = "width for the specified resolution", since = "4.0.0")
	public static Integer width(final Evaluator e, final Picture medium, final String resolutionName) throws IOException {
		// When the resolution name is unknown, getResolutionByName logs a warning and gives null.
		// The boxed result is then null instead of an exception being thrown.
		final Resolution resolution = getResolutionByName(e, medium.getProject(), resolutionName);
		return resolution != null ? medium.getPictureMetaData(resolution).getWidth() : null;
	}

	@ApiDoc(comment = "height for the specified resolution", since = "4.0.0")
	public static Integer height(final Evaluator e, final Picture medium, final String resolutionName) throws IOException {
		final Resolution resolution = getResolutionByName(e, medium.getProject(), resolutionName);
		return resolution != null ? medium.getPictureMetaData(resolution).getHeight() : null;
	}

	@ApiDoc(comment = "size for the specified resolution", since = "4.0.0")
	public static Long size(final Evaluator e, final Picture medium, final String resolutionName)
			throws IOException {
		final Resolution resolution = getResolutionByName(e, medium.getProject(), resolutionName);
		return resolution != null ? medium.getPictureMetaData(resolution).getSize() : null;
	}

	@ApiDoc(comment = "extension for the specified resolution", since = "4.0.0")
	public static String extension(final Evaluator e, final Picture medium, final String resolutionName)
			throws IOException {
		final Resolution resolution = getResolutionByName(e, medium.getProject(), resolutionName);
		return resolution != null ? medium.getPictureMetaData(resolution).getExtension() : null;
	}

	@ApiDoc(comment = "width for the resolution 'ORIGINAL'", since = "4.0.0")
	public static int width(final Evaluator e, final Media medium) throws IOException {
		// The Media overloads first get the picture in the generated language through pic, then
		// hand off to the Picture overloads.
		return width(e, pic(e, medium));
	}

	@ApiDoc(comment = "height for the resolution 'ORIGINAL'", since = "4.0.0")
	public static int height(final Evaluator e, final Media medium) throws IOException {
		return height(e, pic(e, medium));
	}

	@ApiDoc(comment = "size for the resolution 'ORIGINAL'", since = "4.0.0")
	public static long size(final Evaluator e, final Media medium) throws IOException {
		return size(e, pic(e, medium));
	}

	@ApiDoc(comment = "extension for the resolution 'ORIGINAL'", since = "4.0.0")
	public static String extension(final Evaluator e, final Media medium) throws IOException {
		return extension(e, pic(e, medium));
	}

	@ApiDoc(comment = "width for the specified resolution", since = "4.0.0")
	public static Integer width(final Evaluator e, final Media medium, final String resolution) throws IOException {
		return width(e, pic(e, medium), resolution);
	}

	@ApiDoc(comment = "height for the specified resolution", since = "4.0.0")
	public static Integer height(final Evaluator e, final Media medium, final String resolution)
			throws IOException {
		return height(e, pic(e, medium), resolution);
	}

	@ApiDoc(comment = "size for the specified resolution", since = "4.0.0")
	public static Long size(final Evaluator e, final Media medium, final String resolution)
			throws IOException {
		return size(e, pic(e, medium), resolution);
	}

	@ApiDoc(comment = "extension for the specified resolution", since = "4.0.0")
	public static String extension(final Evaluator e, final Media medium, final String resolution)
			throws IOException {
		return extension(e, pic(e, medium), resolution);
	}

	@ApiDoc(comment = "the dictionary entry for the current language, if this is not defined, the entry for the fallback language is returned", since = "4.0.0")
	public static Object get(final Evaluator e, final Dictionary dict, final Object key) {
		// The dictionary is asked with the current language's abbreviation. Falling back to
		// another language is left to the dictionary.
		return dict.get(getGenerationContext(e).getLanguage().getAbbreviation(), key);
	}

	@ApiDoc(comment = "the dictionary entry for the specified language key, if this is not defined, the entry for the fallback language is returned", since = "4.0.0")
	public static Object get(final Evaluator e, final Dictionary dict, final Language lang, final Object key) {
		return dict.get(lang.getAbbreviation(), key);
	}

	@ApiDoc(comment = "the dictionary entry for the specified language, if this is not defined, the entry for the fallback language is returned", since = "4.0.0")
	public static Object get(final Evaluator e, final Dictionary dict, final String lang, final Object key) {
		// Here the language is passed as a raw abbreviation string, without checking it against
		// the project's languages.
		return dict.get(lang, key);
	}

	@ApiDoc(comment = "all defined mappings for the current language", since = "4.0.0")
	public static Map<Object, Object> getAll(final Evaluator e, final Dictionary dict) {
		return dict.getAll(getGenerationContext(e).getLanguage().getAbbreviation());
	}

	@ApiDoc(comment = "all defined mappings for the specified language key", since = "4.0.0")
	public static Map<Object, Object> getAll(final Evaluator e, final Dictionary dict, final String lang) {
		return dict.getAll(lang);
	}

	@ApiDoc(comment = "all defined mappings for the specified language", since = "4.0.0")
	public static Map<Object, Object> getAll(final Evaluator e, final Dictionary dict, final Language lang) {
		return dict.getAll(lang.getAbbreviation());
	}

	@ApiDoc(comment = "set the fallback language key", since = "4.0.0")
	public static void setFallback(final Evaluator e, final Dictionary dict, final String lang) {
		// Changes the fallback on the dictionary object itself, so later get calls on the same
		// dictionary use the new fallback.
		dict.setFallback(lang);
	}

	@ApiDoc(comment = "set the fallback language", since = "4.0.0")
	public static void setFallback(final Evaluator e, final Dictionary dict, final Language lang) {
		dict.setFallback(lang.getAbbreviation());
	}

	@ApiDoc(comment = "get the java client url for the specified element and the current language", since = "5.0.10")
	public static String getJavaClientUrl(final Evaluator e, final IDProvider element) {
		return getClientUrl(e, element, ClientType.JAVACLIENT);
	}

	@ApiDoc(comment = "get the webedit url for the specified element and the current language", since = "5.0.10")
	public static String getWebeditUrl(final Evaluator e, final IDProvider element) {
		return getClientUrl(e, element, ClientType.WEBEDIT);
	}

	@ApiDoc(comment = "get the client url for the specified element and the current language", since = "5.0.10")
	public static String getClientUrl(final Evaluator e, final IDProvider element, final ClientType<?> clientType) {
		final AbstractGenerationContext gc = getGenerationContext(e);
		// requireSpecialist is used instead of an optional lookup, because the URL cannot be built
		// without the client URL agent.
		final ClientUrlAgent clientUrlAgent = gc.requireSpecialist(ClientUrlAgent.TYPE);
		final ClientUrlBuilder<?> urlBuilder = clientUrlAgent.getBuilder(clientType);
		// The builder is set up with the element and the generated language before createUrl.
		urlBuilder.element(element);
		urlBuilder.language(gc.getLanguage());
		return urlBuilder.createUrl();
	}

	@ApiDoc(comment = "get the preview url for the current language and template set", since = "4.0.0")
	public static String getPreviewUrl(final Evaluator e, final Previewable previewable, final Map params) {
		// Mode is a bit set that starts at zero. The full-qualified bit is 0x4, and getPreviewUrl
		// later ORs in 0x8 for web editing buttons, so both together give 0xC.
		int mode = 0x0;
		// remove takes the flag out of the caller's map, so "fullQualified" is not passed on as a
		// URL parameter. Only Boolean.TRUE sets the bit, so the string "true" does not.
		@SuppressWarnings("SuspiciousMethodCalls") final Object fullQualified = params.remove("fullQualified");
		if (Boolean.TRUE.equals(fullQualified)) {
			// full qualified url flag
			mode |= 0x4;
		}
		return getPreviewUrl(e, mode, previewable, params);
	}

	@ApiDoc(comment = "get the preview url for the current language and template set", since = "4.0.0")
	public static String getPreviewUrl(final Evaluator e, final Previewable previewable) {
		// Plain preview URL: no mode bits set, and no extra parameters.
		return getPreviewUrl(e, 0x0, previewable);
	}

	@ApiDoc(comment = "get the preview url for the current language and template set", since = "4.0.0")
	public static String getQualifiedPreviewUrl(final Evaluator e, final Previewable previewable) {
		// Same as getPreviewUrl, but with the full-qualified bit 0x4 set.
		return getPreviewUrl(e, 0x4, previewable);
	}

	private static String getPreviewUrl(final Evaluator e, final int mode, final Previewable previewable) {
		// Uses an empty map when the caller passes no parameters.
		return getPreviewUrl(e, mode, previewable, Collections.emptyMap());
	}

	private static String getPreviewUrl(final Evaluator e, final int mode, final Previewable previewable,
		@SuppressWarnings("rawtypes") final Map params) {
		// The web editing bit is added only when the context shows web editing buttons. The
		// language, template set and release flag all come from the current generation.
		final AbstractGenerationContext gc = getGenerationContext(e);
		// webedit buttons flag
		final int genericMode = gc.showWebeditButtons() ? mode | 0x8 : mode;
		return previewable.getPreviewUrl(gc.getLanguage(), gc.getTemplateSet(), gc.isRelease(), genericMode, params);
	}

	// Unlike renderToString, this swaps the writer through the generation context's getOut and
	// setOut, and returns the buffer from inside try, before the finally block restores the old
	// writer.
	public static String toString(final Evaluator e, final Element element) throws IOException {
		final AbstractGenerationContext gc = getGenerationContext(e);
		final Writer oldWriter = gc.getOut();
		final Writer newWriter = new StringWriter();
		gc.setOut(newWriter);
		try {
			ElementRenderer.printElement(gc, null, element);
			return newWriter.toString();
		} finally {
			gc.setOut(oldWriter);
		}
	}

	@ApiDoc(comment = "collect logs for a given log level", since = "3.1")
	public static void collectLogs(final Evaluator e, final AbstractGenerationContext gc, final int mode) {
		// The mode number is handed to the context unchanged to choose which log level is
		// collected.
		gc.setCollectLogs(mode);
	}

	private static Resolution getResolutionByName(final Evaluator e, final Project project, final String resName) {
		// If the picture has no project, the project of the current generation is used for the
		// lookup.
		Project p = project;
		if (p == null) {
			final AbstractGenerationContext gc = getGenerationContext(e);
			p = gc.getUserService().getProject();
		}
		// Resolutions are matched by UID, exactly and case-sensitively. The first match wins.
		for (final Resolution res : p.getResolutions()) {
			if (resName.equals(res.getUid())) {
				return res;
			}
		}
		// An unknown name is logged with the project name, and null is returned instead of
		// throwing.
		Logging.logWarning(
			"illegal resolution name '" + resName + "' for project '" + p.getName() + "'",
			e.getClass()
		);
		return null;
	}

	@ApiDoc(
		comment = "get the global content area with the specified name",
		since = "4.0.0"
	)
	public static GCAPage gca(final Evaluator e, final AbstractGenerationContext gc, final String name) {
		// Reads from the global store, taking the release flag into account, so preview and
		// release generation can resolve different versions.
		final Store globalStore = gc.getUserService().getStore(Store.Type.GLOBALSTORE, gc.isRelease());
		// Looks the page up by name with the GCA page UID type. The result is cast to GCAPage.
		return (GCAPage) globalStore.getStoreElement(name, GCAPage.UID_TYPE);
	}

	public static void print(final Evaluator e, final GCAPage gca) throws IOException {
		// The current page is saved so the global content page can stand in for it while its
		// template runs.
		final AbstractGenerationContext gc = getGenerationContext(e);
		final Page pagestorePage = gc.getPage();
		// While the GCA page is printed it counts as the current page, so page-based lookups
		// inside its template see it.
		gc.setPage(gca);
		// Pushes a GCA context so the page's data, added by addDataToContext, goes into a scope
		// that is dropped afterwards.
		e.pushContext(CONTEXT_GCA, gca);
		try {
			gc.addDataToContext(gca);
			gc.getEvaluator().print(gca.getTemplate().getTemplateDocument(gc.getTemplateSet()));
		} finally {
			// The context is popped before the page is restored, undoing the steps in reverse
			// order, even when printing throws.
			e.popContext();
			gc.setPage(pagestorePage);
		}
	}

	@ApiDoc(
		comment = "the change date of the node",
		since = "4.0.0"
	)
	public static Date changeDate(final Evaluator e, final StoreElement node) {
		final long time = node.getLastChanged();
		// A last-changed time of -1 means no change date is known, and null is returned. Any other
		// value becomes a Date from milliseconds.
		if (time == -1) {
			return null;
		} else {
			return new Date(time);
		}
	}

	@ApiDoc(
		comment = "the depth of the node relative to the root node (which has depth 0)",
		since = "4.0.0"
	)
	public static int depth(final Evaluator e, StoreElement node) {
		int result = 0;
		// Counts parent links up to the element with no parent. A root gives 0, and a page under a
		// folder under the root gives 2.
		while ((node = node.getParent()) != null) {
			++result;
		}
		return result;
	}


	@ApiDoc(
		comment = "default print behaviour of a dom table: print all contained rows and cells",
		since = "4.0.0"
	)
	public static void print(final Evaluator e, final Table table)
			throws IOException {
		// The table is printed by rendering its DOM element as is.
		ElementRenderer.printElement(getGenerationContext(e), null, table.getDom());
	}

	@Deprecated
	public static Object get(final Evaluator e, final AccessEditorHolder holder) {
		final AbstractGenerationContext gc = getGenerationContext(e);
		// The access editor is resolved through the user service with the release flag. A null
		// editor makes this function return null.
		final EditorValue<?> editor = holder.getAccessEditor(gc.getUserService(), gc.isRelease());

		return editor == null ? null : editor.get(gc.getLanguage());
	}


	public static void print(final Evaluator e, final AccessEditorHolder holder)
			throws IOException {
		final AbstractGenerationContext gc = getGenerationContext(e);
		final EditorValue<?> editor = holder.getAccessEditor(gc.getUserService(), gc.isRelease());
		// Reads the editor value in the generated language and prints it through the evaluator.
		final Object value = editor.get(gc.getLanguage());
		e.print(value);
	}

	public static TableTemplate getContentTemplate(final Evaluator e,
		final AbstractGenerationContext gc) {
		// Takes the first Content2Section among the current page's children. Its table template is
		// returned, or null when the page has none.
		Content2Section csSection = gc.getPage()
			.getChildren(Content2Section.class, true).getFirst();
		if (csSection != null) {
			return csSection.getTableTemplate();
		}
		return null;

	}

	public static String getExtension(final Evaluator e, final ContentProducer contentProducer) {
		// The extension depends on the template set being generated.
		return contentProducer.getExtension(getGenerationContext(e).getTemplateSet());
	}

	public static void print(final Evaluator e, final DomElement dom) throws IOException {
		ElementRenderer.printElement(getGenerationContext(e), null, dom.get());
	}

	@ApiDoc(
		comment = "render a dom element to a string - EXPENSIVE",
		since = "4.0.0"
	)
	public static String renderToString(final Evaluator e, final DomElement domElement) throws IOException {
		return renderToString(e, domElement.get());
	}

	@ApiDoc(comment = "default print behaviour of a section list: print all contained sections", since = "4.0.0")
	public static void print(final Evaluator e, final SectionList sections) throws IOException {
		// An empty list prints nothing and pushes no context.
		if (!sections.isEmpty()) {
			final AbstractGenerationContext agc = getGenerationContext(e);
			// A separate section-list context holds the loop variables, so "#sectionList" and
			// "#index" vanish once the list is done.
			e.pushContext(CONTEXT_SECTION_LIST, sections);
			try {
				e.setVariableValue("#sectionList", sections);
				int i = 0;
				for (final Section section : sections) {
					// "#index" counts from 0 and is set before each section is printed, so section
					// templates can read their position.
					e.setVariableValue("#index", i);
					agc.print(section);
					i++;
				}
			} finally {
				e.popContext();
			}
		}
	}

	public static void print(final Evaluator e, final FormDataList formDatas) throws IOException {
		// Same pattern as the section-list print, with form data entries in place of sections.
		if (!formDatas.isEmpty()) {
			final AbstractGenerationContext agc = getGenerationContext(e);
			e.pushContext(CONTEXT_SECTION_LIST, formDatas);
			try {
				e.setVariableValue("#sectionList", formDatas);
				int i = 0;
				for (final IdProvidingFormData formData : formDatas) {
					e.setVariableValue("#index", i);
					agc.print(formData);
					i++;
				}
			} finally {
				e.popContext();
			}
		}
	}

	public static void print(final Evaluator e, final IdProvidingFormData formData) throws IOException {
		getGenerationContext(e).print(formData);
	}

	public static void print(final Evaluator e, final Catalog catalog) throws IOException {
		if (!catalog.isEmpty()) {
			final AbstractGenerationContext agc = getGenerationContext(e);
			// Catalogs get their own context, which sets "#fs_catalog" for the whole loop and
			// "#index" and "#card" for each card.
			e.pushContext(CONTEXT_FS_CATALOG, catalog);
			try {
				e.setVariableValue("#fs_catalog", catalog);
				int i = 0;
				for (Catalog.Card card : catalog) {
					e.setVariableValue("#index", i);
					e.setVariableValue("#card", card);
					agc.print(card);
					i++;
				}
			} finally {
				e.popContext();
			}
		}
	}

	public static void print(final Evaluator e, final Catalog.Card card) throws IOException {
		// A card is printed by printing the item it holds.
		getGenerationContext(e).print(card.getItem());
	}

	public static void print(final Evaluator e, final IndexAccessor index) throws IOException {
		// We want to print *values* as they are currently stored, not the identifiers -> Iterate over the values!
		if (index instanceof Iterable) {
			// Iterable indexes are printed value by value, in iteration order.
			final AbstractGenerationContext agc = getGenerationContext(e);
			for (Object o : (Iterable<?>) index) {
				agc.print(o);
			}
		} else {
			// Other indexes only offer identifiers, so a warning is logged and each identifier
			// string is printed.
			Logging.logWarning("use of deprecated value generation method for an index editor", e.getClass());
			final List<String> identifiers = index.getIdentifiers();
			if (!identifiers.isEmpty()) {
				final AbstractGenerationContext agc = getGenerationContext(e);
				for (final String identifier : identifiers) {
					agc.print(identifier);
				}
			}
		}
	}

	public static void print(final Evaluator e, final NotifyingList list) throws IOException {
		// Section lists are sent to their own print function so they get the context and index
		// variables. Other lists print row after row with no loop variables.
		if (list instanceof SectionList) {
			print(e, (SectionList) list);
		} else {
			for (Object row : list) {
				e.print(row);
			}
		}
	}

	public static boolean equals(final Evaluator e, final Option option, final CharSequence cs) {
		// Compares the option key with the text of the sequence. A null sequence gives false.
		return cs != null && option.getKey().equals(cs.toString());
	}

	public static boolean equals(final Evaluator e, final String str, final Option option) {
		// A null option gives false. The string is the receiver here, so it must not be null.
		return option != null && str.equals(option.getKey());
	}

	public static boolean equals(final Evaluator e, final CharSequence cs, final Option option) {
		return option != null && cs.toString().equals(option.getKey());
	}

	public static void print(final Evaluator e, final JalneViaValue jalneViaValue)
		throws IOException {
		// Takes the value for the generated language and prints it through the print overload for
		// its static type.
		print(e, jalneViaValue.get(getGenerationContext(e).getLanguage()));
	}

	public static Object meta(final Evaluator evaluator, final Reference<?> reference, final String name) {
		// Meta data is read from the element the reference points to, not from the reference
		// itself.
		return meta(evaluator, reference.getTarget(), name);
	}

	public static Object meta(final Evaluator evaluator, final Reference<?> reference, final String name, final String mode) {
		return meta(evaluator, reference.getTarget(), name, mode);
	}

	@ApiDoc(comment = "get a meta value by name", since = "4.0")
	public static Object meta(final Evaluator evaluator, final StoreElement storeElement, final String name) {
		// Gives null when there is no meta data to read: an element that is not an IDProvider, has
		// no meta data, or has null meta data.
		if (!(storeElement instanceof IDProvider)) {
			return null;
		}
		final IDProvider idProvider = (IDProvider) storeElement;
		if (!idProvider.hasMeta()) {
			return null;
		}
		final Data meta = idProvider.getMeta();
		if (meta == null) {
			return null;
		}
		// A name that is not a field of the meta data throws a RuntimeException instead of giving
		// null, so a mistyped name shows up at once.
		final DataValue dataValue = meta.get(name);
		if (dataValue == null) {
			throw new RuntimeException("invalid variable name '" + name + '\'');
		}
		final AbstractGenerationContext gc = getGenerationContext(evaluator);
		final EditorValue<?> editor = dataValue.getEditor();
		// Meta data is not language-specific, so the value is read and preprocessed under the
		// sole-language key.
		Object result = editor.get(EditorValue.SOLE_LANGUAGE);
		result = gc.preprocessFormValue(result, editor.getForm(), EditorValue.SOLE_LANGUAGE);
		if (gc.isPreview()) {
			// In preview the value is wrapped with its name, as an identifiable preview value.
			result = Identifiable.Wrap.using(null, name, result, true);
		}
		return result;
	}

	// Lookup modes for meta values: INHERIT takes the nearest set value, ADD gathers set values
	// from the element up through its ancestors, and NONE reads only the element itself.
	private enum MetaMode {
		INHERIT, ADD, NONE
	}

	@ApiDoc(comment = "get a meta value by name in mode 'inherit', 'add', or 'none'", since = "4.0")
	public static Object meta(final Evaluator evaluator, final StoreElement storeElement, final String name,
		final String modeString) {
		// The mode is not case-sensitive ("add" equals "ADD"). A name outside the three modes
		// makes Enum.valueOf throw IllegalArgumentException.
		final MetaMode mode = MetaMode.valueOf(modeString.toUpperCase(Locale.ENGLISH));
		if (mode == MetaMode.NONE) {
			return meta(evaluator, storeElement, name);
		}
		if (!(storeElement instanceof IDProvider)) {
			return null;
		}
		IDProvider element = (IDProvider) storeElement;

		// A mutable list is needed only in ADD mode. INHERIT returns from inside the loop or after
		// it, and never adds to the immutable empty list.
		final List<Object> result = mode == MetaMode.ADD ? new LinkedList<>() : Collections.emptyList();
		// Holds the value of an element whose editor is not set. It is overwritten at each such
		// element while climbing, so in the end it holds the highest one reached.
		Object preferredDefault = null;

		// Climbs from the element through getParent until null. Elements whose meta data is null
		// are also passed over.
		while (element != null) {
			// elements without meta data are skipped
			if (!element.hasMeta()) {
				element = element.getParent();
				continue;
			}
			final Data meta = element.getMeta();
			if (meta != null) {
				final DataValue dataValue = meta.get(name);
				if (dataValue == null) {
					throw new RuntimeException("invalid variable name '" + name + '\'');
				}
				final EditorValue<?> editor = dataValue.getEditor();
				final AbstractGenerationContext gc = getGenerationContext(evaluator);
				Object value = editor.get(EditorValue.SOLE_LANGUAGE);
				value = gc.preprocessFormValue(value, editor.getForm(), EditorValue.SOLE_LANGUAGE);
				if (gc.isPreview()) {
					value = Identifiable.Wrap.using(null, name, value, true);
				}

				// Only set values count as explicit. A Permissions value marked inherited is
				// treated as unset for collection, but is not taken as a default either.
				if (editor.isSet()) {
					final boolean isInherited = value instanceof Permissions
						&& ((Permissions) value).isInherited();
					if (!isInherited) {
						// INHERIT returns the nearest explicit value. If the page sets "x", its
						// folder is unset and the root sets "y", the result is "x".
						if (mode == MetaMode.INHERIT) {
							return value;
						} else if (value != null) {
							// ADD skips null values. In the same example the result is ["x", "y"],
							// element first and root last.
							result.add(value);
						}
					}
				} else {
					// Unset values are defaults. They are used only when no element on the path
					// has an explicit value.
					preferredDefault = value;
				}
			}
			element = element.getParent();
		}
		// In ADD mode, a result with nothing collected falls back to a one-element list with the
		// default, if the default is not null.
		if (mode == MetaMode.ADD) {
			if (result.isEmpty() && preferredDefault != null) {
				result.add(preferredDefault);
			}
		} else {
			// INHERIT with no explicit value anywhere returns the default, which may be null.
			return preferredDefault;
		}
		return result;
	}

	@ApiDoc(comment = "get a variable value by name", since = "4.0")
	public static Object getVar(final Evaluator evaluator, final AbstractGenerationContext gc, final String name) {
		// Looks the name up in the evaluator's current scopes, without the hiding or Undefined
		// handling shown by dumpContext.
		return evaluator.getVariableValue(name);
	}

	@SuppressWarnings({"checkstyle:JavadocMethod"})
	public static void setStopGenerate(final Evaluator e, final AbstractGenerationContext gc, final boolean stopGenerate)
			throws IOException {
		// Only true is passed on. Passing false does nothing and does not undo an earlier stop.
		if (stopGenerate) {
			gc.stopGenerate();
		}
	}

	public static void print(final Evaluator e, final Reference<?> ref) throws IOException {
		// Writes the reference URL straight to the evaluator's writer.
		e.getOut().write(ref.getUrl());
	}

	public static boolean isDocgroup(final Evaluator evaluator, final AbstractGenerationContext gc) {
		// True only when the node being generated is a document group, not a page or another
		// content producer.
		return (gc.getNode() instanceof DocumentGroup);
	}

	public static boolean isTranslated(final Evaluator e, final PageRef pageref) {
		return isTranslated(e, pageref.getPage());
	}

	public static boolean isTranslated(final Evaluator e, final Page page) {
		return page.isTranslated(getGenerationContext(e).getLanguage());
	}

	public static boolean isTranslated(final Evaluator e, final PageRef pageref, final String lang) {
		return isTranslated(e, pageref.getPage(), lang);
	}

	public static boolean isTranslated(final Evaluator e, final Page page, final String lang) {
		// The language is resolved in the page's own project by abbreviation. A key that project
		// does not know throws IllegalArgumentException.
		final Language language = page.getProject().getLanguage(lang);
		if (language != null) {
			return page.isTranslated(language);
		} else {
			throw new IllegalArgumentException("illegal language: '" + lang + '\'');
		}
	}

	public static User getEditor(final Evaluator e, final Entity entity) {
		// The entity's "changed by" value is expected to be a Long user ID. Without one, null is
		// returned and no user lookup happens.
		final Long changedBy = (Long) entity.getValue("changed by");
		if (changedBy == null) {
			return null;
		} else {
			final AbstractGenerationContext gc = getGenerationContext(e);
			// The user is resolved through the admin service's user storage on the context's
			// connection.
			return gc.getConnection().getService(AdminService.class).getUserStorage().getUserByID(changedBy);
		}
	}

	public static User getReleasedBy(final Evaluator e, final Entity entity) {
		final Long releasedBy = (Long) entity.getValue("released by");
		if (releasedBy == null) {
			return null;
		} else {
			final AbstractGenerationContext gc = getGenerationContext(e);
			return gc.getConnection().getService(AdminService.class).getUserStorage().getUserByID(releasedBy);
		}
	}


	public static List sort(final Evaluator e,
		final PersistentList list,
		final Comparator<Entity> comparator) {
		// copy the PersistentList to an array list
		final List al = new ArrayList(list);
		// ListEnhancer receives the ArrayList copy, and the sorted result is what is returned.
		return ListEnhancer.sort(e, al, comparator);
	}

	public static List<Entity> sort(final Evaluator e, final PersistentList list,
			final Lambda lambda) {
		// Wraps the template lambda as a comparator and then sorts like the comparator overload.
		final Comparator<Entity> comparator = new CollectionEnhancer.LambdaComparator(lambda);
		return sort(e, list, comparator);
	}

	public static UserService getUserService(final Evaluator e, final Project project) {
		// Returns the user service of the current generation.
		return getGenerationContext(e).getUserService();
	}


	static AbstractGenerationContext getGenerationContext(final Evaluator e) {
		// Every helper that needs the generation context goes through this cast. An evaluator that
		// is not an AbstractGenerationContext causes a ClassCastException.
		return (AbstractGenerationContext) e;
	}

	public static boolean isCase(final Evaluator e, final String str, final Option option) {
		// Same test as equals with a string and an option: null options give false, otherwise the
		// key must equal the string.
		return option != null && str.equals(option.getKey());
	}

	public static String getContentID(final Evaluator e, final Link link) {
		final DatasetContainer datasetContainer = getDatasetContainerFromLink(e, link);
		if (datasetContainer != null) {
			final Dataset dataset = datasetContainer.getDataset();
			if (dataset != null) {
				// The content ID is the first value of the dataset entity's key, as a string.
				// Without a dataset container or dataset, null is returned.
				return String.valueOf(dataset.getEntity().getKeyValue().getValue(0));
			}
		}
		return null;
	}

	private static DatasetContainer getDatasetContainerFromLink(final Evaluator e, final Link link) {
		// Only the link's "content" field is used, and only when its editor is a
		// DatasetEditorValue. The container is read in the generated language.
		final DataValue dataValue = link.getData().get("content");
		if (dataValue != null && dataValue.getEditor() instanceof DatasetEditorValue) {
			return ((DatasetEditorValue) dataValue.getEditor()).get(getGenerationContext(e).getLanguage());
		}
		return null;
	}

	public static String getSectiontemplate(final Evaluator e, final Link link) {
		final DatasetContainer datasetContainer = getDatasetContainerFromLink(e, link);
		if (datasetContainer != null) {
			final String uid = datasetContainer.getTemplateUid();
			// Empty template UIDs are treated like missing ones and give null.
			if (!StringUtil.isEmpty(uid)) {
				return uid;
			}
		}
		return null;
	}

	@ApiDoc(comment = "shortcut for 'getFolderLangSpec' for currently generated language with fallback to project master language or uid", since = "4.2")
	public static String getLabel(final Evaluator e, final PageRefFolder pageRefFolder) {
		// The language is taken from the folder's own project, which matters when the folder
		// belongs to another project.
		final Language generatedLanguage = getLanguage(e, pageRefFolder);
		// Fallback order: label in the generated language, then in the master language, then the
		// folder UID.
		String label = pageRefFolder.getFolderLangSpec(generatedLanguage).getLabel();
		if (label == null) {
			final Project project = pageRefFolder.getProject();
			final Language masterLanguage = project.getMasterLanguage();
			// Languages are compared by identity. If the generated language is the master
			// language, its lookup is not repeated.
			if (generatedLanguage != masterLanguage) {
				label = pageRefFolder.getFolderLangSpec(masterLanguage).getLabel();
			}
			if (label == null) {
				// The UID is used only when no language gives a label, so the result is not null
				// for a folder that has a UID.
				return pageRefFolder.getUid();
			}
		}
		return label;
	}

	@ApiDoc(comment = "shortcut for 'getFolderLangSpec' for currently generated language with fallback to project master language or uid", since = "4.2")
	public static String getLabel(final Evaluator e, final PageRef pageRef) {
		final Language generatedLanguage = getLanguage(e, pageRef);
		// Same fallback order as the folder label, but using the display name of the page
		// reference's language info.
		String label = pageRef.getLanguageInfo(generatedLanguage).getDisplayName();
		if (label == null) {
			final Project project = pageRef.getProject();
			final Language masterLanguage = project.getMasterLanguage();
			if (generatedLanguage != masterLanguage) {
				label = pageRef.getLanguageInfo(masterLanguage).getDisplayName();
			}
			if (label == null) {
				return pageRef.getUid();
			}
		}
		return label;
	}

	// Resource groups that the string-based getResource accepts, matched without regard to case.
	private enum ResourceType {
		FS_ICON, FS_COLOR
	}

	@ApiDoc(comment = "get a fs resource for the given type (one of[FS_ICON, FS_COLOR]) and the given resourceKey (see de.galbevo.firstspirit.common.FsResource for valid keys)", since = "4.2.436")
	public static String getResource(final Evaluator e,
		final AbstractGenerationContext generationContext,
		final String resourceTypeName,
		final String resourceKey) {
		// Both the type name and the key are upper-cased with the English locale. An unknown name
		// throws IllegalArgumentException from valueOf before the switch is reached.
		final ResourceType type = ResourceType.valueOf(resourceTypeName.toUpperCase(Locale.ENGLISH));
		switch (type) {
			case FS_ICON :
				return getResource(e, generationContext, FsResourceImpl.ICON.valueOf(resourceKey.toUpperCase(Locale.ENGLISH)));
			case FS_COLOR :
				final FsResourceImpl.FsColorImpl.COLORImpl color = FsResourceImpl.COLOR.valueOf(resourceKey.toUpperCase(Locale.ENGLISH));
				return color.getHexColor();
			// The default branch is reached only by a constant that has no case.
			default :
				throw new IllegalArgumentException(
						"could not get fs resource for resourceType=" + resourceTypeName + ", resourceKey=" + resourceKey);
		}
	}

	public static String getResource(final Evaluator e, final AbstractGenerationContext generationContext, final FsResource.FsIcon.ICON icon) {
		// An icon that is not already the implementation type is converted through ICON.valueOf
		// before its Base64 source is read.
		final FsResourceImpl.FsIconImpl.ICONImpl fsIconImpl = icon instanceof FsResourceImpl.FsIconImpl.ICONImpl
			? (FsResourceImpl.FsIconImpl.ICONImpl) icon : FsResourceImpl.ICON.valueOf(icon);
		return fsIconImpl.getBase64EncodedIconSrc();
	}

	public static Object call(final Evaluator evaluator, final Script script) {
		final AbstractGenerationContext gc = getGenerationContext(evaluator);
		// The script runs for the current template set, with the generation context as its only
		// parameter, under the name "context".
		return script.getExecutable(gc.getTemplateSet()).execute(Collections.singletonMap("context", gc));
	}

	public static Object call(final Evaluator evaluator, final Script script, final Map<?, ?> values) {
		final AbstractGenerationContext gc = getGenerationContext(evaluator);
		// Only entries with String keys are copied, and others are dropped without notice. This
		// overload does not add the generation context itself.
		final Map<String, Object> params = new HashMap<>(values.size());
		for (final Map.Entry<?, ?> next : values.entrySet()) {
			if (next.getKey() instanceof String) {
				params.put((String) next.getKey(), next.getValue());
			}
		}
		return script.getExecutable(gc.getTemplateSet()).execute(params);
	}

	private static Language getLanguage(final Evaluator e, final StoreElement storeElement) {
		final AbstractGenerationContext gc = getGenerationContext(e);
		// Starts from the generated language. Within the same project it is used unchanged.
		Language language = gc.getLanguage();
		final Project generatedProject = gc.getProject();
		final Project elementsProject = storeElement.getProject();
		// Projects are compared by identity. For an element from another project, a language with
		// the same abbreviation is looked for there, and that project's master language is used if
		// none exists.
		if (generatedProject != elementsProject) {
			// the pageref is from another project; try to use the language from the
			// other project that has the same abbreviation as in the current project
			language = elementsProject.getLanguage(language.getAbbreviation());
			if (language == null) {
				// if this project has no language with the same abbreviation use
				// the master language
				language = elementsProject.getMasterLanguage();
			}
		}
		return language;
	}


	static final String INHERIT_FORMAT_CONVERSION_MODE = "inherit_format_conversion";

}
