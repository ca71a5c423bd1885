/*
 * Moves an image map editor value into and out of a translation XML document. Export reads the
 * source-language mapping medium and writes it as attributes on the node (medium uid, optional
 * remote name, non-original resolution), an optional comment child and one AREA child per area
 * with its shape, coordinates and optional link. Import reads that structure back into the target
 * language's medium, resolving the medium and resolution through a broker chosen by the remote
 * name. adoptUntranslatable fills an empty target medium from the source, and extendDTD declares
 * the element types that export writes.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.ImageMapEditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.MappingMedium;
import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.CoordinatesVisitor;
import de.galbevo.firstspirit.access.editor.value.imagemap.ShapeVisitor;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A translation handler for {@link ImageMapEditorValue}s.
 */
public class ImageMapEditorValueTranslationHandler implements EditorValueTranslationHandler<ImageMapEditorValue> {

	/**
	 * Export and import share these names, so a renamed constant changes both the written and the
	 * expected XML.
	 */
	private static final String MEDIUM = "medium";
	private static final String REMOTE_NAME = "remote-name";
	private static final String RESOLUTION = "resolution";
	private static final String COMMENT = "comment";
	private static final String AREA = "AREA";
	private static final String TYPE = "type";
	private static final String COORDINATES = "coordinates";

	@Override
	public void extendDTD(final ElementType parentElementType) {
		// The parent may hold any number of children: zero or one comment plus one AREA per area.
		parentElementType.setQuantifier(ElementType.Quantifier.ANY);

		final ElementType comment = parentElementType.getElementType(COMMENT);
		comment.allowContentElementTypes("#PCDATA");

		final ElementType area = parentElementType.getElementType(AREA);
		area.allowContentElementTypes("LINK");
		area.setQuantifier(ElementType.Quantifier.AT_MOST_ONCE);
		// Type and coordinates are declared as required, matching export, which writes both on
		// every AREA element.
		area.addAttribute(TYPE, Attribute.Type.NMTOKEN, true);
		area.addAttribute(COORDINATES, Attribute.Type.NMTOKEN, true);
	}

	@Override
	public boolean hasToBeExported(final ImageMapEditorValue editorValue, final ExportContext<TranslationExportConfiguration> context) {
		// Language-independent values are never exported, even though exportTranslatable could
		// read them through SOLE_LANGUAGE.
		return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
	}

	@Override
	public void exportTranslatable(final ImageMapEditorValue editorValue, final Element node, final ExportContext<TranslationExportConfiguration> context) {
		// Language-independent values are stored under SOLE_LANGUAGE, so the lookup key switches
		// depending on that flag.
		final MappingMedium medium = editorValue.get(editorValue.isLanguageDependent() ? context.getSourceLanguage() : ImageMapEditorValue.SOLE_LANGUAGE);
		// Without a medium the node is left empty, and import will then fail to find a media uid
		// and skip this value.
		if (medium == null) {
			return;
		}
		final Media media = medium.getMedium();
		if (media == null) {
			return;
		}
		node.setAttribute(MEDIUM, media.getUid());

		final String remoteName = medium.getRemoteName();
		// An empty remote name is treated like null and omitted; import also turns an empty
		// attribute back into null.
		if (remoteName != null && !remoteName.isEmpty()) {
			node.setAttribute(REMOTE_NAME, remoteName);
		}

		final Resolution resolution = medium.getResolution();
		// The original resolution is left implicit, so only a changed resolution adds an
		// attribute.
		if (!resolution.isOriginal()) {
			node.setAttribute(RESOLUTION, resolution.getUid());
		}

		final String comment = medium.getComment();
		if (!StringUtil.isEmpty(comment)) {
			final Element commentElement = node.getOwnerDocument().createElement(COMMENT);
			commentElement.setTextContent(comment);
			node.appendChild(commentElement);
		}

		// Derived once and shared by all area links instead of deriving a context per area.
		final ExportContext<TranslationExportConfiguration> linkExportContext = context.derive(false);

		for (final Area area : medium.getAreas()) {
			final Element areaElement = node.getOwnerDocument().createElement(AREA);
			// The shape name is written as text; createArea later upper-cases it and looks it up
			// in AbstractArea.Shape, so the text has to match a constant name ignoring case.
			areaElement.setAttribute(TYPE, String.valueOf(area.receive(ShapeVisitor.INSTANCE)));
			areaElement.setAttribute(COORDINATES, area.receive(CoordinatesVisitor.INSTANCE));

			final Link link = area.getLink();
			if (link != null) {
				LinkTranslationHelper.exportTranslatable(link, areaElement, linkExportContext);
			}

			node.appendChild(areaElement);
		}
	}

