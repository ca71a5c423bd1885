/*
 * Translates a catalog value card by card, identifying each card by its UUID. Export writes one
 * CARD element per identified card, tagged with a template id for master templates or a template
 * uid plus uid type otherwise, and hands the card's data to the link or data helper. Import
 * matches each CARD to the card with the same UUID in the source-language catalog, creating one
 * from the resolved template when absent. It imports that card's data, drops cards whose ids were
 * not imported, and stores the catalog under the target language. adoptUntranslatable instead
 * copies the source cards into the target catalog.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomCatalog;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.CatalogEditorValue;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.client.access.editor.translation.handler.element.DataTranslationHandler;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Handler to translate {@link Catalog}.
 */
public class CatalogEditorValueTranslationHandler implements EditorValueTranslationHandler<CatalogEditorValue> {
	private static final String TAG_NAME = "CARD";
	/**
	 * Attribute names written by export and read back by findTemplate and importTranslation; the
	 * DTD requires id, while the template attributes are optional alternatives.
	 */
	private static final String ID_ATTRIBUTE = "id";
	private static final String TEMPLATE_ID_ATTRIBUTE = "templateid";
	private static final String TEMPLATE_UID_ATTRIBUTE = "templateuid";
	private static final String UID_TYPE_ATTRIBUTE = "uidType";

	@Override
	public void extendDTD(final ElementType parentElementType) {
		// Marks the catalog's own element as occurring at least once; its CARD children may hold
		// CMS_VALUE elements or text.
		parentElementType.setQuantifier(ElementType.Quantifier.AT_LEAST_ONCE);
		final ElementType attributeElementType = parentElementType.getElementType(TAG_NAME);
		attributeElementType.allowContentElementTypes("CMS_VALUE", "#PCDATA");
		// @formatter:off
		attributeElementType.addAttribute(ID_ATTRIBUTE, Attribute.Type.NMTOKEN, true);
		attributeElementType.addAttribute(TEMPLATE_ID_ATTRIBUTE, Attribute.Type.NMTOKEN);
		attributeElementType.addAttribute(TEMPLATE_UID_ATTRIBUTE, Attribute.Type.CDATA);
		attributeElementType.addAttribute(UID_TYPE_ATTRIBUTE, Attribute.Type.NMTOKEN);
		// @formatter:on
	}

	@Override
	public boolean hasToBeExported(final CatalogEditorValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		final GomCatalog form = editorValue.getForm();
		if (form == null) {
			return false;
		}
		// Only a form without its own language handling is skipped on template type, and only when
		// its templates' uid type is the link template type; otherwise the decision rests on
		// whether the value is set.
		if (!form.usesLanguages()) {
			final IDProvider.UidType templateType = form.templatesUidType();
			if (templateType == LinkTemplate.UID_TYPE) {
				return false;	// skip templates, nothing to be translated if they all are link templates
			}
		}
		// Language-independent values are stored under SOLE_LANGUAGE, so the source language is
		// used only for language-dependent ones.
		final Language language = editorValue.isLanguageDependent() ? context.getSourceLanguage() : EditorValue.SOLE_LANGUAGE;
		return editorValue.isSet(language);
	}

