/*
 * Exchanges a page's translatable content with translation XML. The page's own data goes first,
 * then one BODY element per body, holding a SECTION element for each section that yields content.
 * Export delegates all data to DataTranslationHandler and drops SECTION and BODY nodes that end up
 * without children. Import resolves each BODY and SECTION back to store elements, imports their
 * data under a lock that propagates to children, can include sections in output and mark the page
 * translated, and saves recursively when anything was done. A shared filter leaves section
 * references and Content2Section sections out of export and of the include-all pass.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.element;

import de.galbevo.common.CheckedException;
import de.galbevo.common.TypedFilter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.localization.ContentsExportFilter;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.List;

import org.w3c.dom.Element;

public class PageTranslationHandler implements ElementTranslationHandler<Page> {

	/**
	 * Tag names used both to build export nodes and to find them again on import.
	 */
	private static final String BODY_TAG_NAME = "BODY";
	private static final String SECTION_TAG_NAME = "SECTION";

	/**
	 * The filter keeps no per-call state, so export and import share one instance.
	 */
	private static final SectionFilter SECTION_FILTER = new SectionFilter();

	public void extendDTD(final ElementType elementType) {

		// allow one or more BODY elements
		elementType.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);

		// allow any number of SECTION elements below BODY
		final ElementType bodyType = elementType.getElementType(BODY_TAG_NAME);
		bodyType.setQuantifier(ElementType.Quantifier.ANY);
		// This name is what findBody matches through getBodyByName on import.
		bodyType.addAttribute("name", Attribute.Type.CDATA, true);
		final ElementType sectionType = bodyType.getElementType(SECTION_TAG_NAME);
		sectionType.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);
		// These attributes mirror export. On import, id takes precedence over name, and templateid
		// is checked when present.
		sectionType.addAttribute("id", Attribute.Type.NMTOKEN);
		sectionType.addAttribute("name", Attribute.Type.CDATA);
		sectionType.addAttribute("templateid", Attribute.Type.NMTOKEN);
	}

	public void exportTranslatable(final Page page, final Element node, final ExportContext<TranslationExportConfiguration> context) {

		// Page-level data is written straight into node, ahead of any BODY children, and only when
		// the page template passes ContentsExportFilter.
		final Data contents = page.getData();
		if (contents != null) {
			if (ContentsExportFilter.accept(page.getTemplate(), context)) {
				DataTranslationHandler.exportTranslatable(contents, node, context);
			} else {
				context.logInfo("Page " + TranslationHelper.getLogString(page) + " uses ignored template, skipping export");
			}
		}

		final Listable<Body> bodies = page.getChildren(Body.class, false);
		for (final Body body : bodies) {

			// Built for each body but appended only after its sections are processed, so a body
			// without exported sections leaves no trace.
			final Element bodyNode = node.getOwnerDocument().createElement(BODY_TAG_NAME);
			bodyNode.setAttribute("name", body.getName());

			// SECTION_FILTER excludes section references and Content2Section sections.
			final Listable<Section> sections = body.getChildren(SECTION_FILTER, false);
			for (final Section<?> section : sections) {

				final Element sectionNode = bodyNode.getOwnerDocument().createElement(SECTION_TAG_NAME);
				// Id, name and template id let import find this section again and verify its
				// template.
				sectionNode.setAttribute("id", String.valueOf(section.getId()));
				sectionNode.setAttribute("name", section.getName());
				sectionNode.setAttribute("templateid", String.valueOf(section.getTemplate().getTemplateId()));

				final Data sectionContents = section.getData();
				if (sectionContents != null) {
					if (ContentsExportFilter.accept(section.getTemplate(), context)) {
						DataTranslationHandler.exportTranslatable(sectionContents, sectionNode, context);
						// A section whose data yields no children is dropped. Example: a body with
						// two sections, one exporting text and one exporting nothing, gets a BODY
						// with a single SECTION.
						if (sectionNode.hasChildNodes()) {
							bodyNode.appendChild(sectionNode);
						}
					} else {
						// The log entry names the owning page rather than the section.
						context.logInfo("Section " + TranslationHelper.getLogString(page) + " uses ignored template, skipping export");
					}
				}
			}

			if (bodyNode.hasChildNodes()) {
				node.appendChild(bodyNode);
			}
		}
	}

	public void importTranslation(final Page page, final Element node, final ImportContext<TranslationImportConfiguration> context) {

		// Returns before locking, so a rejected revision leaves the page untouched.
		if (!context.validateRevision(page, node)) {
			return;
		}

		// Recorded so the finally block unlocks only when this call did the locking.
		final boolean wasLocked = page.isLocked();
		try {
			// propagate lock to children
			if (!wasLocked) {
				page.setLock(true, true);
			}

			final TranslationImportConfiguration configuration = context.getConfiguration();

			// import complete data (or any part of it)
			boolean anythingDone = false;
			final Data contents = page.getData();
			if (contents != null) {
				// Data is imported, then written back into the page with injectData. anythingDone
				// becomes true whenever the page has data, even if node carried nothing for it.
				DataTranslationHandler.importTranslation(contents, node, context);
				DataUtil.injectData(contents, page);
				anythingDone = true;
			}

			// fetch all BODY elements
			final List<Element> bodyNodes = TranslationHelper.getElementsByTagName(node, BODY_TAG_NAME, false);
			for (final Element bodyNode : bodyNodes) {

				// find corresponding page body
				final Body body = findBody(page, bodyNode);
				if (body == null) {
					context.logError("Failed to find body, skipping import");
					continue;
				}

				// fetch all SECTION elements
				final List<Element> sectionNodes = TranslationHelper.getElementsByTagName(bodyNode, SECTION_TAG_NAME, false);
				for (final Element sectionNode : sectionNodes) {

					// find corresponding section
					final Section<?> section = findSection(body, sectionNode, context);
					if (section == null) {
						continue;
					}

					// import complete data (or any part of it)
					final Data sectionContents = section.getData();
					if (sectionContents != null) {
						DataTranslationHandler.importTranslation(sectionContents, sectionNode, context);
						DataUtil.injectData(sectionContents, section);
						anythingDone = true;
						// In this loop, only sections that received imported data are included in
						// output.
						if (configuration.includeSectionInOutput()) {
							section.includeInOutput(context.getTargetLanguage());
						}
					}
				}
			}

			// if the configuration is set to include all sections, do so
			if (context.getConfiguration().includeSectionInOutput() && context.getConfiguration().handleElementsNotContainingTranslatedContent()) {
				// This pass is driven by the page's own sections rather than the XML, so sections
				// absent from the import are included too, and the page counts as changed.
				final Listable<Section> sections = page.getChildren(SECTION_FILTER, true);
				for (final Section<?> section : sections) {
					section.includeInOutput(context.getTargetLanguage());
				}

				anythingDone = true;
			}

			// mark translated if configuration says so
			if (configuration.setPageTranslated() && (anythingDone || configuration.handleElementsNotContainingTranslatedContent())) {
				// With setPageTranslated on, the page is marked for the target language when
				// something was done or when elements without translated content are handled.
				page.addTranslated(context.getTargetLanguage());
				anythingDone = true;
			}

			// If nothing was imported and no option applied, the page is neither saved nor
			// released, only unlocked.
			if (anythingDone) {
				// save recursively
				page.save("translated", true);
				if (configuration.releaseNodes()) {
					page.release(true);
				}
			}

		} catch (LockException e) {
			// lock failed (possibly because the element was already locked)
			context.logError("Element locked", e);

		} catch (ElementDeletedException e) {
			// element was deleted in the meantime
			context.logError("Element deleted", e);

		} finally {
			// unlock again if we locked, propagate lock to children
			if (!wasLocked) {
				try {
					// The unlock mirrors the propagating lock taken above. Its failures are
					// swallowed so they cannot replace an exception already leaving the try.
					page.setLock(false, true);
				} catch (CheckedException skip) {
					// unlock failures are ignored
				}
			}
		}
	}

	/**
	 * A name attribute takes precedence over id. A BODY with neither attribute, or with no
	 * matching body, yields null. In the id branch, the store element with that id is cast to
	 * Body, and a non-numeric id makes parseLong throw NumberFormatException.
	 */
	private static Body findBody(final Page page, final Element bodyNode) {

		Body body = null;
		if (bodyNode.hasAttribute("name")) {
			body = page.getBodyByName(bodyNode.getAttribute("name"));

		} else if (bodyNode.hasAttribute("id")) {
			body = (Body) page.getStore().getStoreElement(Long.parseLong(bodyNode.getAttribute("id")));
		}

		return body;
	}

	/**
	 * Resolves a SECTION element by id first and by name second. It logs and returns null when the
	 * section is not a direct child of this body or its template id differs. Example: id 42
	 * pointing at a section under another body fails the parent check and is skipped. A node with
	 * neither attribute returns null without logging.
	 */
	private static Section<?> findSection(final Body body, final Element sectionNode, final ImportContext<TranslationImportConfiguration> context) {

		if (sectionNode.hasAttribute("id")) {
			final long sectionId = Long.parseLong(sectionNode.getAttribute("id"));

			// check parent and class cast
			final IDProvider element = body.getStore().getStoreElement(sectionId);
			if (!(element instanceof Section) || !body.equals(element.getParent())) {
				context.logError("Section with id " + sectionId + " not found, skipping import");
				return null;
			}
			final Section section = (Section) element;

			// check templateid, if given
			if (!isTemplateIdEqualOrUnset(section, sectionNode, context)) {
				return null;
			}

			return section;

		} else if (sectionNode.hasAttribute("name")) {
			final String sectionName = sectionNode.getAttribute("name");
			// only direct children of the body are searched
			final Listable<Section> sections = body.getChildren(new NamedSectionFilter(sectionName), false);
			// When several sections share the name, only the first one returned is used; no match
			// gives null.
			final Section section = sections.getFirst();
			if (section != null) {
				// check templateid, if given
				if (!isTemplateIdEqualOrUnset(section, sectionNode, context)) {
					return null;
				}

				return section;
			} else {
				context.logError("Section named '" + sectionName + "' not found, skipping import");
				return null;
			}
		}

		return null;
	}

	/**
	 * A missing templateid counts as a match. A present one must equal the section template's id,
	 * or the mismatch is logged and the section skipped. A non-numeric value makes parseLong
	 * throw.
	 */
	private static boolean isTemplateIdEqualOrUnset(final Section<?> section, final Element sectionNode, final ImportContext<TranslationImportConfiguration> context) {

		if (sectionNode.hasAttribute("templateid")) {
			final long templateId = Long.parseLong(sectionNode.getAttribute("templateid"));
			if (section.getTemplate().getTemplateId() != templateId) {
				context.logError("Section template doesn't match, skipping import");
				return false;
			}
		}

		return true;
	}

	/**
	 * Accepts only sections that are neither SectionReference nor Content2Section. It is used for
	 * export and for the include-all pass on import.
	 */
	private static class SectionFilter extends TypedFilter<Section> {

		private static final long serialVersionUID = -5877931834464695396L;

		SectionFilter() {
			super(Section.class);
		}

		@Override
		public boolean accept(final Section section) {
			return !(section instanceof SectionReference) && !(section instanceof Content2Section);
		}
	}

	private static class NamedSectionFilter extends TypedFilter<Section> {

		private static final long serialVersionUID = -1894635684458769638L;

		/**
		 * Compared case-sensitively, using equals, against each section's name.
		 */
		private final String _sectionName;

		NamedSectionFilter(String sectionName) {
			super(Section.class);
			_sectionName = sectionName;
		}

		@Override
		public boolean accept(Section section) {
			return _sectionName.equals(section.getName());
		}
	}
}
