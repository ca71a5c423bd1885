/*
 * Keeps, per language, an image medium together with a resolution and a list of areas, each of
 * which may carry a link. parseValue reads RESOLUTION and AREAS elements on top of what the
 * superclass parses. appendTags writes them back in the same element shape, so the two must change
 * together. When no resolution is stored, the form's resolution name is resolved through
 * loadResolution, which falls back to the project's original resolution. The links in the areas
 * also feed reference lookup, index data and form validation.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ImageMapEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.editor.value.MappingMedium;
import de.galbevo.firstspirit.access.editor.value.MappingMediumImpl;
import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.CoordinatesVisitor;
import de.galbevo.firstspirit.access.editor.value.imagemap.ShapeVisitor;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomImageMap;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.forms.FormValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The editor value representation for images with area maps.
 *
 * @see GomImageMap
 */
public class ImageMapEditorValueImpl
    extends AbstractMediumEditorValue<MappingMedium>
		implements ImageMapEditorValue, FormValidatingType {
	@Override
	public Class<MappingMedium> getValueType() {
		return MappingMedium.class;
	}

	@Override
	protected MappingMedium getEmpty(final Language language) {
    return new MappingMediumImpl(language, getBroker());
	}

	@Override
	public GomImageMap getForm() {
    return (GomImageMap) super.getForm();
	}

	@Override
	protected MappingMedium parseValue(final Language language, final HashMap<String, Element> attributes) {
		// The superclass parses the medium part and may return null; the branch below then creates
		// an entry only when there is resolution or area data to put in it.
		MappingMedium entry = super.parseValue(language, attributes);

		String uid = parseString(attributes.get("RESOLUTION"));
		final List<Area> areas = parseAreas(attributes, language);
		// The entry is created or changed only if a resolution uid or at least one area was found.
		// With neither, the superclass result is returned untouched, which may be null.
		if (!(StringUtil.isEmpty(uid) && areas.isEmpty())) {
			// create an entry since the parent's value was null
			// but we found valid resolution or area data
			if (entry == null) {
				entry = getEmpty(language);
			}

			// A missing uid is replaced by the form's resolution name. Without a form the uid
			// stays null, and loadResolution then returns the original resolution.
			if (StringUtil.isEmpty(uid)) {
        final GomImageMap template = getForm();
				uid = (template != null) ? template.getResolution() : null;
			}

			// The entry's remote name selects which project's broker loads the resolution. A null
			// or blank name uses this value's own broker.
			final Resolution res = loadResolution(this, uid, entry.getRemoteName());
			entry.setResolution(res);
			entry.setAreas(areas);
		}

		return entry;
	}

	private List<Area> parseAreas(final HashMap<String, Element> attributes, final Language language) {
		final ArrayList<Area> areas = new ArrayList<Area>();

		// Only direct children named AREA are read, so whitespace text nodes and other elements
		// are skipped. An area that parseArea rejects is dropped instead of failing the whole
		// value.
		final Element areasNode = attributes.get("AREAS");
		if (areasNode != null) {
			Node child = areasNode.getFirstChild();
			while (child != null) {
				if ("AREA".equals(child.getNodeName())) {
					final Area readArea = parseArea((Element) child, language);
					if (readArea != null) {
						areas.add(readArea);
					}
				}

				child = child.getNextSibling();
			}
		}

		return areas;
	}

	private Area parseArea(final Element areaElement, final Language language) {
		// An area needs a shape attribute and either coordinates or coords. The coordinates
		// attribute wins when both are present; with neither, the area is dropped by returning
		// null.
		if ((areaElement != null) && areaElement.hasAttribute("shape")) {
			final String coordinateStr;
			if (areaElement.hasAttribute("coordinates")) {
				coordinateStr = areaElement.getAttribute("coordinates");
			} else if (areaElement.hasAttribute("coords")) {
				coordinateStr = areaElement.getAttribute("coords");
			} else {
				return null;
			}

			// The shape is upper-cased with the English locale, so "rect" becomes RECT whatever
			// the default locale is. A name that is not a Shape constant makes valueOf throw, and
			// nothing here catches it.
			final AbstractArea.Shape shape = AbstractArea.Shape.valueOf(
					areaElement.getAttribute("shape").toUpperCase(Locale.ENGLISH));
			final AbstractArea area = AbstractArea.create(shape, coordinateStr);

			// Only the area's first child is checked for LINK, and the link data is that element's
			// own first child. The data node is deep-cloned so the link gets its own copy, not a
			// node still attached to the parsed tree.
			final Node linkElement = areaElement.getFirstChild();
			if ((linkElement != null) && "LINK".equals(linkElement.getNodeName())) {
				final Node linkDataNode = linkElement.getFirstChild();

				if (linkDataNode != null) {
					final Link link = LinkFactory.fromNode((Element) linkDataNode.cloneNode(true), getBroker(), language,
							isRelease());
					area.setLink(link);
				}
			}
			return area;
		}

		return null;
	}

	@Override
	protected void appendTags(final StringBuilder result, final MappingMedium value) {
		super.appendTags(result, value);

		// RESOLUTION is written only when a resolution is set, and it is written by uid, which
		// parseValue reads back as the uid.
		final Resolution res = value.getResolution();
		if (res != null) {
			appendTag(result, "RESOLUTION", res.getUid());
		}

		final List<Area> areas = value.getAreas();
		// AREAS is always written, as an empty element when there are no areas. This calls
		// isEmpty, so getAreas must not return null here.
		if (areas.isEmpty()) {
			result.append("<AREAS/>");
		} else {
			result.append("<AREAS>");
			for (final Area area : areas) {
				appendArea(result, area);
			}
			result.append("</AREAS>");
		}
	}

	private void appendArea(final StringBuilder result, final Area area) {
		result.append("<AREA");

		// Shape and coordinates text come from the visitors. parseArea upper-cases the shape on
		// reading, so its case does not matter for round trips.
		result.append(" shape=\"").append(area.receive(ShapeVisitor.INSTANCE)).append('"');
		result.append(" coordinates=\"").append(area.receive(CoordinatesVisitor.INSTANCE));

		final Link link = area.getLink();
		// The coordinates attribute's closing quote is written here. It is followed either by a
		// self-closing end or by a nested LINK holding the link node's XML, which is the shape
		// parseArea expects.
		if (link == null) {
			result.append("\"/>");
		} else {
			result.append("\">");
			appendTag(result, "LINK", XmlUtilities.getXML(link.getNode(), false, false));
			result.append("</AREA>");
		}
	}

	@Override
	public MappingMedium get(final Language language) {
    final MappingMedium medium = super.get(language);

		// A medium without a resolution is preset with the form's resolution, or with the original
		// one if the name is unknown. The cast assumes every medium returned by super.get is a
		// MappingMediumImpl.
		if (medium != null && medium.getResolution() == null) {
      final GomImageMap form = getForm();
      final String presetResName = (form == null ? null : form.getResolution());
			((MappingMediumImpl) medium).presetResolution(loadResolution(this, presetResName, medium.getRemoteName()));
		}

		return medium;
	}

	@Override
	protected MappingMedium copy(final MappingMedium from, final MappingMedium to) {
		final MappingMedium copied = super.copy(from, to);
		// The resolution object is shared with the source. The areas are cloned one by one with
		// this value's broker into a new list, so the copy's area list is separate from the
		// source's.
		if (from != null) {
			copied.setResolution(from.getResolution());

			final List<Area> fromShapes = from.getAreas();
			final List<Area> copiedShapes = new ArrayList<Area>();
			for (final Area fromShape : fromShapes) {
				copiedShapes.add(AbstractArea.clone(fromShape, getBroker()));
			}
			copied.setAreas(copiedShapes);
		}

		return copied;
	}
	
	/**
	 * Loads the resolution with the given name, falling back to the original resolution.
	 * 
	 * @param editorValue the editor that is concerned
	 * @param resName the name of the resolution to be loaded. may be {@code null}.
	 * @param remote the id of the remote project to load the resolution from. may be {@code null}.
	 * @return the {@link Resolution} object, or {@code null}
	 */
  public static Resolution loadResolution(final AbstractEditorValue<?> editorValue, final String resName,
                                          final String remote) {
		// A non-blank remote swaps in that project's broker via BrokerAgent, and a null broker
		// yields null. The name is tried first, then the original resolution; for example, a name
		// not found returns the original. Any exception is logged at debug level and yields null.
		SpecialistsBroker broker = editorValue.getBroker();
		try {
			if (remote != null && remote.trim().length() > 0) {
				broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(remote);
			}

			if (broker == null) {
				return null;
			}

			final ResolutionAgent resolutionAgent = broker.requireSpecialist(ResolutionAgent.TYPE);

			if (resName != null) {
				final Resolution resolution = resolutionAgent.getResolutionByName(resName);
				if (resolution != null) {
					return resolution;
				}
			}

			return resolutionAgent.getOriginalResolution();
		} catch (Exception e) {
			Logging.logDebug("Could not load resolution for '" + editorValue.getClass() + "'.", e,
					ImageMapEditorValueImpl.class);
			return null;
		}
	}

	@Override
	protected List<Reference> findReferences(final MappingMedium value, final Language language) {
		// The references of each area's link, resolved in the same language and release mode, are
		// appended to the superclass's list.
		final List<Reference> result = super.findReferences(value, language);

		final List<Area> areas = value.getAreas();

		for (final Area area : areas) {
			final Link link = area.getLink();
			if (link != null) {
				final List<Reference> references = getReferences(link, language, isRelease());
				result.addAll(references);
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    final GomImageMap form = getForm();
    // Without a form there is nothing to collect. Otherwise the superclass's references come
    // first, followed by template references from the form's link editors.
    if (form == null) {
      return Collections.emptyList();
    }

    // From pictures: inherited
    final LinkedList<Reference> result = new LinkedList<Reference>();
    for (final Reference medium : super.collectModelReferences()) {
      result.add(medium);
    }

    // From links
    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    final LinkedList<Reference> linkRefs = Links.collectTemplateReferences(form.linkEditors(),
            storeAgent, isRelease());
    result.addAll(linkRefs);

    return result;
  }

	@Override
	public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
		super.appendIndexData(indexer, language, recursive);
    // Each area link's form data is indexed with recursive fixed to false, whatever the caller
    // passed.
    final MappingMedium value = internalGet(language);
		if (value != null) {
			final List<Area> areas = value.getAreas();
			for (final Area area : areas) {
				final Link link = area.getLink();
				if (link != null) {
					indexer.appendFormData(link.getFormData(), language, false);
				}
			}
		}
	}

  @Override
  public void validateForm(final FormValidator validator, final Language language) {
    final MappingMedium value = internalGet(language);
    if (value != null) {
      for (final Area area : value.getAreas()) {
        // Only areas that implement FormValidatingType are validated. A missing value for the
        // language validates nothing.
        if (area instanceof FormValidatingType) {
          ((FormValidatingType) area).validateForm(validator, language);
        }
      }
    }
  }
}