	@Override
	public void exportTranslatable(final CatalogEditorValue editorValue, final Element node, final ExportContext<TranslationExportConfiguration> context) {
		final GomCatalog form = editorValue.getForm();
		if (form == null) {
			context.logError("Catalog form not defined");
			return;
		}
		final Language language = editorValue.isLanguageDependent() ? context.getSourceLanguage() : EditorValue.SOLE_LANGUAGE;
		final Catalog catalog = editorValue.get(language);
		// A null or empty catalog writes no CARD elements.
		if ((catalog == null) || (catalog.isEmpty())) {
			return;
		}
		for (final Catalog.Card card : catalog) {
			// Import matches cards by UUID, so a card without one cannot be matched back and is
			// skipped with a debug message.
			if (!(card instanceof CatalogImpl.IdentifiedCard)) {
				context.logDebug("Cannot export unidentified catalog entry in '" + form.name() + "'.");
				continue;	// we need to identify cards
			}
			final UUID id = ((CatalogImpl.IdentifiedCard)card).getId();
			final Template template;
			// A card whose template cannot be loaded is skipped entirely; no CARD element is
			// written for it.
			try {
				template = card.getTemplate();
			} catch (ElementUnavailableException e) {
				context.logDebug("Cannot export catalog entry in '" + form.name() + "'. Template '" + e.getUid() + "' not found.");
				continue;
			}
			final FormData formData = card.getItem();
			final Element entry = node.getOwnerDocument().createElement(TAG_NAME);
			entry.setAttribute(ID_ATTRIBUTE, id.toString());
			// Template id is preferred over uid; a template that is neither a master template nor
			// has a uid gets no template attribute, so import cannot resolve a template for that
			// CARD and skips it.
			if (template instanceof MasterTemplate) {
				// preferring a direct link to the template
				entry.setAttribute(TEMPLATE_ID_ATTRIBUTE, String.valueOf(((MasterTemplate)template).getTemplateId()));
			} else if (template.hasUid()) {
				entry.setAttribute(TEMPLATE_UID_ATTRIBUTE, template.getUid());
				entry.setAttribute(UID_TYPE_ATTRIBUTE, template.getUidType().name());
			}
			// When the form data is neither supported wrapper type, the CARD is still appended but
			// carries only its attributes.
			final Data data = toData(formData);
			if (data == null) {
				context.logDebug("No form data handler for " + formData);
			} else {
				final ExportContext<TranslationExportConfiguration> childContext;
				// The child context is language-dependent only when the outer one is and the form
				// does not handle languages itself; for example, an outer dependent context with
				// usesLanguages true gives false.
				childContext =  context.derive(context.isLanguageDependent() && !form.usesLanguages());
				// Link templates go through the link helper and all others through the generic
				// data handler; import makes the same split.
				if (template instanceof LinkTemplate) {
					LinkTranslationHelper.exportTranslatable(data, entry, childContext);
				} else {
					DataTranslationHandler.exportTranslatable(data, entry, childContext);
				}
			}
			node.appendChild(entry);
		}
	}