	@Override
	public void adoptUntranslatable(final ImageMapEditorValue editorValue, final ImportContext<TranslationImportConfiguration> context) {
		final MappingMedium sourceMedium = editorValue.get(context.getSourceLanguage());
		final MappingMedium targetMedium = editorValue.get(context.getTargetLanguage());
		if (sourceMedium != null && targetMedium != null) {
			// The target is filled only when it has no medium, so an existing target image and its
			// areas are never overwritten; the comment is not copied.
			if (targetMedium.getMedium() == null) {
				targetMedium.setMedium(sourceMedium.getMedium());
				targetMedium.setRemoteName(sourceMedium.getRemoteName());
				targetMedium.setResolution(sourceMedium.getResolution());
				targetMedium.setAreas(sourceMedium.getAreas());
			}
		}
	}

	@Override
	public void importTranslation(final ImageMapEditorValue editorValue,
			final Element node,
			final ImportContext<TranslationImportConfiguration> context) {
		final MappingMedium medium = editorValue.get(context.getTargetLanguage());
		if (medium == null) {
			return;
		}

		final String uid = node.getAttribute(MEDIUM);
		String remoteName = node.getAttribute(REMOTE_NAME);
		// Normalising to null makes getBroker fall back to the import context and stores no remote
		// name on the medium.
		if (remoteName != null && remoteName.isEmpty()) {
			remoteName = null;
		}
		final SpecialistsBroker broker = getBroker(remoteName, context);
		// The media uid is looked up in the media store of whichever project the broker belongs
		// to.
		final Media media = broker != null ? (Media) broker.requireSpecialist(StoreAgent.TYPE)
				.getStore(Store.Type.MEDIASTORE).getStoreElement(uid, Media.UID_TYPE) : null;
		// Returning here leaves the target medium unchanged, because nothing has been set on it
		// yet.
		if (media == null) {
			context.logError("Media '" + uid + "' not found, skipping import");
			return;
		}
		medium.setMedium(media);
		medium.setRemoteName(remoteName);

		final String resolutionUid = node.getAttribute(RESOLUTION);
		// The resolution is looked up by name through the same broker as the media, so it comes
		// from the same project.
		final Resolution resolution = resolutionUid != null ? getResolution(resolutionUid, broker) : null;
		medium.setResolution(resolution);

		final List<Area> areas = new ArrayList<>();

		// An AREA whose type or coordinates cannot be parsed is skipped, and the remaining areas
		// keep their order.
		for (final Element areaElement : TranslationHelper.getElementsByTagName(node, AREA, false)) {
			final AbstractArea area = createArea(areaElement, context);
			if (area == null) {
				continue;
			}

			final List<Element> linkElements = TranslationHelper.getElementsByTagName(areaElement, "LINK", false);
			// A link is attached only when exactly one LINK child exists; zero or several leave
			// the area without a link.
			if (linkElements.size() == 1) {
				final Element linkElement = linkElements.get(0);
				final Link link = LinkTranslationHelper.createLink(linkElement, context);
				if (link != null) {
					area.setLink(link);
				}
			}

			areas.add(area);
		}

		// The target's areas are replaced completely; a node without AREA children clears them.
		medium.setAreas(areas);

		final List<Element> list = TranslationHelper.getElementsByTagName(node, COMMENT, false);
		// The comment changes only when exactly one comment element exists; otherwise the target
		// keeps its current comment.
		if (list.size() == 1) {
			final Element comment = list.get(0);
			medium.setComment(comment.getTextContent());
		}

		// Writing the medium back can be rejected by the editor value; that rejection is logged
		// rather than thrown, so the import goes on.
		try {
			editorValue.set(context.getTargetLanguage(), medium);
		} catch (final InvalidValueException e) {
			context.logError("Invalid value", e);
		}
	}

	/**
	 * With a remote name, the broker of that remote project is used; otherwise the import context
	 * itself serves as the broker.
	 */
	private static SpecialistsBroker getBroker(final String remoteName, final ImportContext<TranslationImportConfiguration> context) {
		return remoteName != null && !remoteName.isEmpty()
				? context.requireSpecialist(BrokerAgent.TYPE).getBroker(remoteName) : context;
	}

	private static Resolution getResolution(final String uid, final SpecialistsBroker broker) {
		return broker != null ? broker.requireSpecialist(ResolutionAgent.TYPE).getResolutionByName(uid) : null;
	}

	private static AbstractArea createArea(final Element areaElement, final ImportContext<TranslationImportConfiguration> context) {
		final String areaType = areaElement.getAttribute(TYPE);
		final String coordinates = areaElement.getAttribute(COORDINATES);

		if (areaType == null || coordinates == null) {
			context.logError("Error creating area, type and/or coordinates undefined");
			return null;
		}

		try {
			// For example "rect" becomes "RECT"; Locale.ENGLISH keeps the mapping independent of
			// the default locale, such as Turkish dotted i. An unknown name makes valueOf throw
			// IllegalArgumentException, which is logged, and null tells the caller to skip the
			// area.
			final AbstractArea.Shape shape = AbstractArea.Shape.valueOf(areaType.toUpperCase(Locale.ENGLISH));
			return AbstractArea.create(shape, coordinates);
		} catch (final IllegalArgumentException e) {
			context.logError("Error creating area", e);
			return null;
		}
	}

}
