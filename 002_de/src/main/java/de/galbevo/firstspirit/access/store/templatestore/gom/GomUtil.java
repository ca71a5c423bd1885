/*
 * Static helpers around GOM form elements. They ask the gadget component service for tag-to-type
 * mappings and tag restrictions, resolve a form's label for a language, and test an editor value
 * for emptiness. They also flatten a DOM tree into plain text with optional length clipping. Both
 * public getLabel variants end in one private resolver, and toText delegates to traverse, which
 * recurses and appends into a builder the caller supplies.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.LinkDomNode;
import de.galbevo.firstspirit.access.editor.value.TextDomNode;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GomUtil {
	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private GomUtil() {
		throw new UnsupportedOperationException();
	}

	public static Map<String, Class<? extends GomElement>> getGomElementMappings(SpecialistsBroker specialistsBroker) {
		ServicesBroker servicesBroker = specialistsBroker.requireSpecialist(ServicesBroker.TYPE);
		GadgetComponentService gadgetService = servicesBroker.getService(GadgetComponentService.class);
		final HashMap<String, Class<? extends GomElement>> tagToGomElementMap = new HashMap<String, Class<? extends GomElement>>();
		// Builds a new map on each call from the tag names and types reported to this callback.
		// Components whose GOM type yields a null class are left out of the map.
		gadgetService.forEach(new BinaryFunction<Boolean, String, GadgetComponent>() {

			@Override
			public Boolean invoke(String name, GadgetComponent gadgetComponent) {
				final Class<? extends GomElement> type = gadgetComponent.getGomType().getType();
				if (type != null) {
					tagToGomElementMap.put(name, type);
				}
				return true;
			}
		});

		return tagToGomElementMap;
	}

	public static EnumSet<GomModule.Kind> getGomElementRestriction(String gomElementTag, SpecialistsBroker specialistsBroker) {
		ServicesBroker servicesBroker = specialistsBroker.requireSpecialist(ServicesBroker.TYPE);
		GadgetComponentService gadgetService = servicesBroker.getService(GadgetComponentService.class);
		// Returns the restriction set of the component registered under the given tag.
		GadgetComponent gadgetComponent = gadgetService.getComponent(gomElementTag);
		return gadgetComponent.getRestrictions();
	}

	public static GomFormElement createSiteStoreFormElement() {
		GomText textForm = new GomText();
		// The form produced here is a language-dependent text form with this tag and the
		// designator "ssv".
		textForm.setGomElementTag("FS_SITESTORE_VARIABLE_VALUE");
		textForm.setName(Designator.valueOf("ssv"));
		textForm.setUseLanguages(YesNo.YES);
		return textForm;
	}

	public static String getLabel(Language language, EditorValue<?> editor) {
		final GomFormElement form = editor.getForm();
		return getLabel(language, form);
	}

	public static String getLabel(Language language, String formName, GomEditorProvider gomEditorProvider) {
		return getLabel(language, gomEditorProvider.findEditor(formName));
	}

	/**
	 * Labels are resolved in this order: the form name when there are no language infos at all,
	 * then the entry for the language abbreviation, then the "*" entry, then the first entry, and
	 * finally the form name again.
	 */
	private static String getLabel(Language language, final GomFormElement form) {
		String label;
		final GomLangInfos langInfos = form.getLangInfos();
		if (langInfos.size() == 0) {
			final String ret = form.getName().toString();
			return ret;
		}
		// The abbreviation is lower-cased with the English locale so the lookup does not depend on
		// the default locale; "DE" is looked up as "de".
		final GomLangInfo langInfo = langInfos.get(language.getAbbreviation().toLowerCase(Locale.ENGLISH));
		if (langInfo != null) {
			label = langInfo.getLabel();
			return label;
		}
		final GomLangInfo defaultLangInfo = langInfos.get("*");
		if (defaultLangInfo != null) {
			label = defaultLangInfo.getLabel();
			return label;
		}
		final GomLangInfo firstInfo = langInfos.get(0);
		if (firstInfo != null) {
			label = firstInfo.getLabel();
			return label;
		}
		label = form.getName().toString();
		return label;
	}

	public static <T> boolean isEmpty(EditorValue<T> editor, Language language) {
		// Reads the value for the given language and lets the editor decide whether that value
		// counts as empty.
		final T value = editor.get(language);
		return editor.isEmpty(value);
	}

	/**
	 * Traverses a DomNode building a flat text representation of the DOM tree without any formatting.
	 * A space is inserted at the start of a list item in order to prevent immediate continuation literally.
	 * Adjacent paragraphs also separated by a space.
	 */
	public static String toText(DomNode node) {
		// A limit of -1 disables clipping; any limit of zero or below behaves the same.
		return toText(node, -1);
	}

	public static String toText(DomNode node, int maxLength) {
		StringBuilder builder = new StringBuilder();
		traverse(node, builder, maxLength);
		return builder.toString();
	}

	public static void traverse(DomNode node, StringBuilder builder) {
		traverse(node, builder, -1);
	}

	public static void traverse(DomNode node, StringBuilder builder, int maxLength) {
		switch (node.getNodeType()) {
		// Text and link nodes contribute their text directly and are not descended into.
		case TEXT:
			builder.append(((TextDomNode) node).getText());
			break;
		case LINK:
			builder.append(((LinkDomNode) node).getLink().getText());
			break;
		case LIST_ITEM:
		case TABLE_CELL:
			// List items and table cells fall through into the default branch after writing a
			// leading space, so their children are still visited.
			builder.append(' ');
		default:
			// A node counts as a paragraph when its parent is the root. It gets a separating space
			// only when text is already present, so the output never starts with this space.
			if (isParagraph(node) && builder.length() > 0) {
				builder.append(' ');
			}
			for (DomNode child : node.getChildren()) {
				traverse(child, builder, maxLength);
				// Stops visiting further siblings as soon as the limit is exceeded.
				if (maxLength > 0 && builder.length() > maxLength) {
					break;
				}
			}
		}

		if (maxLength > 0 && builder.length() > maxLength) {
			// Clipping replaces everything from maxLength - 3 onward with "...", so the result is
			// exactly maxLength characters long. With a limit of 10 and 14 characters, 7
			// characters plus "..." remain. Because a clipped builder is no longer over the limit,
			// outer recursion levels do not clip again. Limits below 3 make the start index
			// negative.
			builder.replace(maxLength - 3, builder.length(), "...");
		}
	}

	private static boolean isParagraph(DomNode node) {
		// True only for direct children of the tree's root node.
		DomNode parent = node.getParent();
		return parent != null && parent.getParent() == null;
	}
}