	@Override
	public void adoptUntranslatable(final CatalogEditorValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
		final Catalog source = editorValue.get(context.getSourceLanguage());
		final Catalog target = editorValue.get(context.getTargetLanguage());
		// Nothing happens when the target catalog is absent or already equal to the source.
		if ((target == null) || target.equals(source)) {
			return;
		}
		// The target is emptied first, so when source or form is null an empty catalog is set for
		// the target language.
		target.clear();
		final GomCatalog form = editorValue.getForm();
		if ((source != null) && (form != null)) {
			for (final Catalog.Card card : source) {
				try {
					final Template template = card.getTemplate();
					final FormData formData = card.getItem();
					// Each card is recreated through the target catalog from the source card's
					// template and item; cards whose template is unavailable are left out.
					target.add(target.create(template, formData));
				} catch (ElementUnavailableException e) {
					context.logDebug("Cannot load catalog entry in '" + form.name() + "'. Template '" + e.getUid() + "' not found.");
				}
			}
		}
		try {
			editorValue.set(context.getTargetLanguage(), target);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}

	@Override
	public void importTranslation(final CatalogEditorValue editorValue, final Element node, final ImportContext<TranslationImportConfiguration> context) {
		final GomCatalog form = editorValue.getForm();
		if (form == null) {
			context.logError("Catalog form not defined.");
			return;
		}
		final Language sourceLanguage = editorValue.isLanguageDependent() ? context.getSourceLanguage() : EditorValue.SOLE_LANGUAGE;
		// Import works on the source-language catalog (or the sole-language one) and writes the
		// modified catalog to the target language at the end.
		final Catalog catalog = editorValue.get(sourceLanguage);
		if (catalog == null) {
			return;
		}
		final List<Element> entries = TranslationHelper.getElementsByTagName(node, TAG_NAME, false);
		final Set<UUID> importedIds = new HashSet<UUID>();
		for (final Element entry : entries) {
			try {
				// A missing or malformed id makes UUID.fromString throw IllegalArgumentException,
				// and findTemplate or findCard throw IllegalStateException; both are caught below,
				// so only this entry is skipped.
				final UUID id = UUID.fromString(entry.getAttribute(ID_ATTRIBUTE));
				final Template template = findTemplate(entry, context);
				CatalogImpl.IdentifiedCard card = findCard(id, catalog);
				// A CARD whose UUID is not in the catalog is added as a new card created from the
				// resolved template.
				if (card == null) {
					card = (CatalogImpl.IdentifiedCard)catalog.create(template, null);
					catalog.add(card);
				}
				final FormData formData = card.getItem();
				final Data data = toData(formData);
				if (data == null) {
					context.logDebug("No form data handler for " + formData);
				} else if (template instanceof LinkTemplate) {
					LinkTranslationHelper.importTranslation(data, entry, context);
				} else {
					DataTranslationHandler.importTranslation(data, entry, context);
				}
				// Only ids that reach this line survive the removal loop below.
				importedIds.add(card.getId());
			} catch (final IllegalStateException e) {
				context.logDebug(e.getMessage());
			} catch (final IllegalArgumentException e) {
				context.logDebug(e.getMessage());
			}
		}
		// Removes every card without a UUID or whose UUID was not imported. Example: cards A, B
		// and C with CARD elements only for A and C leaves A and C.
		Iterator<Catalog.Card> iterator = catalog.iterator();
		while (iterator.hasNext()) {
			final Catalog.Card card = iterator.next();
			if (!((card instanceof CatalogImpl.IdentifiedCard) && importedIds.contains(((CatalogImpl.IdentifiedCard)card).getId()))) {
				iterator.remove();
			}
		}
		try {
			// Mirrors the source choice: language-independent values go back under SOLE_LANGUAGE.
			final Language targetLanguage = editorValue.isLanguageDependent() ? context.getTargetLanguage() : EditorValue.SOLE_LANGUAGE;
			editorValue.set(targetLanguage, catalog);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}

	/**
	 * Returns the single card with this UUID, or null when there is none; two or more matches
	 * throw, so the caller skips the entry rather than pick one.
	 */
	private static CatalogImpl.IdentifiedCard findCard(UUID id, Catalog catalog) throws IllegalStateException {
		CatalogImpl.IdentifiedCard entryCard = null;
		int matches = 0;
		for (Catalog.Card card : catalog) {
			if ((card instanceof CatalogImpl.IdentifiedCard) && id.equals(((CatalogImpl.IdentifiedCard)card).getId())) {
				entryCard = (CatalogImpl.IdentifiedCard)card;
				matches++;
			}
		}
		if (matches == 0) {
			return null;
		} else if (matches == 1) {
			return entryCard;
		}
		throw new IllegalStateException("Found " + matches + " entries having id '" + id + "', skipping import");
	}

	/**
	 * Resolves the entry's template, first by numeric template id in the template store, then by
	 * uid and uid type in the store that the uid type names. When neither lookup yields a template
	 * it throws IllegalStateException, which importTranslation catches to skip the entry.
	 */
	private static Template findTemplate(Element entry, final ImportContext<TranslationImportConfiguration> context) {
		final StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);
		String idString = entry.getAttribute(TEMPLATE_ID_ATTRIBUTE);
		// A non-numeric id, or an id with no matching template, falls through to the uid lookup.
		if (!StringUtil.isEmpty(idString)) {
			final TemplateStoreRoot templateStore = (TemplateStoreRoot)storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
			try {
				final MasterTemplate template = templateStore.getTemplateById(Long.parseLong(idString));
				if (template != null) {
					return template;
				}
			} catch (NumberFormatException e) {
				// ignore and continue
			}
		}
		final String uid = entry.getAttribute(TEMPLATE_UID_ATTRIBUTE);	// uid can be empty but not null
		if (!StringUtil.isEmpty(uid)) {
			assert uid != null;
			final String uidTypeString = entry.getAttribute(UID_TYPE_ATTRIBUTE);
			try {
				// An empty or unknown uid type name makes valueOf throw IllegalArgumentException,
				// which is rethrown as IllegalStateException.
				final IDProvider.UidType uidType = IDProvider.UidType.valueOf(uidTypeString);
				final Store store = storeAgent.getStore(uidType.getStoreType(), false);
				final IDProvider template = store.getStoreElement(uid, uidType);
				// An element that is found but is not a Template also ends in the final exception.
				if (template instanceof Template) {
					return (Template)template;
				}
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException("Invalid UidType '" + uidTypeString);
			}
		}
		throw new IllegalStateException("Template with template id '" + idString + "' (uid:" + uid + ") not found, skipping import");
	}

	/**
	 * Unwraps the backing Data from the two supported form data types; any other type, including
	 * null, gives null, which callers log and skip.
	 */
	private static Data toData(final FormData formData) {
		if (formData instanceof DataWrappingFormData) {
			return  ((DataWrappingFormData)formData).getData();
		} else if (formData instanceof FormDataImpl) {
			return ((FormDataImpl)formData).getData();
		}
		return null;
	}
}
